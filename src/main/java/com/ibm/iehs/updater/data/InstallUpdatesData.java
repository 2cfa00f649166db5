/*
 * Runs the chosen feature updates and new installs on a background thread and records their
 * progress for callers to read. The constructor reads the selections from the request or session
 * as "id version" strings, stores them in the shared UpdateCommonData and resolves them to remote
 * feature references for listing. updateIsLocked admits one run at a time and publishes the
 * instance for getInstance. finishUpdate then updates existing features first (unconfigure,
 * install, configure again on failure) and installs new ones after. Each step updates
 * indicatorMap, errorOccurred and the progress width, and the nested monitor parses download
 * subtask messages to move the bar within a feature.
 */
package com.ibm.iehs.updater.data;

import com.ibm.iehs.updater.WebUpdaterPlugin;
import com.ibm.iehs.updater.WebUpdaterResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.help.internal.HelpPlugin;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.webapp.data.ActivitiesData;
import org.eclipse.help.internal.webapp.data.UrlUtil;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.standalone.InstallCommand;

/**
 * Controller of install operation
 * Selected updates and installs are kept per instance, in selectedUpdates and selectedInstalls.
 * cancel, reset and finalizeInstance clear the session entries and the shared instance.
 */
public class InstallUpdatesData extends ActivitiesData
{
	/**
	 * Per-feature states stored in indicatorMap as their String form, "0", "1" or "2".
	 */
	private static final int INSTALL_BEGIN = 0;
	private static final int INSTALL_SUCCESS = 1;
	private static final int INSTALL_ERROR = 2;
	
	/**
	 * Set by installFeature before the monitor is built, because the FeatureInstallMonitor
	 * constructor reads it to count the feature's plugins.
	 */
	private IFeatureReference currentFeature = null;
	private boolean cancelStatus = false;
	protected boolean errorOccurred = false;
	private ArrayList<IFeatureReference> remoteFeatures;
	/**
	 * Count of selected entries processed so far, successful or not; it also sets the base of the
	 * progress width.
	 */
	private int finishedUpdate=0;
    private static final String UPDATE_NEW = "update_new";
    private static final String UPDATE_EXIST = "update_exist";
    private List selectedUpdates;
    private List selectedInstalls;
    private  IFeatureReference[] selectedUpdateFeatures;
    private  IFeatureReference[] selectedInstallFeatures;
    /**
     * Cached sum of both selection lists, computed lazily in getTotalNumOfUpdates.
     */
    private int totalNumOfUpdates=0;
    private UpdateCommonData updateCommonData;
    /**
     * Last subtask text reported by the install monitor.
     */
    protected String status = "";
    /**
     * 0 when no run holds the lock, 1 while one does.
     */
    public static int userNum = 0;
    
    private static InstallUpdatesData installUpdatesData;
    private FeatureInstallMonitor monitor;
    private HttpSession session;
    /**
     * Progress bar width in percent, 0 to 100, written by refreshProgressInfo and by the monitor's
     * subTask.
     */
    private int progressWidth;
	/**
	 * Keys are "id_version", values the String form of INSTALL_BEGIN, INSTALL_SUCCESS or
	 * INSTALL_ERROR.
	 */
	private Map indicatorMap;
	private boolean hasSuccessUpdate;
	private WebUpdaterPreferences webUpdaterPreference;


	/**
	 * Becomes the shared instance returned by getInstance() when it takes the lock in updateIsLocked.
	 */
	public InstallUpdatesData(ServletContext acontext, HttpServletRequest request, HttpServletResponse response)
	{
		super(acontext, request, response);
		updateCommonData = UpdateCommonData.getInstance(acontext,request,response);
		session = request.getSession();
		webUpdaterPreference = new WebUpdaterPreferences();
		// The selections must be read and stored in updateCommonData before
		// transferItemsToFeatures, which reads them back from there.
		getSelectedItems(request,response, session);
		transferItemsToFeatures();
		indicatorMap = new HashMap();
	}
    
