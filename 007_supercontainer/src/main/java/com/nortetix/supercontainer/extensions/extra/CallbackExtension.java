/*
 * Runs as an upload hook that, once an upload finishes, may send an HTTP request to a URL given in
 * the request's "callback" parameter. preUpload hands back the upload stream unchanged, so all of
 * the work happens in postUpload. The request is sent only when the callback host resolves to the
 * client's remote address. I/O failures are printed and swallowed, never passed to the caller.
 */
package com.nortetix.supercontainer.extensions.extra;

import com.nortetix.io.IOUtils;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.extensions.UploadExtension;
import com.nortetix.supercontainer.model.SCResource;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class CallbackExtension implements UploadExtension {

    private static final Logger log = Logger.getLogger(CallbackExtension.class.getName());

    @Override
    public @NotNull OutputStream preUpload(SCResource resource, HttpServletRequest request, ServletContext servletContext,
                                           @NotNull OutputStream defaultOutputStream, ExtensionInvoker parameters, String fileName)
            throws AbortException {
        return defaultOutputStream;
    }

    @Override
    public void postUpload(SCResource resource, HttpServletRequest request, ServletContext servletContext,
                           ExtensionInvoker parameters) {
        // This is a substring test on the raw query string, so "?nocallback=1" also passes;
        // getParameter("callback") then gives null and the URL constructor throws, which ends the
        // method in the catch below.
        boolean hasCallback = request.getQueryString() != null && request.getQueryString().contains("callback");
        log.info("" + hasCallback);
        if (!hasCallback) {
            return;
        }
        URL url = null;
        try {
            // MalformedURLException and UnknownHostException are both IOExceptions, so a bad URL
            // or host returns quietly through the catch.
            url = new URL(request.getParameter("callback"));
            // Only the host that sent the upload is called back
            if (!Arrays.asList(InetAddress.getAllByName(url.getHost())).contains(InetAddress.getByName(request.getRemoteAddr()))) {
                log.warning("Callback " + url + " does not lead back to " + request.getRemoteAddr() + ", it is not called");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        log.info("Client established connection with " + url.toString());
        // With output enabled, obtaining the output stream below switches the default GET into a
        // POST.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        OutputStream out = null;
        try {
            // Nothing is written to this stream, so the POST is sent with an empty body.
            out = conn.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Reading the status code sends the request and waits for the reply.
            log.info("Http status = " + conn.getResponseCode() + " " + conn.getResponseMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Reads the response body to the end and drops it, leaving only the status log.
            IOUtils.urlConnectionAsString(conn);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerWithConfig(ResourceConfig config) {
        config.addUploadHook(this, 0);
    }
}
