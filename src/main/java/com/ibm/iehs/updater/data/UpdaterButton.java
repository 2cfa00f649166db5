package com.ibm.iehs.updater.data;

import com.ibm.iehs.updater.WebUpdaterResources;

import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.help.webapp.AbstractButton;

/**
 * Web UI button that triggers Update Manager. Shown only if "-showupdater" is present.
 */

public class UpdaterButton extends AbstractButton {

	/**
	 * @see org.eclipse.help.webapp.AbstractButton#getAction()
	 */
	public String getAction() {
		return "loadUpdater";
	}
	
	/**
	 * @see org.eclipse.help.webapp.AbstractButton#getId()
	 */
	public String getId() {
		return "updater";
	}
	
	/**
	 * @see org.eclipse.help.webapp.AbstractButton#getImageURL()
	 */
	public String getImageURL() {
		return "/updater/images/update.gif";
	}
	
	/**
	 * @see org.eclipse.help.webapp.AbstractButton#getTooltip(Locale locale)
	 */
	public String getTooltip(Locale locale) {
		return WebUpdaterResources.update_tip;
	}
	
	/**
	 * @see org.eclipse.help.webapp.AbstractButton#getJavaScriptURL()
	 */
	public String getJavaScriptURL(){
		return "/updater/js/loadUpdater.js";
	}
	
	/**
	 * @see org.eclipse.help.webapp.AbstractButton#isAddedToToolbar(String toolbarName)
	 */
	public boolean isAddedToToolbar(String toolbarName){
		// The button appears only on the "content" toolbar and only when the platform was started
		// with -showupdater.
		if(!isShowUpdater()) return false;
		if("content".equals(toolbarName)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Checks command line argument for "-showupdater"
	 *  
	 * @return boolean updater flag
	 */
	private boolean isShowUpdater() {
		// Matching is exact and case-sensitive against each argument.
		String[] args = Platform.getCommandLineArgs();
		for (int i=0; i<args.length; i++) {
			if ("-showupdater".equals(args[i])) return true;
		}
		return false;
	}
}
