/*
 * Fills the public static fields with strings from the named resource bundle, matched by field
 * name, when the class is first loaded.
 */
package com.ibm.iehs.updater.data;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.eclipse.update.internal.core.messages"; //$NON-NLS-1$

	private Messages() {
		// Do not instantiate
	}

	public static String FeatureContentProvider_Downloading;
	public static String InstallMonitor_DownloadSizeLong;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
