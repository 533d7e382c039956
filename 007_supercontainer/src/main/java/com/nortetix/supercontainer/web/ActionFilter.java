/*
 * Intercepts requests ahead of the rest of the filter chain and carries out file actions.
 * Multipart POSTs are stored as uploads, other POSTs with a "delete" parameter remove the
 * addressed resource, any request with "moveto" moves the resource and ends the chain, and
 * "reload" clears the resource configuration cache. Upload and delete run the resource's
 * configured hooks through ExtensionInvoker around the file work, and an AbortException from a
 * pre-hook stops the action with its HTTP code. Uploaded parts reach disk through a custom item
 * factory that can wrap them in upload hooks and a cipher; the temp file is then renamed or copied
 * into the resource folder. init must run before any request, since the context and configuration
 * it sets are read throughout.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.io.IOUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.supercontainer.config.ResourceConfigCache;
import com.nortetix.supercontainer.crypt.CipherFactory;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.ImageResizerCache;
import com.nortetix.supercontainer.model.MetadataCache;
import com.nortetix.supercontainer.model.SCResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * This filter handles file uploads of any type (multipart mime), as well as delete, move and reload requests.
 * The target file of an upload is located using the "decodedPath" request attribute.
 */
public class ActionFilter implements Filter {

    /**
     * Set by init and cleared by destroy; passed to every SCResource, hook invocation and image
     * cache created per request.
     */
    private ServletContext context;
    /**
     * Built once in init and read by uploads for the files and thumbnails roots; doMove builds its
     * own Configuration from the context instead of using this one.
     */
    private Configuration configuration;

    private static final Logger log = Logger.getLogger(ActionFilter.class.getName());
    /**
     * In-memory limit for plain form fields only: a field of up to 1024 bytes stays in memory, and
     * a larger one spills to the temp directory; file parts use a threshold of 0 instead.
     */
    private static final int SIZE_THRESHOLD = 1024;

    public void init(FilterConfig config) throws ServletException {
        context = config.getServletContext();
        configuration = new Configuration(config.getServletContext());
        log.log(Level.INFO, "SuperContainer version is " + Configuration.VERSION_STRING);
    }

    public void destroy() {
        context = null;
        configuration = null;
    }

    /**
     * Only POST is checked for uploads and deletes, and a multipart POST is never treated as a
     * delete even if it carries a "delete" parameter. Unless "moveto" is present, the chain still
     * runs after an upload or delete, with the redirect already set on the response.
     */
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException {

        HttpServletRequest httpRequest = (HttpServletRequest) req;
        HttpServletResponse httpResponse = (HttpServletResponse) resp;
        DebugTimer dt = new DebugTimer("Starting timer in ActionFilter for request: " + httpRequest.getRequestURI(), false);

        if (httpRequest.getMethod().equals("POST")) {
            if (ServletFileUpload.isMultipartContent(new ServletRequestContext(httpRequest))) {
                try {
                    doUpload(httpRequest, httpResponse);
                } catch (FileUploadException e) {
                    log.log(Level.WARNING, "Could not process the file upload", e);
                    // Upload errors, including the invalid-name error raised for paths outside the
                    // target folder, are written as plain text into the response body;
                    // IOExceptions are not caught here and propagate.
                    resp.getWriter().println(e.getMessage());
                }
            } else if (httpRequest.getParameter("delete") != null) {
                doDelete(httpRequest, httpResponse);
            }
        }

        // Checked for every HTTP method, and also after an upload or delete in the same request;
        // the return skips the rest of the chain entirely.
        if (httpRequest.getParameter("moveto") != null) {
            try {
                doMove(httpRequest, httpResponse);
            } catch (FileNotFoundException e) {
                log.log(Level.WARNING, "Move operation failed: " + e.toString(), e);
                // A missing source or destination reported by moveTo becomes 412 instead of an
                // error page.
                httpResponse.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
            }
            return;
        } else if (httpRequest.getParameter("reload") != null) {
            // The cache is cleared and the request still continues down the chain.
            ResourceConfigCache.sharedInstance().clearCache();
        }
        dt.markTime("Triggering other filters below ActionFilter");
        chain.doFilter(req, resp);
        dt.stop();
    }

