/*
 * A servlet filter that sets UTF-8 request decoding and stores the URL-decoded path after the
 * context and servlet prefix as the "decodedPath" request attribute. It logs any failure from the
 * rest of the chain, with the full request URI, before rethrowing it. On init it sets up the log
 * file from the servlet context and checks that the temp directory exists.
 */
package com.nortetix.supercontainer;

import com.nortetix.io.IOUtils;
import com.nortetix.supercontainer.model.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class LogFilter implements Filter {
	private static final Logger log = Logger.getLogger(LogFilter.class.getName());
	
	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException {
		try {
			// This must run before anything reads the parameters, or the container's default
			// encoding is used.
			req.setCharacterEncoding("UTF-8");
			
			HttpServletRequest httpRequest = (HttpServletRequest)req;
			int prefixLength = (httpRequest.getContextPath() + httpRequest.getServletPath()).length();
			// '+' becomes %2B first, so URLDecoder keeps it as a plus instead of turning it into a
			// space. Example: /ctx/srv/a+b%20c with the prefix /ctx/srv gives /a+b c.
			String decodedRequestUri = URLDecoder.decode(httpRequest.getRequestURI().replace("+", "%2B"), req.getCharacterEncoding());
			try {
				String decodedPath = decodedRequestUri.substring(prefixLength);
				httpRequest.setAttribute("decodedPath", decodedPath);
			} catch (Exception e) {
				// Decoded URI is shorter than the context and servlet prefix
				httpRequest.setAttribute("decodedPath", "/");
			}
			chain.doFilter(req, resp);
		} catch (Throwable t) {
			// Log the error here before re-throwing it
			Throwable realError = t;
			// For a ServletException that wraps another error, the root cause is what gets logged,
			// but the original throwable is what gets rethrown.
			if (t instanceof ServletException) {
				Throwable rootCause = ((ServletException)t).getRootCause();
				if (rootCause != null) realError = rootCause;  // If there is a root cause, then this must be the "real" error
			}
			HttpServletRequest hReq = (HttpServletRequest) req;
			String fullPath = hReq.getRequestURI() + (hReq.getQueryString() == null? "" : "?" + hReq.getQueryString() );
			
			log.log(Level.SEVERE, "An error occurred while handling request " + fullPath + " in thread " + Thread.currentThread().getName(), realError);
			
			// We must re-throw so that the application server will return
			// an abnormal HTTP status code, which would make the browser
			// handle the error and display an error page.
			if (t instanceof ServletException) throw (ServletException) t;
			if (t instanceof IOException) throw (IOException) t;
			if (t instanceof Error) throw (Error) t;
			// Any other throwable is treated as a runtime exception, since doFilter declares only
			// ServletException and IOException.
			throw (RuntimeException) t;
		}
	}

	public void init(FilterConfig config) throws ServletException {
		try {
			Configuration conf = new Configuration(config.getServletContext());
			conf.configureLogFile();
		} catch (Throwable t) {
			t.printStackTrace();
			System.out.println("Something really bad happened: "+t.toString());
		}

		// Only reports whether java.io.tmpdir is writable. A missing directory is created, and a
		// failure to create it is logged without failing init.
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		
		if (tmpDir.exists()) {
			if (tmpDir.canWrite()) {
				log.info("tmpDir exists and is writeable: "+tmpDir);
			} else {
				log.info("tmpDir exists but is not writeable: "+tmpDir);
			}
		} else {
			try {
				if (IOUtils.mkdirs(tmpDir)){
					log.info("tmpDir did not exist, but was successfully created: "+tmpDir);
				}
			} catch (IOException e) {
				log.log(Level.SEVERE, "tmpDir did not exist, and could not be created: "+tmpDir, e);
			}
		}
	}

}
