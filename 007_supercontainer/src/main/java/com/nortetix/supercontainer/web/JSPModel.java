package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.GraphicsUtilities;
import com.nortetix.supercontainer.model.ImageResizer;
import com.nortetix.supercontainer.model.SCResource;
import com.nortetix.supercontainer.model.ThumbnailParameters;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

/**
 * SuperContainer JSP Model. The primary job of this class is to provide JSP pages
 * with custom URL's and other information.
 */
public class JSPModel {
	
	/** HttpServletRequest instance associated to this Model */
	private HttpServletRequest request;
	
	/** Configuration for this object*/
	private Configuration config;
	
	/** SuperContainer resource */
	SCResource resource;
	
	/** ServletContext instance associated to this Model */
	private ServletContext context;
	
	/** Encoder allowing the character '.' to be treated as safe. */
	private SCURLEncoder encoder = new SCURLEncoder();
	
	/** The username provided through authentication */
	public String username;
	
	/** The password provided through authentication */
	public String password;

	/** Class logger */
	private static final Logger log = Logger.getLogger(JSPModel.class.getName());
	
	public JSPModel(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		this(context, request, response, null);
	}
	
	/** Creates a model for the given resource id, or for the request's resource when the id is <code>null</code> */
	public JSPModel(ServletContext context, HttpServletRequest request, HttpServletResponse response, String resourceId) {
		// Two separate Configuration instances are built from the context: one only to resolve an
		// explicit id, and this.config for later use.
		this.context = context;
		this.request = request;
		if (resourceId == null) {
			this.resource = new SCResource(context, request, request.getServletPath());
		} else {
			this.resource = new SCResource(new Configuration(context).getFilesRoot(), resourceId);
		}
		
		this.config = new Configuration(context);
		
		// Keep dots in file names unescaped
		encoder.addSafeCharacter('.');
		
		log.finest("Response: " + response);
	}

	/** @return Returns the resource for the request */
	public SCResource getResource() {
		return this.resource;
	}
	
	/**
	 * Builds the 'href' attribute for a given action.
	 * <b>NOTE:</b> the resource id is appended as path info, not as a parameter.
	 * 
	 * @param action Servlet name, e.g. <code>RawData</code>
	 * @return The full href, or <code>null</code> if there is no resource
	 */
	private String getHrefForAction(String action) {
		// The id is appended with no separator, so it must bring its own leading character.
		// Context path /sc, action RawData and id /x/y give /sc/RawData/x/y.
		return resource == null ? null : request.getContextPath() + "/" + action + resource.getResourceId();
	}
	
	public boolean hasPreview() {
		return resource.hasPreview( context );
	}
	
	/** @return RawData URL with the thumbnail parameters of the current request */
	public String getVariableThumbUrl() {
		ThumbnailParameters params = new ThumbnailParameters(this.request); 
		return getVariableThumbUrl( params );
	}
	
	/** @return The resolution parameter */
	private Integer getResolutionParam() {
		return getParamAsInteger("resolution");
	}
	
	private Integer getParamAsInteger( String paramName ) {
		String value = request.getParameter( paramName );
		try {
			// Values are parsed as doubles and truncated, so "120.7" gives 120 and "1e2" gives
			// 100. A missing or empty value gives null.
			return value == null || value.length() == 0 ? null : new Integer( Double.valueOf(value).intValue() );
		} catch (NumberFormatException e) {
			log.log(Level.WARNING, "Badly formatted parameter: " + paramName);
			return null;
		}
	}
	
	/** @return The height parameter */
	public Integer getHeightParam() {
		Integer result = getParamAsInteger("height");
		// List view falls back to a 64 pixel box when no height is given.
		if ((result == null) && (isListView() == true)) {
			result = new Integer(64);
		}
		
		return result;
	}
	
	/** @return The width parameter */
	public Integer getWidthParam() {
		Integer result = getParamAsInteger("width");
		// Same 64 pixel list view default as the height.
		if ((result == null) && (isListView() == true)) {
			result = new Integer(64);
		}
		
		return result;
	}
	
