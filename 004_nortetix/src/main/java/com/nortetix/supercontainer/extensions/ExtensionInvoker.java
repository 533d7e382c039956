package com.nortetix.supercontainer.extensions;

import com.nortetix.servlet.ServletUtil;
import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.SCResource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ExtensionInvoker loads and caches various extension implementations based on iterator of ExtensionHook objects.
 */
public class ExtensionInvoker {

    /**
     * Holds extension instances in hook order. Every invoke method walks it front to back.
     */
    private final List extensions;
    private static final Logger log = Logger.getLogger(ExtensionInvoker.class.getName());
    private boolean isOverwrite;

    /**
     * Create a new ExtensionInvoker and loads extensions.
     *
     * @param iterator - iterator of ExtensionHook objects
     */
    public ExtensionInvoker(Iterator iterator) {
        extensions = getExtensionInstancesForHookIterator(iterator);
    }

    /**
     * Builds one instance per hook, in iteration order. A hook whose class cannot be instantiated
     * is logged and skipped, so the list may be shorter than the iterator.
     */
    private List getExtensionInstancesForHookIterator(Iterator extensionClassObjects) {
        if (!extensionClassObjects.hasNext()) {
            // This shared list is immutable, so getExtensions then returns a list that cannot be
            // added to.
            return Collections.EMPTY_LIST;
        }
        List result = new LinkedList();
        while (extensionClassObjects.hasNext()) {
            ExtensionHook eachHook = (ExtensionHook) extensionClassObjects.next();
            try {
                result.add(eachHook.createExtensionInstance());
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to instantiate extension " + eachHook, e);
            }
        }

        return result;
    }

    public List getExtensions() {
        return extensions;
    }