	/**
	 * install a feature.
     * success icon/failure icon
     */
	private boolean installFeature(String id, String version)
	{
		boolean featureInstallationSuccess = true;
		// For example id "a.b" and version "1.0.0" give the key "a.b_1.0.0".
		String versionedID = id +"_"+version;
		indicatorMap.put(versionedID, String.valueOf(INSTALL_BEGIN));
		try 
		{
	        // Resolves the remote reference so its host site can be passed to the install command;
	        // the local site path is the install target.
	        currentFeature = getCurrentFeature(id, version);
			String localPath = updateCommonData.getLocalSite().getSite().getURL().getPath();
	
			InstallCommand installCommand = new InstallCommand(id, version, updateCommonData.getHostSiteOfFeature(currentFeature), localPath,"false");
			// Created after currentFeature is set, and carries any earlier cancel, so features
			// installed after cancel() start out canceled.
			monitor = new FeatureInstallMonitor();
			monitor.setCanceled(cancelStatus);
			boolean installSuccess = installCommand.run(monitor);			
			// Any failure, reported or thrown, marks the feature INSTALL_ERROR and sets
			// errorOccurred for the whole run.
			if(!installSuccess)
			{
				indicatorMap.put(versionedID, String.valueOf(INSTALL_ERROR));
				errorOccurred = true;
				featureInstallationSuccess = false;
			}
			else
				indicatorMap.put(versionedID, String.valueOf(INSTALL_SUCCESS));
		}
		catch (Exception e) 
		{
			indicatorMap.put(versionedID, String.valueOf(INSTALL_ERROR));
			errorOccurred = true;
	    	WebUpdaterPlugin.logError("Error installing feature",e);
	    	featureInstallationSuccess = false;
		}
		return featureInstallationSuccess;
	}

	/**
	 * get a feature which matches the id and version, used to get the siteUrl for install command
	 * @param id		string 
	 * @param version	string
	 * @return	a feature matches (id, version)
	 */
	private IFeatureReference getCurrentFeature(String id, String version) 
	{
		// Returns null when nothing matches or when the lookup throws. The id is compared
		// case-insensitively, but the version must be equal as a PluginVersionIdentifier.
		IFeatureReference currentFeature = null;
		try {
			// Reloads the remote list on each call and keeps it in the remoteFeatures field.
			remoteFeatures = updateCommonData.getRemoteFeatures();
			Iterator<IFeatureReference> it = remoteFeatures.iterator();
			IFeatureReference current;
			while(it.hasNext())
			{
				current = it.next();
				if(current.getVersionedIdentifier().getIdentifier().equalsIgnoreCase(id) && current.getVersionedIdentifier().getVersion().equals(new PluginVersionIdentifier(version)))
				{
					currentFeature = current;
					break;
				}
			}
		}catch(Exception e)
		{
			WebUpdaterPlugin.logError("Fail to get current feature",e);
		}
		return currentFeature;
	}

	public boolean isFinished() 
	{
		// True once every selected entry has been counted by refreshProgressInfo.
		return finishedUpdate==getTotalNumOfUpdates();
	}
	
	public String getStatus()
	{
		// An empty status comes back as a single space.
		if(status.equals(""))
				status = " ";
		return status;
	}

	
	/**
	 * update the feature with (version, id)
	 */
	private boolean updateFeature(String featureID, String featureVersion) 
	{
		IFeature[] unconfiguredFeatures;
		try
		{
			// Every configured feature with this id is taken out first. If that throws, nothing is
			// installed and the update counts as failed.
			unconfiguredFeatures = unconfigureFeatureReference(featureID);
		}catch(Exception e)
		{
			WebUpdaterPlugin.logError("Error in unconfiguring feature reference", e);
			return false;
		}
		boolean installSuccess = installFeature(featureID, featureVersion);
		// A failed install configures the old version again, so the feature is not lost.
		try
		{
			// The loop runs only when the install failed.
			for(int i=0;!installSuccess && i<unconfiguredFeatures.length;i++)
				updateCommonData.getLocalSite().configure(unconfiguredFeatures[i]);
		}catch(CoreException e)
		{
			WebUpdaterPlugin.logError("Error in configuring feature reference", e);
		}
		return installSuccess;
	}


