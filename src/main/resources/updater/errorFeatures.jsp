<%@ include file="header.jspf"%><%
	ErrorFeatureData data = new ErrorFeatureData(application, request, response);
%>
<p><%=WebUpdaterResources.ErrorFeature%></p>
<ul id="ErrorFeature"><%=data.generateScript()%></ul>
