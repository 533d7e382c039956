<%@ page contentType="text/plain; charset=UTF-8" session="false" trimDirectiveWhitespaces="true" import="com.nortetix.supercontainer.web.JSPModel,java.io.File" %><%
	// Answers the modification time of the resource's file (0 when it has none); poll.js compares it with the shown one.
	JSPModel model = (JSPModel) request.getAttribute(JSPModel.class.getName());
	File file = model.getResource().getResourceFile();
	response.setHeader("Cache-Control", "no-cache");
	out.print(file == null ? 0 : file.lastModified());
%>