	private IFeature[] unconfigureFeatureReference(String featureID) throws CoreException 
	{
    	IConfiguredSite localSite = updateCommonData.getLocalSite();
    	IFeature[] featuresNeedToUnconfigure = getReferenceFeatures(featureID, localSite, true);
		for(int i=0;i<featuresNeedToUnconfigure.length;i++)
			localSite.unconfigure(featuresNeedToUnconfigure[i]);
		return featuresNeedToUnconfigure;
	}

	/**
    * Returns the features on the site whose id matches the given id.
    */
   private IFeature[] getReferenceFeatures(String featureId, IConfiguredSite site, boolean countConfiguredFeaturesOnly) throws CoreException {
      IFeatureReference[] references = null;
      // The flag chooses between the configured features and every reference on the site. The id
      // match is exact, unlike the case-insensitive match in getCurrentFeature.
      if(countConfiguredFeaturesOnly)
         references = site.getConfiguredFeatures();
      else
         references = site.getSite().getFeatureReferences();
      
      List referenceList = new ArrayList();
      for (int i = 0; i < references.length; i++){
         IFeature feature = references[i].getFeature(null);
         String id = feature.getVersionedIdentifier().getIdentifier();

         if (featureId.equals(id)) 
        	 referenceList.add(feature);
      }
      return (IFeature[]) referenceList.toArray(new IFeature[referenceList.size()]);
   }
   

   /**
    * run the selected updates and installs in a new thread, then refresh the help caches
    */
	public void finishUpdate(HttpServletRequest request, HttpServletResponse response, HttpSession session) 
	{
		// Returns at once; callers follow the run through isFinished, getStatus,
		// getWidthOfProgressBar and getIndicatorMap.
		Thread thread = new Thread()
		{
			public void run() 
			{
				// Runs every selected update and install to completion before the platform changes
				// are applied.
				updateSelectedItems();
				// Changes are applied before the help caches are cleared, so the rebuilt tocs
				// and index see the new features.
				OperationsManager.applyChangesNow();
				HelpPlugin.getTocManager().clearCache();
				HelpPlugin.getIndexManager().clearCache();
				BaseHelpSystem.getInstance();
				BaseHelpSystem.getWorkingSetManager().tocsChanged();
			}
		};
		thread.start();
   }

	/**
	 * transfer installs&updates string into array of features References
	 */
	private void transferItemsToFeatures() 
	{
		// Arrays match the selection lengths. An entry with fewer than two space-separated tokens,
		// or with no remote match, stays null.
		selectedUpdateFeatures = new IFeatureReference[updateCommonData.getSelectedUpdates().length];
		selectedInstallFeatures = new IFeatureReference[updateCommonData.getSelectedInstalls().length];
		populateUpdateFeatures(updateCommonData.getSelectedUpdates());
		populateInstallFeatures(updateCommonData.getSelectedInstalls());
	}

	private void populateUpdateFeatures(String[] selectedUpdates)
	{
		for(int i=0;i<selectedUpdates.length;i++)
		{
			// Entries have the form "id version", for example "a.b 1.0.0"; tokens after the second
			// are ignored.
			String[] splitted = selectedUpdates[i].split(" ");
			if(splitted.length>=2)
			{
				String featureID=splitted[0];
				String featureVersion=splitted[1]; 
				selectedUpdateFeatures[i]=getCurrentFeature(featureID,featureVersion);
			}
		}
	}

	private void populateInstallFeatures(String[] selectedInstalls)
	{
		for(int i=0;i<selectedInstalls.length;i++)
		{
			String[] splitted = selectedInstalls[i].split(" ");
			if(splitted.length>=2)
			{
				String featureID = splitted[0];
				String featureVersion = splitted[1]; 
				selectedInstallFeatures[i] = getCurrentFeature(featureID,featureVersion);
			}
		}
	}
	
	/**
	 * Lets only the first caller through: it gets false, sets userNum to 1 and becomes the shared
	 * instance, and later callers get true until updateSelectedItems sets it back to 0.
	 */
	public boolean updateIsLocked()
	{
		synchronized(InstallUpdatesData.class)
		{
			if(userNum==0)
			{
				userNum=1;
				installUpdatesData = this;
				return false;
			}
			else
				return true;
		}
		
	}
	
