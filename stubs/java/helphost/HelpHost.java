/*
 * Stand-in for the plug-in's host, the Eclipse help system (infocenter) on the Eclipse platform,
 * which no registry serves whole. It boots the real Equinox runtime with the Eclipse bundles of the
 * class path and the plug-in's build output folder, then serves with Jetty what the help system's
 * HTTP registry would: the help webapp's own pages (its content frame with the toolbar), the
 * plug-in's folder at /updater with JSP, UpdateServlet at its plugin.xml alias, the plug-in's help
 * topics under /topic, and a folder of update sites at /sites.
 *
 * Options: -port N (8080), -install DIR, -configuration DIR, -instance DIR (under target/host),
 * -sites DIR (target/sites); all other arguments, such as -showupdater, go to the platform.
 */
package helphost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.iehs.updater.WebUpdaterPlugin;

public class HelpHost {

	/** Maven artifact ids of the Eclipse bundles, in their start order. */
	private static final String[] BUNDLES = { "org.eclipse.equinox.common", "org.eclipse.core.jobs",
			"org.eclipse.equinox.registry", "org.osgi.service.prefs", "org.eclipse.equinox.preferences",
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime", "jna",
			"jna-platform", "org.eclipse.equinox.security", "org.eclipse.core.net", "configurator", "core",
			"org.eclipse.core.expressions", "org.eclipse.help", "org.eclipse.help.base",
			"org.eclipse.equinox.jsp.jasper", "org.eclipse.equinox.jsp.jasper.registry", "ecj",
			"org.eclipse.help.webapp" };

	/** The Lucene jars are no bundles: a folder with only a manifest stands in for each. */
	private static final String[] LUCENE = { "org.apache.lucene.core", "org.apache.lucene.analysis-common",
			"org.apache.lucene.analysis-smartcn" };

