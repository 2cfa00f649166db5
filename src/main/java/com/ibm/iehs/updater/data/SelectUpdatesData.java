/*
 * Builds the data behind the feature selection page by sorting features offered by remote update
 * sites against the features installed locally. The constructor takes both lists from the
 * session's UpdateCommonData, copies the remote list and removes duplicate entries from the copy.
 * It then splits the copy into updates to installed features and features not installed at all.
 * The two generate methods render each list as HTML list items with checkboxes, and hasNoUpdates
 * reports when both lists are empty.
 */
package com.ibm.iehs.updater.data;

import com.ibm.iehs.updater.WebUpdaterPlugin;
import com.ibm.iehs.updater.WebUpdaterResources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.help.internal.webapp.data.ActivitiesData;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IURLEntry;

/**
 * Data access class for Feature Selection page.
 */

public class SelectUpdatesData extends ActivitiesData {

	/**
	 * Set to the most recently constructed instance, so getInstance returns the last page built in
	 * the whole JVM and not one bound to the caller's session.
	 */
	private static SelectUpdatesData selectUpdatesData;
	private UpdateCommonData updateCommonData;
	private ArrayList<IFeatureReference> remoteFeatures;
	private ArrayList<IFeatureReference> updateFeatures;
	private ArrayList<IFeatureReference> newFeatures;
	private IFeatureReference[] localFeatures = null;

	/**
	 * These strings become the name attribute of every rendered checkbox. getFeatureScript also
	 * uses them to pick which empty-list message to show.
	 */
	private String INSTALL_TYPE = "update_new";
	private String UPDATE_TYPE = "update_exist";

	/**
	 * Creates a new instance.
	 * 
	 * @param context context
	 * @param request request
	 * @param response response
	 */
	public SelectUpdatesData(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
		selectUpdatesData = this;
		updateCommonData = UpdateCommonData.getInstance(context, request, response);
		localFeatures = updateCommonData.getLocalFeatures();
		// getRemoteFeatures returns UpdateCommonData's own list, so it is copied first. Without
		// the copy, the duplicate removal below would also delete entries from the shared session
		// data.
		remoteFeatures = new ArrayList(updateCommonData.getRemoteFeatures());
		updateFeatures = new ArrayList();
		newFeatures = new ArrayList();
		// Duplicates must be removed before the split, or the same feature would be listed and
		// rendered twice.
		removeDuplicateFeatures(remoteFeatures);
		popUpdateAndNewFeatures(localFeatures, remoteFeatures);
	}

	/**
	 * Remove duplicate features from the given list.
	 */
	public void removeDuplicateFeatures(ArrayList<IFeatureReference> features) {
		HashSet set = new HashSet();
		Iterator<IFeatureReference> it = features.iterator();
		while (it.hasNext()) {
			IFeatureReference feature = it.next();
			try {
				// Duplicates are keyed by the full versioned identifier string, so the first
				// occurrence of each id and version pair is kept. The same id with a different
				// version counts as distinct.
				boolean uniqueFlag = set.add(feature.getVersionedIdentifier().toString());
				if (!uniqueFlag) {
					it.remove();
				}
			} catch (CoreException e) {
				// A feature whose identifier cannot be read is logged and stays in the list.
				WebUpdaterPlugin.logError("Error when removeDuplicateFeature", e);
			}
		}
	}