	/**
	 * update selected updates, then install selected installs
	 */
	private void updateSelectedItems()
	{

		// Updates of existing features run before installs of new ones. Only well-formed entries
		// reach refreshProgressInfo.
		Iterator iter = selectedUpdates.iterator();
        while (iter.hasNext()) 
        {
			boolean updateSuccess = true;

        	String featureNeedToUpdate=(String)iter.next();
            String[] splitted = featureNeedToUpdate.split(" ");
            if(splitted.length>=2)
            {
            	String featureID=splitted[0];
            	String featureVersion=splitted[1];
            	updateSuccess = updateFeature(featureID, featureVersion);
            	if(updateSuccess)
            		hasSuccessUpdate = true;
            	// Counted whether or not the update succeeded.
            	refreshProgressInfo();

            }
        }
        
        
        
        Iterator installIter = selectedInstalls.iterator();
        while(installIter.hasNext())
        {
			boolean installSuccess = true;

            String featureNeedToInstall=(String)installIter.next();
            String[] splitted = featureNeedToInstall.split(" ");
            if(splitted.length>=2)
            {
                String featureID = splitted[0];
                String featureVersion = splitted[1];
                installSuccess = installFeature(featureID,featureVersion);
            	if(installSuccess)
            		hasSuccessUpdate = true;
                refreshProgressInfo();
            }
        }
        // Releases the lock taken in updateIsLocked.
        userNum = 0;
	}

	/**
	 * update progress bar width
	 */
	private void refreshProgressInfo() 
	{
		// With 3 selections, finished counts 1 and 2 give widths 33 and 66 by integer division,
		// and the last one sets exactly 100.
		finishedUpdate++;
		if(finishedUpdate!=getTotalNumOfUpdates())
			progressWidth=finishedUpdate*100/getTotalNumOfUpdates();
		else
			progressWidth = 100;
	}

	
	/**
	 * get selected updates and installs from request& session
	 * @param request
	 * @param response
	 * @param session
	 */
	private void getSelectedItems(HttpServletRequest request, HttpServletResponse response, HttpSession session) 
	{
		// Missing parameters become empty arrays, so the later length checks never meet null.
		String[] selectedUpdatesStr = (request.getParameterValues(UPDATE_EXIST)==null?new String[0]:request.getParameterValues(UPDATE_EXIST));
		String[] selectedInstallsStr = (request.getParameterValues(UPDATE_NEW)==null?new String[0]:request.getParameterValues(UPDATE_NEW));
	    // A non-empty request selection is saved in the session. An empty one falls back to the
	    // saved session value, so a later request without the parameters keeps the same selection.
	    if(selectedUpdatesStr.length>0)
	    	session.setAttribute(UPDATE_EXIST, selectedUpdatesStr);
	    else
	    	selectedUpdatesStr = (session.getAttribute(UPDATE_EXIST)==null?selectedUpdatesStr:(String[])session.getAttribute(UPDATE_EXIST));
	    selectedUpdates = Arrays.asList(selectedUpdatesStr);
		updateCommonData.setSelectedUpdates(selectedUpdatesStr);
	    if(selectedInstallsStr.length>0)
	    	session.setAttribute(UPDATE_NEW,selectedInstallsStr);
	    else
	    	selectedInstallsStr = (session.getAttribute(UPDATE_NEW)==null?selectedInstallsStr:(String[])session.getAttribute(UPDATE_NEW));
		selectedInstalls = Arrays.asList(selectedInstallsStr);
		updateCommonData.setSelectedInstalls(selectedInstallsStr);	
	}

	private int getTotalNumOfUpdates() 
	{
		// A total of 0 is not cached, so it is recounted on each call while both lists are empty.
		if(totalNumOfUpdates==0)
		{
			if(null!=selectedInstalls)
				totalNumOfUpdates+=selectedInstalls.size();
			if(null!=selectedUpdates)
				totalNumOfUpdates+=selectedUpdates.size();
		}
		return totalNumOfUpdates;
	}
	
