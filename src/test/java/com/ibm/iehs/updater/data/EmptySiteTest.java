/*
 * Boots one help system on an emptied folder with no platform arguments. It then checks, through
 * one cookie session, that the toolbar has no updater entry, and that a search with both
 * bookmarked sites unreachable finds nothing and offers nothing to install.
 */
package com.ibm.iehs.updater.data;

import static com.ibm.iehs.updater.data.UpdaterHost.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.iehs.updater.WebUpdaterResources;

/**
 * A help system started without -showupdater, with nothing installed and both bookmarked sites
 * missing.
 */
public class EmptySiteTest {

	@BeforeAll
	static void startHelpSystem() throws Exception {
		// The sites folder gets no help or extras subfolder, so neither bookmarked site can
		// answer.
		fresh("empty");
		start();
	}

	@Test
	void noUpdaterButtonWithoutShowUpdater() throws Exception {
		assertFalse(new UpdaterButton().isAddedToToolbar("content"));
		assertFalse(get("/advanced/contentToolbar.jsp").contains("loadUpdater"));
	}

	@Test
	void nothingInstalledNothingFound() throws Exception {
		assertTrue(get("/updater/installedFeatures.jsp").contains("<ul>" + WebUpdaterResources.noLocalFeature + "</ul>"));

		get("/updater/findUpdates.jsp");
		assertTrue(poll("getFindingStatus", "progress").contains("<progress>100</progress><status> </status><numOfErrorFeatures>2</numOfErrorFeatures>"));
		String errors = get("/updater/errorFeatures.jsp");
		// Splitting on the tag yields one more piece than there are labels: two labels give three
		// pieces.
		assertEquals(2, errors.split("<label>").length - 1, errors);
		assertTrue(errors.contains("<label>Help content updates</label>"));
		assertTrue(errors.contains("<label>Help content extras</label>"));

		String page = get("/updater/selectUpdates.jsp");
		assertTrue(page.contains(WebUpdaterResources.NoNewUpdates));
		assertTrue(page.contains("&nbsp;&nbsp;&nbsp;" + WebUpdaterResources.noUpdate));
		assertTrue(page.contains("&nbsp;&nbsp;&nbsp;" + WebUpdaterResources.noInstall));
		assertFalse(page.contains("id=\"install\""));
	}
}