	/**
	 * @return RawData URL with the given thumbnail parameters */
	public String getVariableThumbUrl(ThumbnailParameters params) {
		// Parameters are always written in the order width, height, resolution, page, style. The
		// delimiter turns from "?" to "&" after the first one, e.g.
		// ".../a.png?width=100&style=transparent".
		StringBuffer style = new StringBuffer();
		
		// Always defined start position
		StringBuffer url = new StringBuffer( getHrefForAction("RawData") + "/" + encoder.encode(resource.getResourceFile().getName()) );
		
		// No parameter appended yet
		String delim = "?";
		
		if (params.getWidth() != null) {
			url.append(delim).append("width=").append(params.getWidth());
			delim = "&";
		}
		
		if (params.getHeight() != null) {
			url.append(delim).append("height=").append(params.getHeight());
			delim = "&";
		}
		
		if (params.getResolution() != null) {
			url.append(delim).append("resolution=").append(params.getResolution());
			delim = "&";
		}
		
		if (params.getPage() != null) {
			url.append(delim).append("page=").append(params.getPage());
			delim = "&";
		}
		
		if (params.getTransparencyOverride() != null) {
			// Style tokens are joined with "+". Only the transparency token is added here.
			if (style.length() != 0) {
				style.append("+");
			}	
			style.append( ( params.getTransparencyOverride().booleanValue()  ? "transparent" : "opaque") );
		}
		
		if (style.length() != 0) {
			url.append(delim).append("style=").append(style.toString());
		}
		
		return url.toString();
	}
	
	/**
	 * @return The resource id without its leading character, or "SuperContainer" if there is no resource id
	 * */
	public String getTitle() {
		String resourceId = this.getResource().getResourceId();
		// Drops the leading character of the id, e.g. "/x/y" becomes "x/y".
		return resourceId == null || resourceId.length() == 0 ? "SuperContainer" : resourceId.substring(1);
	}
	
	/** @return RawData URL for the resource, or "#" if links are disabled */
	public String getRawDataUrl() {
		String name = resource.getResourceFile().getName();
		name = encoder.encode(name);
		
		if (isNoLink()) {
			return "#";
		} else {
			return getHrefForAction("RawData") + "/" + name + "?a=1";
		}
	}
	
	public boolean isNoLink() {
		// This is a substring match, so "nolink" can sit anywhere among other style tokens.
		return request.getParameter("style") != null && request.getParameter("style").indexOf("nolink") != -1;
	}
	
	/**
	 * @param resourceName path from web doc root
	 * @return URL of the resource within this web application
	 */
	public String urlForResource(String resourceName) {
		return request.getContextPath() + "/" + resourceName;
	}
	
	public String getSmallThumbMaxHeight() {
		return getConfig().getSmallThumbMaxHeight();
	}

	public String getLargeThumbMaxWidth() {
		return getConfig().getLargeThumbMaxWidth();
	}
	
	public Configuration getConfig() {
		return this.config;
	}

	/** @return CSS class suitable for the media object */

	public String getCssClassForResourceName() {
		File f = this.resource.getResourceFile();
		if (f == null) {
			return "";
		}
		String name = f.getName();
		int index = name.lastIndexOf('.');
		// A leading dot only (".profile") counts as no extension and gives "file_unknown".
		if (index > 0) {
			name = name.substring(index + 1);
			return "file_" + name; 
		}
		
		return "file_unknown";
	}

	public String getCssClassForBody(String pagename) {
		String styleParam = request.getParameter("style");
 		// The page gets "noscroll" when either requested side is under 64, unless the style asks
 		// for "scroll". The list view default of 64 never triggers it.
 		if ((((getWidthParam() != null) && (getWidthParam().intValue() < 64)) || ((getHeightParam() != null) && (getHeightParam().intValue() < 64))) &&
 				((styleParam == null) || (styleParam.indexOf("scroll") == -1))) {
 			pagename = pagename + " noscroll";
 		}
 		
		if (styleParam == null) {
			return pagename;
		}
		// The style parameter comes from the client, so escape it for the attribute
		String escapedStyle = styleParam.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&#39;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		return pagename + " " + escapedStyle;
	}
	
	public boolean isAppletShowing() {
		String styleParam = request.getParameter("style");
		boolean result = true;
		
		// The applet is hidden for "noapplet" or list view. Both checks need a style parameter.
		if ((styleParam != null) && ((styleParam.indexOf("noapplet") >= 0) || (isListView() == true))) {
			result = false;
		}
		
		return result;
	}
	
	public boolean isListView() {
		String styleParam = request.getParameter("style");
		return ((styleParam != null) && (styleParam.indexOf("listview") >= 0));
	}
	
	/** @return CSS class suitable for a <code>div</code> element that wraps the applet */
	public String cssClassForWrapperDiv() {
		if ( this.resource.getResourceFile() == null) {
			return "empty";
		}
		return hasPreview() ? "image" : "file";
	}
	