	public boolean isError()
	{
		return errorOccurred;
	}
	
	public void setError(boolean errorOccurred)
	{
		this.errorOccurred = errorOccurred;
	}
	
	/**
	 * The flag is copied to the running monitor and to any monitor created later in
	 * installFeature.
	 */
	public void cancel()
	{
		clearSession();
		finalizeInstance();
		cancelStatus = true;
		if(monitor!=null)
			monitor.setCanceled(cancelStatus);
		updateCommonData.clear();
	}

	public void reset()
	{
		WebUpdaterPlugin.logWarning("-----reset start in installupdateData");
		clearSession();
		finalizeInstance();
		updateCommonData.clear();
		WebUpdaterPlugin.logWarning("-----reset end in installupdateData");
	}
	
	private void clearSession() 
    {
	   // Each attribute is removed only when present.
	   if(session.getAttribute(UPDATE_EXIST)!=null)
		{
			WebUpdaterPlugin.logWarning("-----clearing UPDATE_EXIST in session");
			session.removeAttribute(UPDATE_EXIST);
		}
	   if(session.getAttribute(UPDATE_NEW)!=null)
		{
			session.removeAttribute(UPDATE_NEW);
			WebUpdaterPlugin.logWarning("-----clearing UPDATE_NEW in session");
		}
	}

	private void finalizeInstance()
	{
		installUpdatesData = null;
	}
	
	public String[] getSelectedInstalls()
	{
		return updateCommonData.getSelectedInstalls();
	}
	public String[] getSelectedUpdates()
	{
		return updateCommonData.getSelectedUpdates();
	}
	
	public int getWidthOfProgressBar()
	{
		return progressWidth;
	}
	
   /**
    * Inner class, so it reads and writes the outer status, progressWidth, finishedUpdate and
    * currentFeature.
    */
   public class FeatureInstallMonitor extends NullProgressMonitor
   {
	   /**
	    * The localized download-size pattern is the reference used to cut progress numbers out of
	    * subtask messages.
	    */
	   private String bytes = Messages.InstallMonitor_DownloadSizeLong;
	   private String firstSp = "";
	   private String secondSp = "";
	   private char bracket = '(';
	   private int totalNumOfPluginsForCurrentUpdate = 0;
	   private int updatedPluginsForCurrentUpdate = 0;
	   private int widthPerUpdate = 0;

	   FeatureInstallMonitor()
	   {
		   super();
		   // bracket is the pattern's first character, firstSp is the text between the first '}'
		   // and the last '{', and secondSp is the text after the last '}' without the final
		   // character.
		   bracket = bytes.charAt(0);
		   firstSp = bytes.substring(bytes.indexOf('}')+1,bytes.lastIndexOf('{'));
		   secondSp = bytes.substring(bytes.lastIndexOf('}')+1,bytes.length()-1);
		   try
		   {
			   // On failure the count stays 0 and only the error is logged.
			   totalNumOfPluginsForCurrentUpdate = currentFeature.getFeature(new NullProgressMonitor()).getPluginEntryCount();
		   }catch(Exception e)
		   {
			   WebUpdaterPlugin.logError("error when count plugins of feature", e);
		   }
	   }
	   
	   
	   public void beginTask(java.lang.String name, int totalWork)
	   {
		   // Each selected entry gets an equal integer share of the bar, for example 33 when there
		   // are 3.
		   widthPerUpdate = 100/getTotalNumOfUpdates();
	   }