	static File installArea;

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		options.put("-port", "8080");
		options.put("-install", "target/host/install");
		options.put("-configuration", "target/host/configuration");
		options.put("-instance", "target/host/workspace");
		options.put("-sites", "target/sites");
		List<String> platformArgs = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (options.containsKey(args[i]) && i + 1 < args.length) {
				options.put(args[i], args[++i]);
			} else {
				platformArgs.add(args[i]);
			}
		}
		boot(new File(options.get("-install")), new File(options.get("-configuration")),
				new File(options.get("-instance")), platformArgs.toArray(new String[0]));
		Server server = serve(Integer.parseInt(options.get("-port")), new File(options.get("-sites")));
		System.out.println("Help system stand-in at http://localhost:" + options.get("-port")
				+ "/advanced/content.jsp");
		server.join();
	}

	/**
	 * Boots Equinox with the Eclipse bundles and the plug-in folder, then starts them in order.
	 */
	public static void boot(File install, File configuration, File instance, String[] args) throws Exception {
		// The 2007 Update Manager needs IPlatformRunnable, defined here in the platform's package.
		InputStream in = HelpHost.class.getResourceAsStream("/org/eclipse/core/runtime/IPlatformRunnable.class");
		MethodHandles.privateLookupIn(Platform.class, MethodHandles.lookup()).defineClass(in.readAllBytes());
		in.close();

		installArea = install.getCanonicalFile();
		new File(installArea, "features").mkdirs();
		new File(installArea, "plugins").mkdirs();
		List<File> bundles = new ArrayList<File>();
		String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
		for (int b = 0; b < BUNDLES.length; b++) {
			for (int i = 0; i < classPath.length; i++) {
				File jar = new File(classPath[i]);
				if (jar.getName().endsWith(".jar") && BUNDLES[b].equals(jar.getParentFile().getParentFile().getName())) {
					bundles.add(jar);
				}
			}
		}
		for (int i = 0; i < LUCENE.length; i++) {
			File folder = new File(configuration, "lucene/" + LUCENE[i]);
			new File(folder, "META-INF").mkdirs();
			FileOutputStream out = new FileOutputStream(new File(folder, "META-INF/MANIFEST.MF"));
			out.write(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + LUCENE[i]
					+ "\nBundle-Version: 9.12.0\n").getBytes("UTF-8"));
			out.close();
			bundles.add(folder.getCanonicalFile());
		}
		bundles.add(new File(WebUpdaterPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));

		StringBuffer osgiBundles = new StringBuffer();
		for (int i = 0; i < bundles.size(); i++) {
			osgiBundles.append(i == 0 ? "" : ",").append("reference:file:" + bundles.get(i).getCanonicalPath());
		}
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.install.area", installArea.toURI().toString());
		properties.put("osgi.configuration.area", configuration.getCanonicalFile().toURI().toString());
		properties.put("osgi.instance.area", instance.getCanonicalFile().toURI().toString());
		properties.put("osgi.user.area", new File(configuration, "user").getCanonicalFile().toURI().toString());
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("osgi.clean", "true");
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		properties.put("org.osgi.framework.system.packages.extra", "javax.servlet;version=3.1.0,"
				+ "javax.servlet.http;version=3.1.0,javax.servlet.descriptor;version=3.1.0,"
				+ "javax.servlet.annotation;version=3.1.0,com.sun.el;version=3.0.0,"
				+ "org.apache.jasper.servlet;version=9.0.83");
		properties.put("osgi.bundles", osgiBundles.toString());
		EclipseStarter.setInitialProperties(properties);
		EclipseStarter.startup(args, null);
		// Classes never load through bundle loaders here, so lazy activation never fires.
		for (int i = 0; i < bundles.size(); i++) {
			ClassPathBundles.bundleAt(bundles.get(i)).start();
		}
	}

	/**
	 * Serves the help webapp's pages, the plug-in's pages and servlet, and the update sites.
	 */
	public static Server serve(int port, File sites) throws Exception {
		File plugin = new File(WebUpdaterPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		URL helpWebapp = org.eclipse.help.internal.webapp.data.ToolbarData.class.getProtectionDomain()
				.getCodeSource().getLocation();
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setBaseResource(new ResourceCollection(Resource.newResource(plugin),
				Resource.newResource("jar:" + helpWebapp + "!/")));
		File temp = new File(installArea.getParentFile(), "jsp");
		temp.mkdirs();
		context.setAttribute("javax.servlet.context.tempdir", temp);
		context.setClassLoader(new URLClassLoader(new URL[0], HelpHost.class.getClassLoader()));
		context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()));
		ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
		jsp.setInitOrder(0);
		jsp.setInitParameter("compilerSourceVM", "1.8");
		jsp.setInitParameter("compilerTargetVM", "1.8");
		context.addServlet(jsp, "*.jsp");
		context.addFilter(new FilterHolder(new WholePathInfo()), "*.jsp", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(com.ibm.iehs.updater.servlet.UpdateServlet.class, servletAlias(plugin));
		ServletHolder topics = new ServletHolder("topics", DefaultServlet.class);
		topics.setInitParameter("resourceBase", plugin.getPath());
		topics.setInitParameter("pathInfoOnly", "true");
		context.addServlet(topics, "/topic/com.ibm.iehs.updater/*");
		ServletHolder siteFolder = new ServletHolder("sites", DefaultServlet.class);
		siteFolder.setInitParameter("resourceBase", sites.getCanonicalPath());
		siteFolder.setInitParameter("pathInfoOnly", "true");
		context.addServlet(siteFolder, "/sites/*");
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * Reads the alias under which plugin.xml registers UpdateServlet.
	 */
	private static String servletAlias(File plugin) throws Exception {
		NodeList servlets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(plugin, "plugin.xml")).getElementsByTagName("servlet");
		for (int i = 0; i < servlets.getLength(); i++) {
			Element servlet = (Element) servlets.item(i);
			if (servlet.getAttribute("class").equals(com.ibm.iehs.updater.servlet.UpdateServlet.class.getName())) {
				return servlet.getAttribute("alias");
			}
		}
		return null;
	}

	/**
	 * The help system's HTTP service servlet owns the whole path: its pages see an empty servlet
	 * path and the full path as path info, from which the help webapp makes relative links.
	 */
	static class WholePathInfo implements Filter {
		public void init(FilterConfig config) {
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
			final String path = ((HttpServletRequest) request).getServletPath();
			// Jasper and the pages' relative includes still take the page from the servlet path.
			request.setAttribute("javax.servlet.include.servlet_path", path);
			chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
				public String getServletPath() {
					return "";
				}

				public String getPathInfo() {
					return path;
				}
			}, response);
		}

		public void destroy() {
		}
	}
}
