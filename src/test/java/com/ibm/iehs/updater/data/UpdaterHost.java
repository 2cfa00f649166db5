package com.ibm.iehs.updater.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import helphost.HelpHost;

/**
 * Test helper: boots the help system stand-in on a fresh folder and talks to it as a browser with
 * one session would; writes small features and update sites.
 */
public class UpdaterHost {
	/**
	 * One shared CookieManager keeps one session cookie, so session data lasts across requests as
	 * in one browser.
	 */
	static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	/**
	 * Set by fresh; start and the tests build their paths on it, so fresh must run first.
	 */
	static File root;

	/**
	 * Empties the test's folder under target/ and returns it.
	 */
	static File fresh(String name) {
		root = new File("target/test-host/" + name).getAbsoluteFile();
		// Drops what an earlier run left, so nothing is installed and no site exists.
		delete(root);
		// start serves this folder at /sites, so it must exist even when empty.
		new File(root, "sites").mkdirs();
		return root;
	}

	/**
	 * Boots the runtime with the plug-in on the fresh folder and serves it on port 8080, the port
	 * bookmarks.xml names.
	 */
	static void start(String... args) throws Exception {
		// The workspace folder is the instance area; the platform log lands in its .metadata/.log.
		HelpHost.boot(new File(root, "install"), new File(root, "configuration"), new File(root, "workspace"), args);
		HelpHost.serve(8080, new File(root, "sites"));
	}

	static HttpResponse<String> send(String path, String form) throws Exception {
		return send(client, path, form);
	}

	static HttpResponse<String> send(HttpClient client, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:8080" + path));
		// A null form sends a GET; any other form, even "", a form-encoded POST.
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String get(String path) throws Exception {
		return send(path, null).body();
	}

	/**
	 * Polls the servlet with the action until the tag reads 100 and returns the last answer.
	 */
	static String poll(String action, String tag) throws Exception {
		String answer = "";
		// Up to 200 tries 100 ms apart, about 20 seconds; the last answer comes back even if it
		// never read 100, so callers assert on it.
		for (int i = 0; i < 200 && !answer.contains("<" + tag + ">100<"); i++) {
			Thread.sleep(100);
			answer = get("/updater/updateServlet?action=" + action);
		}
		return answer;
	}

	/**
	 * Writes a feature with one plug-in of the same id: folders as in an install area, or jars as
	 * on an update site.
	 */
	static void feature(File dir, String id, String version, boolean installed) throws Exception {
		// As "doc.a_1.0.0": the plug-in jar's name and the feature's folder or jar name.
		String name = id + "_" + version;
		String xml = "<feature id='" + id + "' label='Label of " + id + "' version='" + version + "'>"
				+ "<description>About " + name + "</description><license>Free to use</license>"
				+ "<plugin id='" + id + "' version='" + version + "' download-size='1' install-size='1' unpack='false'/></feature>";
		new File(dir, "plugins").mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", id);
		manifest.getMainAttributes().putValue("Bundle-Version", version);
		// A jar with only a manifest is enough to give the plug-in its id and version.
		new JarOutputStream(new FileOutputStream(new File(dir, "plugins/" + name + ".jar")), manifest).close();
		if (installed) {
			// Installed features are unpacked folders; site features are jars holding feature.xml.
			new File(dir, "features/" + name).mkdirs();
			Files.writeString(new File(dir, "features/" + name + "/feature.xml").toPath(), xml);
		} else {
			new File(dir, "features").mkdirs();
			ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(dir, "features/" + name + ".jar")));
			jar.putNextEntry(new ZipEntry("feature.xml"));
			jar.write(xml.getBytes("UTF-8"));
			jar.close();
		}
	}

	/**
	 * Writes the site.xml of an update site listing the given id_version features.
	 */
	static void site(File dir, String... features) throws Exception {
		StringBuffer xml = new StringBuffer("<site>");
		// No features gives "<site></site>", a site that answers but offers nothing.
		for (int i = 0; i < features.length; i++) {
			// Ids and versions must not contain "_": "doc.a_1.1.0" gives id "doc.a" and version
			// "1.1.0".
			String[] idVersion = features[i].split("_");
			xml.append("<feature url='features/" + features[i] + ".jar' id='" + idVersion[0] + "' version='" + idVersion[1] + "'/>");
		}
		OutputStream out = new FileOutputStream(new File(dir, "site.xml"));
		out.write(xml.append("</site>").toString().getBytes("UTF-8"));
		out.close();
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
