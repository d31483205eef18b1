<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" import="org.json.JSONObject" %>
<%
    JSONObject authResponse = (JSONObject) request.getAttribute("response");
    JSONObject urls = authResponse.getJSONObject("urls");
    String nonce = authResponse.has("nonce") ? " nonce=\"" + authResponse.getString("nonce") + "\"" : "";
%>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Authentication</title>
    <link rel="icon" href="<%= urls.getString("imageUrl") %>">
    <link rel="stylesheet" href="<%= urls.getString("cssUrl") %>">
</head>
<body>
    <div id="authentication"></div>
    <script<%= nonce %>>var authResponse = <%= authResponse.toString() %>;</script>
    <script<%= nonce %> src="<%= urls.getString("jsUrl") %>"></script>
</body>
</html>