	/**
	 * @return The hidden input form fields for the current set of request parameters.  The
	 * values are URL-encoded.
	 */
	@SuppressWarnings("unchecked")
	public String hiddenInputsForRequestParams() {
		StringBuffer buffer = new StringBuffer();
		
		Map parameterMap = request.getParameterMap();
		
		for (Iterator iterator = parameterMap.keySet().iterator(); iterator.hasNext(); ) {
			String eachKey = (String) iterator.next();
			String[] eachValue = (String[]) parameterMap.get(eachKey);
			// Parameter names come from the client, so escape them for the attribute
			String safeKey = eachKey.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			buffer.append("<input type=\"hidden\" name=\"" + safeKey + "\" value=\"" + URLEncoder.encode(eachValue[0]) + "\"/>");
		}
		
		return buffer.toString();
	}
	
	/** @return SuperContainer encoded URL */
	public String encode(String name) {
		// A null name gives an empty string, not the text "null".
		return name == null ? "" : encoder.encode(name);
	}
	
	/**
	 * Escapes angle brackets in the given text.
	 * @param name text to escape
	 * @return the escaped text
	 */
	public String escapeHtml(String name) {
		// The indexOf checks skip the regex replace when there is nothing to escape.
		if (name.indexOf('<') != -1) {
			name = name.replaceAll("<", "&lt;");
		}
		if (name.indexOf('>') != -1) {
			name = name.replaceAll(">", "&gt;");
		}
		
		return name;
	}
	
	/**
	 * Escapes the given text for an HTML attribute value in double quotes.
	 * @param value text to escape, or null
	 * @return the escaped text, or null
	 */
	public static String htmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '"': result.append("&quot;"); break;
				case '\'': result.append("&#39;"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}
	
	/**
	 * @return The dimension used to size the Applet
	 * 
	 * @throws IOException Not thrown
	 */
	public Dimension getDisplayDimension() throws IOException {
		Dimension originalDimension = null;
		try {
			originalDimension = new ImageResizer().getDimension( this.resource.getResourceFile() );
		} catch (IOException e) {
			log.log(Level.INFO, "Could not calculate image dimension for " + this.resource.getResourceFile(), e);
		}

		// If the image size cannot be read, the caller gets null and must size the applet some
		// other way.
		if (originalDimension == null) {
			return null;
		}
		
		Dimension screenRes = GraphicsUtilities.calculateOutputDimension( originalDimension, getWidthParam(), getHeightParam(), null );
		
		if (getResolutionParam() == null) {
			return screenRes;
		}
		Dimension hiRes = GraphicsUtilities.calculateOutputDimension( originalDimension, getWidthParam(), getHeightParam(), getResolutionParam() );
		
		// Scale the high resolution size back to 72 dpi
		float scaleFactor = 72f / getResolutionParam().floatValue();
		Dimension result = new Dimension( ((int) (hiRes.getWidth() * scaleFactor)), ((int) (hiRes.getHeight() * scaleFactor)) );
		
		// If either side falls below the screen size, the whole screen size is used instead.
		if ((result.width < screenRes.width) || (result.height < screenRes.height)) {
			result = screenRes;
		}
		
		return result;
	}
	
	/**
	 * @param request Servlet request
	 * @param response HttpServletResponse instance
	 * 
	 * @return <code>true</code> if authentication is disabled, or the user in the request has authentic credentials
	 * @throws IOException
	 */
	boolean authenticateRequest( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		// With authentication off, every request passes and username and password stay unset.
		if (new Configuration(context).isAuthenticationEnabled() == false) {
			return true;
		}
		
		boolean isAuthenticated = false;
		
		// Form parameters are tried first. The Authorization header is only read when they are
		// absent or rejected.
		if (request.getParameter("password") != null) {
			username = request.getParameter("username");
			password = request.getParameter("password");
			isAuthenticated = new Configuration(context).isValidAuth(username, password);
		}
		
		String auth = request.getHeader("Authorization");
		
		if ((isAuthenticated == false) && (auth != null) && (auth.indexOf(' ') != -1)) {
			// Takes the text after the first space ("Basic xxx") and decodes it with the platform
			// default charset.
			auth = auth.substring(auth.indexOf(' ') + 1);
			auth = new String(Base64.getMimeDecoder().decode( auth.getBytes() ));
			// Splits at the first ':', so the password itself may contain colons.
			int index = auth.indexOf(':');
			
			if (index != -1) {
				username = auth.substring(0, index);
				password = auth.substring(index + 1);
				isAuthenticated = new Configuration(context).isValidAuth(username, password);
			}
		}
		
		if (isAuthenticated == false) {
			// The 401 status and challenge are only set here. The caller must stop handling the
			// request when false is returned.
			response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
			response.setHeader( "WWW-Authenticate", "Basic realm=\"SuperContainer\"" );
		}
		
		return isAuthenticated;
	}

