/*
 * Servlet filter that checks authorization and then carries out write operations on stored files
 * before it may pass the request down the chain: multipart POST uploads, raw PUT uploads, deletes,
 * thumbnail purges on crop changes, and copy or move requests. Multipart parts are spooled to temp
 * items made by a custom FileItemFactory. Each file item wraps its output in pre-upload hooks,
 * optional encryption and an optional minimum-image-size check, and is then renamed or copied into
 * the resource folder. Delete and upload hooks run around each change, and thumbnails, the
 * metadata cache and a per-folder header properties file are refreshed afterwards. init must run
 * first, because it sets the context and configuration that every handler uses.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.infrastructure.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.supercontainer.config.ResourceConfigCache;
import com.nortetix.supercontainer.crypt.CipherFactory;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.ImageResizer;
import com.nortetix.supercontainer.model.ImageResizerCache;
import com.nortetix.supercontainer.model.MetadataCache;
import com.nortetix.supercontainer.model.SCResource;
import com.nortetix.supercontainer.model.ThumbnailParameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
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
 * Filter for handling multipart uploads and deletes.
 */
public class ActionFilter implements Filter
{
    /**
     * Set in init and cleared in destroy; every handler passes it to SCResource and to the
     * extension hooks.
     */
    private ServletContext context;
    /**
     * Built once in init and supplies the files root and thumbnails root; doCopy and doMove build
     * a fresh Configuration instead of using this one.
     */
    private Configuration configuration;
    private static final Logger log = Logger.getLogger(ActionFilter.class.getName());
    /**
     * Size in bytes below which form-field items stay in memory; file items use a threshold of 0,
     * so any non-empty file part is written to a temp file.
     */
    private static final int SIZE_THRESHOLD = 1024;

    /**
     * Captures the servlet context and builds the shared Configuration from it, logging the
     * version once at startup.
     */
    public void init(FilterConfig config) throws ServletException
    {
        context = config.getServletContext();
        configuration = new Configuration(config.getServletContext());
        log.log(Level.INFO, "SuperContainer version is " + Configuration.VERSION_STRING);
    }

    public void destroy()
    {
        context = null;
        configuration = null;
    }

