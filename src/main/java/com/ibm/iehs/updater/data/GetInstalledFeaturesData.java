/*
 * Renders the locally installed features from UpdateCommonData as nested HTML list items for the
 * installed-features page. Each item has plus, point and package icons, a link showing the feature
 * label (or its identifier when the label is empty) and version, and a collapsed sub-list with the
 * description annotation. Each item is built in its own buffer and appended only when complete, so
 * a feature that throws is logged and left out.
 */
package com.ibm.iehs.updater.data;

import com.ibm.iehs.updater.WebUpdaterPlugin;
import com.ibm.iehs.updater.WebUpdaterResources;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.help.internal.webapp.data.ActivitiesData;
import org.eclipse.help.internal.webapp.data.UrlUtil;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IURLEntry;

/**
 * Model for the list of installed features.
 */
public class GetInstalledFeaturesData extends ActivitiesData {
	
	private UpdateCommonData updateCommonData;
	private IFeatureReference[] localFeatures = null;
	
	public GetInstalledFeaturesData(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
		updateCommonData = UpdateCommonData.getInstance(context, request, response);
	}
	
	public String getExistingFeatures() {
		String labelOfCurrentFeature = null;
		// Fetched on every call, so the list reflects the current local features; a zero-length
		// array returns the noLocalFeature message instead of markup.
		localFeatures = updateCommonData.getLocalFeatures();
		
		if(localFeatures.length == 0) {
			return WebUpdaterResources.noLocalFeature;
		}
		
		StringBuffer htmlScript = new StringBuffer();
		String packageTip = WebUpdaterResources.package_tip;
		String showDesc = WebUpdaterResources.showdescription;
		for(int index = 0; index < localFeatures.length; index++){
			StringBuffer buffer = new StringBuffer();
			try {
				// Loads the feature with a NullProgressMonitor, so no progress is reported; the
				// label is also kept for the log message in the catch block.
				labelOfCurrentFeature = localFeatures[index].getFeature(new NullProgressMonitor()).getLabel();
				
				buffer.append("<li>");
							
				buffer.append("<img ");
				buffer.append("  height='" + UpdateCommonData.sizeOfImage + "'");
				buffer.append("  width='" + UpdateCommonData.sizeOfImage + "'");
				buffer.append("  src='images/plus.gif'");
				buffer.append("  onclick=''");
				buffer.append("  class='collapsed'");
				buffer.append("  alt='" + showDesc + "'");
				buffer.append("  title='" + showDesc + "'");			
				buffer.append(">");

				
				buffer.append("<img ");
				buffer.append("  height='" + UpdateCommonData.sizeOfImage + "'");
				buffer.append("  width='" + UpdateCommonData.sizeOfImage + "'");
				buffer.append("  src='images/point.gif'");
				buffer.append("  alt=''");
				buffer.append(">");
				
				buffer.append("<img ");
				buffer.append("  height='" + UpdateCommonData.sizeOfImage + "'");
				buffer.append("  width='" + UpdateCommonData.sizeOfImage + "'");
				buffer.append("  src='images/package.gif'");
				buffer.append("  alt='" + packageTip + "'");
				buffer.append("  title='" + packageTip + "'");
				buffer.append(">");
				
				buffer.append("<a ");
				// The anchor id is the array index, so items get distinct ids such as '0', '1',
				// '2'.
				buffer.append("  id='" + index + "'");
				buffer.append("  href='javascript://needmodel'");
				// Key presses go to keyDownHandler with the list item's first child, which is the
				// plus icon appended first above, since nothing precedes it after the opening li
				// tag.
				buffer.append("  onkeydown=\"keyDownHandler(event.keyCode, this.parentNode.firstChild)\"");
				buffer.append(">" );
				
				// Falls back to the identifier when the label is null or empty; a feature with no
				// label and identifier org.example.f shows org.example.f followed by the version.
				if(labelOfCurrentFeature==null || labelOfCurrentFeature.equals("")) {
					buffer.append(UrlUtil.htmlEncode(localFeatures[index].getVersionedIdentifier().getIdentifier()));
				}
				else {
					buffer.append(UrlUtil.htmlEncode(labelOfCurrentFeature));
				}
				
				// Cleared after use, so if the next feature's getFeature throws, the log shows
				// null instead of this feature's label.
				labelOfCurrentFeature = null;
				buffer.append(" "+ UpdateCommonData.NLS_VERSION + " ");
				buffer.append(UrlUtil.htmlEncode(localFeatures[index].getVersionedIdentifier().getVersion().toString()));
				buffer.append("</a>");
				buffer.append('\n');
				buffer.append("<ul class='collapsed'>");
				buffer.append("<li>");
				buffer.append("<img ");
				buffer.append("  height='" + UpdateCommonData.sizeOfImage + "'");
				buffer.append("  width='" + UpdateCommonData.sizeOfImage + "'");
				buffer.append("  src='images/treeshow.gif'");
				buffer.append("  alt='" + UpdateCommonData.NLS_DESCRIPTION + "'");
				buffer.append("  title='" + UpdateCommonData.NLS_DESCRIPTION + "'");
				buffer.append(">");
				buffer.append("<b>" + UpdateCommonData.NLS_DESCRIPTION + "</b>"); //$NON-NLS-1$
				// getFeature is called again for the description; when it is null the bold heading
				// is left with no text after it.
				IURLEntry descriptionURL = localFeatures[index].getFeature(new NullProgressMonitor()).getDescription();
				if (descriptionURL != null) {										
					buffer.append(UrlUtil.htmlEncode(descriptionURL.getAnnotation()));
				}			
				buffer.append("</li>");
					
				buffer.append("</ul>");
				buffer.append("</li>\n");
				htmlScript.append(buffer);
			}
			catch(Exception e) {
				// Any exception is logged and the loop continues with the next feature.
				WebUpdaterPlugin.logError("Failed to render " + labelOfCurrentFeature, e);
			}
		}
		return htmlScript.toString();
	}
}