	String getPassword() {
		return password;
	}

	String getUsername() {
		return username;
	}
	
	/**
	 * @return URL of the icon image for the resource's file type, or <code>null</code> if the file name has no extension
	 */
	public String getIconUrl() {
		// Lowercased so extension matching ignores case. A name ending in "." yields an empty
		// extension and "file.gif".
		String lowerName = resource.getResourceFile().getName().toLowerCase();
		int index = lowerName.lastIndexOf( '.' );
		
		if (index == -1) {
			// Don't add X-SuperContainer-IconURL header
			return null;
		}
		
		String extension = lowerName.substring( index + 1 );
		
		// Auto-zipped resources show the icon of what was zipped: "a.b.zip" uses "b", and
		// "foo.zip" uses "dir".
		if ("zip".equals(extension) && resource.getMetadata().getProperty("x-supercontainer-autozip") != null) {
			int otherIndex = lowerName.lastIndexOf( '.', index - 1 );
			if (otherIndex == -1) {
				//foo.zip is an auto-zipped directory
				extension = "dir";
			} else {
				//Extract b from "a.b.zip"
				extension = lowerName.substring(otherIndex + 1, index);
			}
		}
		
		String img;
		
		if (extension.equals("aiff"))  {
			img = "aiff.gif";
		} else if (extension.equals("aif"))  {
			img = "aiff.gif";
		} else if (extension.equals("avi"))  {
			img = "avi.gif";
		} else if (extension.equals("bmp"))  {
			img = "bmp.gif";
		} else if (extension.equals("doc"))  {
			img = "doc.gif";
		} else if (extension.equals("fp7"))  {
			img = "fp7.gif";
		} else if (extension.equals("fp5"))  {
			img = "fp5.gif";
		} else if (extension.equals("fp3"))  {
			img = "fp5.gif";
		} else if (extension.equals("gif"))  {
			img = "gif.gif";
		} else if (extension.equals("jpg"))  {
			img = "jpg.gif";
		} else if (extension.equals("jpeg"))  {
			img = "jpg.gif";
		} else if (extension.equals("mov"))  {
			img = "mov.gif";
		} else if (extension.equals("mp4"))  {
			img = "mov.gif";
		} else if (extension.equals("dv"))  {
			img = "mov.gif";
		} else if (extension.equals("mp3"))  {
			img = "mp3.gif";
		} else if (extension.equals("mpg"))  {
			img = "mpeg.gif";
		} else if (extension.equals("mpeg"))  {
			img = "mpeg.gif";
		} else if (extension.equals("pdf"))  {
			img = "pdf.gif";
		} else if (extension.equals("png"))  {
			img = "png.gif";
		} else if (extension.equals("pps"))  {
			img = "pps.gif";
		} else if (extension.equals("rtfd"))  {
			img = "rtf.gif";
		} else if (extension.equals("rtf"))  {
			img = "rtf.gif";
		} else if (extension.equals("txt"))  {
			img = "text.gif";
		} else if (extension.equals("tiff"))  {
			img = "tiff.gif";
		} else if (extension.equals("tif"))  {
			img = "tiff.gif";
		} else if (extension.equals("wav"))  {
			img = "wav.gif";
		} else if (extension.equals("wma"))  {
			img = "wma.gif";
		} else if (extension.equals("wmv"))  {
			img = "wmv.gif";
		} else if (extension.equals("xls"))  {
			img = "xls.gif";
		} else if (extension.equals("xlsx"))  {
			img = "xls.gif";
		} else if (extension.equals("zip"))  {
			img = "zip.gif";
		} else if (extension.equals("dir"))  {
			img = "dir.gif";
		} else if (extension.equals("pages")) {
			img = "pages.gif";
		} else if (extension.equals("dmg")) {
			img = "dmg.gif";
		} else if (extension.equals("jar")) {
			img = "jar.gif";
		} else if (extension.equals("xml")) {
			img = "xml.gif";
		} else {
			img = "file.gif";
		}
		
		try {
			// The web application path is taken from the last element of the context root's file
			// path.
			return "/" + new File(context.getResource("/").getPath()).getName() + "/images/" + img;
		} catch (MalformedURLException e) {
			log.log( Level.WARNING, "Couldn't determine SuperContainer servlet name, will use the defined servletContextName (which is always 'SuperContainer')", e );
			return "/" + context.getServletContextName() + "/images/" + img;
		}
	}
}