    public void processAbortException(AbortException e, HttpServletResponse response) {
        // A code of 0 means none was given, and 403 is used instead, as in _handleAbortException.
        response.setStatus(e.getHttpErrorCode() != 0 ? e.getHttpErrorCode() : 403);
        try {
            response.getWriter().println(e.getMessage());
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * Invoke download extensions preDownload method.
     *
     * @param resource resource to download
     * @param request  request for download
     * @param context  servlet context
     * @param response servlet response
     * @throws AbortException if an extension aborts the download
     */
    public void preDownload(SCResource resource, HttpServletRequest request, ServletContext context, HttpServletResponse response) throws AbortException {
        // The cast sits outside the try, so an extension that is not a DownloadExtension ends the
        // loop with ClassCastException.
        for (Object extension : extensions) {
            DownloadExtension eachExtension = (DownloadExtension) extension;
            try {
                eachExtension.preDownload(resource, request, response, context, this);
            } catch (AbortException e) {
                // The first abort sets the response status and rethrows, so later extensions do
                // not run for this request.
                _handleAbortException(response, eachExtension, e);
            } catch (Throwable e) {
                log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
            }
        }
    }

    /**
     * Invoke download extensions postDownload method.
     *
     * @param resource resource to download
     * @param request  request for download
     * @param context  servlet context
     */
    public void postDownload(SCResource resource, HttpServletRequest request, ServletContext context) {
        for (Object extension : extensions) {
            DownloadExtension eachExtension = (DownloadExtension) extension;
            try {
                // Only Exception is caught here, so an Error stops the remaining post-download
                // extensions.
                eachExtension.postDownload(resource, request, context, this);
            } catch (Exception e) {
                log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
            }
        }
    }

    /**
     * Invoke download extensions createImageResizerInterface method, each one receiving the previous result.
     *
     * @param resource resource to download
     * @param request  request for download
     * @param context  servlet context
     * @param imageResizerInterface the imageResizerInterface
     */
    public ImageResizerInterface createImageResizerInterface(SCResource resource, HttpServletRequest request, ServletContext context, HttpServletResponse response, ImageResizerInterface imageResizerInterface) {
        for (Object extension : extensions) {
            DownloadExtension eachExtension = (DownloadExtension) extension;
            try {
                // Each extension receives the previous result and may replace it. One that throws
                // leaves the current value in place for the next.
                imageResizerInterface = eachExtension.createImageResizerInterface(resource, request, context, this, imageResizerInterface);
            } catch (Exception e) {
                log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
            }
        }
        // With no extensions this is the argument as passed in.
        return imageResizerInterface;
    }

    public void preDelete(SCResource resource, HttpServletRequest request, ServletContext context, HttpServletResponse response) throws AbortException {
        for (Object extension : extensions) {
            DeleteExtension eachExtension = (DeleteExtension) extension;
            try {
                eachExtension.preDelete(resource, request, context, this);
            } catch (AbortException e) {
                _handleAbortException(response, eachExtension, e);
            } catch (Throwable e) {
                log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
            }
        }
    }

    public void postDelete(SCResource resource, HttpServletRequest request, ServletContext context) {
        for (Object extension : extensions) {
            DeleteExtension eachExtension = (DeleteExtension) extension;
            try {
                eachExtension.postDelete(resource, request, context, this);
            } catch (Exception e) {
                log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
            }
        }
    }

    public boolean isOverwrite() {
        return isOverwrite;
    }

    /**
     * Extensions receive this invoker and can read the flag during their calls.
     */
    public void setIsOverwrite(boolean overwrite) {
        isOverwrite = overwrite;
    }

    /**
     * Invoke uploads extensions preUpload method.
     *
     * @param resource - resource to upload
     * @param req      - request for upload
     * @param context  - servlet context
     * @param out      - output stream to write into
     * @param fileName - resource fileName
     */
    public OutputStream preUpload(SCResource resource, HttpServletRequest req, ServletContext context, OutputStream out, String fileName) throws AbortException {
        for (Object extension : extensions) {
            UploadExtension eachExtension = (UploadExtension) extension;
            try {
                // Each extension may replace the stream, and the next one receives the
                // replacement. The caller writes to the stream returned by the last extension.
                out = eachExtension.preUpload(resource, req, context, out, this, fileName);
            } catch (AbortException e) {
                // No response is passed to preUpload, so an abort here is only logged and
                // rethrown, with no status set.
                log.log(e.getSeverity(), "Extension " + eachExtension + " threw " + e.toString());
                throw e;
            } catch (Throwable e) {
                log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
            }
        }
        return out;
    }

    /**
     * Invoke upload extensions postUpload method.
     *
     * @param resource - resource which was uploaded
     * @param req      - request for upload
     * @param context  - servlet context
     */
    public void postUpload(SCResource resource, HttpServletRequest req, ServletContext context) {
        for (Object extension : extensions) {
            UploadExtension eachExtension = (UploadExtension) extension;
            try {
                eachExtension.postUpload(resource, req, context, this);
            } catch (Exception e) {
                log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
            }
        }
    }

    /**
     * Maps the abort to the response: 0 becomes 403, 401 sends a credentials request using the
     * exception message, and any other code is set as given. It always rethrows.
     */
    private void _handleAbortException(HttpServletResponse response, Extension eachExtension, AbortException e) throws AbortException {
        if (e.getHttpErrorCode() == 0) {
            response.setStatus(403);
        } else if (e.getHttpErrorCode() == 401) {
            try {
                ServletUtil.sendCredentialsRequest(response, "SuperContainer", e.getMessage());
            } catch (IOException e1) {
                // A failed credentials request is only logged; the abort is still rethrown below.
                log.log(Level.SEVERE, "Could not send credentials request", e1);
            }
        } else {
            response.setStatus(e.getHttpErrorCode());
        }
        log.log(e.getSeverity(), "Extension " + eachExtension + " threw " + e.toString());
        throw e;
    }

    /**
     * Invoke download extensions prePage method.
     *
     * @param resource resource to download
     * @param request  request for download
     * @param context  servlet context
     * @param response servlet response
     * @throws AbortException abortException
     */
    public void prePage(SCResource resource, HttpServletRequest request, ServletContext context, HttpServletResponse response) throws AbortException {
        // Extensions are cast to DownloadExtension and called in list order. An abort sets the
        // response status and is rethrown; other caught exceptions are logged and the loop continues.
        for (Object extension : extensions) {
            DownloadExtension eachExtension = (DownloadExtension) extension;
            try {
                eachExtension.prePage(resource, request, context, this);
            } catch (AbortException e) {
                _handleAbortException(response, eachExtension, e);
            } catch (Exception e) {
                log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
            }
        }
    }
}
