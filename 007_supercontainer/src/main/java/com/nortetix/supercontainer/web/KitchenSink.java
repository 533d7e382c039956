/*
 * Builds the HTML page for one stored resource, in one of two forms. One is an applet page that
 * passes request headers, a demo flag and credentials to the applet as params. The other is a
 * plain page with a preview image or icon, file details, delete and upload forms, a hidden wait
 * box and an optional polling script. doGet relies on a JSPModel already set as a request
 * attribute under its class name, and takes URLs, CSS classes, escaping and the resource file from
 * it. Width and height parameters pass through numericParameter and background-color through
 * cssValue before being written into script or style. init runs before any request and sets the
 * Configuration standalone flag.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.PollingLoadBalancer;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public class KitchenSink extends HttpServlet {

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Boolean.valueOf(String) gives true only for "true" in any letter case, so a missing
        // "embedded" init parameter (null) or any other value sets false.
        Configuration.setStandalone(Boolean.valueOf(config.getServletContext().getInitParameter("embedded")));
    }

    // ActionFilter stores a PUT and answers it; nothing is left to do here.
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException,
        IOException {
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
        IOException {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
        IOException {
        // Only values that Double.parseDouble accepts are kept, trimmed; for example " 300 "
        // becomes "300", while "300px" yields null and its clamp line is left out of the script.
        final String width = numericParameter(request, "width");
        final String height = numericParameter(request, "height");
        request.setCharacterEncoding("UTF-8");
        response.setContentType("text/html; charset=\"UTF-8\"");
        // The model must already be stored under JSPModel's class name; if it is absent, model is
        // null and the next line throws NullPointerException.
        JSPModel model = (JSPModel) request.getAttribute(JSPModel.class.getName());

        boolean showApplet = model.isAppletShowing();
        Writer out = new BufferedWriter(response.getWriter());
        out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
        out.write("<html>\n");
        out.write("<head>");
        out.write("<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
        // force correctly-scaled images on windows IE browser
        out.write("<script type=\"text/javascript\">\n" +
            "function bodyLoaded() { // enforces max-width on windows IE\n" +
            "document.body.style.height=document.body.clientHeight + 'px';\n" + " // vertical centering fix\n" +
            "var img = document.getElementById('preview');\n" + "if (img == null) return;");

        // Emits for example "if (img.width>300) { img.width=300; }" into bodyLoaded, so the
        // preview image is shrunk only when it is larger than the requested size.
        if (width != null) {
            out.write("if (img.width>" + width + ") { img.width=" + width + "; }\n");
        }
        if (height != null) {
            out.write("if (img.height>" + height + ") { img.height=" + height + "; }\n");
        }
        out.write("}\n");
        out.write("</script>\n");
        out.write("<title>" + model.getTitle() + "</title>\n");
        out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        out.write(model.urlForResource("supercontainer.css"));
        out.write("\" media=\"all\">\n");
        out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        out.write(model.urlForResource("custom.css"));
        out.write("\" media=\"all\">\n");
        out.write("<link rel=\"icon\" type=\"image/png\" href=\"/SuperContainer/favicon.png\">");

        // The raw parameter is passed through cssValue before it is placed inside the style block,
        // so only a limited set of characters appears literally.
        String bgColor = request.getParameter("background-color");
        out.write("	<style type=\"text/css\">");
        if (bgColor != null) {
            out.write("body{background-color:" + cssValue(bgColor) + ";}");
        }
        // In list view, the download link width and the title height come from the model's width
        // and height parameters, with the height used for both height and min-height.
        if (model.isListView()) {
            out.write("body.listview a#download {width:" + model.getWidthParam() + "px;}");
            out.write("body.listview div#title { height:" + model.getHeightParam() + "px; min-height:" +
                model.getHeightParam() + "px;}");
        }
        out.write("</style>\n");
        // sc_wait exists only on the non-applet page, where the upload form's onsubmit calls it.
        // It moves the wait box to the page centre (left = width/2 - 70, half of the box's 140px
        // width), shows it and greys the body.
        if (!showApplet) {
            out.write("<script type=\"text/javascript\">\n");
            out.write("function sc_wait() {\n" +
                "  var wait = document.getElementById('wait');\n" + "  var width= document.width || document.body"
                + ".offsetWidth;\n" + "  var height = document.height || document.body.offsetHeight;\n" +
                "  if (!wait || !width) return;" + "  wait.style.left = '' + Math.floor(width / 2 - 70) + 'px';\n" +
                "  wait.style.top = '' + Math.floor(height / 2 - 32) + 'px';\n" +
                "  wait.style.display='block';\n" + "  var body = document.getElementsByTagName('body')[0];\n" +
                "  body.style.backgroundColor='silver';\n" + "  body.style.color='gray';" +
                "  body.style.cursor='wait';\n" + "  return true;\n" + "}");
            out.write("</script>\n");
        }
        out.write("</head>\n");

        // The applet page drops body margin and padding so the applet, sized at 100% by 100%,
        // fills the window.
        if (showApplet) {
            out.write("<body style=\"margin:0;padding:0;\" class=\"");
        } else {
            out.write("<body class=\"");
        }
        out.write(model.getCssClassForBody("Custom"));
        // bodyLoaded is written into the head in both branches, so this onload handler always has
        // a function to call.
        out.write("\" onload=\"bodyLoaded();\">\n");

        if (showApplet) {
            // The codebase is "/" plus the last segment of the context root's resource path; for
            // example, a root path ".../SuperContainer/" gives "/SuperContainer".
            File startingPoint = new File(getServletContext().getResource("/").getPath());
            String codebase = "/" + startingPoint.getName();
            out.write("\n<applet codebase=\"" + codebase + "\" archive=\"sc_applet.jar\"\n" +
                "code=\"com.nortetix.supercontainer.FileViewApplet\"\n" + "name=\"SuperContainer applet\"\n" +
                "width=\"100%\"\n" + "height=\"100%\"\n" + "hspace=\"0\"\n" + "vspace=\"0\"\n" + "align=\"top\">\n");
            out.write("\n<param name=\"boxmessage\" value=\"SuperContainer is loading...\">");
            out.write("\n<param name=\"progressbar\" value=\"true\">");
            out.write("\n<param name=\"boxbgcolor\" value=\"#000000\">");
            out.write("\n<param name=\"progresscolor\" value=\"#FF0000\">");
            // scHeaders is a raw Map whose keys and values are cast to String, so entries of any
            // other type throw ClassCastException; each pair becomes an applet param with both
            // name and value attribute-escaped.
            Map scHeaders = (Map) request.getAttribute("scHeaders");
            if (scHeaders != null) {
                Iterator it = scHeaders.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = (String) scHeaders.get(key);
                    out.write("\n<param name=\"" + JSPModel.htmlAttribute(key) + "\" value=\"" + JSPModel.htmlAttribute(value) + "\">");
                }
            }
            // == compares references, so the attribute must be the Boolean.TRUE instance itself,
            // as autoboxing or Boolean.valueOf produce.
            if (request.getAttribute("isdemo") == Boolean.TRUE) {
                out.write("<param name=\"isdemo\" value=\"true\">");
            }
            // authinfo is the Base64 of username, a newline and password, using the platform
            // default charset; for example, "u" and "p" give "dQpw". A null part is written as the
            // text "null" by the string concatenation.
            if (model.getUsername() != null || model.getPassword() != null) {
                String encodedAuthInfo = Base64.getEncoder().encodeToString((model.getUsername() + "\n" +
                    model.getPassword()).getBytes()).replaceAll("\n", "");
                out.write("<param name=\"authinfo\" value=\"" + encodedAuthInfo + "\">");
            }
        } else {

            // The non-applet page: everything down to the demo link sits in or after this wrapper
            // div.
            out.write("<div id=\"wrapper\" class=\"");
            out.write(model.cssClassForWrapperDiv());
            out.write('\"');
            out.write('>');
            out.write('\n');

            // Without a stored file, only the upload form, the wait box, the optional poll script
            // and the demo link are written.
            if (model.getResource().getResourceFile() != null) {
                out.write("\n");
                out.write("<a id=\"download\" href=\"");
                out.write(model.getRawDataUrl());
                out.write("\"");
                // With isNoLink, the onclick returns false so the link does not navigate;
                // otherwise the download opens in the window named "filedownload".
                if (model.isNoLink()) {
                    out.write(" onclick=\"javascript:return false;\"");
                } else {
                    out.write(" target=\"filedownload\"");
                }
                out.write(">");

                if (model.hasPreview()) {
                    out.write("<img id=\"preview\" src=\"");
                    out.write(model.getVariableThumbUrl());
                    out.write("\" alt=\"");
                    out.write(model.encode(model.getResource().getResourceFile().getName()));
                    out.write("\" title=\"");
                    out.write(model.encode(model.getResource().getResourceFile().getName()));
                    out.write("\"");

                    // Exact width and height attributes are written only when a resolution
                    // parameter is present and the model knows a display dimension. Otherwise the
                    // image falls back to a max-width/max-height style taken from the width and
                    // height parameters.
                    final String resolution = request.getParameter("resolution");
                    if (resolution != null) {
                        final Dimension d = model.getDisplayDimension();
                        if (d != null) {
                            out.write(" width=\"");
                            out.write(String.valueOf(d.width));
                            out.write("\"");
                            out.write(" height=\"");
                            out.write(String.valueOf(d.height));
                            out.write("\"");
                        } else {
                            writeImageWidthAndHeight(request, out);
                        }
                    } else {
                        writeImageWidthAndHeight(request, out);
                    }
                    out.write(" >\n");
                    out.write('\t');

                } else {
                    // Non-previewable files get an empty span whose CSS class comes from the
                    // resource name, so the stylesheet supplies the icon.
                    out.write("<span id=\"icon\" class=\"");
                    out.write(model.getCssClassForResourceName());
                    out.write("\">&nbsp;</span>");
                }
                out.write("</a>");

                out.write("<div id=\"title\">");
                out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
                out.write("</div>\n");

                out.write("<table summary=\"SuperContainer File Info\" id=\"info\" " +
                    "border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
                out.write("	<tr id=\"filename\"><td class=\"label\"><label>Filename</label></td><td>");
                out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
                out.write("</td></tr>\n");
                out.write("	<tr id=\"filesize\"><td class=\"label\"><label>File size</label></td><td>");
                out.write(model.getResource().getResourceFile().length() + "");
                out.write(" bytes</td></tr>\n");
                out.write("	<tr id=\"upload_date\"><td class=\"label\"><label>Upload date</label></td><td>");
                // The upload date is the file's last-modified time, formatted as a short date and
                // medium time in the request's locale.
                out.write(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, request.getLocale())
                    .format(new Date(model.getResource().getResourceFile().lastModified())));
                out.write("</td></tr>\n");
                out.write("</table>\n");
                // The delete form posts back to the same URL ("#") and carries the current request
                // parameters as hidden inputs; the browser submits it only after the confirm
                // dialog returns true.
                out.write(
                    "<form id=\"delete_form\" action=\"#\" accept-charset=\"UTF-8\" method=\"post\" onsubmit=\"return " +
                    "confirm('Are you sure you " + "want to delete the file?')\">" + model.hiddenInputsForRequestParams()
                        + "<input type=\"submit\" name=\"delete\" value=\"Delete\"></form>\n");
            }
            out.write("\n");
            // onsubmit calls sc_wait, defined in the head only on this non-applet page, to show
            // the spinner while the multipart upload runs.
            out.write(
                "<form id=\"upload_form\" action=\"#\" method=\"post\" accept-charset=\"UTF-8\" enctype=\"multipart/form" +
                "-data" + "\"" + " onsubmit=\"sc_wait();\">\n");
            out.write(model.hiddenInputsForRequestParams());
            out.write(
                "	<table summary=\"Upload Form\"><tr id=\"upload_input\"><td><input type=\"file\" name=\"upload\"></td></tr>\n");
            out.write("	<tr id=\"upload_submit\"><td><input type=\"submit\" value=\"Upload\"></td></tr>\n");
            out.write("	</table>\n");
            out.write("</form>\n");
            out.write("</div>\n");

            // Polling is enabled only when poll is exactly "1".
            boolean pollingIsEnabled = "1".equals(request.getParameter("poll"));
            if (pollingIsEnabled) {
                out.write("<script type=\"text/javascript\" src=\"/SuperContainer/poll.js\"></script>\n");
                out.write("<script type=\"text/javascript\">\n");
                out.write("schedulePoll('");
                // schedulePoll gets the resource id, the file's last-modified millis as a quoted
                // string or 0 when there is no file, and the load factor from PollingLoadBalancer.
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

            // The wait box starts with display:none; only sc_wait makes it visible.
            out.write("<div id=\"wait\" "
                + "style=\"display:none;margin: auto;display: none;position: fixed;tborder: 1px solid black;" +
                "background: white;padding: " + "10px;text-align: center;width: 140px;top: 12px;left: 12px;\">\n"
                + "<img src=\"" + model.urlForResource("images/spinner.gif") + "\" width=\"16\" height=\"16\" " +
                "border=\"0\" alt=\"wait\" >\n" + "<p style=\"margin:0;\">File is uploading...</p>\n" + "</div>\n");
            if (request.getAttribute("isdemo") == Boolean.TRUE) {
                out.write(
                    "<a href=\"/SuperContainer/Registration\" " + "target=\"_new\" style=\"visibility:visible;" +
                        "display:block;color:red;font-weight:bold;font-size:8pt;position:absolute;top:10px;" +
                        "right:10px;text-align:center;\" title=\"SuperContainer is registered with a DEMO license key" + ".\">DEMO LICENSE</a>");
            }
        }
        // Closes the applet element opened in the body, after all its params.
        if (showApplet) {
            out.write("\n</applet>\n");
        }

        out.write("</body>\n");
        out.write("</html>");
        // Closing the BufferedWriter flushes the buffered page to the response writer and closes
        // it.
        out.close();
    }

    /**
     * Returns the trimmed parameter only if it parses as a double, otherwise null, so callers can
     * write it into script or style unchanged.
     */
    private static String numericParameter(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        if (value == null) {
            return null;
        }
        value = value.trim();
        try {
            Double.parseDouble(value);
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Because && binds tighter than ||, a character is kept if it is an ASCII letter or digit, or
     * one of # ( ) , . % space -. Any other character becomes a CSS hex escape followed by a
     * space; for example, "red;x" becomes "red\3b x".
     */
    private static String cssValue(String value) {
        StringBuffer result = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) && c < 128 || "#(),.% -".indexOf(c) != -1) {
                result.append(c);
            } else {
                result.append('\\').append(Integer.toHexString(c)).append(' ');
            }
        }
        return result.toString();
    }

    /**
     * Writes a style attribute only when at least one size parameter is numeric; for example,
     * width=200 alone gives style="max-width:200px;".
     */
    private void writeImageWidthAndHeight(HttpServletRequest request, Writer out) throws IOException {
        final String width = numericParameter(request, "width");
        final String height = numericParameter(request, "height");
        if (width != null || height != null) {
            out.write(" style=\"");
            if (width != null) {
                out.write("max-width:" + width + "px;");
            }
            if (height != null) {
                out.write("max-height:" + height + "px;");
            }
            out.write("\"");
        }
    }
}