    /**
     * Dispatches in a fixed order: authorization, then POST handling (multipart upload, else
     * delete, else crop changes), or PUT. Then, whatever the method, copyto and moveto end the
     * request without the chain, reload clears the config cache, and setbase answers with only a
     * version header. Otherwise the chain runs, even after an upload or delete has already set a
     * redirect.
     */
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) req;
        HttpServletResponse httpResponse = (HttpServletResponse) resp;
        // When authorize returns false, no handler and no chain runs.
        if (!ActionAuthenticator.authorize(httpRequest, httpResponse, context))
        {
            return;
        }
        if (httpRequest.getMethod().equals("POST"))
        {
            // A multipart POST counts as an upload even if it also carries delete or crop
            // parameters.
            if (ServletFileUpload.isMultipartContent(new ServletRequestContext(httpRequest)))
            {
                try
                {
                    doUpload(httpRequest, httpResponse);
                }
                catch (FileUploadException e)
                {
                    log.log(Level.WARNING, "Could not process the file upload", e);
                    // The message becomes the body with an explicit length, and the response is
                    // flushed and closed so it is committed before the ServletException cancels
                    // the request; the chain does not run on this path.
                    String message = e.getMessage();
                    resp.setContentLength(message.length());
                    resp.getWriter().println(message);
                    resp.flushBuffer();
                    resp.getWriter().close();
                    assert resp.isCommitted();
                    throw new ServletException("Canceling request", e);
                }

                catch (AbortException e)
                {
                    log.log(Level.WARNING, "Could not process the file upload", e);
                    // An AbortException only prints its message; execution then falls through to
                    // the copyto, moveto and setbase checks and the chain.
                    resp.getWriter().println(e.getMessage());
                }
                catch (IOException e)
                {
                    // An IOException escaping doUpload, such as the one raised when a temp file
                    // cannot be moved into place, is logged at INFO, its message is printed, and
                    // the chain is invoked right here.
                    log.log(Level.INFO, "You cant upload files to this location");
                    log.log(Level.INFO, String.valueOf(e));
                    resp.getWriter().println(e.getMessage());
                    chain.doFilter(req, resp);
                }
            }
            else if (httpRequest.getParameter("delete") != null)
            {
                // Only reached for non-multipart POSTs.
                doDelete(httpRequest, httpResponse);
            }
            else if (httpRequest.getParameter("crop.bounds") != null)
            {
                // Setting or releasing a crop removes the resource's cached thumbnail files; the
                // request then continues to the checks below.
                deleteThumbnails(new SCResource(context, httpRequest));
            }
            else if ("true".equals(httpRequest.getParameter("crop.release")))
            {
                deleteThumbnails(new SCResource(context, httpRequest));
            }
        }
        else if (httpRequest.getMethod().equals("PUT"))
        {
            doPut(httpRequest, httpResponse);
        }


        // These parameter checks run for every method and after any POST or PUT handling above.
        if (httpRequest.getParameter("copyto") != null)
        {
            try
            {
                doCopy(httpRequest, httpResponse);
            }
            catch (IOException e)
            {
                log.log(Level.WARNING, "Copy operation failed: " + e, e);
                // 412 is set whenever the copy throws, including when ensureWithinFilesRoot
                // rejects the destination; the post-upload hooks are then skipped.
                httpResponse.setStatus(412);
            }
            return; // NOT: chain.doFilter - it's handled here!
        }
        else if (httpRequest.getParameter("moveto") != null)
        {
            try
            {
                doMove(httpRequest, httpResponse);
            }
            catch (IOException e)
            {
                log.log(Level.WARNING, "Move operation failed: " + e, e);
                httpResponse.setStatus(412);
            }
            return; // NOT: chain.doFilter - it's handled here!
        }
        else if (httpRequest.getParameter("reload") != null)
        {
            // Clears the shared resource configuration cache; the request still goes on to the
            // setbase check and usually the chain.
            ResourceConfigCache.sharedInstance().clearCache();
        }

        if (httpRequest.getParameter("setbase") != null)
        {
            // setbase is answered with the version header and 200 only; the chain is not run.
            httpResponse.addHeader("X-SuperContainer-Version", Configuration.VERSION_STRING);
            httpResponse.setStatus(200);
        }
        else
        {
            chain.doFilter(req, resp);
        }
    }

    /**
     * Copies the request's resource to the path in copyto, resolved against the files root and
     * required to lie inside it. An optional filename parameter is passed to moveTo, otherwise
     * null. It differs from doMove only in the parameter name and the true flag given to moveTo.
     * After the move, upload hooks run against the destination as if the file had been uploaded
     * there.
     */
    private void doCopy(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException
    {

        SCResource originalResource = new SCResource(context, httpRequest);
        File filesRoot = new Configuration(context).getFilesRoot();
        SCResource destinationResource = new SCResource(filesRoot, httpRequest.getParameter("copyto"));
        // Checked before moveTo, so a destination whose directory canonicalizes outside the root
        // throws before anything is written.
        ensureWithinFilesRoot(filesRoot, destinationResource.getResourceDir());

        if (httpRequest.getParameter("filename") != null)
        {
            originalResource.moveTo(destinationResource, true, httpRequest.getParameter("filename"));
        }
        else
        {
            originalResource.moveTo(destinationResource, true, null);
        }
        httpResponse.addHeader("X-SuperContainer-Version", Configuration.VERSION_STRING);

        // TODO: merge or separate extensions?
        destinationResource = new SCResource(new Configuration(context).getFilesRoot(), httpRequest.getParameter("copyto"));
        // The destination was rebuilt on the line above after moveTo, so its upload hooks are read
        // from a resource object created after the move.
        ExtensionInvoker uploadParameters = new ExtensionInvoker(destinationResource.getResourceConfig().getUploadHooks());
        uploadParameters.postUpload(destinationResource, httpRequest, context);
    }

    /**
     * Same steps as doCopy, but reads the moveto parameter and passes false to moveTo; the
     * containment check, version header and postUpload hooks are identical.
     */
    private void doMove(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException
    {

        SCResource originalResource = new SCResource(context, httpRequest);
        File filesRoot = new Configuration(context).getFilesRoot();
        SCResource destinationResource = new SCResource(filesRoot, httpRequest.getParameter("moveto"));
        ensureWithinFilesRoot(filesRoot, destinationResource.getResourceDir());

        if (httpRequest.getParameter("filename") != null)
        {
            originalResource.moveTo(destinationResource, false, httpRequest.getParameter("filename"));
        }
        else
        {
            originalResource.moveTo(destinationResource, false, null);
        }
        httpResponse.addHeader("X-SuperContainer-Version", Configuration.VERSION_STRING);

        // TODO: merge or separate extensions?
        destinationResource = new SCResource(new Configuration(context).getFilesRoot(), httpRequest.getParameter("moveto"));
        ExtensionInvoker uploadParameters = new ExtensionInvoker(destinationResource.getResourceConfig().getUploadHooks());
        uploadParameters.postUpload(destinationResource, httpRequest, context);
    }

    /**
     * Compares canonical paths, so symlinks and .. segments are resolved before the test. The
     * directory passes if it equals the root or starts with the root plus a separator, which is
     * appended unless the root already ends with one, as a filesystem root does. Example: root
     * /data/files accepts /data/files/a but rejects /data/files2, which a bare prefix test would
     * accept.
     */
    private static void ensureWithinFilesRoot(File filesRoot, File dir) throws IOException
    {
        String rootPath = filesRoot.getCanonicalPath();
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.equals(rootPath) && !dirPath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator))
        {
            throw new IOException("Destination is outside of the files root: " + dir);
        }
    }

    /**
     * Redirect the response back to the request URI, keeping the request parameters except "delete".
     *
     * @param response The servlet response to redirect.
     * @param request  The servlet request providing the parameters.
     */
    private void redirectResponse(HttpServletResponse response, HttpServletRequest request)
    {
        // Make sure you can still communicate the interesting parameters
        StringBuilder params = new StringBuilder();
        // Starts as ? and becomes & after the first pair, so the query string is well formed for
        // any number of parameters.
        String delim = "?";
        try
        {
            Enumeration<String> enumeration = request.getParameterNames();
            while (enumeration.hasMoreElements())
            {
                String eachKey = enumeration.nextElement();
                // delete is left out of the redirect target; every other parameter keeps only its
                // first value.
                if ("delete".equals(eachKey)) continue;
                String eachValue = request.getParameter(eachKey);
                // Only values are URL-encoded; names are appended as they are.
                params.append(delim).append(eachKey).append('=').append(URLEncoder.encode(eachValue, "UTF-8"));
                delim = "&";
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e); // This should NEVER happen.
        }
        // didUpload=1 is appended after deletes as well; e.g. parameters a=1 and delete=x on /f/x
        // give Location /f/x?a=1&didUpload=1, and no parameters give /f/x?didUpload=1.
        params.append(delim).append("didUpload=1");
        // Header and status are set directly instead of through sendRedirect, so the response is
        // not committed here.
        response.setHeader("Location", request.getRequestURI() + params);
        response.setStatus(302);
    }

    /**
     * Lets delete pre-hooks veto the delete, then removes the resource, its resized-image cache
     * and its metadata cache entry, runs post-hooks and redirects. Cache and metadata failures are
     * only logged; a resource with no file throws an IOException that leaves doFilter.
     */
    private void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        if (request.getParameter("delete") != null)
        {
            SCResource resource = new SCResource(context, request);
            ExtensionInvoker extensionInvoker = new ExtensionInvoker(resource.getResourceConfig().getDeleteHooks());

            try
            {
                extensionInvoker.preDelete(resource, request, context, response);
            }
            catch (AbortException e)
            {
                // this may be set to 0 meaning "don't set the response status"
                if (e.getHttpErrorCode() != 0)
                {
                    // The abort message goes into the body only when a status is set; with code 0
                    // the response is untouched and nothing is deleted.
                    response.setStatus(e.getHttpErrorCode());
                    try
                    {
                        response.getWriter().println(e.getMessage());
                    }
                    catch (IOException e1)
                    {
                        log.log(Level.WARNING, "Could not print error to response", e);
                    }
                }
                return;
            }

            File resourceFile = resource.getResourceFile();
            // Checked after the pre-hooks, so they run even when there is no file.
            if (resourceFile == null)
            {
                throw new IOException(resource.getResourceId() + " does not exist.");
            }
            log.log(Level.INFO, "Deleting {0} at the request of the user", resourceFile);
            resource.delete();

            try
            {
                // Best-effort cleanup after resource.delete(): any exception is logged and the
                // post-delete hooks still run.
                new ImageResizerCache(context, null).deleteCache(resource);
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "Could not delete cache files", e);
            }

            // postDelete is not wrapped, so an exception from it skips the metadata clearing and
            // the redirect.
            extensionInvoker.postDelete(resource, request, context);
            try
            {
                MetadataCache.sharedInstance().clearResourceProperties(resource);
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "Unable to clear metadata for " + resource, e);
            }
            redirectResponse(response, request);
        }
    }

    /**
     * Stores the raw request body as a file named by the last segment of the decoded path, inside
     * the directory formed by the rest. If that directory's resource already has a file, the
     * delete hooks run first in overwrite mode and may abort. The body is encrypted while it is
     * written when the config asks for it. Afterwards a previous file with a different name is
     * removed, header metadata is stored, thumbnails are purged, metadata is refreshed, upload
     * hooks run and 201 is returned.
     */
    private void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        req.setCharacterEncoding("UTF-8");
        // The decodedPath attribute must be present as a String, or the next line throws.
        String decodedPath = (String) req.getAttribute("decodedPath"); // i.e. encrypted/Untitled.jpg
        // A path ending in / would leave an empty file name, so it is rejected before anything is
        // written.
        if (decodedPath.endsWith("/"))
        {
            throw new IOException("Missing filename for PUT request");
        }

        // TODO: options for protecting against malicious or unintentional overwrite, as supported by extension

        int lastSlash = decodedPath.lastIndexOf("/");
        // On Windows colons are stripped from the name, so a:b.txt becomes ab.txt; elsewhere the
        // name is kept unchanged.
        String newName = Platform.isWin()
                         ? decodedPath.substring(lastSlash + 1).replace(":", "")
                         : decodedPath.substring(lastSlash + 1);
        // For encrypted/Untitled.jpg, lastSlash is 9, giving directory encrypted and name
        // Untitled.jpg.
        String dirName = decodedPath.substring(0, lastSlash);

        // The resource is the directory; its getResourceFile is used below as the existing file
        // that this upload may replace.
        SCResource resource = new SCResource(configuration.getFilesRoot(), dirName);

        // Upload hooks are read before writing but run only after the file is in place.
        ExtensionInvoker uploadParameters = new ExtensionInvoker(resource.getResourceConfig().getUploadHooks());

        // Handle overwrite cases
        ExtensionInvoker deleteInvoker = null; // For calling back to extension if needed
        if (resource.getResourceFile() != null && resource.getResourceFile().exists())
        {
            deleteInvoker = new ExtensionInvoker(resource.getResourceConfig().getDeleteHooks());
            // The same invoker, marked as overwriting, is reused for postDelete once the old file
            // is gone.
            deleteInvoker.setIsOverwrite(true);

            try
            {
                deleteInvoker.preDelete(resource, req, context, resp);
            }
            catch (AbortException e)
            {
                // this may be set to 0 meaning "don't set the response status"
                if (e.getHttpErrorCode() != 0)
                {
                    resp.setStatus(e.getHttpErrorCode());
                }
                // On abort nothing is written; unlike doDelete, no message is put in the body.
                return;
            }
        }

        File folder = resource.getResourceDir();
        IOUtils.mkdirs(folder);

        File newFile = new File(folder, newName);
        Cipher cipher = null;
        if (resource.getResourceConfig().isEncrypted())
        {
            try
            {
                // Same arguments as in EncryptedFileItem: the parent of the files root and the
                // resource config.
                cipher = CipherFactory.createCipher(configuration.getFilesRoot().getParentFile(), resource.getResourceConfig(), true);
            }
            catch (GeneralSecurityException e)
            {
                throw new RuntimeException("Could not initialize encryption cipher", e);
            }
        }

        // The cipher stream sits beneath the buffer, so closing the buffered stream at the end of
        // the try flushes the cipher's final block to disk; the request stream closes with it.
        try (BufferedOutputStream stream = new BufferedOutputStream(cipher == null ? Files.newOutputStream(newFile.toPath()) : new CipherOutputStream(Files.newOutputStream(newFile.toPath()), cipher));
                ServletInputStream inStream = req.getInputStream())
        {
            log.fine("Got headers:");
            Enumeration<String> names = req.getHeaderNames();
            while (names.hasMoreElements())
            {
                String name = names.nextElement();
                String value = req.getHeader(name);

                log.fine(name + "=" + value);
            }
            // Copies the body in 8 KB chunks.
            IOUtils.writeInputToOutput(inStream, stream, /* buffer size */ 8 * 1024);
        }

        log.log(Level.INFO, "Uploaded new file via PUT: {0} ({1} bytes)", new Object[] {newFile, newFile.length()});

        // Handle overwrite cases, if we opt for an overwrite (i.e. replacing a file with a new file w/ different extension)
        File oldFile = resource.getResourceFile();
        // Only a previous file at a different path is removed, e.g. photo.png replaced by
        // photo.jpg; a file with the same name was already truncated and rewritten by the stream
        // above.
        if (oldFile != null && !oldFile.equals(newFile))
        {
            // Delete the old file
            log.finer("Delete the old file to handle new upload: " + oldFile);
            if (!oldFile.delete())
            {
                log.warning("Could not delete existing file in upload directory: " + oldFile);
            }
            // Post-delete hooks and metadata clearing run only if pre-delete hooks ran, that is,
            // if a file existed before the write.
            if (deleteInvoker != null)
            {
                deleteInvoker.postDelete(resource, req, context);
                try
                {
                    MetadataCache.sharedInstance().clearResourceProperties(resource);
                }
                catch (Exception e)
                {
                    log.log(Level.WARNING, "Unable to clear metadata for " + resource, e);
                }
            }
        }

        // These run before postUpload, so hooks see refreshed metadata and no stale thumbnails.
        storeUploadFileMetadata(req, folder);
        deleteThumbnails(resource);
        resource.refreshMetadata(); // reload properties from newly-uploaded file

        uploadParameters.postUpload(resource, req, context);
        resp.setStatus(HttpServletResponse.SC_CREATED);
    }

    /**
     * Parses a multipart request into temp items made by createFileItemFactory and moves each file
     * item into the resource directory, naming it from a preceding realFileName field when one is
     * sent. Existing content triggers the same overwrite pre-delete hooks as in doPut. Each file
     * may be converted from TIFF to JPEG and gets header metadata written. After all files,
     * thumbnails are purged, metadata is refreshed and upload hooks run once. It ends with the
     * redirect unless a hook aborts or an exception is thrown.
     */
    private void doUpload(HttpServletRequest req, HttpServletResponse resp) throws FileUploadException, IOException, AbortException
    {
        req.setCharacterEncoding("UTF-8");
        // The decoded path names the resource directory; file names come from the parts, not from
        // the URL.
        SCResource resource = new SCResource(configuration.getFilesRoot(), (String) req.getAttribute("decodedPath"));
        ExtensionInvoker uploadParameters = new ExtensionInvoker(resource.getResourceConfig().getUploadHooks());

        // Handle overwrite cases
        ExtensionInvoker deleteInvoker = null; // For calling back to extension if needed
        if (resource.getResourceFile() != null && resource.getResourceFile().exists())
        {
            deleteInvoker = new ExtensionInvoker(resource.getResourceConfig().getDeleteHooks());
            deleteInvoker.setIsOverwrite(true);

            try
            {
                deleteInvoker.preDelete(resource, req, context, resp);
            }
            catch (AbortException e)
            {
                // this may be set to 0 meaning "don't set the response status"
                if (e.getHttpErrorCode() != 0)
                {
                    resp.setStatus(e.getHttpErrorCode());
                }
                return;
            }
        }

        // Create a factory for disk-based file items
        FileItemFactory itemFactory = createFileItemFactory(req, resp, resource, uploadParameters);

        // Create a new file upload handler
        ServletFileUpload uploadHandler = new ServletFileUpload(itemFactory);

        // Parse the request
        java.util.List<FileItem> files = uploadHandler.parseRequest(req);
        // X-ErrorMessage is set by an item's output stream when it refuses a file; every parsed
        // item's stored data is then deleted, and the message is raised as a FileUploadException
        // that doFilter writes to the body.
        if (resp.containsHeader("X-ErrorMessage"))
        {
            // the minimum size check refused a file when its stream was closed, which the upload library does quietly
            files.forEach(FileItem::delete);
            throw new FileUploadException(resp.getHeader("X-ErrorMessage"));
        }
        // Items are handled in request order, so realFileName must come before its file part; a
        // realFileName after a file does not rename that file, but it does rename any later one.
        String realFileName = null;
        if (!files.isEmpty())
        {
            // The folder is created only when the request produced items.
            File folder = resource.getResourceDir();
            IOUtils.mkdirs(folder);
            for (FileItem item : files)
            {
                // The cast holds because the factory creates only DiskFileItem and its
                // EncryptedFileItem subclass.
                DiskFileItem fileItem = (DiskFileItem) item;
                if (fileItem.isFormField())
                {
                    if ("realFileName".equals(fileItem.getFieldName()))
                    {
                        try (InputStream fileItemInputStream = fileItem.getInputStream())
                        {
                            // Read with the part's declared charset; with none declared, Commons
                            // IO uses the platform default.
                            realFileName = org.apache.commons.io.IOUtils.toString(fileItemInputStream, fileItem.getCharSet());
                        }
                        catch (IOException e)
                        {
                            log.log(Level.SEVERE, "Could not get realFileName", e);
                        }
                    }
                }
                else if (fileItem.getName() == null || fileItem.getName().length() == 0)
                {
                    // just ignore file inputs without actual files. eg. <input type="file" name="xyz"/>
                }
                else
                {
                    String newName = fileItem.getName() != null ? fileItem.getName() : "upload";
                    // Both separators count: for realFileName a\b/c.png the slash has the larger
                    // index, giving c.png; with no separator the max is -1 and the whole name is
                    // kept.
                    if (realFileName != null)
                    {
                        // Keep only the last path component so the file stays inside the upload folder
                        newName = realFileName.substring(Math.max(realFileName.lastIndexOf('/'), realFileName.lastIndexOf('\\')) + 1);
                    }
                    else
                    {
                        // The browser-supplied name is cut after its last backslash, then its last
                        // colon, then its last slash; e.g. C:\docs\pic.jpg becomes pic.jpg at the
                        // backslash step.
                        int lastBackslash = newName.lastIndexOf('\\');
                        if (lastBackslash >= 0)
                        {
                            newName = newName.substring(lastBackslash + 1);
                        }
                        int lastColon = newName.lastIndexOf(':');
                        if (lastColon >= 0)
                        {
                            newName = newName.substring(lastColon + 1);
                        }
                        int lastSlash = newName.lastIndexOf('/');
                        if (lastSlash >= 0)
                        {
                            newName = newName.substring(lastSlash + 1);
                        }
                    }
                    // A name made only of a dot and word characters, such as .png, becomes
                    // upload.png; a name like .png.bak does not match and is kept.
                    if (newName.matches("\\.\\w+"))
                    {
                        log.log(Level.INFO, "Invalid upload filename, using default name for '" + newName + "'");
                        newName = "upload" + newName;
                    }
                    File newFile = new File(folder, newName);
                    File uploadedFile = fileItem.getStoreLocation();
                    if (uploadedFile.exists())
                    {
                        // An existing target is deleted first because renameTo does not replace an
                        // existing file on every platform; a failed delete is only logged.
                        if (newFile.exists())
                        {
                            log.log(Level.FINE, "Upload will overwrite file of same name: " + newFile);
                            if (!newFile.delete())
                            {
                                log.log(Level.WARNING, "Need to overwrite file at '" + newFile.getAbsolutePath() + "' but it coudln't be deleted");
                            }
                        }
                        // Renaming is tried first; if it fails, for example when tmpdir is on
                        // another volume, the bytes are copied, and the finally block removes the
                        // temp file whether or not the copy succeeds.
                        if (!uploadedFile.renameTo(newFile))
                        {
                            log.fine("Couldn't move file '" + uploadedFile.getAbsolutePath() + "' to final destination '" + newFile.getAbsolutePath() + "' by renaming; will copy instead");
                            try (FileInputStream uploadFileStream = new FileInputStream(uploadedFile); FileOutputStream destFileStream = new FileOutputStream(newFile))
                            {
                                org.apache.commons.io.IOUtils.copy(uploadFileStream, destFileStream);
                            }
                            catch (IOException e)
                            {
                                String message = "Could not move " + uploadedFile + " to " + newFile;
                                // The message names a likely cause: an unwritable folder is
                                // checked before a vanished temp file.
                                if (!folder.canWrite())
                                {
                                    message += ".  Parent directory " + folder + " is not writeable.";
                                }
                                else if (!uploadedFile.exists())
                                {
                                    message += ".  Upload failed (no file at " + uploadedFile + ")";
                                }
                                throw new IOException(message, e);
                            }
                            finally
                            {
                                if (!uploadedFile.delete())
                                {
                                    log.warning("Could not delete original uploaded temp file " + uploadedFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                    else
                    {
                        // getInputStream returns the bytes the item stored, so any hook or cipher
                        // wrapping applied while receiving is already in them.
                        log.log(Level.WARNING, "Uploaded file " + uploadedFile + " does not exist, attempting to use inputStream");
                        try (FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                                InputStream inputStream = fileItem.getInputStream())
                        {
                            org.apache.commons.io.IOUtils.copy(inputStream, fileOutputStream);
                        }
                    }
                    log.log(Level.INFO, "Uploaded new file in doUpload: {0} ({1} bytes)", new Object[] {newFile, newFile.length()});

                    // Handle overwrite cases, if we opt for an overwrite (i.e. replacing a file with a new file w/ different extension)
                    File oldFile = resource.getResourceFile();
                    // Same replacement rule as in doPut, checked once for each file part.
                    if (oldFile != null && !oldFile.equals(newFile))
                    {
                        // Delete the old file
                        log.finer("Delete the old file to handle new upload: " + oldFile);

                        if (!oldFile.delete())
                        {
                            log.warning("Could not delete existing file in upload directory: " + oldFile);
                        }
                        if (deleteInvoker != null)
                        {
                            deleteInvoker.postDelete(resource, req, context);
                            try
                            {
                                MetadataCache.sharedInstance().clearResourceProperties(resource);
                            }
                            catch (Exception e)
                            {
                                log.log(Level.WARNING, "Unable to clear metadata for " + resource, e);
                            }
                        }
                    }

                    // Convert TIFFs to JPEGS
                    String convertToJPG = resource.getResourceConfig().getPropertyOrRequestParameter("convertToJPG", req, "");
                    // Read from the config or request with an empty default, then lowercased so
                    // TRUE or TIFF also enable conversion.
                    convertToJPG = convertToJPG.toLowerCase();

                    // Conversion needs the option to be true or to contain tif, and the stored
                    // name to end in .tif or .tiff case-sensitively, so photo.TIF is not
                    // converted.
                    if ((convertToJPG.contains("tif") || convertToJPG.equals("true")) && newFile.exists()
                            && (newFile.getName().endsWith(".tiff") || newFile.getName().endsWith(".tif")))
                    {

                        try
                        {
                            Thread.sleep(30);

                            log.log(Level.INFO, "Converting TIFF to JPEG for " + newFile);
                            // tif+ matches both tif and tiff, so scan.tiff becomes scan.jpg in the
                            // same folder.
                            File jpgVersion = new File(newFile.getParentFile(), newFile.getName().replaceAll("\\.tif+$", ".jpg"));

                            ImageResizer imageResizer = new ImageResizer();
                            // generateThumbnail with empty ThumbnailParameters serves as the
                            // converter.
                            imageResizer.generateThumbnail(newFile, jpgVersion, new ThumbnailParameters(null, null));

                            // The TIFF is removed only once the JPEG exists; if that delete fails,
                            // the JPEG is removed instead so only one version stays.
                            if (jpgVersion.exists())
                            {
                                if (!newFile.delete())
                                {
                                    log.log(Level.SEVERE, "Could not delete TIF version " + newFile + ", deleting JPG version " + jpgVersion);
                                    if (!jpgVersion.delete())
                                    {
                                        log.log(Level.WARNING, "Could not delete JPG version " + jpgVersion.getAbsolutePath());
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Any conversion failure is logged, the TIFF is kept and the upload
                            // still succeeds.
                            log.log(Level.WARNING, "Could not convert to JPEG: " + newFile, e);
                        }
                    }
                    // Runs for each file, so with several files the metadata file is rewritten
                    // each time from the same request headers.
                    storeUploadFileMetadata(req, folder);
                }

            }
            // Runs once per request, after all items, and only if parsing produced any.
            deleteThumbnails(resource);
            resource.refreshMetadata(); // reload properties from newly-uploaded files

            uploadParameters.postUpload(resource, req, context);
        }

        // Reached even when no items were parsed.
        redirectResponse(resp, req);
    }

    /**
     * Deletes each non-hidden file one level inside every subdirectory of the resource's thumbnail
     * directory; subdirectories and dot-files stay. listFiles serves only to visit entries: each
     * filter returns false and the result arrays are discarded. If the directory does not exist,
     * listFiles returns null and nothing happens; exceptions are logged, not thrown.
     */
    private void deleteThumbnails(SCResource resource)
    {
        // Delete old thumbnails
        try
        {
            File thumbnailDir = new File(configuration.getThumbnailsRoot(), resource.getResourceId());
            thumbnailDir.listFiles((thumbnailSubDir) ->
            {
                if (thumbnailSubDir.isDirectory())
                {
                    thumbnailSubDir.listFiles((thumbnailFile) ->
                    {
                        if (thumbnailFile.isFile() && !thumbnailFile.getName().startsWith("."))
                        {
                            if (!thumbnailFile.delete())
                            {
                                log.log(Level.WARNING, "Could not delete thumbnail file at " + thumbnailFile.getAbsolutePath());
                            }
                        }
                        return false;
                    });
                }
                return false;
            });
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "Unable to delete thumbnail files", e);
        }
    }

    private FileItemFactory createFileItemFactory(HttpServletRequest req,
            HttpServletResponse response,
            SCResource resource,
            ExtensionInvoker uploadExtensionInvoker)
    {
        // Both kinds of items spool into the JVM temp directory named by java.io.tmpdir.
        final File tmpDirRepository = new File(System.getProperty("java.io.tmpdir"));
        return new FileItemFactory()
        {
            // Called by the upload library for each part, in request order, as it is parsed.
            public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName)
            {
                if (isFormField)
                {
                    // For formFields, we don't use the FilterOutputStream
                    return new DiskFileItem(fieldName, contentType, true, fileName, SIZE_THRESHOLD, tmpDirRepository);
                }
                // File parts get an EncryptedFileItem bound to this request, response, resource
                // and upload hooks, with the parent of the files root as scRootDir.
                return new EncryptedFileItem(req, response, fieldName, contentType, false, fileName, tmpDirRepository, configuration.getFilesRoot().getParentFile(), resource, context, uploadExtensionInvoker);
            }
        };
    }

    /**
     * Writes the request headers whose lowercased names start with x-supercontainer into the
     * folder's properties file, replacing it. With no such header, an existing file is deleted, so
     * the file matches only the latest upload.
     */
    private void storeUploadFileMetadata(HttpServletRequest req, File folder) throws IOException
    {
        // Store upload form headers
        Properties properties = null;
        for (Enumeration<String> enumeration = req.getHeaderNames(); enumeration.hasMoreElements();)
        {
            String eachHeaderName = enumeration.nextElement();
            eachHeaderName = eachHeaderName.toLowerCase(); // Client APIs do not always send all headers lower case
            if (eachHeaderName.startsWith("x-supercontainer"))
            {
                if (properties == null)
                {
                    properties = new Properties();
                }
                // The lowercased name serves as the key and also for the lookup, which works
                // because servlet header lookup ignores case.
                properties.setProperty(eachHeaderName, req.getHeader(eachHeaderName));
            }
        }

        File metadata = new File(folder, ".supercontainer_meta.properties");

        if (properties == null)
        {
            if (metadata.exists() && !metadata.delete())
            {
                log.log(Level.WARNING, "Could not delete metadata file at " + metadata.getAbsolutePath());
            }
        }
        else
        {
            try (FileOutputStream out = new FileOutputStream(metadata))
            {
                // Properties.store writes the comment and a timestamp line before the escaped
                // entries.
                properties.store(out, "360Works SuperContainer metadata");
            }
        }

    }

    /**
     * DiskFileItem whose output stream is wrapped, in order, by the pre-upload hook stream, an
     * optional cipher and an optional minimum-dimension check that runs on close. Writes therefore
     * pass through the check wrapper, then the cipher, then the hook stream before they reach the
     * temp file.
     */
    private static class EncryptedFileItem extends DiskFileItem
    {
        SCResource resource;
        HttpServletRequest req;
        ServletContext context;
        ExtensionInvoker extensionInvoker;
        private final File scRootDir;
        private final HttpServletResponse response;

        public EncryptedFileItem(HttpServletRequest req, HttpServletResponse response, String fieldName, String contentType, boolean formField, String fileName, File tmpDirRepository, File scRootDir, SCResource resource, ServletContext context, ExtensionInvoker uploadExtensionInvoker)
        {
            // Threshold 0 makes any written byte go to a temp file in tmpDirRepository, which is
            // the file getTempFile names for the dimension check.
            super(fieldName, contentType, formField, fileName, 0, tmpDirRepository);
            this.req = req;
            this.response = response;
            this.scRootDir = scRootDir;
            this.resource = resource;
            this.context = context;
            this.extensionInvoker = uploadExtensionInvoker;
        }

        @Override
        public OutputStream getOutputStream()
                throws IOException
        {
            OutputStream stream = super.getOutputStream();

            try
            {
                // The hook may return a wrapping stream; it replaces the temp-file stream, so the
                // hook's stream sits beneath the cipher.
                stream = extensionInvoker.preUpload(resource, req, context, stream, getName());
            }
            catch (AbortException e)
            {
                // this may be set to 0 meaning "don't set the response status"
                if (e.getHttpErrorCode() != 0)
                {
                    // Status and X-ErrorMessage are set before throwing, which is how doUpload
                    // detects the refusal after parsing; a 401 also sends a credentials request.
                    // With code 0, nothing is set.
                    response.setStatus(e.getHttpErrorCode());
                    response.addHeader("X-ErrorMessage", e.getMessage());
                    if (e.getHttpErrorCode() == HttpServletResponse.SC_UNAUTHORIZED)
                    {
                        ServletUtil.sendCredentialsRequest(response, "SuperContainer", e.getMessage());
                    }
                }
                throw new IOException(e.getMessage());
            }

            if (resource.getResourceConfig().isEncrypted())
            {
                try
                {
                    log.log(Level.INFO, "Encrypting file " + getName());
                    // A new cipher is created for each file part.
                    Cipher cipher = CipherFactory.createCipher(scRootDir, resource.getResourceConfig(), true);
                    stream = new CipherOutputStream(stream, cipher);
                }
                catch (GeneralSecurityException e)
                {
                    throw new RuntimeException("Could not initialize encryption cipher", e);
                }
            }

            // Check dimensions
            String minPixelWidth = resource.getResourceConfig().getPropertyOrRequestParameter("com.nortetix.supercontainer.min-pixel-width", req, null);
            String minPixelHeight = resource.getResourceConfig().getPropertyOrRequestParameter("com.nortetix.supercontainer.min-pixel-height", req, null);
            // The check applies only when a minimum width or height is configured and the name
            // ends in .gif, .png or .jpg, ignoring case; .jpeg does not match.
            if ((minPixelWidth != null || minPixelHeight != null) && getName() != null && getName().toLowerCase().matches(".*\\.(gif|png|jpg)$"))
            {
                File tmpFile = getTempFile();
                stream = new FilterOutputStream(stream)
                {
                    @Override
                    public void close() throws IOException
                    {
                        // super.close closes the whole wrapper chain first, so the temp file is
                        // complete before it is read.
                        super.close();

                        ImageInputStream imageInputStream = ImageIO.createImageInputStream(tmpFile);
                        Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInputStream);

                        // If ImageIO finds no reader for the file, the size check is skipped and
                        // the file is accepted.
                        if (readers.hasNext())
                        {
                            ImageReader reader = readers.next();
                            reader.setInput(imageInputStream);
                            int width = reader.getWidth(0);
                            int height = reader.getHeight(0);
                            // Text for the log and error: height only gives e.g. 300px tall, width
                            // only 400px wide, and both give 400x300.
                            String minSizeDescription = minPixelWidth == null
                                                        ? minPixelHeight + "px tall"
                                                        : minPixelHeight == null
                                                          ? minPixelWidth + "px wide"
                                                          : minPixelWidth + "x" + minPixelHeight;
                            log.log(Level.INFO, "Checking dimensions of " + getName() + ": " + width + "x" + height + " against minimum of " + minSizeDescription);
                            // An unset limit counts as 0, which every size passes; a non-numeric
                            // value makes close throw NumberFormatException.
                            int minPixelWidthInt = minPixelWidth == null ? 0 : Integer.parseInt(minPixelWidth);
                            int minPixelHeightInt = minPixelHeight == null ? 0 : Integer.parseInt(minPixelHeight);
                            // Example: with minimum width 400 and no height, a 350x900 image fails
                            // because 350 < 400.
                            if (width < minPixelWidthInt || height < minPixelHeightInt)
                            {
                                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                                String msg = "Image must be at least " + minSizeDescription;
                                // A message already set, for instance by an earlier file in the
                                // same request, is kept.
                                if (!response.containsHeader("X-ErrorMessage"))
                                {
                                    response.addHeader("X-ErrorMessage", msg);
                                }
                                // The upload library does not report this exception, so the 400
                                // status and the header are what doUpload sees.
                                throw new IOException(msg);
                            }
                        }
                    }
                };
            }

            // The upload library writes the part's bytes into this outermost stream.
            return stream;
        }
    }
}
