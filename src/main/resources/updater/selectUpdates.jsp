<%@ include file="header.jspf"%><%
	if (request.getParameter("cancel") != null) {
		SelectUpdatesData.getInstance().cancel();
		response.sendRedirect("installedFeatures.jsp");
		return;
	}
	SelectUpdatesData data = new SelectUpdatesData(application, request, response);
%>
<html>
<head>
<%@ include file="head.jspf"%>
<title><%=WebUpdaterResources.SelectUpdates%></title>
<script type="text/javascript">
// Install is enabled only while a feature is checked.
function isValid() {
	var boxes = document.getElementsByTagName("input");
	var checked = false;
	for (var i = 0; i < boxes.length; i++)
		checked = checked || (boxes[i].type == "checkbox" && boxes[i].checked);
	document.getElementById("install").disabled = !checked;
}
</script>
</head>
<body>
<form method="post" action="installUpdates.jsp">
<h3><%=WebUpdaterResources.SelectUpdates%></h3>
<% if (data.hasNoUpdates()) { %>
<p><%=WebUpdaterResources.NoNewUpdates%></p>
<% } %>
<p><%=WebUpdaterResources.selectExist%></p>
<ul><%=data.generateExistFeaturesCb()%></ul>
<p><%=WebUpdaterResources.selectNew%></p>
<ul><%=data.generateNewFeaturesCb()%></ul>
<p>
<% if (!data.hasNoUpdates()) { %>
<input type="submit" id="install" value="<%=WebUpdaterResources.InstallButton%>" disabled>
<% } %>
<input type="button" value="<%=WebUpdaterResources.CancelButton%>" onclick='location = "selectUpdates.jsp?cancel=true"'>
</p>
</form>
</body>
</html>
