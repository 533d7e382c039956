/*
 * A servlet filter that stores a decoded, prefix-free request path in the "decodedPath" request
 * attribute, then passes the request down the chain. If handling fails,
 * InvalidResourcePathException (directly or as a ServletException root cause) becomes a 400
 * response. Every other failure is logged at SEVERE with the full URI and rethrown. init
 * configures the log file and reports on, or creates, the temp directory.
 */
package com.nortetix.supercontainer;

import com.nortetix.io.IOUtils;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.InvalidResourcePathException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFilter implements Filter
{
  private static final Logger log = Logger.getLogger(LogFilter.class.getName());

  @Override
  public void destroy() { }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
      throws ServletException, IOException
  {
    try
    {
      // Set before anything reads the request, because this encoding is also used to decode the
      // URI below.
      req.setCharacterEncoding("UTF-8");
      HttpServletRequest hReq = (HttpServletRequest) req;
      // For context "/app" and servlet "/files", the prefix length is 10.
      int prefixLength = (hReq.getContextPath() + hReq.getServletPath()).length();
      // Each '+' becomes %2B so URLDecoder keeps it as a plus instead of turning it into a space.
      // For example, "/app/files/a+b%20c" decodes to "/app/files/a+b c", and stripping the prefix
      // gives "/a+b c".
      String decodedPath = URLDecoder.decode(hReq.getRequestURI().replace("+", "%2B"), req.getCharacterEncoding());
      try
      {
        // substring throws if the decoded path is shorter than the prefix, and the catch then
        // stores "/".
        decodedPath = decodedPath.substring(prefixLength);
        hReq.setAttribute("decodedPath", decodedPath);
      }
      catch (Exception e)
      {
        // Fall back to the root path if the prefix cannot be stripped.
        hReq.setAttribute("decodedPath", "/");
      }
      chain.doFilter(req, resp);
    }
    catch (Throwable t)
    {
      // The root cause is used only to classify and log the failure; the original throwable is
      // what gets rethrown.
      Throwable realError = t;
      if (t instanceof ServletException)
      {
        Throwable rootCause = ((ServletException) t).getRootCause();
        if (rootCause != null)
        {
          realError = rootCause;
        }
      }
      HttpServletRequest hReq = (HttpServletRequest) req;
      if (realError instanceof InvalidResourcePathException) {
        log.log( Level.WARNING, "Rejected request " + hReq.getRequestURI()  + ": "
            + realError.getMessage() );
        // sendError is skipped once the response is committed, because Servlet sendError throws
        // IllegalStateException on a committed response.
        if (!resp.isCommitted()) {
          ( (HttpServletResponse) resp).sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
      } else {
        String fullPath = hReq.getRequestURI() + (hReq.getQueryString() == null ? "" : "?" + hReq.getQueryString());
        log.log(Level.SEVERE, "An error occurred while handling request " + fullPath + " in thread " + Thread.currentThread().getName(), realError);
        if (t instanceof ServletException)
        {
          throw (ServletException) t;
        }
        else if (t instanceof IOException)
        {
          throw (IOException) t;
        }
        else if (t instanceof Error)
        {
          throw (Error) t;
        }
        else
        {
          throw (RuntimeException) t;
        }
      }
    }
  }

  @Override
  public void init(FilterConfig config)
    throws ServletException
  {
    try
    {
      // Failures here are printed rather than thrown, so the filter still initializes without the
      // log file setup.
      Configuration conf = new Configuration(config.getServletContext());
      conf.configureLogFile();

    } catch (Throwable t) {
      t.printStackTrace();
      System.out.println("Something really bad happened: " + t.toString());
    }

    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    if (tmpDir.exists()) {
      if (tmpDir.canWrite()) {
        log.info("tmpDir exists and is writeable: " + tmpDir);
      } else {
        log.info("tmpDir exists but is not writeable: " + tmpDir);
      }
    } else {
      try {
        // A false return from mkdirs is not logged; only success or an IOException is.
        if (IOUtils.mkdirs( tmpDir )) {
          log.info("tmpDir did not exist, but was successfully created: " + tmpDir);
        }
      } catch (IOException e) {
        log.log(Level.SEVERE, "tmpDir did not exist, and could not be created: " + tmpDir, e);
      }
    }
  }
}