	/**
	 * Pop-up features that could to update to new version and new features from
	 * remote feature list
	 * 
	 */
	private void popUpdateAndNewFeatures(IFeatureReference[] localFeatures, ArrayList<IFeatureReference> remoteFeatures) {
		// Both lists are rebuilt from scratch, so a repeated call does not append to earlier
		// results.
		updateFeatures.clear();
		newFeatures.clear();
		try {
			boolean isExist = false;
			boolean isVersionAdvanced = false;
			for (Iterator<IFeatureReference> it = remoteFeatures.iterator(); it.hasNext();) {
				isExist = false;
				isVersionAdvanced = false;
				IFeatureReference current = it.next();
				// For a remote feature, a local feature with the same id and an equal or higher
				// version stops the scan. A local feature with the same id and a lower version
				// lets the scan go on, so a later local copy with the same id can still veto the
				// update. If no local feature matches, isExist ends false.
				for (int j = 0; j < localFeatures.length; j++) {
					// Check existing local feature or not
					isExist = localFeatures[j].getVersionedIdentifier().getIdentifier().toString()
						.equals(current.getVersionedIdentifier().getIdentifier().toString());
					if (!isExist)
						continue;
					else {
						// Check Advanced version or not
						isVersionAdvanced = current.getVersionedIdentifier().getVersion()
							.isGreaterThan(localFeatures[j].getVersionedIdentifier().getVersion());
						if (isVersionAdvanced)
							continue;
						else
							break;
					}
				}

				// For example, with local a 1.0: remote a 1.1 goes to updates, remote a 1.0 goes
				// to neither list, and remote b 2.0 goes to new features.
				if (isVersionAdvanced) {
					updateFeatures.add(current);
				} else {
					// A remote feature whose id is installed at an equal or higher version is left
					// out of both lists.
					if (!isExist)
						newFeatures.add(current);
					else
						continue;
				}
			}
		} catch (Exception e) {
			// The catch is outside the loop, so one failing feature stops the sort. Features
			// already placed stay in their lists.
			WebUpdaterPlugin.logError("Error occur when get new features", e);
		}

	}

	private ArrayList<IFeatureReference> getUpdateFeatures() {
		return updateFeatures;
	}

	private ArrayList<IFeatureReference> getNewFeatures() {
		return newFeatures;
	}

	/**
	 * Generate html string of existing features which needed to update.
	 * 
	 */
	public String generateExistFeaturesCb() {
		List featuresNeedToUpdate = getUpdateFeatures();
		return getFeatureScript(featuresNeedToUpdate, UPDATE_TYPE);
	}

	/**
	 * Generate html string of new features.
	 * 
	 */
	public String generateNewFeaturesCb() {
		List featureNeedToInstall = getNewFeatures();
		return getFeatureScript(featureNeedToInstall, INSTALL_TYPE);
	}