    /**
     * The source comes from the current request, and the destination is the "moveto" value
     * resolved against the files root. The version header is added only when moveTo returns
     * without throwing.
     */
    private void doMove(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws FileNotFoundException {
        SCResource originalResource = new SCResource(context, httpRequest);
        SCResource destinationResource = new SCResource(new Configuration(context).getFilesRoot(),
                httpRequest.getParameter("moveto"));
        originalResource.moveTo(destinationResource);
        httpResponse.addHeader("X-SuperContainer-Version", Configuration.VERSION_STRING);
    }


    /**
     * Rebuilds the query string without "delete". For example, /files/a.jpg?delete=1&w=100
     * redirects to /files/a.jpg?w=100, and a request whose only parameter is delete redirects to
     * the bare URI. The delimiter starts as "?" and switches to "&" after the first kept pair.
     */
    private void redirectResponse(HttpServletResponse response, HttpServletRequest request) {
        //strip the delete verb out and pass the rest of the query string to the client
        StringBuffer params = new StringBuffer();
        String delim = "?";
        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            String eachKey = (String) enumeration.nextElement();
            if ("delete".equals(eachKey)) continue;
            String eachValue = request.getParameter(eachKey);
            // Only the first value of a repeated parameter survives, and keys are appended without
            // encoding; on a POST, body parameters also end up in the Location query.
            params.append(delim).append(eachKey).append('=').append(URLEncoder.encode(eachValue));
            delim = "&";
        }
        response.setHeader("Location", request.getRequestURI() + params);
        response.setStatus(HttpServletResponse.SC_FOUND);
    }

    /**
     * Order matters: pre-delete hooks may veto, then the file and its resized-image cache go, then
     * post-delete hooks run, then cached metadata is cleared, then the client is redirected.
     */
    private void doDelete(HttpServletRequest request, HttpServletResponse response) {
        if (request.getParameter("delete") != null) {
            SCResource resource = new SCResource(context, request);
            ExtensionInvoker extensionInvoker = new ExtensionInvoker(resource.getResourceConfig().getDeleteHooks());
            try {
                extensionInvoker.preDelete(resource, request, context, response);
            } catch (AbortException e) {
                // An abort code of 0 sets no status and writes no message; the method simply stops
                // before deleting anything.
                if (e.getHttpErrorCode() != 0) {
                    response.setStatus(e.getHttpErrorCode());
                    try {
                        response.getWriter().println(e.getMessage());
                    } catch (IOException e1) {
                        log.log(Level.WARNING, "Could not print error to response", e1);
                    }
                }
                return;
            }

            log.log(Level.INFO, "Deleting {0} at the request of the user", resource.getResourceFile());
            // With no resource file, nothing is deleted, but post-delete hooks, metadata clearing
            // and the redirect still happen.
            if (resource.getResourceFile() != null) {
                resource.delete();
                try {
                    // A failure to remove resized copies is only logged, so the delete itself
                    // still counts as done.
                    new ImageResizerCache(context, null).deleteCache(resource);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Could not delete cache files", e);
                }
            }
            extensionInvoker.postDelete(resource, request, context);

            try {
                MetadataCache.sharedInstance().clearResourceProperties(resource);
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to clear metadata for " + resource, e);
            }
            redirectResponse(response, request);
        }
    }

