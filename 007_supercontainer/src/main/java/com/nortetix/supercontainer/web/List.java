/*
 * Builds an HTML page that lists every file under the resource directory whose name doesn't start
 * with ".", descending into subdirectories. Each file is shown as a preview image or an icon span,
 * and the page may end with a polling script. doGet needs a JSPModel request attribute and stops
 * when authenticateRequest returns false. The walk uses File.listFiles with a FileFilter whose
 * accept writes markup as a side effect, and all filters share one writer. Each file gets a fresh
 * JSPModel built from a relative path that starts at the "decodedPath" attribute and grows by one
 * directory name per level.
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

public class List extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("text/html; charset=\"UTF-8\"");
        request.setCharacterEncoding("UTF-8");

        JSPModel model = (JSPModel) request.getAttribute(JSPModel.class.getName());
        // When authentication fails, no part of the page is written by this method.
        if (!model.authenticateRequest(request, response)) {
            return;
        }
        Writer out = new BufferedWriter(response.getWriter());

        out.write("<html>\n");
        out.write("<head><title>");
        out.write(model.getTitle());
        out.write("</title>\n");
        out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        out.write(model.urlForResource("supercontainer.css"));
        out.write("\" media=\"all\">\n");
        out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        out.write(model.urlForResource("custom.css"));
        out.write("\" media=\"all\">\n");
        out.write("</head>\n");
        out.write("<body class=\"");
        out.write(model.getCssClassForBody("Custom"));
        out.write("\">\n");
        out.write("<div id=\"wrapper\" class=\"");
        out.write(model.cssClassForWrapperDiv());
        out.write('\"');
        out.write('>');
        out.write('\n');

        // With no resource directory, the wrapper div is left empty.
        File dirToList = model.getResource().getResourceDir();
        if (dirToList != null) {
            final MyFileFilter filter = new MyFileFilter(request, response, out,
                    (String) request.getAttribute("decodedPath"));
            dirToList.listFiles(filter); // "Dear File object, please call back on this filter for every File"
        }

        out.write("</div>\n");
        // Emits the same polling script as the single-file page: resource id, last-modified millis
        // or 0, and the adjusted load factor.
        boolean pollingIsEnabled = "1".equals(request.getParameter("poll"));
        if (pollingIsEnabled) {
            out.write("<script type=\"text/javascript\" src=\"/SuperContainer/poll.js\"></script>\n");
            out.write("<script type=\"text/javascript\">\n");
            out.write("schedulePoll('");
            out.write(model.getResource().getResourceId());
            out.write("', ");
            if (model.getResource().getResourceFile() != null) {
                out.write("'" + model.getResource().getResourceFile().lastModified() + "'");
            } else {
                out.write("0");
            }
            out.write(", ");
            out.write(PollingLoadBalancer.getInstance().adjustedLoadFactor());
            out.write(");\n");
            out.write("</script>\n");
        }

        out.write("</body>\n");
        out.write("</html>");
        out.close();
    }

    /**
     * An inner, non-static class, so appendHtml can call the servlet's getServletContext. Request,
     * response and writer are shared by every instance; only relativePath differs per directory
     * level.
     */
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

        // it's actually an "append" method:
        public boolean accept(File eachFile) {
            // Subdirectories get a new filter whose path is extended by "/" and the directory
            // name, so "docs" plus "img" becomes "docs/img"; listFiles makes no promise about
            // entry order.
            if (eachFile.isDirectory()) {
                // recurse into the child directory:
                eachFile.listFiles(new MyFileFilter(request, response, out, relativePath + "/" + eachFile.getName()));
            } else if (!eachFile.getName().startsWith(".")) { // the metadata file is no entry of its own
                // accept cannot throw IOException, so a write failure is wrapped in
                // RuntimeException, which propagates out of listFiles and doGet.
                try {
                    appendHtml();
                } catch (IOException e) {
                    // because we can't throw an I/O exception using this Callback approach:
                    throw new RuntimeException(e);
                }
            }
            // Returning false keeps the array built by listFiles empty; the real output is already
            // in the writer.
            return false;
        }

        private void appendHtml() throws IOException {
            // Each call builds its own JSPModel from the servlet context, request, response and
            // this filter's relativePath.
            JSPModel model = new JSPModel(getServletContext(), request, response, relativePath);
            if (model.hasPreview()) {
                out.write("<img id=\"preview\" src=\"");
                out.write(model.getVariableThumbUrl());
                out.write("\" alt=\"");
                out.write(model.encode(model.getResource().getResourceFile().getName()));
                out.write("\" title=\"");
                out.write(model.encode(model.getResource().getResourceFile().getName()));
                out.write("\"");
                final String resolution = request.getParameter("resolution");
                // Size attributes are written only when resolution is present and a display
                // dimension is known; there is no max-width fallback here.
                if (resolution != null) {
                    final Dimension d = model.getDisplayDimension();
                    if (d != null) {
                        out.write(" width=\"");
                        out.write(String.valueOf(d.width));
                        out.write("\"");
                        out.write(" height=\"");
                        out.write(String.valueOf(d.height));
                        out.write("\"");
                    }
                }
                out.write(" />\n");
                out.write('\t');
            } else {
                out.write("<span id=\"icon\" class=\"");
                out.write(model.getCssClassForResourceName());
                out.write("\">&nbsp;</span>");
            }
        }
    }
}
