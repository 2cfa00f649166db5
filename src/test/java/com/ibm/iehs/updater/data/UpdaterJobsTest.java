/*
 * Boots one help system once and runs its tests in a fixed order, because each leans on state the
 * earlier ones leave behind. That state is the finding results the select page reads, the features
 * the install adds, and the static InstallUpdatesData.userNum counter that marks an install as
 * running. All requests share one cookie client and so act as one browser session, except where a
 * second client stands for another user. Some tests set values in FindUpdatesData and
 * InstallUpdatesData directly, then read what the pages report.
 */
package com.ibm.iehs.updater.data;

import static com.ibm.iehs.updater.data.UpdaterHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.file.Files;

import org.eclipse.osgi.util.NLS;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ibm.iehs.updater.WebUpdaterPlugin;
import com.ibm.iehs.updater.WebUpdaterResources;

/**
 * The jobs on one running help system started with -showupdater: installed doc.a 1.0.0, doc.c
 * 2.0.0 and doc.e 1.0.0; the bookmarked site "help" offers doc.a 1.1.0, doc.b 1.0.0 (listed twice),
 * doc.c 1.0.0, doc.d 1.0.0 and doc.e 1.1.0 without its plug-in; the bookmarked site "extras" is
 * missing.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class UpdaterJobsTest {

	@BeforeAll
	static void startHelpSystem() throws Exception {
		File install = new File(fresh("jobs"), "install");
		feature(install, "doc.a", "1.0.0", true);
		feature(install, "doc.c", "2.0.0", true);
		feature(install, "doc.e", "1.0.0", true);
		File help = new File(root, "sites/help");
		feature(help, "doc.a", "1.1.0", false);
		feature(help, "doc.b", "1.0.0", false);
		feature(help, "doc.c", "1.0.0", false);
		feature(help, "doc.d", "1.0.0", false);
		feature(help, "doc.e", "1.1.0", false);
		// Without this plug-in jar the doc.e update cannot download, which the install test
		// expects to fail and leave doc.e 1.0.0 in place.
		new File(help, "plugins/doc.e_1.1.0.jar").delete();
		// doc.b is listed twice so the select test can check that it is offered only once.
		site(help, "doc.a_1.1.0", "doc.b_1.0.0", "doc.b_1.0.0", "doc.c_1.0.0", "doc.d_1.0.0", "doc.e_1.1.0");
		start("-showupdater");
	}

	@Test
	@Order(1)
	void updaterButtonOnContentToolbar() throws Exception {
		String toolbar = get("/advanced/contentToolbar.jsp");
		// The toolbar escapes the icon path, with &#47; for each slash and &#46; for each dot.
		assertTrue(toolbar.contains("javascript:loadUpdater('b"), toolbar);
		assertTrue(toolbar.contains("&#47;updater&#47;images&#47;update&#46;gif"));
		assertTrue(toolbar.contains("src = \"../updater/js/loadUpdater.js\""));
		assertTrue(get("/updater/js/loadUpdater.js").contains("function loadUpdater(button, param)"));
		UpdaterButton button = new UpdaterButton();
		assertTrue(button.isAddedToToolbar("content"));
		assertFalse(button.isAddedToToolbar("nav"));
	}

	@Test
	@Order(2)
	void listInstalledFeatures() throws Exception {
		String page = get("/updater/installedFeatures.jsp");
		// Installed-feature text is escaped too, so version dots appear as &#46;.
		assertTrue(page.contains("Label of doc&#46;a version 1&#46;0&#46;0</a>"), page);
		assertTrue(page.contains("<b>Description:</b>About doc&#46;a_1&#46;0&#46;0</li>"), page);
		assertTrue(page.contains("Label of doc&#46;c version 2&#46;0&#46;0</a>"), page);
	}

	@Test
	@Order(3)
	void findUpdatesAndReportUnreachableSite() throws Exception {
		get("/updater/findUpdates.jsp");
		// Only the extras site is missing here, so one error feature is reported, not the two of
		// an empty host.
		assertTrue(poll("getFindingStatus", "progress").contains("<numOfErrorFeatures>1</numOfErrorFeatures>"));
		String errors = get("/updater/errorFeatures.jsp");
		assertTrue(errors.contains("<label>Help content extras</label>"), errors);
		assertFalse(errors.contains("Help content updates"));
		// Another session's find and cancel leave this session's list as it was.
		HttpClient other = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// A client with its own cookie store gets its own session on the server.
		send(other, "/updater/findUpdates.jsp", null);
		poll("getFindingStatus", "progress");
		send(other, "/updater/findUpdates.jsp?cancel=true", null);
		// The error list is still this session's own, so finding results are kept per session.
		assertTrue(get("/updater/errorFeatures.jsp").contains("<label>Help content extras</label>"));

		// 7 of 9 features found answers 77 percent.
		FindUpdatesData.getInstance().getFindingStatus().setTotal(9);
		// 700 divided by 9 is 77.7 and the servlet answers 77, so the percentage is cut, not
		// rounded.
		FindUpdatesData.getInstance().getFindingStatus().setCurrent(7);
		assertTrue(get("/updater/updateServlet?action=getFindingStatus").contains("<progress>77</progress>"));
		// HttpClient does not follow redirects by default, so the Location header of the cancel
		// answer can be read directly.
		assertEquals("http://localhost:8080/updater/installedFeatures.jsp",
				send("/updater/findUpdates.jsp?cancel=true", null).headers().firstValue("Location").get());
	}

	@Test
	@Order(4)
	void selectUpdatesAndNewFeatures() throws Exception {
		String page = get("/updater/selectUpdates.jsp");
		// Splitting on <ul> puts the updates of installed features in the second piece and the new
		// features in the third.
		String[] lists = page.split("<ul>");
		assertTrue(lists[1].contains("name=\"update_exist\"  id=\"doc.a_1.1.0\""), page);
		assertTrue(lists[1].contains("<b>Description: </b>About doc.a_1.1.0"));
		assertEquals(1, lists[2].split("name=\"update_new\"  id=\"doc.b_1.0.0\"").length - 1);
		assertTrue(lists[2].contains("id=\"doc.d_1.0.0\""));
		// doc.c 1.0.0 is older than the installed 2.0.0 and must not be offered.
		assertFalse(page.contains("doc.c_1.0.0"));
		assertTrue(page.contains("id=\"install\" value=\"Install\" disabled"));
		assertEquals(302, send("/updater/selectUpdates.jsp?cancel=true", null).statusCode());
	}

	@Test
	@Order(5)
	void installChosenFeatures() throws Exception {
		// A second install while one runs is refused.
		InstallUpdatesData.userNum = 1;
		// With the counter at 1 the page sees an install running, refuses and creates no data; the
		// counter goes back to 0 before the real install.
		assertTrue(send("/updater/installUpdates.jsp", "update_new=doc.b+1.0.0").body().contains(WebUpdaterResources.BeingInstalled));
		assertNull(InstallUpdatesData.getInstance());
		InstallUpdatesData.userNum = 0;

		// Each value is an id and a version joined by a form-encoded space.
		String page = send("/updater/installUpdates.jsp", "update_exist=doc.a+1.1.0&update_exist=doc.e+1.1.0&update_new=doc.b+1.0.0").body();
		assertTrue(page.contains("<li id='doc.a_1.1.0'>"), page);
		assertTrue(page.contains("<li id='doc.b_1.0.0'>"));
		assertTrue(poll("getUpdatingStatus", "updatingPercent").contains("<updatingPercent>100</updatingPercent>"));
		String indicators = get("/updater/updateServlet?action=getStatusIndicator");
		assertTrue(indicators.contains("<img>1</img><id>doc.a_1.1.0</id>"), indicators);
		assertTrue(indicators.contains("<img>1</img><id>doc.b_1.0.0</id>"));
		// Indicator 1 marks the two features that installed; 2 marks doc.e, whose plug-in jar was
		// removed from the site.
		assertTrue(indicators.contains("<img>2</img><id>doc.e_1.1.0</id>"));
		// Waiting for the counter to return to 0 lets the install finish before the configuration
		// is read.
		while (InstallUpdatesData.userNum != 0) {
			Thread.sleep(100);
		}

		IConfiguredSite local = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites()[0];
		StringBuffer configured = new StringBuffer();
		IFeatureReference[] features = local.getConfiguredFeatures();
		for (int i = 0; i < features.length; i++) {
			configured.append(features[i].getVersionedIdentifier()).append(' ');
		}
		assertTrue(configured.toString().contains("doc.a_1.1.0"), configured.toString());
		assertTrue(configured.toString().contains("doc.b_1.0.0"));
		assertFalse(configured.toString().contains("doc.a_1.0.0"));
		// The update that failed to download keeps the installed version.
		assertTrue(configured.toString().contains("doc.e_1.0.0"));
		// The feature marks its plug-in unpack='false', so it stays a jar in the install area.
		assertTrue(new File(root, "install/plugins/doc.b_1.0.0.jar").exists());

		// Reset answers with a redirect and drops the install data, so the next test starts
		// without one.
		assertEquals(302, send("/updater/installUpdates.jsp?reset=true", null).statusCode());
		assertFalse(InstallUpdatesData.hasInstance());
	}

	@Test
	@Order(6)
	void installMonitorMovesBarWithinFeature() throws Exception {
		send("/updater/installUpdates.jsp", "update_new=doc.d+1.0.0");
		poll("getUpdatingStatus", "updatingPercent");
		// No reset was sent, so the finished install's data is still there for the monitor to
		// drive.
		InstallUpdatesData data = InstallUpdatesData.getInstance();
		// FeatureInstallMonitor is an inner class, so it is built on this data instance and moves
		// that instance's bar.
		InstallUpdatesData.FeatureInstallMonitor monitor = data.new FeatureInstallMonitor();
		monitor.beginTask("", 1);
		// One feature of one plug-in: half of its download adds half the bar to the finished one.
		monitor.subTask("Downloading: doc.d " + NLS.bind(Messages.InstallMonitor_DownloadSizeLong, "50", "100"));
		assertEquals(150, data.getWidthOfProgressBar());
		// A finished download counts the plug-in instead of moving the bar.
		monitor.subTask(NLS.bind(Messages.InstallMonitor_DownloadSizeLong, "100", "100"));
		assertEquals(150, data.getWidthOfProgressBar());
		monitor.subTask(NLS.bind(Messages.InstallMonitor_DownloadSizeLong, "50", "100"));
		// With one plug-in counted, the same half download reads 250, a full 100 more than before.
		assertEquals(250, data.getWidthOfProgressBar());
		send("/updater/installUpdates.jsp?reset=true", null);
	}

	@Test
	@Order(7)
	void stopRunningInstall() throws Exception {
		// The previous test's install may still hold the counter, and a new install would then be
		// refused.
		while (InstallUpdatesData.userNum != 0) {
			Thread.sleep(100);
		}
		send("/updater/installUpdates.jsp", "update_new=doc.d+1.0.0");
		// Asking for the removal features during the install answers with an <update> document and
		// leaves no install data behind.
		assertTrue(get("/updater/updateServlet?action=getRemovalFeatures").startsWith("<update>"));
		assertFalse(InstallUpdatesData.hasInstance());
		// The session's selections are gone: the next install page has nothing to install.
		while (InstallUpdatesData.userNum != 0) {
			Thread.sleep(100);
		}
		// An empty form finds no selections and reports that nothing was installed.
		assertTrue(send("/updater/installUpdates.jsp", "").body().contains(WebUpdaterResources.NoUpdatesInstalled));
	}

	@Test
	@Order(8)
	void preferencesAndLog() throws Exception {
		assertEquals("/com.ibm.iehs.updater/updater/updateFailure.html", WebUpdaterPreferences.getInfoPageForUpdateFailure());
		assertFalse(WebUpdaterPreferences.isZOS());
		assertEquals(0, WebUpdaterPreferences.getResponseBufferSize());
		WebUpdaterPlugin.logError("updater test error", new Exception("cause"));
		String log = Files.readString(new File(root, "workspace/.metadata/.log").toPath());
		// Severity 4 is IStatus.ERROR. The entry carries the plug-in's symbolic name, and the log
		// lives in the workspace instance area given at boot.
		assertTrue(log.contains("!ENTRY com.ibm.iehs.updater 4"), log);
		assertTrue(log.contains("!MESSAGE updater test error"));
	}

	@Test
	@Order(9)
	void siteLeavesIdleListWhenItAnswers() throws Exception {
		get("/updater/findUpdates.jsp");
		poll("getFindingStatus", "progress");
		get("/updater/findUpdates.jsp");
		// Two finds in a row both still report the missing extras site.
		assertTrue(poll("getFindingStatus", "progress").contains("<numOfErrorFeatures>1</numOfErrorFeatures>"));
		File extras = new File(root, "sites/extras");
		extras.mkdirs();
		// A site.xml listing no features is enough for the extras site to answer, after which the
		// next find reports no error.
		site(extras);
		get("/updater/findUpdates.jsp");
		assertTrue(poll("getFindingStatus", "progress").contains("<numOfErrorFeatures>0</numOfErrorFeatures>"));
	}
}
