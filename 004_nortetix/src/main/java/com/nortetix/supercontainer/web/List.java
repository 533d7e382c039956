/*
 * Renders an HTML page for a GET request that shows a preview image or an icon span for every file
 * under the requested resource's directory tree, followed by an optional polling script. doGet
 * writes the page head and the wrapper div, then hands the directory to MyFileFilter. MyFileFilter
 * walks subdirectories recursively through File.listFiles and calls appendHtml for each plain
 * file, and all of them write to the same buffered Writer.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.model.PollingLoadBalancer;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings({"ServletHasWebCallInConstructor", "ServletHasWebCallInInit"})
public class List extends HttpServlet {
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}
	
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html; charset=\"UTF-8\"");
		request.setCharacterEncoding("UTF-8");
		JSPModel model = (JSPModel) request.getAttribute(JSPModel.class.getName());
		// Returns without writing anything when the session lacks the authenticated flag and
		// authenticateRequest yields any tier other than NOAUTH; the model comes from a request
		// attribute that must already be set.
		if(request.getSession().getAttribute("authenticated") != Boolean.TRUE &&
		  !model.authenticateRequest(request, response).equals(AuthenticationTier.NOAUTH))
			return;
		// Output is buffered and reaches the response only when the writer is closed at the end.
		Writer out = new BufferedWriter(response.getWriter());
		
		out.write("<html>\n");
		out.write("<head><title>");
		out.write(model.getTitle());
		out.write("</title>\n");

		out.write("\t<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		out.write(model.urlForResource("supercontainer.css"));
		out.write("\" media=\"all\">\n");
		out.write("\t<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		out.write(model.urlForResource("custom.css"));
		out.write("\" media=\"all\">\n");

		out.write("</head>\n");
		out.write("<body class=\"");
		out.write(model.getCssClassForBody("Custom"));
		out.write("\">\n");
		out.write("<div id=\"wrapper\" class=\"");
		out.write(model.cssClassForWrapperDiv());
		out.write("\">\n");
		File dirToList = model.getResource().getResourceDir();
		if (dirToList != null) {
			// The starting path is the decodedPath attribute; since dirToList is itself a
			// directory, its children get that path plus "/" and its name, e.g. "docs" and a
			// directory named "x" give "docs/x".
			FileFilter filter = new MyFileFilter(request, response, out, (String)request.getAttribute("decodedPath"));
			filter.accept(dirToList);
		}
		out.write("</div>\n"); 
		
		// Only the exact value 1 turns polling on; any other value, or none, leaves the script
		// out.
		boolean pollingIsEnabled = "1".equals(request.getParameter("poll"));
		if (pollingIsEnabled) {
			out.write("<script type=\"text/javascript\" src=\"/SuperContainer/poll.js\"></script>\n");
			out.write("<script type=\"text/javascript\">\n");
			out.write("schedulePoll('");
			out.write(model.getResource().getResourceId());
			out.write("', ");
			// The timestamp goes out quoted when a resource file exists, otherwise as a bare 0.
			if (model.getResource().getResourceFile() != null)
				out.write("'" + model.getResource().getResourceFile().lastModified() + "'");
			else
				out.write("0");
			out.write(", ");
			out.write(PollingLoadBalancer.getInstance().adjustedLoadFactor());
			out.write(");\n");
			out.write("</script>\n");
		}
		
		out.write("</body>\n");
		out.write("</html>");
		// Closing flushes the BufferedWriter; without it the end of the page could stay in the
		// buffer.
		out.close();
	}
	
	
	private class MyFileFilter implements FileFilter {
		private final HttpServletRequest request;
		private final HttpServletResponse response;
		private final Writer out;
		private String relativePath;
		
		public MyFileFilter(HttpServletRequest request, HttpServletResponse response, Writer out, String relativePath) {
			this.request = request;
			this.response = response;
			this.out = out;
			this.relativePath = relativePath;
		}
		
		@Override
		public boolean accept(File eachFile) {
			// Directories are not rendered themselves; a new filter with the path extended by this
			// directory's name runs over their children.
			if (eachFile.isDirectory())
				eachFile.listFiles( new MyFileFilter(request, response, out, relativePath + "/" + eachFile.getName()) );
			else try {
				appendHtml();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Always false, so listFiles collects nothing; the walk is kept only for the HTML it
			// writes.
			return false;
		}
		
		
		private void appendHtml() throws IOException {
			// relativePath is the directory holding the current file, not the file itself.
			JSPModel model = new JSPModel(getServletContext(), request, response, relativePath);

			if (model.hasPreview()) {
			    out.write("<img id=\"preview\" src=\"");
				out.write(model.getVariableThumbUrl());
			    out.write("\" alt=\"");
			        out.write(model.encode(model.getResource().getResourceFile().getName()));
			    out.write("\" title=\"");
			        out.write(model.encode(model.getResource().getResourceFile().getName()));
			    out.write("\"");
				String resolution = request.getParameter("resolution");
				// Width and height are added whenever a resolution parameter is present, whatever
				// its value.
				if (resolution != null) {
					Dimension displayDimension = model.getDisplayDimension();
					out.write(" width=\"");
						out.write(String.valueOf(displayDimension.width));
					out.write("\"");
					out.write(" height=\"");
						out.write(String.valueOf(displayDimension.height));
					out.write("\"");
				}
			    out.write(" />\n");
				out.write("\t");
			} else {
			    out.write("<span id=\"icon\" class=\"");
			        out.write(model.getCssClassForResourceName());
			    out.write("\">&nbsp;</span>");
			}
		}
	}
	
}