    /**
     * Parses the multipart body, stores each file part in the resource's folder and replaces any
     * previous file. Thumbnails are then cleared, metadata refreshed, upload hooks run and the
     * client redirected. An upload over an existing file first runs delete hooks with the
     * overwrite flag.
     */
    private void doUpload(HttpServletRequest req, HttpServletResponse resp) throws FileUploadException, IOException {

        // Must come before parseRequest, so that part headers, including non-ASCII file names, are
        // decoded as UTF-8.
        req.setCharacterEncoding("UTF-8");

        // The target path comes from the "decodedPath" request attribute, not from the request
        // URI.
        SCResource resource = new SCResource(configuration.getFilesRoot(), (String) req.getAttribute("decodedPath"));
        ExtensionInvoker uploadParameters = new ExtensionInvoker(resource.getResourceConfig().getUploadHooks());

        ExtensionInvoker deleteInvoker = null;
        // Delete hooks run before the body is parsed, so a veto returns with no file written, no
        // redirect and only the hook's status code.
        if (resource.getResourceFile() != null && resource.getResourceFile().exists()) {

            deleteInvoker = new ExtensionInvoker(resource.getResourceConfig().getDeleteHooks());
            deleteInvoker.setIsOverwrite(true);
            try {
                deleteInvoker.preDelete(resource, req, context, resp);
            } catch (AbortException e) {
                if (e.getHttpErrorCode() != 0) {
                    resp.setStatus(e.getHttpErrorCode());
                }
                return;
            }
        }

        FileItemFactory itemFactory = createFileItemFactory(req, resp, resource, uploadParameters);

        ServletFileUpload uploadHandler = new ServletFileUpload(itemFactory);
        // Parsing writes each part through the factory's items, so upload hooks and encryption are
        // applied while the body streams to the temp files.
        java.util.List files = uploadHandler.parseRequest(req);

        // An empty part list skips folder creation, thumbnails and hooks, and only the redirect at
        // the end runs.
        if (!files.isEmpty()) {
            // a "realFileName" form field overrides the name of the uploaded file
            String realFileName = null;

            File folder = resource.getResourceDir();
            //make sure the upload folder exists
            IOUtils.mkdirs(folder);

            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                DiskFileItem fileItem = (DiskFileItem) iterator.next();
                if (fileItem.isFormField()) {
                    // Parts are handled in form order, so realFileName only renames file parts
                    // that come after it in the body.
                    if ("realFileName".equals(fileItem.getFieldName())) {
                        try {
                            InputStream fieldStream = fileItem.getInputStream();
                            try {
                                // The field's content-type charset may be absent, in which case
                                // commons-io decodes with the platform default encoding.
                                realFileName = org.apache.commons.io.IOUtils.toString(fieldStream,
                                        fileItem.getCharSet());
                            } finally {
                                fieldStream.close();
                            }
                        } catch (IOException e) {
                            log.log(Level.SEVERE, "Could not get realFileName", e);
                        }
                    }
                    continue;
                }

                // File inputs submitted with no file have an empty name and are skipped.
                if (fileItem.getName() == null || fileItem.getName().length() == 0)
                    continue;

                String newName = (fileItem.getName() != null) ? fileItem.getName() : "upload";
                if (realFileName != null) {
                    // A realFileName value is used without the path stripping below; only the
                    // isInsideFolder check then limits where it lands.
                    newName = realFileName;
                } else {
                    // strip any path the client sent along with the file name
                    int lastBackslash = newName.lastIndexOf('\\');
                    if (lastBackslash >= 0)
                        newName = newName.substring(lastBackslash + 1);

                    // For example, "C:\Users\x\photo.jpg" becomes "photo.jpg" after the backslash
                    // step, and "Disk:Pics:a.png" becomes "a.png" here.
                    int lastColon = newName.lastIndexOf(':');
                    if (lastColon >= 0)
                        newName = newName.substring(lastColon + 1);

                    int lastSlash = newName.lastIndexOf('/');
                    if (lastSlash >= 0)
                        newName = newName.substring(lastSlash + 1);
                }

                // handle file names like ".htaccess": use "upload.htaccess" instead
                if (newName.matches("\\.\\w+")) {
                    log.log(Level.INFO, "Invalid upload filename, using default name for '" + newName + "'");
                    // The regex must match the whole name, so ".htaccess" becomes
                    // "upload.htaccess", while "a.txt" and ".my-file" (the hyphen is not a word
                    // character) are left as they are.
                    newName = "upload" + newName;
                }

                File newFile = new File(folder, newName);
                // Throwing here stops the loop, so file parts handled earlier stay saved.
                if (!isInsideFolder(folder, newFile)) {
                    log.log(Level.WARNING, "Upload file name resolves outside of the upload folder: " + newName);
                    throw new FileUploadException("Invalid upload file name");
                }

                // This temp file already holds the bytes as written through the hook and cipher
                // streams.
                File uploadedFile = fileItem.getStoreLocation();
                if (uploadedFile.exists()) {
                    if (newFile.exists()) {
                        log.log(Level.FINE, "Upload will overwrite file of same name: " + newFile);
                        // The existing target is removed first so that the rename can take its
                        // place.
                        newFile.delete();
                    }
                    // Rename can fail, for example across file systems between the temp directory
                    // and the files root; the copy fallback then runs, and the finally block
                    // deletes the temp file even when the copy fails.
                    if (!uploadedFile.renameTo(newFile)) {
                        FileInputStream uploadFileStream = new FileInputStream(uploadedFile);
                        FileOutputStream destFileStream = null;
                        try {
                            destFileStream = new FileOutputStream(newFile);
                            org.apache.commons.io.IOUtils.copy(uploadFileStream, destFileStream);
                        } catch (IOException e) {
                            String message = "Could not move " + uploadedFile + " to " + newFile;
                            if (!folder.canWrite()) {
                                message += ".  Parent directory " + folder + " is not writeable.";
                            } else if (!uploadedFile.exists()) {
                                message += ".  Upload failed (no file at " + uploadedFile + ")";
                            }
                            IOException exception = new IOException(message);
                            exception.initCause(e);
                            throw exception;
                        } finally {
                            if (destFileStream != null) destFileStream.close();
                            uploadFileStream.close();
                            uploadedFile.delete();
                        }
                    }
                } else { //Uploaded file does not exist, copy from the item's input stream instead
                    // Reached when no temp file was created, for example for a zero-length part
                    // that never crossed the threshold of 0 bytes.
                    log.log(Level.WARNING,"Uploaded file " + uploadedFile +" does not exist, attempting to use inputStream");
                    final FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                    InputStream inputStream = null;
                    try {
                        inputStream = fileItem.getInputStream();
                        org.apache.commons.io.IOUtils.copy(inputStream,fileOutputStream);
                    } finally {
                        fileOutputStream.close();
                        if (inputStream != null) inputStream.close();
                    }
                }
                log.log(Level.INFO, "Uploaded new file: {0} ({1} bytes)", new Object[]{newFile, new Long(newFile.length())});

                // If the upload's name differs from the resource's file (resource a.jpg, upload
                // b.png), the old file is removed. Post-delete hooks and metadata clearing run
                // only when that file existed at the start; when the names match, the overwrite at
                // the rename step replaces the file and post-delete is not called.
                File oldFile = resource.getResourceFile();
                if (oldFile != null && !oldFile.equals(newFile)) {
                    log.finer("Delete the old file to handle new upload: " + oldFile);
                    if (!oldFile.delete())
                        log.warning("Could not delete existing file in upload directory: " + oldFile);

                    if (deleteInvoker != null) {
                        deleteInvoker.postDelete(resource, req, context);

                        try {
                            MetadataCache.sharedInstance().clearResourceProperties(resource);
                        } catch (Exception e) {
                            log.log(Level.WARNING, "Unable to clear metadata for " + resource, e);
                        }
                    }
                }
                // Runs once per file part into the same folder-level file; every call reads the
                // same request headers.
                storeUploadFileMetadata(req, folder);
            }
            try {
                // Deletes the non-hidden files in each subdirectory of this resource's thumbnail
                // folder. Both filters return false and serve only for their side effects; a
                // missing folder makes listFiles return null, which is ignored.
                File thumbnailDir = new File(configuration.getThumbnailsRoot(), resource.getResourceId());
                thumbnailDir.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        if (pathname.isDirectory()) {
                            pathname.listFiles(new FileFilter() {
                                public boolean accept(File pathname) {
                                    if (pathname.isFile() &&
                                            !pathname.getName().startsWith(".")) {
                                        pathname.delete();
                                    }
                                    return false;
                                }
                            });
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to delete thumbnail files", e);
            }
            // Metadata is refreshed before the post-upload hooks run, so the hooks see the newly
            // stored file.
            resource.refreshMetadata();

            uploadParameters.postUpload(resource, req, context);
        }
        redirectResponse(resp, req);
    }

