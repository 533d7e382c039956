/*
 * Renders an HTML page for one stored resource file, taken from the JSPModel that the request
 * carries as an attribute, and stores crop selections that the page posts back. GET runs the
 * resource's download hooks before any output; an AbortException ends the request there. It then
 * writes the head: scripts, styles and a generated bodyLoaded() function. The body holds either an
 * applet embed or a preview or download link, a file info table, delete and upload forms, and an
 * optional polling script. POST compares a submitted crop.bounds with the value in the shared
 * MetadataCache, stores it or clears it, and touches the file. Request parameters that reach
 * script, style or URLs go through numberParam, cssValue, encodeParam or escapeJsString first.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.servlet.UserAgent;
import com.nortetix.shared.StringUtils;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.MetadataCache;
import com.nortetix.supercontainer.model.PollingLoadBalancer;
import com.nortetix.supercontainer.model.RegistrationModel;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KitchenSink extends HttpServlet
{
    /**
     * Used only to record crop rectangle changes in doPost.
     */
    private static final Logger log = Logger
            .getLogger(KitchenSink.class.getName());

    public KitchenSink() {
    }

  @Override
    public void init(final ServletConfig config) throws ServletException
    {
        // Must run first so getServletConfig() and getServletContext(), which doGet relies on,
        // return this servlet's config.
        super.init(config);
        // Boolean.valueOf(String) yields true only for "true" in any case, so a missing "embedded"
        // init parameter sets false.
        Configuration.setStandalone(Boolean.valueOf(config.getServletContext().getInitParameter("embedded")));
    }

    /**
     * Overriding replaces HttpServlet's default rejection of PUT, so a PUT gets an empty default
     * response instead.
     */
    @Override
    protected void doPut(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException
    {
        // no-op
    }

    @Override
    protected void doPost(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException
    {
        // Nothing here creates the model; it must already be a request attribute before any branch
        // below reads its resource.
        JSPModel model = (JSPModel) request
                .getAttribute(JSPModel.class.getName());
        // These come from the onCropSelect and onCropRelease scripts that doGet writes; the
        // crop.viewSize value posted with the bounds is not read here.
        String cropBounds = request.getParameter("crop.bounds");
        String cropRelease = request.getParameter("crop.release");

        // Only a non-empty value that differs from the stored one is written, so a repeated
        // identical post neither rewrites metadata nor touches the file. An unchanged or empty
        // bounds value falls through to the release check.
        if (!StringUtils.isEmpty(cropBounds)
                && !cropBounds.equals(MetadataCache.sharedInstance()
                        .getResourceProperty(model.getResource(), "crop.bounds")))
        {
            // Logs the model and the new bounds string together.
            log.log(Level.INFO, "Setting crop rect for " + model + " to "
                    + cropBounds);
            // The file's lastModified value set below is also what doGet hands to schedulePoll, so
            // a polling page can notice the crop change.
            MetadataCache.sharedInstance().setResourceProperty(
                    model.getResource(),
                    "crop.bounds", cropBounds);

            // touch the file so its modification time changes
            model.getResource().getResourceFile()
                    .setLastModified(System.currentTimeMillis());
        }
        else if ("true".equals(cropRelease))
        {
            // Stores null for crop.bounds, which happens only when crop.release is exactly "true"
            // and no new bounds value was accepted above.
            MetadataCache.sharedInstance().setResourceProperty(
                            model.getResource(),
                            "crop.bounds", null);

            // touch the file so its modification time changes
            model.getResource().getResourceFile()
                    .setLastModified(System.currentTimeMillis());
        }

    }

    @Override
    protected void doGet(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException
    {
        // Only trimmed plain decimal numbers survive, because these values are spliced directly
        // into script; a width such as "100;x" becomes null and its line is skipped.
        String width = numberParam(request.getParameter("width"));
        String height = numberParam(request.getParameter("height"));
        String username = request.getParameter("username");
        String password = request.getParameter("password");

        // The bundle follows the request's locale and supplies the labels, button texts and delete
        // confirmation message.
        Locale locale = request.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet",
                locale);

        request.setCharacterEncoding("UTF-8");
        // Set before getWriter is called, so the writer encodes the page as UTF-8.
        response.setContentType("text/html; charset=\"UTF-8\"");

        JSPModel model = (JSPModel) request
                .getAttribute(JSPModel.class.getName());

        // Hooks come from the resource's own config; prePage runs before anything is written, so
        // an abort can still produce its own response.
        ExtensionInvoker extensionInvoker = new ExtensionInvoker(model.getResource().getResourceConfig().getDownloadHooks());

        try {
            extensionInvoker.prePage(model.getResource(), request, getServletContext(), response);
        } catch (AbortException e) {
            extensionInvoker.processAbortException(e, response);
            return;
        }

        // Chooses between the applet branch and the HTML preview branch, and decides whether
        // </applet> is written at the end.
        boolean showApplet = model.isAppletShowing();

        // Output is buffered and reaches the client through the close at the end, or earlier
        // whenever the buffer fills.
        Writer out = new BufferedWriter(response.getWriter());
        boolean transitionalDocType = false;
        // write header
        out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
        out.write("<html>\n");
        out.write("<head>");
        out.write("<META HTTP-EQUIV=\"cache-control\" CONTENT=\"no-cache\">\n"
                + "<META HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">\n"
                + "<META HTTP-EQUIV=\"expires\" CONTENT=\"-1\">\n");
        out.write("<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n");
        // write applet load param hints
        out.write("<script type=\"text/javascript\">SC = "
                + model.scJson(bundle) + ";\n</script>\n");
        // jQuery is loaded before the Jcrop plugin and before the generated code that calls $.post
        // and $('#preview').Jcrop.
        out.write("<script type=\"text/javascript\" src=\""
                + model.urlForResource("jquery.min.js") + "\"></script>\n");
        // The crop flag adds three things: the Jcrop script, its stylesheet, and the crop setup
        // inside bodyLoaded.
        boolean crop = model.isCrop();
        if(crop) {
            out.write("<script type=\"text/javascript\" src=\""
                    + model.urlForResource("jcrop/js/jquery.Jcrop.min.js") + "\"></script>\n");
        }
        out.write("<script type=\"text/javascript\" src=\""
                + model.urlForResource("supercontainer.js") + "\"></script>\n");
        // Config wins over the request: "onUpload" is tried, then "onupload", and the request
        // parameter is used only when both are absent.
        ResourceConfig config = Configuration.getResourceConfig(model.getResource());
        String onUpload = config.getProperty("onUpload");
        if (onUpload == null) {
            onUpload = config.getProperty("onupload");
        }
        if(onUpload == null) {
            onUpload = request.getParameter("onUpload");
            // From the request, only a function name (called without arguments) may run
            if(onUpload != null && !onUpload.matches("[\\w$.]+(\\(\\))?")) {
                // For example "app.refresh" or "app.refresh()" is kept, while "x(1)" or "a;b" is
                // dropped to null.
                onUpload = null;
            }
        }
        // onLoad comes only from config and is written verbatim into bodyLoaded; an empty string
        // is skipped.
        String onLoad = config.getProperty("onLoad");
        if(onLoad == null) {
            onLoad = config.getProperty("onload");
        }
        // bodyLoaded runs from the body's onload. It calls l() and actualWindowHeight(), which the
        // inline script does not define, so one of the loaded script files must supply them.
        out.write("<script type=\"text/javascript\">\n"
                + "function bodyLoaded() {\n"
                + "l();\n"
                + "var h = actualWindowHeight();\n"
                + "//if (h>0) { document.body.style.height=h + 'px'; }\n"
                + "//alert('body loaded, h=' + h);\n"
                + "// enforces max-width on windows IE\n"
                + "var img = document.getElementById('preview');\n");
        
        // For width=300 this writes "if (img != null && img.width>300) { img.width=300; }", which
        // shrinks only oversize images.
        if (width != null) {
            out.write("if (img != null && img.width>" + width + ") { img.width="
                    + width + "; }\n");
        }
        if (height != null) {
            out.write("if (img != null && img.height>" + height
                    + ") { img.height=" + height + "; }\n");
        }
        // The upload callback runs only on a page reached with didUpload=1.
        if(onUpload != null && "1".equals(request.getParameter("didUpload"))) {
            out.write("\n"+onUpload+";\n");
        }
        if(null!=onLoad && !onLoad.isEmpty()) {
        	out.write("\n"+onLoad+";\n");
        }
        // cropOptions is declared with var inside bodyLoaded, and the two crop handlers are nested
        // there too, so they share it.
        if(crop) {
            out.write("var cropOptions = "+model.getCropParameters()+";\n");
            out.write("$('#preview').Jcrop(cropOptions);\n");
            
            // A missing dimension appears as the text "null"; for example width 400 with no height
            // gives "400,null".
            String viewSize = width + "," + height;
            
            // Bounds are posted as fractions of the displayed image. A selection from x=50,y=20 to
            // x2=150,y2=120 on a 200x100 image posts [0.25,0.2,0.5,1]. The '?' target posts to the
            // same path, where doPost handles it.
            out.write("function onCropSelect(evt) {\n"+
            		"var img = document.getElementById('preview');\n" +
            		"var imgWidth=img.width;\n" +
            		"var imgHeight=img.height;\n" +
            		"$.post('?', 'crop.viewSize="+viewSize+"&crop.bounds=" +
            		"[' + (evt.x/imgWidth) + ',' + (evt.y/imgHeight) + ',' + (evt.x2-evt.x)/imgWidth + ',' + (evt.y2-evt.y)/imgHeight + ']')" +
            				".fail(function() {alert('Could not update selection on server');}).done();\n" +
            		"}\n" +
            		"function onCropRelease() {\n" +
            		"if (cropOptions.aspectRatio) return; // do not allow clearing selection. \n"+
            		"$.post('?', 'crop.release=true').fail(function(){alert('Could not release selection on server, try again later.');});\n"+
            		"}"
            		);
        }
        // Closes bodyLoaded, which is opened at the start of this script block.
        out.write("}\n");
        out.write("</script>\n");
        out.write("<title>" + model.getTitle() + "</title>\n");
        out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        out.write(model.urlForResource("supercontainer.css"));
        out.write("\" media=\"all\" />\n");
        out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        // custom.css follows the main stylesheet, so its rules win over ones of equal specificity.
        out.write(model.urlForResource("custom.css"));
        out.write("\" media=\"all\" />\n");
        if(crop) {
        	out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        	out.write(model.urlForResource("jcrop/css/jquery.Jcrop.min.css"));
        	out.write("\" media=\"all\" />\n");
        }
        out.write("<link rel=\"icon\" type=\"image/png\" href=\""
                + model.urlForResource("favicon.png") + "\" />");
        // cssValue keeps only #, digits, letters, parentheses, comma, dot, percent, space and
        // hyphen; for example "red;}body{x" becomes "redbodyx".
        String bgColor = cssValue(request.getParameter("background-color"));
        out.write("	<style type=\"text/css\">");
        if (bgColor != null) {
            out.write("body{background-color:" + bgColor + ";}");
        }
        // In list view, the download link width and the title height come from the model's width
        // and height parameters.
        if (model.isListView()) {
            out.write("body.listview a#download {width:" + model.getWidthParam()
                    + "px;}");
            out.write("body.listview div#title { height:"
                    + model.getHeightParam() + "px; min-height:"
                    + model.getHeightParam() + "px;}");
        }
        out.write("</style>\n");
        // The model's extra header markup is written as-is, just before the head closes.
        out.write(model.getHtmlHeaderContent());
        out.write("</head>\n");
        // The applet page removes the body's margin and padding.
        if (showApplet) {
            out.write("<body style=\"margin:0;padding:0;\" class=\"");
        } else {
            out.write("<body class=\"");
        }
        
        // Custom CSS
        out.write(model.getCssClassForBody("Custom")); 
        
        out.write("\" onload=\"bodyLoaded();\">\n");
        // Hidden registration tier: 2 when the registration info contains "Enterprise", 1 when it
        // contains "Standard", else 0. Enterprise is checked first, so text containing both gives
        // 2.
        out.write("<div id=\"l1\" style=\"display: none;\">");
        // Built fresh for each request from the servlet config and the request.
        RegistrationModel regModel = new RegistrationModel(getServletConfig(), request);
        if (regModel.getRegistrationInfo().contains("Enterprise")) {
            out.write("2");
        } else if (regModel.getRegistrationInfo().contains("Standard")) {
            out.write("1");
        } else {
            out.write("0");
        }
        out.write("</div>\n");
        
        out.write("<div id=\"l2\" style=\"display: none;\">");
        // Writes 1 only when the OS is OSX or iOS and the browser version is null; otherwise it
        // writes -1 on WindowsNT and 0 elsewhere.
        if ((model.getUserAgent().getOperatingSystemFamily() != UserAgent.OperatingSystemFamily.OSX
                && model.getUserAgent()
                        .getOperatingSystemFamily() != UserAgent.OperatingSystemFamily.iOS)
                || null != model.getUserAgent().getBrowserVersionNumber()) {
            if (model.getUserAgent()
                    .getOperatingSystemFamily() == UserAgent.OperatingSystemFamily.WindowsNT) {
                out.write("-1");
            } else {
                out.write("0");
            }
        } else {
            out.write("1");
        }
        out.write("</div>\n");
        
        // Hidden by inline style; nothing in this servlet shows it.
        out.write("<div id=\"licenseError\" style=\"display:none;\"><a href=\"https://shop.example/store/wa/add?product=SuperContainer\" style=\"color:red;font-weight:bold;font-size:8pt;position:absolute;top:10px;left:10px;text-align:center;\">Please purchase an upgrade. Workgroup license only allows use in FileMaker Pro webviewers.</a></div>\n");
    
        if (showApplet) {
            // Takes the last path segment of the context root's resource path, so a path of
            // "/webapps/sc/" gives the codebase "/sc".
            String codebase = "/"+new File(getServletContext().getResource("/").getPath()).getName();

            out.write("\n<applet codebase=\""
                    + codebase
                    + "\" archive=\"sc_applet.jar\"\n"
                    + "code=\"com.nortetix.supercontainer.FileViewApplet\"\n"
                    + "name=\"SuperContainer applet\"\n"
                    + "width=\"100%\"\n"
                    + "height=\"100%\"\n"
                    + "hspace=\"0\"\n" + "vspace=\"0\"\n" 
                    + "align=\"top\"\n"
                    + "mayscript"
                    + ">");
            out.write("\n<param name=\"boxmessage\" value=\"" +
                 "SuperContainer is loading..."
                    + "\">");
            out.write("\n<param name=\"progressbar\" value=\"true\">");
            out.write("\n<param name=\"boxbgcolor\" value=\"#000000\">");
            out.write("\n<param name=\"progresscolor\" value=\"#FF0000\">");
            // Each entry becomes an applet param with its key and value escaped by htmlAttribute;
            // the casts require String keys and values and throw ClassCastException otherwise.
            Map scHeaders = (Map) request.getAttribute("scHeaders");
            if(scHeaders!=null) {
                for(Object o : scHeaders.keySet()) {
                    String key = (String) o;
                    String value = (String) scHeaders.get(key);
                    out.write("\n<param name=\""+JSPModel.htmlAttribute(key)+"\" value=\""+JSPModel.htmlAttribute(value)+"\">");
                }
            }
            // Identity comparison: only the Boolean.TRUE instance matches, which includes
            // autoboxed true.
            if(request.getAttribute("isdemo")==Boolean.TRUE) {
                out.write("<param name=\"isdemo\" value=\"true\">");
            }
            // getSession() creates a session if none exists, so the applet always receives an id.
            out.write("<param name=\"JSESSIONID\" value=\""+request.getSession().getId()+"\">");
        } else {
        	// When present, the token is carried into the download link and thumbnail URLs below.
        	String urlToken = request.getParameter("urlToken");	
			// Without a width/height in the query, redirect to the same URL with the window size appended
			if(model.hasPreview() && (null==request.getQueryString() || (!request.getQueryString().contains("width") && !request.getQueryString().contains("height")) )) {
				// For context "/ctx", servlet "/SingleFile", path "/f" and query "id=5", this
				// builds "/ctx/SingleFile/f?id=5&", to which the script appends width and height.
				// The new query then contains "width", so the redirect does not repeat.
				String newQuery = request.getQueryString();
				if(null==newQuery){ newQuery = ""; } else { newQuery = newQuery + "&"; }
				String pathInfo = request.getPathInfo();
				if(null==pathInfo){ pathInfo = ""; }
				String redirectUrl = request.getContextPath() + request.getServletPath() + pathInfo + "?" + newQuery;
				// Falls back to 630x460 and otherwise measures the window with jQuery, taking 30
				// px off the height; escapeJsString keeps the URL inside its single-quoted
				// literal.
				String javaScriptRedirect="<script>\n" + 
						"var winW = 630, winH = 460;\n" + 
						"\n" + 
						"if (parseInt(navigator.appVersion)>3) {\n" + 
						"  winW = $(window).width();\n" + 
						"  winH = $(window).height() - 30;\n" + 
						"}\n" + 
						"document.location='" + escapeJsString(redirectUrl)+ "width=' + winW + '&height=' + winH +'';\n" +
						"</script>";
				out.write(javaScriptRedirect);
			} else {
            // The wrapper table's class comes from the model.
            out.write("<table id=\"wrapper\" summary=\"wrapper\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" class=\"");
            out.write(model.cssClassForWrapperDiv());
            out.write('"');
            out.write('>');
            out.write("<tr><td>");
            out.write('\n');
            // The link, preview, info table and delete form need a file; the upload form below is
            // written either way.
            if (model.getResource().getResourceFile() != null) {
                out.write("\n");
                out.write("<a id=\"download\" href=\"");
                // The href source is chosen in this order: username and password credentials, then
                // urlToken, then the model's raw-data URL. Each value is URL-encoded and the whole
                // URL is HTML-escaped.
                if (password != null) {
                	String embeddedURL = model.escapeHtml(request.getContextPath() + "/RawData" + request.getPathInfo() + "?username=" + encodeParam(username) + "&password=" + encodeParam(password));
                	out.write(embeddedURL);   
                } else
                if (urlToken != null){
                	String embeddedURL = model.escapeHtml(request.getContextPath() + "/RawData" + request.getPathInfo() + "?urlToken=" + encodeParam(urlToken));
                	out.write(embeddedURL);
                } else {
                	out.write(model.getRawDataUrl());
                }
                	
                out.write('"');
                // noLink cancels the click; otherwise every OS except iOS opens the file in the
                // named window "filedownload".
                if (model.isNoLink()) {
                    out.write(" onclick=\"javascript:return false;\"");
                } else if(!(model.getUserAgent().getOperatingSystemFamily() == UserAgent.OperatingSystemFamily.iOS)) {
                    out.write(" target=\"filedownload\"");
                }
                out.write('>');
                if (model.hasPreview()) {
                    // Filtered by the same cssValue whitelist as the page background.
                    String backgroundColor = cssValue(request.getParameter("thumbnail-background-color"));
                    if(backgroundColor!=null) {
                        out.write("<img id=\"preview\" style=\"background-color:"+backgroundColor+"\" src=\"");
                    } else {
                        out.write("<img id=\"preview\" src=\"");
                    }
                    // the SingleFile servlet uses the thumbnail URL that includes the filename
                    if (request.getServletPath().equalsIgnoreCase("/SingleFile")) {
                    	String variableThumbUrlWithFilename = model.getVariableThumbUrlWithFilename();
                    	// The token is appended with "&", which relies on the thumbnail URL
                    	// already having a query string.
                    	if(urlToken!=null) {
                    		variableThumbUrlWithFilename = variableThumbUrlWithFilename + "&urlToken=" + encodeParam(urlToken);
                    	}
                        out.write(variableThumbUrlWithFilename);
                    } else {
                    	String variableThumbUrl = model.getVariableThumbUrl();
                    	if(urlToken!=null) {
                    		variableThumbUrl = variableThumbUrl + "&urlToken=" + encodeParam(urlToken);
                    	}
                        out.write(variableThumbUrl);
                    }
                    out.write('"');
					out.write(" alt=\"");
					out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
					out.write('"');
					out.write(" title=\"");
					out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
					out.write('"');
                    // Any resolution parameter, even an empty one, switches to the model's display
                    // dimension when the model has one.
                    String resolution = request.getParameter("resolution");
					// With an explicit resolution, use the model's display dimension when known
					if(null!=resolution) {
					Dimension d = model.getDisplayDimension();
						if(null!=d) {
					    	out.write(" width=\"");
					    	out.write(String.valueOf(d.width));
					    	out.write('"');
					    	out.write(" height=\"");
				    		out.write(String.valueOf(d.height));
						    out.write('"');
						} else {
							writeImageWidthAndHeight(request, out);
						}
					} else {
						writeImageWidthAndHeight(request, out);
					}
					// Extra image attributes from the model come after the size attributes.
					out.write(model.getHtmlImageAttributes());
                    out.write(" />\n");
                    out.write("	");
                } else {
                    // No prev. Write out CSS class name for icon formatting
                    out.write("<span id=\"icon\" class=\"");
                    // Files without a preview get an icon span styled by a class derived from the
                    // resource name.
                    out.write(model.getCssClassForResourceName());
                    out.write("\">&nbsp;</span>");
                }
                out.write("</a>");
                out.write("<div id=\"title\">");
				out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
                out.write("</div>\n");
                // Lists the file's name, its size in bytes and its modification time.
                out.write("<table summary=\"SuperContainer File Info\" id=\"info\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
                out.write("	<tr id=\"filename\"><td class=\"label\"><label>"
                        + bundle.getString("FilePreviewPanel.filename")
                        + "</label></td><td>");
                out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
                out.write("</td></tr>\n");
                out.write("	<tr id=\"filesize\"><td class=\"label\"><label>"
                        + bundle.getString("FilePreviewPanel.fileSize")
                        + "</label></td><td>");
                out.write(""+model.getResource().getResourceFile().length());
                out.write(" bytes</td></tr>\n");
                out.write("	<tr id=\"upload_date\"><td class=\"label\"><label>"
                        + bundle.getString("FilePreviewPanel.uploadDate")
                        + "</label></td><td>");
                // Short date and medium time, formatted in the request's locale.
                out.write(""
                        + DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                DateFormat.MEDIUM, locale).format(
                                new Date(model.getResource().getResourceFile()
                                        .lastModified())));
                out.write("</td></tr>\n");
                out.write("</table>\n");
                // Posts delete=true together with the page's request parameters, after a confirm
                // dialog whose text comes from the bundle.
                if (model.isUploadAllowed()) {
					out.write("<form id=\"delete_form\" action=\"#\" accept-charset=\"UTF-8\" method=\"post\" onsubmit=\"return confirm('"
							+ bundle.getString("FileViewPanel.confirmDeleteMessage")
							+ "')\">"
							+ "<input type=\"hidden\" name=\"delete\" value=\"true\"/>"
							+ model.hiddenInputsForRequestParams()
							+ "<input class=\"primary-button\" type=\"submit\" value=\""
							+ bundle.getString("FileViewPanel.deleteButtonText")
							+ "\" /></form>\n");
                }
            }
            out.write("\n");
            out.write("<form id=\"upload_form\" action=\"#\" method=\"post\" accept-charset=\"UTF-8\" enctype=\"multipart/form-data\" onsubmit=\"sc_wait();\">\n");
            UserAgent userAgent = model.getUserAgent();
            // The drag hint is left out for IE, iOS and Android.
            if(userAgent.getBrowserFamily() != UserAgent.BrowserFamily.IE
            		&& userAgent.getOperatingSystemFamily() != UserAgent.OperatingSystemFamily.iOS
            		&& userAgent.getOperatingSystemFamily() != UserAgent.OperatingSystemFamily.ANDROID)
            {
            	out.write("<p style=\"color:#ccc\" id=\"dragMessage\">[Drag a file to upload]</p>\n");
            }
            out.write(model.hiddenInputsForRequestParams());
            // The file input and submit button appear only when uploading is allowed and not
            // switched off by the noUpload setting.
            if (model.canUpload() && !model.isNoUploadSet()) {
                out.write("	<table summary=\"Upload Form\" id=\"upload_table\"><tr id=\"upload_input\"><td><input type=\"file\" id=\"upload\" name=\"upload\" /></td></tr>\n");
                out.write("	<tr id=\"upload_submit\"><td><input class=\"primary-button\" type=\"submit\" value=\"" +
                        bundle.getString("FileViewPanel.uploadButtonText")
                        + "\" /></td></tr>\n");
                out.write("	</table>\n");
            }
            }
            out.write("</form>\n");
            out.write("</td></tr></table>\n");

            // Polling is enabled only by the exact parameter poll=1.
            boolean pollingIsEnabled = "1".equals(request
                    .getParameter("poll"));

            if (pollingIsEnabled) {
                out.write("<script type=\"text/javascript\" src=\""
                        + model.urlForResource("/poll.js") + "\"></script>\n");
                // write polling hint
                out.write("<script type=\"text/javascript\">\n");
                // Calls schedulePoll with the resource id, the file's lastModified as a quoted
                // string (or unquoted 0 without a file) and the balancer's load factor.
                out.write("schedulePoll('");
                out.write(model.getResource().getResourceId());
                out.write("', ");
                if (model.getResource().getResourceFile() != null) {
                    out.write("'"
                            + model.getResource().getResourceFile()
                                    .lastModified() + "'");
                } else {
                    out.write("0");
                }
                out.write(", ");
                out.write(PollingLoadBalancer.getInstance().adjustedLoadFactor());
                out.write(");\n");
                out.write("</script>\n");
            }
            // Add the wait notification
            out.write("<div id=\"wait\" style=\"display:none;margin:auto;display:none;position:fixed;border:1px solid grey;background:white;padding:10px;text-align:center;width: 140px;top: 12px;left: 12px;\">\n<img src=\""
                    + model.urlForResource("images/spinner.gif")
                    + "\" width=\"16\" height=\"16\" border=\"0\" alt=\"wait\" />\n<p style=\"margin:0;\">File is uploading...</p>\n</div>\n");
            // Shown only when the isdemo attribute is Boolean.TRUE.
            if (request.getAttribute("isdemo") == Boolean.TRUE) {
                out.write("<a href=\"/SuperContainer/Registration\" target=\"_new\" style=\"visibility:visible;display:block;color:red;font-weight:bold;font-size:8pt;position:absolute;top:10px;right:10px;text-align:center;\" title=\"SuperContainer is registered with a DEMO license key.\">DEMO LICENSE</a>");
            }
        }

        // Closes the applet that was opened earlier in the applet branch.
        if (showApplet) {
            out.write("\n</applet>\n");
        }

        out.write("</body>\n");
        out.write("</html>");
        // Flushes the buffer and closes the response writer.
        out.close();
    }

    /**
     * Writes a max-width/max-height style attribute from the request's width and height parameters.
     */
    private void writeImageWidthAndHeight(HttpServletRequest request, Writer out)
            throws IOException {
        // Re-reads and filters the parameters. Width 300 alone writes ' style="max-width:300px;"',
        // and with neither parameter nothing is written.
        String width = numberParam(request.getParameter("width"));
        String height = numberParam(request.getParameter("height"));
        if(width!=null || height!=null) {
            out.write(" style=\"");
            if(width!=null) {
                out.write("max-width:"+width+"px;");
            }
            if(height!=null) {
                out.write("max-height:"+height+"px;");
            }
            out.write("\"");
        }
    }

    /**
     * For example, " 12.5 " gives "12.5" and "-3" stays "-3", while "1e3", ".5" and "" give null.
     */
    private static String numberParam(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        return v.matches("-?\\d+(\\.\\d+)?") ? v : null;
    }

    private static String cssValue(String value) {
        // Null stays null, but a value that is stripped entirely returns "", which callers treat
        // as present.
        return value == null ? null : value.replaceAll("[^#0-9A-Za-z(),.% -]", "");
    }

    /**
     * URLEncoder encodes a space as "+"; null passes through unchanged.
     */
    private static String encodeParam(String value) throws IOException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
