/*
 * Answers OPTIONS with WebDAV level-1 headers and routes PROPFIND, which HttpServlet does not
 * recognise, to a method that prints the request body to standard output. GET and POST only print
 * the request, and every other method falls through to HttpServlet's default handling.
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

/**
 * A WebDAV servlet stub; most methods only log the request to the console or delegate to HttpServlet.
 */
public class Edit extends HttpServlet {

    /**
     * Used only by doOptions; the other handlers print to standard output instead.
     */
    private static final Logger log = Logger.getLogger(Edit.class.getName());

    @Override
    protected void doPut(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException, IOException {
        super.doPut(httpServletRequest, response);
    }

    @Override
    protected long getLastModified(HttpServletRequest httpServletRequest) {
        return super.getLastModified(httpServletRequest);
    }

    /**
     * HttpServlet's own dispatcher rejects unknown methods as not implemented, so PROPFIND has to
     * be intercepted before delegating.
     */
    @Override
    protected void service(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException, IOException {
        String method = httpServletRequest.getMethod();
        if ("PROPFIND".equals(method)) {
            doPropFind(httpServletRequest, response);
        } else {
            super.service(httpServletRequest, response);
        }
    }

    /**
     * Consumes the whole request body and writes no response, so the client gets the container's
     * default status. A read failure is rethrown unchecked.
     */
    private void doPropFind(HttpServletRequest httpServletRequest, HttpServletResponse response) {
        System.out.println("doPropFind: " + httpServletRequest);

        try {
            String requestBody = IOUtils.toString(httpServletRequest.getInputStream());
            System.out.println(requestBody);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
        super.service(servletRequest, servletResponse);
    }

    @Override
    protected void doHead(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException, IOException {
        super.doHead(httpServletRequest, response);
    }

    @Override
    protected void doTrace(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException, IOException {
        super.doTrace(httpServletRequest, response);
    }

    protected void doOptions(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException, IOException {
        // The advertised headers are fixed and do not depend on the requested path.
        log.info("DAV doOptions for path " + httpServletRequest.getAttribute("decodedPath"));
        response.setHeader("DAV", "1");
        response.setHeader("Allow", "GET, PUT, POST, OPTIONS, PROPFIND, PROPPATCH, MOVE, COPY, DELETE");
        response.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    protected void doDelete(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException, IOException {
        super.doDelete(httpServletRequest, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The request is only printed; no body or status is set.
        System.out.println("doPost: " +  request);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Like doPost, this leaves the response empty apart from container defaults.
        System.out.println("doGet: " + request);

    }
}
