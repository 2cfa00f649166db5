<%@ include file="header.jspf"%><%
	GetInstalledFeaturesData data = new GetInstalledFeaturesData(application, request, response);
%>
<html>
<head>
<%@ include file="head.jspf"%>
<title><%=WebUpdaterResources.ShowExistFeature%></title>
</head>
<body>
<h3><%=WebUpdaterResources.ShowExistFeature%></h3>
<ul><%=data.getExistingFeatures()%></ul>
<p><a href="findUpdates.jsp"><%=WebUpdaterResources.WizardSearchingUpdates%></a></p>
</body>
</html>
