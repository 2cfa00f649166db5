package com.ibm.iehs.updater.data;

import com.ibm.iehs.updater.WebUpdaterPlugin;
import com.ibm.iehs.updater.WebUpdaterResources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.help.internal.webapp.data.ActivitiesData;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.configurator.UpdateURLDecoder;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class containing some data items and utility methods.
 */

public class UpdateCommonData extends ActivitiesData {

	/**
	 * One instance per session, kept in the session under this key; created on first getInstance
	 * and dropped by clear.
	 */
	private static final String INSTANCE_KEY = UpdateCommonData.class.getName();

	private IConfiguredSite localSite;

	private Map updateSitesByFeature; 

	private Map updateSitesByName; // <String(name), String(url)> updateSiteInfo

	private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

	public static final String BOOKMARKS_FILE_NAME = "bookmarks.xml"; 

	static String NLS_DESCRIPTION = null;

	static String NLS_VERSION = null;

	private String[] selectedInstalls = null;
	private String[] selectedUpdates = null;

	protected String status = null;
	HttpSession session = null;
	HttpServletResponse response = null;
	HttpServletRequest request = null;
	protected boolean error = false;
	IFeatureReference currentFeature = null;

	/**
	 * Public mutable static with no use in this class.
	 */
	public static int lock = 0;

	public static int sizeOfImage = 13;

	private ArrayList<IFeatureReference> remoteFeatures;
	
	private List idleSites;									//Urls of update sites that could not be reached.

	/**
	 * Creates a new instance.
	 * 
	 * @param context context
	 * @param request request
	 * @param response response
	 */
	public UpdateCommonData(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
		this.request = request;
		this.response = response;
		NLS_DESCRIPTION = WebUpdaterResources.featureDescription;
		NLS_VERSION = WebUpdaterResources.lblVersion;
		try {
			IConfiguredSite[] sites = SiteManager.getLocalSite().getCurrentConfiguration()
				.getConfiguredSites();
			if (sites != null && sites.length > 0) {
				// Only the first configured site is used; if none exists localSite stays null and
				// getLocalFeatures will throw.
				localSite = sites[0];
			}
		} catch (CoreException e) {
			WebUpdaterPlugin.logError("Updater init problem", e);
		}

		updateSitesByName = new HashMap();
		updateSitesByFeature = new HashMap();
		remoteFeatures = new ArrayList();
		idleSites = new ArrayList();
		session = request.getSession();
	}

	/**
	 * Returns the given features without filtering them.
	 * 
	 * @param inputFeatures features of the local site
	 * @return the same features
	 */
	IFeatureReference[] filterFeatures(IFeatureReference[] inputFeatures) {
		WebUpdaterPlugin.logWarning("Method does not filter");
		return inputFeatures;
	}

	/**
	 * Returns local site.
	 * 
	 * @return IConfiguredSite
	 */
	public IConfiguredSite getLocalSite() {
		return localSite;
	}

	/**
	 * Get the update sites from bookmarks.xml.
	 * 
	 * @return Map
	 */
	public Map getUpdateSites() {
		// Cleared first so sites removed from bookmarks.xml do not linger between calls.
		updateSitesByName.clear();
		getSitesFromBookMarkFile(updateSitesByName);
		return updateSitesByName;
	}

