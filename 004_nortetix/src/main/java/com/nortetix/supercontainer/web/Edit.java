/*
 * A servlet whose request handling is mostly placeholder. service sends WebDAV PROPFIND requests
 * to doPropFind, which only prints the request body to stdout, and passes every other method to
 * HttpServlet's normal dispatch. OPTIONS answers with WebDAV class 1 headers. GET and POST print
 * the request and write nothing, and the remaining overrides defer to HttpServlet.
 */
package com.nortetix.supercontainer.web;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class Edit extends HttpServlet {
    private static final Logger log = Logger.getLogger(Edit.class.getName());

    protected void doPut(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        super.doPut(httpServletRequest, httpServletResponse);
    }

    protected long getLastModified(HttpServletRequest httpServletRequest) {
        return super.getLastModified(httpServletRequest);
    }

    /**
     * The method is checked first because HttpServlet's own dispatch has no PROPFIND handler and
     * would answer it as not implemented.
     */
    protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        String method = httpServletRequest.getMethod();
        if ("PROPFIND".equals(method)) {
            doPropFind(httpServletRequest, httpServletResponse);
        } else {
            super.service(httpServletRequest, httpServletResponse);
        }
    }

    /**
     * Reads the whole body as one String using the platform default charset, and rethrows an
     * IOException while reading as an unchecked exception. No status or body is set, so the
     * container's default response applies.
     */
    private void doPropFind(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        System.out.println("doPropFind: " + httpServletRequest);
        try {
            String requestBody = IOUtils.toString(httpServletRequest.getInputStream());
            System.out.println(requestBody);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * HttpServlet's public service casts to the HTTP types and calls the protected service above,
     * so the PROPFIND routing also applies to calls made here.
     */
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
        super.service(servletRequest, servletResponse);
    }

    protected void doHead(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        super.doHead(httpServletRequest, httpServletResponse);
    }

    protected void doTrace(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        super.doTrace(httpServletRequest, httpServletResponse);
    }

    protected void doOptions(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        // decodedPath is read as a request attribute and is null unless something earlier in
        // handling set it.
        log.info("DAV doOptions for path "+httpServletRequest.getAttribute("decodedPath"));
        httpServletResponse.setHeader("DAV", "1"); // lowest level of implementation (1 is minimal)
        // Replaces HttpServlet's default OPTIONS handling, which builds Allow only from the do
        // methods it finds overridden.
        httpServletResponse.setHeader("Allow", "GET, PUT, POST, OPTIONS, PROPFIND, PROPPATCH, MOVE, COPY, DELETE");
        httpServletResponse.setStatus(HttpServletResponse.SC_OK);

    }

    protected void doDelete(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        super.doDelete(httpServletRequest, httpServletResponse);
    }

    /**
     * Only prints the request; no status or body is written, in the same way as doGet below.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        System.out.println("doPost: " + request);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        System.out.println("doGet: " + request);
    }

}
