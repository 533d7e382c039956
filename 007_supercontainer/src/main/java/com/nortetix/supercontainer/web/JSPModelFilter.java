/*
 * Runs before the listed servlet paths and the empty path: it builds a JSPModel for the request,
 * checks its credentials, and stores the model as a request attribute under the JSPModel class
 * name. When the resource maps to a file, it also sends headers that describe that file. It sends
 * as headers any metadata entries whose keys start with "x-". The RegistrationFilter must have run
 * earlier for the same request. init prepares headless AWT and the resource configuration cache
 * once, before any request.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.config.ResourceConfigCache;
import com.nortetix.supercontainer.model.Configuration;

import java.awt.Dimension;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public class JSPModelFilter implements Filter {

	/** Servlet context of this filter */
	private ServletContext context;
	
	/** Class logger */
	private static final Logger log = Logger.getLogger(JSPModelFilter.class.getName());

	
	/**
	 * @param config Configuration for the filter
	 * @throws ServletException Should never normally happen
	 */
	public void init(FilterConfig config) throws ServletException {
		// doFilter needs this context to build each JSPModel and to read page counts; destroy sets
		// it back to null.
		context = config.getServletContext();
		// Image processing runs without a display
		System.setProperty("java.awt.headless","true");
		
		// Need to create the cache once during startup
		try { ResourceConfigCache.init( new Configuration(context) ); } catch (Throwable t) { log.log( Level.SEVERE, "Could not initialise the resource configuration cache", t ); }
	}

	public void destroy() {
		context = null;
	}
	
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException {
		// The RegistrationFilter marks the request with an attribute named after its own class;
		// without that mark every request fails here.
		if (req.getAttribute( RegistrationFilter.class.getName() ) == null) {
			throw new ServletException( "Registration Filter has been disabled!" );
		}
		
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		HttpServletResponse httpResponse = (HttpServletResponse) resp;
		
		// The version header is added before any path check, so it is sent on every response,
		// including ones that fail authentication.
		httpResponse.addHeader("X-SuperContainer-Version", Configuration.VERSION_STRING);
		
		String servletPath = httpRequest.getServletPath();
		
		// Only the empty path and these servlets get a model and authentication. All other
		// paths go straight down the chain.
		if ((servletPath == null) || (servletPath.length() == 0) ||
				("/Poll".equals(servletPath) == true) || 
				("/Files".equals(servletPath) == true) || 
				("/SingleFile".equals(servletPath) == true) || 
				("/List".equals(servletPath) == true) || 
				("/RawData".equals(servletPath) == true) ||  
				("/Applet".equals(servletPath) == true)) {
			
			JSPModel model = new JSPModel(context, httpRequest, httpResponse);
			
			if (model.authenticateRequest(httpRequest, httpResponse) == false) {
				// authenticateRequest has already set status 401 and the WWW-Authenticate header,
				// so returning without calling the chain ends the response there.
				return;
			}
			
			// Make the model available to the rest of the request
			httpRequest.setAttribute( JSPModel.class.getName(), model );
			
			if (model.getResource().getResourceFile() != null) {
				// The headers are gathered in a map so the same set can be sent now and also read
				// later from the "scHeaders" request attribute.
				Map scHeaders = new HashMap<String, String>(7);
				// Formats the date in English, in GMT, as HTTP date headers expect; the formatter
				// is local, so no thread shares it.
				DateFormat httpHeaderFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
				httpHeaderFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				scHeaders.put("Last-Modified", httpHeaderFormat.format(new Date(model.getResource().getResourceFile().lastModified())));
				
				scHeaders.put("X-SuperContainer-Filename", model.getResource().getResourceFile().getName());
				try {
					byte[] bytes = model.getResource().getResourceFile().getName().getBytes("UTF-8");
					// Sends the UTF-8 bytes of the name as Base64, so clients can read names with
					// non-ASCII characters; for example, a 5-byte name gives 8 characters.
					scHeaders.put("X-SuperContainer-Filename-Base64", Base64.getEncoder().encodeToString( bytes ).replaceAll("\\s", ""));
				} catch (Throwable t) {
					Logger.getAnonymousLogger().log( Level.WARNING, "Could not add X-SuperContainer-Filename-Base64 header", t );
				}
				scHeaders.put("X-SuperContainer-Filesize", String.valueOf(model.getResource().getResourceFile().length()));
				
				String iconUrl = model.getIconUrl();
				// getIconUrl returns null when the file name has no dot, and then no icon header
				// is sent.
				if (iconUrl != null) {
					scHeaders.put("X-SuperContainer-IconURL", iconUrl);
				}
				scHeaders.put("X-SuperContainer-Preview", model.hasPreview() ? "true" : "false");

				// These optional headers appear only when the parameter is exactly "true";
				// dimension and pagecount also need a preview and a value that is not null.
				if ("true".equals( req.getParameter("md5") )) {
					scHeaders.put("X-SuperContainer-MD5", model.getResource().getMD5());
				}

				if ("true".equals( req.getParameter("dimension") )) {
					if (model.hasPreview()) {
						Dimension dimensions = model.getResource().getDimensions();
						if (dimensions != null) {
							scHeaders.put("X-SuperContainer-dimension", "" + dimensions.width + "x" + dimensions.height);
						}
					}
				}

				if ("true".equals( req.getParameter("pagecount") )) {
					if (model.hasPreview()) {
						Integer pageCount = model.getResource().getPageCount( context, httpRequest, httpResponse );
						if (pageCount != null) {
							scHeaders.put("X-SuperContainer-pagecount", "" + pageCount);
						}
					}
				}
				
				for (Iterator it = scHeaders.keySet().iterator(); it.hasNext();) {
					String key = (String) it.next();
					httpResponse.addHeader(key, (String) scHeaders.get(key));
				}
				req.setAttribute("scHeaders", scHeaders);
				
				Properties metadata = model.getResource().getMetadata();
				for (Iterator iterator = metadata.keySet().iterator(); iterator.hasNext();) {
					String eachKey = (String) iterator.next();
					// The match is case-sensitive, so only lowercase "x-" keys become headers.
					if ((eachKey != null) && eachKey.startsWith("x-")) {
						String eachValue = metadata.getProperty(eachKey);
						httpResponse.addHeader(eachKey, eachValue);
					}
				}
			}
		} 
		
		// Reached for every path outside the list, and for every request that passed
		// authentication, whether or not it has a resource file.
		chain.doFilter( req, resp );
	}
}
