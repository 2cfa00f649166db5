<%@ include file="header.jspf"%><%
	if (request.getParameter("cancel") != null) {
		FindUpdatesData.getInstance().cancel();
		response.sendRedirect("installedFeatures.jsp");
		return;
	}
	FindUpdatesData data = new FindUpdatesData(application, request, response);
	data.retrieveFeatures();
%>
<html>
<head>
<%@ include file="head.jspf"%>
<title><%=WebUpdaterResources.WizardSearchingUpdates%></title>
<script type="text/javascript">
function showFindingStatus(xml) {
	setProgress(value(xml, "progress"), value(xml, "status"));
	if (value(xml, "progress") < 100) {
		setTimeout(function() { poll("getFindingStatus", showFindingStatus); }, 500);
		return;
	}
	document.getElementById("cancel").style.display = "none";
	document.getElementById("next").style.display = "";
	if (value(xml, "numOfErrorFeatures") > 0) {
		var xhr = new XMLHttpRequest();
		xhr.onreadystatechange = function() {
			if (xhr.readyState == 4 && xhr.status == 200)
				document.getElementById("errors").innerHTML = xhr.responseText;
		};
		xhr.open("GET", "errorFeatures.jsp", true);
		xhr.send(null);
	}
}
</script>
</head>
<body onload='poll("getFindingStatus", showFindingStatus)'>
<h3><%=WebUpdaterResources.WizardSearchingUpdates%></h3>
<p><%=WebUpdaterResources.Searching%> <span id="status"></span></p>
<div id="progress"><div id="bar"></div></div>
<div id="errors"></div>
<p>
<button id="cancel" onclick='location = "findUpdates.jsp?cancel=true"'><%=WebUpdaterResources.CancelUpdate%></button>
<button id="next" style="display:none" onclick='location = "selectUpdates.jsp"'><%=WebUpdaterResources.NextButton%></button>
</p>
<p><a href="installedFeatures.jsp"><%=WebUpdaterResources.ShowExistFeature%></a></p>
</body>
</html>
