/*
 * Tracks progress while the remote features known to UpdateCommonData are walked on a background
 * thread, so a page can poll getFindingStatus for the total, the count so far and the current
 * name. The constructor stores itself in a static field, so getInstance returns the most recently
 * constructed instance. retrieveFeatures starts the walk; cancel sets a flag that stops the loop
 * and clears the shared data.
 */
package com.ibm.iehs.updater.data;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.help.internal.webapp.data.ActivitiesData;
import org.eclipse.update.core.IFeatureReference;

/**
 * 
 * Model for FindUpdates page.
 * 
 */
public class FindUpdatesData extends ActivitiesData {
	/**
	 * Value indicating that no remote features were found.
	 */
	private static final int NoUpdateSiteFound = -1;

	private UpdateCommonData updateCommonData; 
    private static FindUpdatesData findUpdatesData;
    private FindingStatus findingStatus;
  	private boolean isCanceled;
	private ArrayList<IFeatureReference> remoteFeatures;
    
	
	public FindUpdatesData(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
		findUpdatesData = this;
		
		this.response = response;
		this.request = request;
	    updateCommonData = UpdateCommonData.getInstance(context, request, response);
	    findingStatus = new FindingStatus();
	    isCanceled = false;
	    remoteFeatures = new ArrayList<IFeatureReference>();
	}
	
	/**
	 * Sets total to -1 when there are no remote features, otherwise to their count, then advances
	 * current and name once per feature; with three features and no cancel, current ends at 3.
	 */
	private void getRemoteFeaturesList() {

		remoteFeatures = updateCommonData.getRemoteFeatures();
	    if (remoteFeatures == null || remoteFeatures.isEmpty()) {
	    	findingStatus.setTotal(NoUpdateSiteFound);
	    }
	    else {
			findingStatus.setTotal(remoteFeatures.size());
			Iterator<IFeatureReference> it = remoteFeatures.iterator();
			// The flag is checked before each step, so cancel stops the walk at the next feature,
			// not mid-step.
			while (it.hasNext() && (!isCanceled)) {
				findingStatus.setName(it.next().getName());
				findingStatus.setCurrent(findingStatus.getCurrent() + 1); 
			}
	    }
	}
	  
	public void retrieveFeatures() {
		// Runs the walk on a new thread so the request returns at once while the page polls the
		// status.
		new Thread() {
			@Override
			public void run() {
				
				getRemoteFeaturesList();
			  }
		}.start();
	}
	
	  public FindingStatus getFindingStatus() {
	     return findingStatus;
	  }
	  
	  /**
	   * Progress counters; total starts at 1 and current at 0, so a poll before the walk begins
	   * reads 0 of 1.
	   */
	  public class FindingStatus {
		  private int total = 1;
		  private int current = 0;
		  private String name = " ";

		  public int getCurrent() {
			  return current;
		  }

		  public void setCurrent(int current) {
			  this.current = current;
		  }
		  public String getName() {
			  // A null or empty name becomes a single space, so the page always gets a non-empty
			  // string.
			  if ( name == null || name.equals("")) {
				  name = " ";
			  }
			  return name;
		  }
		  public void setName(String name) {
			  this.name = name;
		  }
		  public int getTotal() {
			  return total;
		  }
		  public void setTotal(int total) {
			  this.total = total;
		  }
	  }
	  
	  public String[] getIdleFeatures() {
		  return updateCommonData.getIdleFeatures();
	  }
	  
	  public static FindUpdatesData getInstance() {
		  return findUpdatesData;
	  }
		
		/**
		 * Responds to user cancelling finding updates operation.
		 */
		public void cancel() {
			isCanceled = true;
			updateCommonData.clear();
		}
		
		/**
		 * Counts the idle features held by UpdateCommonData; getIdleFeatures must not return null
		 * here.
		 */
		public int getNumOfErrorFeatures() {
			return updateCommonData.getIdleFeatures().length;
		}
}
