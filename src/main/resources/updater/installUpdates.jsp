<%@ include file="header.jspf"%><%
	if (request.getParameter("reset") != null) {
		if (InstallUpdatesData.hasInstance()) {
			InstallUpdatesData.getInstance().reset();
		}
		response.sendRedirect("installedFeatures.jsp");
		return;
	}
	// While an install runs no other starts: the page follows the running one.
	InstallUpdatesData data = InstallUpdatesData.getInstance();
	boolean locked = InstallUpdatesData.userNum != 0;
	if (!locked) {
		data = new InstallUpdatesData(application, request, response);
		locked = data.updateIsLocked();
		if (!locked) {
			data.finishUpdate(request, response, session);
		}
	}
	boolean polling = data != null && (data.hasUpdates() || data.hasInstalls());
%>
<html>
<head>
<%@ include file="head.jspf"%>
<title><%=WebUpdaterResources.updates%></title>
<script type="text/javascript">
var stopped = false;
var errors = false;
var indicatorImages = ["images/installBegin.gif", "images/installSuccess.gif", "images/installError.gif"];

function showUpdatingStatus(xml) {
	if (stopped)
		return;
	var percent = value(xml, "updatingPercent");
	setProgress(percent, value(xml, "updatingStatus"));
	poll("getStatusIndicator", function(indicators) {
		showIndicators(indicators);
		if (percent < 100)
			setTimeout(function() { poll("getUpdatingStatus", showUpdatingStatus); }, 500);
		else
			finish();
	});
}

// Each indicator is an image in the list item of its feature: begin (0), success (1), error (2).
function showIndicators(xml) {
	var images = xml.getElementsByTagName("img");
	var ids = xml.getElementsByTagName("id");
	for (var i = 0; i < ids.length; i++) {
		var item = document.getElementById(ids[i].firstChild.nodeValue);
		var state = images[i].firstChild.nodeValue;
		errors = errors || state == 2;
		if (item == null)
			continue;
		var mark = item.getElementsByTagName("img")[1];
		if (mark == null) {
			mark = document.createElement("img");
			item.appendChild(mark);
		}
		mark.src = indicatorImages[state];
	}
}

function stop() {
	stopped = true;
	poll("getRemovalFeatures", function(xml) {
		showIndicators(xml);
		finish();
	});
}

function finish() {
	var message;
	if (stopped)
		message = errors ? "<%=WebUpdaterResources.FollowingFeatureInstalledWithErrorAndStop%>" : "<%=WebUpdaterResources.FollowingFeatureInstalledWithStop%>";
	else if (errors)
		message = "<%=WebUpdaterResources.FollowingFeatureInstalledWithError%>";
	else
		message = "<%=WebUpdaterResources.FollowingFeautreInstalled%> <%=WebUpdaterResources.loading_kickoff_warning%>";
	if (errors)
		message = "<a href='<%=data == null ? "" : data.getInfoPageForUpdateFailure()%>' target='_blank'>" + message + "</a>";
	document.getElementById("message").innerHTML = message;
	document.getElementById("stop").style.display = "none";
	document.getElementById("ok").style.display = "";
}
</script>
</head>
<body<%=polling ? " onload='poll(\"getUpdatingStatus\", showUpdatingStatus)'" : ""%>>
<h3><%=WebUpdaterResources.updates%></h3>
<% if (polling) { %>
<p id="message"><%=WebUpdaterResources.BeingInstalled%></p>
<div id="progress"><div id="bar"></div></div>
<p id="status"></p>
<% if (data.hasUpdates()) { %>
<p><%=WebUpdaterResources.selectExist%></p>
<ul><%=data.getScriptForExistingFeatures()%></ul>
<% } if (data.hasInstalls()) { %>
<p><%=WebUpdaterResources.selectNew%></p>
<ul><%=data.getScriptForNewfeatures()%></ul>
<% } %>
<p>
<button id="stop" onclick="stop()"><%=WebUpdaterResources.StopButton%></button>
<button id="ok" style="display:none" onclick='location = "installUpdates.jsp?reset=true"'><%=WebUpdaterResources.OK%></button>
</p>
<% } else { %>
<p id="message"><%=locked ? WebUpdaterResources.BeingInstalled : WebUpdaterResources.NoUpdatesInstalled%></p>
<p><button id="ok" onclick='location = "installUpdates.jsp?reset=true"'><%=WebUpdaterResources.OK%></button></p>
<% } %>
</body>
</html>
