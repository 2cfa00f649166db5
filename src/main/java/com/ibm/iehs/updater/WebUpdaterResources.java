/*
 * Holds the localized strings for the web updater pages as public static fields, which the Eclipse
 * NLS mechanism fills from a resource bundle when the class is first loaded. Callers read the
 * fields directly, for example WebUpdaterResources.package_tip, and that first access triggers the
 * static initializer.
 */
package com.ibm.iehs.updater;

import org.eclipse.osgi.util.NLS;

/**
 * Localized strings used by the web updater pages.
 */
public final class WebUpdaterResources extends NLS {
	/**
	 * Base name of the properties bundle; NLS matches each key to a public static String field of
	 * the same name, so field names must match keys exactly, spelling included.
	 */
	private static final String BUNDLE_NAME = "com.ibm.iehs.updater.WebUpdaterResources"; //$NON-NLS-1$
	
    /**
     * Private constructor, since the class only carries static fields.
     */
    private WebUpdaterResources() {
    }
    
	public static String CancelUpdate;
	public static String ErrorFeature;
	public static String NoNewUpdates;
	public static String InstallButton;
	public static String NextButton;
	public static String Searching;
	public static String WizardSearchingUpdates;
	public static String FollowingFeautreInstalled;
	public static String ShowExistFeature;
	public static String FinishButton;
	public static String showdescription;
	public static String hidedescription;
	public static String FollowingFeatureInstalledWithErrorAndStop;
	public static String FollowingFeatureInstalledWithStop;
	public static String FollowingFeatureInstalledWithError;
	public static String NoUpdatesInstalled;
	public static String BeingInstalled;	
	public static String StopButton;
	public static String CancelButton;
	
	public static String featureDescription;
	public static String SelectUpdates;
	public static String selectExist;
	public static String selectNew;
	
	public static String noLocalFeature;
	public static String update_tip;
	public static String lblVersion;
	public static String package_tip;
	
	public static String noConfiguredSite;
	public static String noUpdate;
	public static String noInstall;
	
	public static String updates;
	
	public static String loading_kickoff_warning;
	public static String OK;

    static {
    	// initialise resource bundle
    	NLS.initializeMessages(BUNDLE_NAME, WebUpdaterResources.class);
    }
}
