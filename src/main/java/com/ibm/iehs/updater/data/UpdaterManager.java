package com.ibm.iehs.updater.data;

/**
 * An instance of this class manages the different Web Updater data
 * objects created during the successive stages of an update session.
 */
public class UpdaterManager {

	/**
	 * Never assigned here, so getManager returns null.
	 */
	private UpdaterManager manager;
	private UpdateCommonData commonData;
	private SelectUpdatesData selectData;
	private InstallUpdatesData installData;
	private FindUpdatesData findData;
	
	public UpdaterManager getManager() {
		return manager;
	}
}
