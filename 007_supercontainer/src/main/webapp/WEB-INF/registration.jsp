<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.nortetix.supercontainer.model.RegistrationModel" %><%
	RegistrationModel model = new RegistrationModel(config, request);
	String message = (String) request.getAttribute("msg");
	String registeredTo = model.getRegisteredTo().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	String activationCode = model.getActivationCode().length() == 0 ? "" : RegistrationModel.OBFUSCATED_ACTIVATION_CODE;
%><!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>SuperContainer Registration</title>
	<link rel="stylesheet" type="text/css" href="<%= model.urlForResource("supercontainer.css") %>" media="all">
	<link rel="icon" type="image/png" href="<%= model.urlForResource("favicon.png") %>">
</head>
<body class="Registration">
<div id="registration">
	<h1>SuperContainer Registration</h1>
<% if (message != null) { %>	<p id="message"><%= message.replace("<", "&lt;") %></p>
<% } %>	<p id="status"><%= model.isRegistered() ? "SuperContainer is registered." : "SuperContainer is not registered. Enter your activation code." %></p>
	<p id="info"><%= model.getRegistrationInfo() %></p>
	<form method="post" action="" accept-charset="UTF-8">
		<table summary="Registration Form">
			<tr><td class="label"><label for="registeredTo">Registered to</label></td>
				<td><input type="text" id="registeredTo" name="registeredTo" value="<%= registeredTo %>" size="40"></td></tr>
			<tr><td class="label"><label for="activationCode">Activation code</label></td>
				<td><input type="text" id="activationCode" name="activationCode" value="<%= activationCode %>" size="40"></td></tr>
			<tr><td></td><td><input type="submit" value="Register"></td></tr>
		</table>
	</form>
</div>
</body>
</html>
