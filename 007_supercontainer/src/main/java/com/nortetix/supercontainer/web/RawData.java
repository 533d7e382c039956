/*
 * Sends a resource's bytes to the client, either the stored file or a scaled image of it. doGet
 * answers early, in this order: 404 when the file is missing, 401 on failed authentication, 304
 * for a fresh If-Modified-Since, and a 302 that drops a=1 when an Authorization header is present.
 * It then scales previewable resources through ImageResizerCache, or answers 204 for a size
 * request on a non-image. After that it sets type and name headers, runs the preDownload hook and
 * decrypts through a CipherInputStream when the resource config is encrypted. Last it copies the
 * stream and runs postDownload. Download hooks come from the resource's ResourceConfig and may
 * also supply the image resizer.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.crypt.CipherFactory;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.ImageResizer;
import com.nortetix.supercontainer.model.ImageResizerCache;
import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.ThumbnailParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class RawData extends HttpServlet {
    private static final Logger log = Logger.getLogger(RawData.class.getName());

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        request.setCharacterEncoding("UTF-8");

        // The JSPModel must already be set as a request attribute; the resource config and
        // download hooks below are looked up from its resource.
        JSPModel jspModel = (JSPModel) request.getAttribute(JSPModel.class.getName());

        final ResourceConfig config = Configuration.getResourceConfig(jspModel.getResource());
        final ExtensionInvoker extensionInvoker = new ExtensionInvoker(config.getDownloadHooks());

        File theFile = jspModel.getResource().getResourceFile();
        // Existence is checked before authentication, so a missing file answers 404 with no body.
        if (theFile == null || !theFile.exists()) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (!jspModel.authenticateRequest(request, response)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

            return;
        }

        final long ifModifiedSinceHeader = request.getDateHeader("If-Modified-Since"); // whole seconds
        // getDateHeader gives -1 when the header is absent, and the > 0 check skips that case.
        // Both times are cut to whole seconds because HTTP dates carry no millis; for example, a
        // header of 1000000 ms and a file time of 1000999 ms both give 1000, so the answer is 304.
        if (ifModifiedSinceHeader > 0 && ifModifiedSinceHeader / 1000 >= theFile.lastModified() / 1000) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);

            return;
        }

        // if a=1, then we'll return a 302 to the URL for this same resource but without the a=1 param.
        if ("1".equals(request.getParameter("a")) && request.getHeader("Authorization") != null) {
            // The redirect target is the request URL plus the query without a=1; when nothing is
            // left, no "?" is added.
            String location = request.getRequestURL().toString();
            final String query = queryWithoutAuthParam(request.getQueryString());
            if (query != null && query.length() > 0) {
                location += "?" + query;
            }
            response.setHeader("Location", location);
            response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);

            return;
        }

        final String maxHeightString = request.getParameter("height");
        final String maxWidthString = request.getParameter("width");

        request.getParameter("resolution");
        final String pageString = request.getParameter("page");
        boolean hasPage = false;
        try {
            // hasPage is true only for a positive integer; "0", "" and "abc" leave it false, and a
            // parse failure is only logged at FINE.
            hasPage = pageString != null && pageString.length() > 0 && Integer.parseInt(pageString) > 0;
        } catch (NumberFormatException e) {
            log.log(Level.FINE, "Invalid page parameter: " + pageString);
        }
        request.getParameter("icon");
        String doNotDownloadNonImage = request.getParameter("doNotDownloadNonImage");

        File resultFile = theFile;
        // Scaling happens only for previewable resources with a width, a height or a positive
        // page. ThumbnailParameters reads the request itself, and any failure is logged while
        // resultFile stays the original file.
        if (jspModel.hasPreview() && (maxHeightString != null || maxWidthString != null || hasPage)) {
            // scale the raw image

            ImageResizerInterface imageResizer = extensionInvoker.createImageResizerInterface(
                    jspModel.getResource(), request, getServletContext(), response, new ImageResizer());
            ImageResizerCache resizerCache = new ImageResizerCache(getServletContext(), imageResizer);
            try {
                resultFile = resizerCache.getScaledImageFile(jspModel.getResource(),
                        new ThumbnailParameters(request));
            } catch (Exception e) {
                log.log(Level.WARNING, "Couldn't generate thumbnail for file " + resultFile + "; displaying regular " +
                        "icon instead", e);
            }
        } else if (doNotDownloadNonImage != null && (maxHeightString != null || maxWidthString != null)
                && !jspModel.hasPreview()) {
            // A caller that sets doNotDownloadNonImage together with a size, on a resource without
            // a preview, gets 204 instead of the raw bytes.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }

        // The MIME type is looked up from the lowercased name of resultFile, which may be the
        // scaled image; unknown types fall back to application/octet-stream.
        String contentType = getServletConfig().getServletContext().getMimeType(resultFile.getName().toLowerCase());

        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        response.addHeader("Content-Type", contentType);

        // Set the original file name, but only if it encodes the same in the default charset and in UTF-8
        final String fileName = resultFile.getName();
        // Compares the byte counts in the platform charset and in UTF-8. "report.pdf" gives 10
        // bytes in both, so the header is set; "é" gives 1 byte in ISO-8859-1 but 2 in UTF-8, so
        // it is not.
        final boolean isFilenamePlaintext = fileName.getBytes().length == fileName.getBytes("UTF-8").length;
        if (isFilenamePlaintext) {
            response.addHeader("Content-Disposition", ";filename=\"" + resultFile.getName() + "\"");
        }

        try {
            // If a hook throws AbortException, it goes to processAbortException together with the
            // response, and the method returns before the file is opened.
            extensionInvoker.preDownload(jspModel.getResource(), request, getServletContext(), response);
        } catch (AbortException e) {

            extensionInvoker.processAbortException(e, response);

            return;
        }

        // Stream the thumbnail back to the client (either the raw file or the scaled image)
        InputStream in = new FileInputStream(resultFile);

        // Decrypt, if needed
        if (jspModel.getResource().getResourceConfig() != null && jspModel.getResource().getResourceConfig().isEncrypted()) {
            Cipher cipher;
            try {
                // The cipher is built from the parent directory of the files root and the resource
                // config. On GeneralSecurityException, the already opened file stream is closed
                // and a 500 is sent.
                cipher = CipherFactory.createCipher(jspModel.getConfig()
                    .getFilesRoot().getParentFile(), jspModel.getResource()
                    .getResourceConfig(), false);
                in = new CipherInputStream(in, cipher);
            } catch (GeneralSecurityException e) {
                log.log(Level.SEVERE, "Could not initialize cipher for decrypting " + jspModel.getResource(), e);
                in.close();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        } else {
            // set the length on the response, but only if the file is not encrypted
            response.setHeader("Content-Length", Long.toString(resultFile.length()));
        }
        final ServletOutputStream outputStream = response.getOutputStream();
        try {
            // postDownload runs only if the copy completes without an exception. The input is
            // always closed, and a failure when closing the output is only logged, so it does not
            // stop the hook.
            IOUtils.copy(in, outputStream);
        } finally {
            in.close();
            try {
                outputStream.close();
            } catch (IOException e) {
                log.warning("Exception when closing output stream: " + e); // but don't bark up the stack trace
            }
        }

        extensionInvoker.postDownload(jspModel.getResource(), request, getServletContext());
    }

    /**
     * Drops empty parts and parts equal to exactly "a=1"; for example, "a=1&width=200&&x=2"
     * becomes "width=200&x=2", and "a=1" alone becomes "".
     */
    private static String queryWithoutAuthParam(String query) {
        if (query == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : query.split("&")) {
            if (part.length() == 0 || part.equals("a=1")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Returns TRUE when the style contains "transparent", otherwise FALSE when it contains
     * "opaque", and otherwise null; "transparent" wins when both appear.
     */
    private Boolean preserveTransparencyOverride(String styleString) {
        if (styleString == null) {
            return null;
        } else if (styleString.indexOf("transparent") != -1) {
            return Boolean.TRUE;
        } else if (styleString.indexOf("opaque") != -1) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }
}