    /**
     * The separator is appended so that a sibling such as /files/ab does not count as inside
     * /files/a. Canonical paths resolve "..", so "../b.jpg" under /files/a becomes /files/b.jpg
     * and is rejected.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Form fields become plain DiskFileItems, while file parts become EncryptedFileItems that use
     * the files root's parent as the key directory. Both kinds of item spool to java.io.tmpdir.
     */
    private FileItemFactory createFileItemFactory(final HttpServletRequest req, final HttpServletResponse response, final SCResource resource, final ExtensionInvoker uploadExtensionInvoker) {
        final File tmpDirRepository = new File(System.getProperty("java.io.tmpdir"));
        FileItemFactory itemFactory = new FileItemFactory() {
            public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
                if (isFormField) {
                    return new DiskFileItem(fieldName, contentType, isFormField, fileName, SIZE_THRESHOLD, tmpDirRepository);
                } else {
                    return new EncryptedFileItem(req, response, fieldName, contentType, isFormField, fileName,
                            tmpDirRepository, configuration.getFilesRoot().getParentFile(), resource, context, uploadExtensionInvoker);
                }
            }
        };
        return itemFactory;
    }

    /**
     * Copies request headers whose lowercased name starts with the prefix below into a properties
     * file in the upload folder. For example, "X-SuperContainer-Owner: bob" is stored as
     * x-supercontainer-owner=bob. With no matching header, any existing file is deleted so that
     * stale values do not remain.
     */
    private void storeUploadFileMetadata(HttpServletRequest req, File folder) throws IOException {
        Properties properties = null;
        for (Enumeration enumeration = req.getHeaderNames(); enumeration.hasMoreElements();) {
            String eachHeaderName = (String) enumeration.nextElement();
            eachHeaderName = eachHeaderName.toLowerCase();
            if (eachHeaderName.startsWith("x-supercontainer")) {
                if (properties == null) properties = new Properties();
                // Looking up the header by its lowercased name still works because servlet header
                // lookup ignores case.
                properties.setProperty(eachHeaderName, req.getHeader(eachHeaderName));
            }
        }

        File metadata = new File(folder, ".supercontainer_meta.properties");
        if (properties == null) {
            metadata.delete();
        } else {
            FileOutputStream out = new FileOutputStream(metadata);
            try {
                properties.store(out, "360Works SuperContainer metadata");
            } finally {
                out.close();
            }
        }
    }

    /**
     * File part that always spools to disk (threshold 0) and routes its bytes through upload hooks
     * and, when the resource config asks for it, encryption.
     */
    private static class EncryptedFileItem extends DiskFileItem {
        SCResource resource;
        HttpServletRequest req;
        ServletContext context;
        ExtensionInvoker extensionInvoker;
        private File scRootDir;
        private HttpServletResponse response;

        public EncryptedFileItem(HttpServletRequest req, HttpServletResponse response, String fieldName, String contentType, boolean formField, String fileName,
                                 File tmpDirRepository, File scRootDir, SCResource resource, ServletContext context, ExtensionInvoker uploadExtensionInvoker) {
            super(fieldName, contentType, formField, fileName, 0, tmpDirRepository);
            this.req = req;
            this.response = response;
            this.scRootDir = scRootDir;
            this.resource = resource;
            this.context = context;
            this.extensionInvoker = uploadExtensionInvoker;
        }

        /**
         * The hook stream wraps the disk stream, and the cipher then wraps the hook stream, so
         * written bytes are encrypted first and the hooks see ciphertext. A hook abort sets its
         * status code and surfaces as an IOException from parsing; a cipher setup failure becomes
         * a RuntimeException.
         */
        @Override
        public OutputStream getOutputStream() throws IOException {
            OutputStream stream = super.getOutputStream();
            try {
                stream = extensionInvoker.preUpload(resource, req, context, stream, this.getName());
            } catch (AbortException e) {
                if (e.getHttpErrorCode() != 0) {
                    response.setStatus(e.getHttpErrorCode());
                }
                throw new IOException(e.getMessage());
            }
            if (resource.getResourceConfig().isEncrypted()) {
                try {
                    log.log(Level.INFO, "Encrypting file " + this.getName());
                    Cipher cipher = CipherFactory.createCipher(scRootDir, resource.getResourceConfig(), true);
                    stream = new CipherOutputStream(stream, cipher);
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException("Could not initialize encryption cipher", e);
                }
            }
            return stream;
        }
    }
}
