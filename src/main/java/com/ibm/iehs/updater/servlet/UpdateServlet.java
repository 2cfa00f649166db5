/*
 * Answers browser polling for an updater's progress by writing small XML documents built from the
 * shared FindUpdatesData and InstallUpdatesData singletons, so each reply shows whatever state
 * other code has set on them. doGet picks a responder from the "action" request parameter, and
 * doPost sends POSTs through the same path. Each reply disables caching so repeated polls see
 * fresh values, and the writer is flushed unless WebUpdaterPreferences reports z/OS.
 */
package com.ibm.iehs.updater.servlet;

import com.ibm.iehs.updater.data.FindUpdatesData;
import com.ibm.iehs.updater.data.InstallUpdatesData;
import com.ibm.iehs.updater.data.WebUpdaterPreferences;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateServlet extends HttpServlet {
	private static final long serialVersionUID = -5036202297328070275L;

	/**
	 * Value of the finding status total when no update site was found; respondWithFindingStatus
	 * then reports 100 percent instead of dividing.
	 */
	private static final int NoUpdateSiteFound = -1;

	protected void doGet(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {
		String action = req.getParameter("action");
		// A missing or unrecognized action writes nothing, so the reply has an empty body.
		if (action != null) {
			if (action.equals("getFindingStatus")) {
				respondWithFindingStatus(response);
			} else if (action.equals("getUpdatingStatus")) {
				respondWithUpdatingStatus(response);
			} else if (action.equals("getStatusIndicator")) {
				respondWithStatusIndicator(response);
			} else if (action.equals("getRemovalFeatures")) {
				// Writes the same indicator XML as getStatusIndicator, then cancels the install
				// data only after the body is written.
				respondWithStatusIndicator(response);
				InstallUpdatesData.getInstance().cancel();
			}
		}
	}

	private void respondWithStatusIndicator(HttpServletResponse response)
			throws IOException {
		response.setContentType("text/xml");
		response.setHeader("Cache-Control", "no-store, no-cache");
		PrintWriter pw = response.getWriter();
		StringBuffer scriptBuffer = new StringBuffer();
		scriptBuffer.append("<update>");

		InstallUpdatesData data = InstallUpdatesData.getInstance();
		Map indicatorMap = data.getIndicatorMap();
		// Keys and values are cast to String, so a non-String entry throws ClassCastException;
		// pairs appear in the map's iteration order.
		Iterator entry = indicatorMap.entrySet().iterator();
		while (entry.hasNext()) {
			Map.Entry element = (Map.Entry) entry.next();
			String id = (String) element.getKey();
			String img_index = (String) element.getValue();
			// Each entry adds a sibling img/id pair directly under update, with no wrapper
			// element; for example, an entry "f1" to "2" yields
			// <update><img>2</img><id>f1</id></update>.
			scriptBuffer.append("<img>");
			scriptBuffer.append(img_index);
			scriptBuffer.append("</img><id>");
			scriptBuffer.append(id);
			scriptBuffer.append("</id>");
		}
		scriptBuffer.append("</update>");
		pw.write(scriptBuffer.toString());
		if (!WebUpdaterPreferences.isZOS()) {
			pw.flush();
		}
	}

	private void respondWithUpdatingStatus(HttpServletResponse response)
			throws IOException {
		InstallUpdatesData data = InstallUpdatesData.getInstance();

		int widthOfProgressBar = data.getWidthOfProgressBar();
		String status = data.getStatus();
		response.setContentType("text/xml");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		PrintWriter pw = response.getWriter();
		pw.write("<update>");
		pw.write("<updatingPercent>" + widthOfProgressBar
				+ "</updatingPercent>");
		pw.write("<updatingStatus>" + status + "</updatingStatus>");
		pw.write("</update>");
		if (!WebUpdaterPreferences.isZOS()) {
			pw.flush();
		}

		// Runs only when the bar is exactly 100 and at least one update succeeded, after the XML
		// has been written.
		if (widthOfProgressBar == 100 && data.hasSuccessUpdate()) {
			kickOffLoaderOfRSL();
		}
	}

	private void respondWithFindingStatus(HttpServletResponse response)
			throws IOException {
		FindUpdatesData data = FindUpdatesData.getInstance();
		int progressNum = 0;
		int numOfTotalFeatures = data.getFindingStatus().getTotal();
		int numOfErrorFeatures = data.getNumOfErrorFeatures();

		if (numOfTotalFeatures == NoUpdateSiteFound) {
			progressNum = 100;
		} else {
			int numOfFoundFeatures = data.getFindingStatus().getCurrent();
			// Multiplying before dividing keeps the integer percentage from truncating to zero;
			// for example, 3 found of 7 total gives 300 / 7 = 42.
			progressNum = numOfFoundFeatures * 100 / numOfTotalFeatures;
		}

		String status = data.getFindingStatus().getName();

		response.setContentType("text/xml");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		PrintWriter pw = response.getWriter();
		pw.write("<update>");
		pw.write("<progress>" + progressNum + "</progress>");
		pw.write("<status>" + status + "</status>");
		pw
				.write("<numOfErrorFeatures>" + numOfErrorFeatures
						+ "</numOfErrorFeatures>");
		pw.write("</update>");
		if (!WebUpdaterPreferences.isZOS()) {
			pw.flush();
		}
	}

	// Currently does nothing.
	private void kickOffLoaderOfRSL() {
	}

	/**
	 * POST requests take the same action dispatch as GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

}