	   public void subTask(java.lang.String name)
	   {
		   // The status is always updated, even for messages that do not match the pattern.
		   status = name;
		   try
		   {
			   // Only messages that contain the separator between the two numbers are parsed.
			   if(name.indexOf(firstSp)!=-1)
			   { 
				   // Takes the number after the bracket as the amount done and the number between
				   // the two separators as the total.
				   String current = name.substring(name.indexOf(bracket)+1,name.indexOf(firstSp));
				   String total = name.substring(name.indexOf(firstSp)+firstSp.length(),name.lastIndexOf(secondSp));
				   int currentK = Integer.parseInt(current);
				   int totalK = Integer.parseInt(total);
				   if(currentK!=totalK)
				   {
					   // For example finishedUpdate 1, widthPerUpdate 33, 2 of 4 plugins done and
					   // 50 of 100 downloaded give 33 + 16.5 + 4.125, which truncates to 53.
					   progressWidth =(int)(finishedUpdate*widthPerUpdate + (float)updatedPluginsForCurrentUpdate/totalNumOfPluginsForCurrentUpdate*widthPerUpdate + (float)currentK/totalK*widthPerUpdate/totalNumOfPluginsForCurrentUpdate);
				   }
				   else
				   {
					   // A download that has reached its total counts as one more finished plugin
					   // of the current feature.
					   updatedPluginsForCurrentUpdate++;
				   }
			   }
		   }catch(StringIndexOutOfBoundsException e)
		   {
			   // Messages that do not fit the pattern are logged and leave the width unchanged.
			   WebUpdaterPlugin.logError("error in status string, running in Finnish local?", e);
		   }
	   }
   }

/**
 * Null until an instance takes the lock and again after cancel or reset.
 */
public static InstallUpdatesData getInstance() {
	return installUpdatesData;
}


/**
 * Returns the live map, so readers see states as the worker thread writes them.
 */
public Map getIndicatorMap()
{
	return indicatorMap;
}

public static boolean hasInstance() {
	return installUpdatesData!=null;
}

public String getScriptForNewfeatures () {
   return getScriptForFeatures(selectedInstallFeatures);
}

public String getScriptForExistingFeatures () throws IOException {
   return getScriptForFeatures(selectedUpdateFeatures);
}

/**
 * Builds one HTML list item per feature with an icon and a label, using the feature's label or,
 * when that is empty, its id, followed by its version. Null or empty input gives "", and any
 * exception discards the partial markup and also gives "".
 */
private String getScriptForFeatures(IFeatureReference [] features) {
	StringBuffer scriptBuffer = new StringBuffer();
	try {
	   String label = "";
	   if (features == null || features.length == 0)
	      return "";
	   
	   String packageTip = WebUpdaterResources.package_tip;
	   
	   for (int i=0; i<features.length; i++) {
	      IFeatureReference feature = features[i];
	      
	      scriptBuffer.append("<li id='" + feature.getVersionedIdentifier() + "'>");
	      scriptBuffer.append("<img ");
	      scriptBuffer.append(
	            "  height='" + UpdateCommonData.sizeOfImage + "'");
	      scriptBuffer.append(
	            "   width='" + UpdateCommonData.sizeOfImage + "'");
	      scriptBuffer.append("   src='images/package.gif'");			      			      
	      scriptBuffer.append("   alt='"+packageTip+"'");
	      scriptBuffer.append("   title='"+packageTip+"'>");
	      scriptBuffer.append("<label for='" + feature.getVersionedIdentifier() + "'>");
	      label = feature.getFeature(new NullProgressMonitor()).getLabel();
	
	      if (label == null || label.equals(""))
	    	  label = feature.getVersionedIdentifier().getIdentifier();
	      scriptBuffer.append(label);
	      scriptBuffer.append(" " + UpdateCommonData.NLS_VERSION + " ");
	      scriptBuffer.append(feature.getVersionedIdentifier().getVersion());
	      scriptBuffer.append("</label>\n</li>");
	   }
   }catch (Exception e)
   {
      WebUpdaterPlugin.logError("Error getting features from the server",e);
      scriptBuffer = new StringBuffer("");      
   }
   return scriptBuffer.toString();
}

public String getInfoPageForUpdateFailure()
{
	String infoPageForUpdateFailure = webUpdaterPreference.getInfoPageForUpdateFailure();
	return UrlUtil.getHelpURL(infoPageForUpdateFailure);

}

public boolean hasUpdates() {
	// Both lists are set in the constructor, so these checks never meet null.
	return selectedUpdates.size()>0;
}

public boolean hasInstalls() {
	return selectedInstalls.size()>0;
}

public boolean hasSuccessUpdate() 
{
	// True when at least one update or install in the run succeeded.
	return hasSuccessUpdate;
}
}