	/**
	 * Reads bookmarks.xml file to get the url information.
	 * 
	 * @return boolean whether successfully read url from bookmarks.xml.
	 */
	private boolean getSitesFromBookMarkFile(Map siteMap) {
		boolean isSuccess = false;
		URL bookMarkUrl = WebUpdaterPlugin.getDefault().getBundle().getEntry(BOOKMARKS_FILE_NAME);
		if (bookMarkUrl == null) {
			WebUpdaterPlugin.logWarning("No update sites configuration file.");
			return isSuccess;
		}
		InputStream is = null;
		try {
			is = bookMarkUrl.openStream();
			// The factory is a shared static, so these settings are reapplied on every read, under
			// its lock, and affect every builder it creates.
			DocumentBuilder parser;
			synchronized (documentBuilderFactory) {
				documentBuilderFactory.setNamespaceAware(true);
				// Do not resolve external entities
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = documentBuilderFactory.newDocumentBuilder();
			}
			Document doc = parser.parse(is);
			Node root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();
			String feature = null;
			String url = null;
			for (int index = 0; index < list.getLength(); index++) {
				Node node = list.item(index);
				// Only element children count; whitespace text and comments between site entries
				// are skipped.
				if (node.getNodeType() == Node.ELEMENT_NODE) { // <site> element
					try {
						NamedNodeMap map = list.item(index).getAttributes();
						// A missing name or url attribute throws a NullPointerException, which
						// escapes to the outer catch and stops reading the remaining entries.
						feature = map.getNamedItem("name").getNodeValue();
						url = map.getNamedItem("url").getNodeValue();
						siteMap.put(feature, url);
						// The result reflects only the last element: one failed entry after good
						// ones returns false, and a later good one sets it true again.
						isSuccess = true;
					} catch (DOMException e) {
						WebUpdaterPlugin.logError("Error in rederering DOM of bookmarks.xml", e);
						isSuccess = false;
					}
				}
			}
		} catch (Exception e) {
			WebUpdaterPlugin.logError("error in parsing bookmarks.xml", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

		}
		return isSuccess;
	}

	/**
	 * Get installing feature names from page.
	 * 
	 * @return String[] selected install feateure names
	 */
	public String[] getSelectedInstalls() {
		return selectedInstalls;
	}

	/**
	 * Records selected feature names for Install.
	 */
	public void setSelectedInstalls(String[] installs) {
		selectedInstalls = installs;
	}

	/**
	 * Gets updating feature names from page.
	 * 
	 * @return String[] selected update feateure names
	 */
	public String[] getSelectedUpdates() {
		return selectedUpdates;
	}

	/**
	 * Records selected feature names for Update.
	 */
	public void setSelectedUpdates(String[] updates) {
		selectedUpdates = updates;
	}

	/**
	 * Collect all feature references to remoteFeatures
	 * 
	 * @return the features of all update sites
	 * @see #populateFeatures(String, ArrayList)
	 */
	public ArrayList<IFeatureReference> getRemoteFeatures() {
		// Rebuilt from scratch on each call, so sites are contacted again every time.
		remoteFeatures.clear();
		Collection updateSites = getUpdateSites().values();
		for (Iterator index = updateSites.iterator(); index.hasNext();) {
			String updateSite = (String) index.next();
			populateFeatures(updateSite, remoteFeatures);
		}
		return remoteFeatures;
	}

	/**
	 * Collect all feature references to remoteFeatures. If a site cannot be reached,
	 * add its url to a list of idle sites.
	 * 
	 */
	private void populateFeatures(String updateSite, ArrayList<IFeatureReference> remoteFeatures) {
		try {
			// Bookmark urls are stored encoded and are decoded as UTF-8 before use.
			URL updateSiteUrl = new URL(UpdateURLDecoder.decode(updateSite, "UTF-8"));
			ISite site = SiteManager.getSite(updateSiteUrl, null);
			ISiteFeatureReference[] featureReferences = site.getFeatureReferences();
			for (int i = 0; i < featureReferences.length; i++) {
				remoteFeatures.add(featureReferences[i]);
				// Keyed by the reference hash code, so lookups work only with the same reference
				// objects gathered here.
				updateSitesByFeature.put(new Integer(featureReferences[i].hashCode()), updateSite);
			}
			//Remove url from idle list in case it has been added by previous attempt.
			if (idleSites.contains(updateSite)) {
				idleSites.remove(updateSite);
			}
		} catch (Exception e) {
			WebUpdaterPlugin.logError("Error in getting features from server", e);
			//Add to idle list if not already added.
			if (!idleSites.contains(updateSite)) {
				idleSites.add(updateSite);
			}
		}
	}

	/**
	 * Filters local site features.
	 * 
	 * @see #filterFeatures(IFeatureReference[])
	 */
	IFeatureReference[] getLocalFeatures() {
		return filterFeatures(localSite.getFeatureReferences());
	}

	/**
	 * Gets instance.
	 */
	public static synchronized UpdateCommonData getInstance(ServletContext context, HttpServletRequest request,
		HttpServletResponse response) {
		UpdateCommonData instance = (UpdateCommonData) request.getSession().getAttribute(INSTANCE_KEY);
		if (instance == null) {
			instance = new UpdateCommonData(context, request, response);
			instance.session.setAttribute(INSTANCE_KEY, instance);
		} else {
			// A reused instance gets the new request and response and keeps the site data of its
			// session's earlier requests.
			instance.context = context;
			instance.request = request;
			instance.response = response;
		}
		return instance;
	}

	/**
	 * Gets the url of the update site from which the given feature was pulled.
	 */
	public String getHostSiteOfFeature(IFeatureReference reference) {
		return (String) updateSitesByFeature.get(new Integer(reference.hashCode()));
	}
	
	/**
	 * Retrieve features from sites that cannot be reached 
	 *
	 */
	public String[] getIdleFeatures() {
		// Slots stay null when fewer names match than there are idle sites.
		String[]idleFeatures = new String[idleSites.size()];
		if (idleSites.size() > 0 ) {
			for (int i = 0; i < idleSites.size(); i++) {
				// Each idle slot gets the name whose url is the idle site at the same index.
				for (Iterator keySet = updateSitesByName.keySet().iterator(); keySet.hasNext();) {
					String feature = (String)keySet.next();
					String updateSite = (String)updateSitesByName.get(feature);
					if (idleSites.get(i).equals(updateSite)) {
						idleFeatures[i] = feature;
					}
				}
			}
		}
		return idleFeatures;
	}

	/**
	 * Clears the selected features and drops the session's instance.
	 */
	public void clear() {
		selectedInstalls = null;
		selectedUpdates = null;
		session.removeAttribute(INSTANCE_KEY);
	}
}