	/**
	 * Generate html string of feature.
	 * 
	 */
	private String getFeatureScript(List totalFeatures, String type) {
		// A null or empty list renders three non-breaking spaces followed by the matching
		// no-update or no-install message instead of items.
		if ((totalFeatures == null) || (totalFeatures.size() == 0)) {
			String script = "&nbsp;&nbsp;&nbsp;";
			if (type.equals(UPDATE_TYPE))
				script += WebUpdaterResources.noUpdate;
			else
				script += WebUpdaterResources.noInstall;
			return script;
		}
		StringBuffer itemsScript = new StringBuffer();
		String labelOfCurrentFeature = "";
		String showDesc = WebUpdaterResources.showdescription;
		String packageTip = WebUpdaterResources.package_tip;
		for (Iterator features = totalFeatures.iterator(); features.hasNext();) {
			// Each item is built in its own buffer and appended only at the end. A feature that
			// throws partway through is therefore dropped whole instead of leaving half an item in
			// the page.
			StringBuffer itemScript = new StringBuffer();
			IFeatureReference feature = (IFeatureReference) features.next();
			try {
				labelOfCurrentFeature = feature.getFeature(new NullProgressMonitor()).getLabel();
				itemScript.append("<li>");
				itemScript.append("<input ");
				itemScript.append("  onClick=\"isValid();\"");
				itemScript.append("  type=\"checkbox\"");
				itemScript.append("  onmousedown=\"keyDownHandler(event.keyCode, this.nextSibling)\"");
				itemScript.append("  onkeydown=\"keyDownHandler(event.keyCode, this.nextSibling)\"");
				// All checkboxes in one list share the type string as their name, while the value
				// carries the identifier and version separated by a space.
				itemScript.append("  name=\"" + type + "\"");
				// The versioned identifier is both the checkbox id and the label's for attribute,
				// so clicking the label toggles the box.
				itemScript.append("  id=\"" + escapeHtml(feature.getVersionedIdentifier().toString()) + "\"");
				itemScript.append("  value=\"" + escapeHtml(feature.getVersionedIdentifier().getIdentifier() + " "
					+ feature.getVersionedIdentifier().getVersion()) + "\"");
				itemScript.append(">");

				itemScript.append("<img ");
				itemScript.append("  height='" + UpdateCommonData.sizeOfImage + "'");
				itemScript.append("  width='" + UpdateCommonData.sizeOfImage + "'");
				itemScript.append("  src='images/plus.gif'");
				itemScript.append("  onClick=''");
				itemScript.append("  class='collapsed'");
				itemScript.append("  alt='" + showDesc + "'");
				itemScript.append("  title='" + showDesc + "'");
				itemScript.append(">");

				itemScript.append("<img ");
				itemScript.append("  height='" + UpdateCommonData.sizeOfImage + "'");
				itemScript.append("  width='" + UpdateCommonData.sizeOfImage + "'");
				itemScript.append("  src='images/point.gif'");
				itemScript.append("  alt=''");
				itemScript.append(">");

				itemScript.append("<img ");
				itemScript.append("  src='images/package.gif'");
				itemScript.append("  alt='" + packageTip + "'");
				itemScript.append("  title='" + packageTip + "'");
				itemScript.append(">");

				itemScript.append("<label ");
				itemScript.append("  for='" + escapeHtml(feature.getVersionedIdentifier().toString()) + "'");
				itemScript.append(">");
				// A null or empty label falls back to the bare identifier.
				if (labelOfCurrentFeature != null && !labelOfCurrentFeature.equals(""))
					itemScript.append(escapeHtml(labelOfCurrentFeature));
				else
					itemScript.append(escapeHtml(feature.getVersionedIdentifier().getIdentifier()));
				itemScript.append(" " + UpdateCommonData.NLS_VERSION + " "
					+ escapeHtml(feature.getVersionedIdentifier().getVersion().toString()));
				itemScript.append("</label>\n");
				itemScript.append("<ul class='collapsed'>");
				itemScript.append("<li>");
				itemScript.append("<img ");
				itemScript.append("  src='images/treeshow.gif'");
				itemScript.append("  alt='" + UpdateCommonData.NLS_DESCRIPTION + "'");
				itemScript.append("  title='" + UpdateCommonData.NLS_DESCRIPTION + "'");
				itemScript.append(">");
				itemScript.append("<b>" + UpdateCommonData.NLS_DESCRIPTION + " </b>");
				IURLEntry descriptionURL = feature.getFeature(new NullProgressMonitor()).getDescription();
				// A feature without a description still gets the description heading, with no text
				// after it.
				if (descriptionURL != null) {
					itemScript.append(escapeHtml(descriptionURL.getAnnotation()));
				}
				itemScript.append("</li></ul></li>");
				itemsScript.append(itemScript);
			} catch (Exception e) {
				WebUpdaterPlugin.logError("Error rendering: " + labelOfCurrentFeature, e);
			}
		}
		return itemsScript.toString();
	}

	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		// Replaces the five characters that matter in HTML text and attributes; for example, a<b"c
		// becomes a&lt;b&quot;c. A null input is returned as null.
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Returns null until a SelectUpdatesData has been constructed.
	 */
	public static SelectUpdatesData getInstance() {
		return selectUpdatesData;
	}

	/**
	 * Clears the shared update data.
	 * 
	 */
	public void cancel() {
		// Removes the session's UpdateCommonData as well as the selections, so the next
		// getInstance in this session builds a new one.
		updateCommonData.clear();
	}

	/**
	 * Constraint of disabling finish button
	 * 
	 * @return boolean flag
	 */
	public boolean hasNoUpdates() {
		boolean hasNoUpdatesToExistingFeatures = getUpdateFeatures().isEmpty();
		boolean hasNoNewFeatures = getNewFeatures().isEmpty();
		// For example, no updates but one new feature gives false.
		return hasNoUpdatesToExistingFeatures && hasNoNewFeatures;

	}

}
