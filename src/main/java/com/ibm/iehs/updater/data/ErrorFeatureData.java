/*
 * Builds an HTML list fragment of the features that the shared UpdateCommonData reports as idle,
 * for the error page. The constructor takes the idle-feature array once, and generateScript turns
 * each entry into a list item with a package icon and the HTML-encoded name.
 */
package com.ibm.iehs.updater.data;

import com.ibm.iehs.updater.WebUpdaterResources;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.help.internal.webapp.data.ActivitiesData;
import org.eclipse.help.internal.webapp.data.UrlUtil;

/**
 * Model for the list of features that could not be processed.
 */
public class ErrorFeatureData extends ActivitiesData {
	private UpdateCommonData updateCommonData = null;
	private String[] errorFeatures = null;
	
	public ErrorFeatureData(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
		
		// Page models share one UpdateCommonData through getInstance; the array reference is taken
		// here, so generateScript uses whatever getIdleFeatures returned at construction.
		updateCommonData = UpdateCommonData.getInstance(context, request, response);
		errorFeatures = updateCommonData.getIdleFeatures();
	}
	
	/**
	 * Html script generating method
	 * 
	 * @return
	 *            html script
	 */
	public String generateScript() {
		    StringBuffer scriptBuffer = new StringBuffer();
		    String labelOfErrorFeature = null;
			// Expects errorFeatures to be non-null; an empty array yields an empty string.
			for (int i = 0; i < errorFeatures.length; i++) {
				labelOfErrorFeature = errorFeatures[i];
				scriptBuffer.append("<li>"); //$NON-NLS-1$
				scriptBuffer.append("<img src='images/package.gif' alt='");
				String packageTip = WebUpdaterResources.package_tip;
	        	scriptBuffer.append(packageTip);
	        	scriptBuffer.append("' title='" + packageTip +  "'>");
	        	scriptBuffer.append("<label>");
	        	// Encoding keeps characters such as < or & in a feature name from being read as
	        	// markup.
	        	scriptBuffer.append(UrlUtil.htmlEncode(labelOfErrorFeature));
	        	scriptBuffer.append("</label>\n</li>");
	        }		
			return scriptBuffer.toString();
	}
}
