/*
 * Client-side model for a SuperContainer file server. It uploads streams, files and zipped folders
 * with HTTP PUT, and downloads raw data into a per-user temp cache using conditional GETs. It also
 * reads resource metadata from response headers, deletes, copies and moves remote resources, and
 * offers local file helpers and a file chooser. setBaseUrl must succeed before any call that takes
 * a relative folder path, because it fills superContainerBase, contextBase, servletPath and the
 * credentials those calls build on. Every connection is opened through getUrlConnection, which
 * attaches Basic auth and the JSESSIONID cookie. Most responses pass through
 * validateVersionAndResponseCode, which maps status codes to exceptions, checks the server version
 * and captures a new session id. Downloaded files are recorded in filesToDelete so that
 * clearLocalCache and shutdown can remove them.
 */
package com.nortetix.supercontainer.plugin;

import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.InterruptibleInputStream;
import com.nortetix.io.ZipCreator;
import com.nortetix.io.ZipExtractor;
import com.nortetix.security.SecurityUtils;
import com.nortetix.swing.FMProgressDialog;
import com.nortetix.io.InputStreamRangeModel;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Base64;

public class SCPluginModel implements Serializable
{
    private static final long serialVersionUID = 1L;
    static final byte LICENSE_VERSION = 2;

    private static final Logger log = Logger.getLogger(SCPluginModel.class.getName());

    /**
     * Per-user suffix for the temp cache directory. When the user.name property is absent, a
     * random number is used instead, so each such instance gets its own cache directory.
     */
    private final String userId = System.getProperty("user.name", String.valueOf(Math.random()));

    /**
     * Accepts only visible regular files, so the cache lookup ignores subdirectories such as the
     * size-specific folders created under a resource folder.
     */
    private static final FileFilter FILE_FILTER = new FileFilter() {
        public boolean accept(File pathname)
        {
            return !pathname.isHidden() && !pathname.isDirectory();
        }
    };

    private String superContainerBase;      // the current supercontainer base, e.g. http://hostname:port/SuperContainer/Files
    private String username;
    private String password;
    private String sessionId;               // the session id read from the JSESSIONID cookie
    private String servletPath;             // either /Files/ or /SingleFile/

    /**
     * Every base URL that setBaseUrl has accepted is added here. The set only ever grows, and
     * nothing in this class reads it back.
     */
    private Set superContainerBaseHistory = new HashSet();

    /**
     * Files and folders produced by downloadToTmpDir, deleted one by one in clearLocalCache before
     * the whole temp directory is removed.
     */
    private Set<File> filesToDelete = new HashSet<File>();

    private String contextBase;    // everything except the /Files or singlefile
    private static final String MINIMUM_SUPERCONTAINER_VERSION = "1.5";    // the minimum version of SuperContainer that is needed

    /**
     * Read by getUrlConnection for every HTTPS connection; changed only through
     * setAllowSelfSignedSSL.
     */
    private boolean allowSelfSignedSSL = false;

    /**
     * Builds the RawData URL for a download by turning each positive size, resolution or page
     * value and each set flag into a query parameter. Null values count as 0 and are left out. For
     * example, width 200, height null and page 2 give
     * "...?width=200&page=2&doNotDownloadNonImage=true".
     */
    private URL rawDataUrlForFolderPath(String folderPath, DownloadParameters parameters)
            throws MalformedURLException, UnsupportedEncodingException {
        int width = parameters.getWidth() == null ? 0 : parameters.getWidth();
        int height = parameters.getHeight() == null ? 0 : parameters.getHeight();
        int resolution = parameters.getResolution() == null ? 0 : parameters.getResolution();
        int page = parameters.getPage() == null ? 0 : parameters.getPage();
        StringBuilder actualUrl = new StringBuilder(folderPath.length() + 40);
        actualUrl.append(getRawDataUrl(folderPath));
        // The first parameter appended uses '?' and each later one uses '&'. This works because
        // getRawDataUrl never returns a URL that already has a query string.
        char delim = '?';
        if(width > 0){
            actualUrl.append(delim).append("width=").append(width);
            delim = '&';
        }
        if(height > 0){
            actualUrl.append(delim).append("height=").append(height);
            delim = '&';
        }
        if(resolution > 0){
            actualUrl.append(delim).append("resolution=").append(resolution);
            delim = '&';
        }
        if(page > 0){
            actualUrl.append(delim).append("page=").append(page);
            delim = '&';
        }
        if(parameters.isZoom()){
            actualUrl.append(delim).append("style=zoom");
            delim = '&';
        }
        if(parameters.isCropMode()!=null){
            actualUrl.append(delim).append("crop.enabled="+parameters.isCropMode());
            delim = '&';
        }
        // Appended unconditionally, so the URL always has at least this one parameter, even when
        // every other option is unset.
        actualUrl.append(delim).append("doNotDownloadNonImage=true");
        return new URL(actualUrl.toString());
    }

    /**
     * Guard for the relative-path branches. superContainerBase is non-null only after setBaseUrl
     * stored it, and it is reset to null when verification of a new base fails.
     */
    private void validateBaseUrl()
    {
        if (superContainerBase == null) {
            throw new NullPointerException("You must call SCSetBaseURL before calling this function.");
        }
    }

    public void setCertificate(InputStream[] certificates) throws GeneralSecurityException, IOException
    {
        SecurityUtils.addCertificatesToStores(null, null, null, certificates);
    }

    /**
     * Uploads the stream. When {@code showProgress} is true, this method must be called from the EDT.
     */
    public void setResource(final String folderPath, final String fileName, final InputStream stream, final long length,
                            final boolean showProgress, @Nullable Component parent, @Nullable Map headers)
            throws IOException, UnlicensedException
    {
        log.log(Level.FINER, "Uploading {0} to {1} with headers {2}", new Object[]{fileName, folderPath, headers});
        // The range model wraps the caller's stream to report progress against the given length.
        // The interruptible wrapper lets the dialog's cancel button stop the blocked upload
        // thread.
        final InputStreamRangeModel rangeModel = new InputStreamRangeModel(stream, length);
        final InterruptibleInputStream interruptible = new InterruptibleInputStream(rangeModel);
        if (showProgress) {
            if (!SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("SCPluginModel#setResource must be called from the EDT");
            }
            final FMProgressDialog fmProgressDialog = new FMProgressDialog(parent, "Uploading File...") {
                public void onCancel()
                {
                    log.log(Level.INFO, "Cancelling upload");
                    // the upload thread waiting on the input stream will catch the interruption
                    interruptible.interrupt();
                }
            };
            fmProgressDialog.setRangeModel(rangeModel);
            // A one-element array lets the anonymous Runnable hand a failure back to this thread.
            // Checked exceptions are wrapped in RuntimeException on the way in and unwrapped to
            // their original type further down.
            final RuntimeException[] uploadException = new RuntimeException[1];
            Thread uploadThread = new Thread(new Runnable() {
                public void run()
                {
                    try {
                        // The upload runs on a separate thread so the EDT stays free to paint and
                        // handle the progress dialog. The dialog is closed in finally whether the
                        // upload succeeds or fails.
                        _uploadFilePart(folderPath, interruptible, length, headers, fileName);
                    } catch (IOException e) {
                        uploadException[0] = new RuntimeException(e);
                    } catch (RuntimeException e) {
                        uploadException[0] = e;
                    } catch (UnlicensedException e) {
                        uploadException[0] = new RuntimeException(e);
                    } finally {
                        fmProgressDialog.close();
                    }
                }
            });
            uploadThread.start();
            try {
                // only show the upload dialog if the upload thread is still running after this long
                uploadThread.join(200);
                if (uploadThread.isAlive()) {
                    fmProgressDialog.showDialog(parent);
                }
            } catch (InterruptedException e) {
                // interrupted while waiting, stop the upload thread
                uploadThread.interrupt();
            }
            // Restores the original exception type for the caller: an IOException cause is thrown
            // as IOException, an UnlicensedException cause as UnlicensedException, and anything
            // else as the RuntimeException itself.
            if (uploadException[0] != null) {
                if (uploadException[0].getCause() instanceof IOException) {
                    throw (IOException) uploadException[0].getCause();
                } else if (uploadException[0].getCause() instanceof UnlicensedException) {
                    throw (UnlicensedException) uploadException[0].getCause();
                } else {
                    throw uploadException[0];
                }
            }
        } else {
            // Without progress, the raw stream is uploaded on the calling thread, with no
            // interruption support and no EDT requirement.
            _uploadFilePart(folderPath, stream, length, headers, fileName);
        }
    }

    public void setResource(String folderPath, File file, boolean showProgress, Component parent)
            throws IOException, UnlicensedException
    {
        // A missing path fails immediately. A regular file is streamed as is, and a directory is
        // zipped to "<dirname>.zip" first. A path that exists but is neither a file nor a
        // directory is silently ignored.
        if(!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath() + " does not exist.");
        } else if (file.isFile()) {
            _uploadSingleFile(folderPath, file, showProgress, parent);
        } else if (file.isDirectory()) {
            setZipResource(folderPath, file.getName() + ".zip", new File[] { file }, showProgress, parent);
        }
    }

    private void _uploadSingleFile(String folderPath, File file, boolean showProgress, Component parent)
            throws IOException, UnlicensedException
    {
        // _uploadUsingPUT already closes this stream in its own finally block. The second close
        // here has no effect, because FileInputStream.close does nothing on an already closed
        // stream.
        InputStream stream = new FileInputStream(file);
        try {
            setResource(folderPath, file.getName(), stream, file.length(), showProgress, parent, null);
        } finally {
            stream.close();
        }
    }

    public void setZipResource(String folderPath, String archiveName, final File[] filesOrDirs,
                               boolean showProgress, Component parent)
            throws IOException, UnlicensedException
    {
        // Null or empty input returns before any temp file is created, so nothing is uploaded and
        // nothing needs cleaning up.
        if (filesOrDirs == null || filesOrDirs.length == 0) {
            return;
        }
        final ZipCreator zipCreator = new ZipCreator();
        // The archive is first written to a temp file so that its exact length is known for the
        // fixed-length PUT that follows.
        final File tmpZip = File.createTempFile("SCUpload", ".zip");
        final ZipOutputStream zipOutStream = new ZipOutputStream(new FileOutputStream(tmpZip));
        // Set only after every entry was zipped. If zipping fails, the finally block below deletes
        // the partial archive instead of leaving it for the upload.
        boolean zipped = false;
        try {
            if (showProgress) {
                Frame fr = JOptionPane.getFrameForComponent(parent);
                final JDialog zipDialog = new JDialog(fr, true);
                Box box = Box.createVerticalBox();
                box.add(new JLabel("Creating zip file to upload..."));
                JProgressBar progressbar = new JProgressBar();
                progressbar.setIndeterminate(true);
                box.add(progressbar);
                zipDialog.getContentPane().add(box);
                zipDialog.pack();
                zipDialog.setLocationRelativeTo(parent);
                final IOException[] zipException = new IOException[1];
                // Zips on a background thread while the modal dialog below blocks the EDT. A
                // failure on one entry does not stop the loop, and only the last failure is kept.
                // The dialog is disposed through invokeLater so that Swing is touched only on the
                // EDT.
                Runnable zipTask = new Runnable() {
                    public void run()
                    {
                        try {
                            for (File filesOrDir : filesOrDirs) {
                                try {
                                    zipCreator.createZip(filesOrDir, zipOutStream);
                                } catch (IOException e) {
                                    zipException[0] = e;
                                }
                            }
                        } finally {
                            EventQueue.invokeLater(new Runnable() {
                                public void run() {
                                    zipDialog.dispose();
                                }
                            });
                        }
                    }
                };
                //show the zipping progress dialog
                new Thread(zipTask).start();
                // setVisible on a modal dialog blocks here until the zip thread's disposal runs,
                // so zipException is read only after zipping has finished.
                zipDialog.setVisible(true);
                // blocks until zipDialog.dispose() is called from inside the thread above
                if (zipException[0] != null) {
                    throw zipException[0];
                }
            } else {
                for (File filesOrDir : filesOrDirs) {
                    zipCreator.createZip(filesOrDir, zipOutStream);
                }
            }
            zipped = true;
        } finally {
            // The zip stream is always closed, so the archive's central directory is written
            // before tmpZip.length() is read for the upload.
            zipOutStream.close();
            if (!zipped) {
                tmpZip.delete();
            }
        }

        Properties headers = new Properties();
        // Sent with the PUT to flag the upload as an automatically built archive. Downloads later
        // check the matching X-SuperContainer-AutoZip response header and the resource's isAutozip
        // flag to decide whether to unzip.
        headers.setProperty("x-supercontainer-autozip", "true");
        FileInputStream in = new FileInputStream(tmpZip);
        try {
            setResource(folderPath, archiveName, in, tmpZip.length(), showProgress, parent, headers);
        } finally {
            // The temp zip is deleted whether the upload succeeded or not. A failed delete is only
            // logged at config level.
            boolean didDelete = tmpZip.delete();
            if (!didDelete) {
                log.config("could not delete " + tmpZip.getAbsolutePath());
            }
            in.close();
        }
    }

    /**
     * Returns true only if no IOException occurred and the temp cache directory is gone
     * afterwards, either because it never existed or because it was deleted. Files in
     * filesToDelete that cannot be removed are logged but do not change the return value.
     */
    public boolean clearLocalCache()
    {
        log.info("Deleting temp files from cache...");
        try {
            for (Object aFilesToDelete : filesToDelete) {
                File eachFile = (File) aFilesToDelete;
                if (!IOUtils.deleteRecursive(eachFile)) {
                    log.log(Level.SEVERE, "Could not delete " + eachFile);
                }
            }
            log.info("Finished deleting " + filesToDelete.size() + " temp files from cache.");
            File tmpDir = getTmpDir();
            return !tmpDir.exists() || IOUtils.deleteRecursive(tmpDir);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not clear the local cache", e);
            return false;
        }
    }

    private File getTmpDir()
    {
        // The same path for every call within this instance, for example
        // "<java.io.tmpdir>/supercontainer_downloads_alice". The cache lookups in downloadToTmpDir
        // depend on that.
        return new File(System.getProperty("java.io.tmpdir"), "supercontainer_downloads_" + userId);
    }

    /**
     * Only existing regular files are deleted. A directory or a missing path produces an
     * IOException before any delete is tried.
     */
    public void deleteLocal(File localFile) throws IOException
    {
        if (localFile.isDirectory()) {
            throw new IOException("Cannot delete directory: '" + localFile.getAbsolutePath() + "'");
        }
        if (!localFile.exists()) {
            throw new IOException("File does not exist '" + localFile.getAbsolutePath() + "'");
        }
        if (localFile.exists() && !localFile.delete()) {
            throw new IOException("Could not delete file '" + localFile.getAbsolutePath() + "'");
        }
    }

    /**
     * Single entry point for uploads from both setResource paths. A null folderPath is rejected
     * here, before any URL is built.
     */
    private void _uploadFilePart(String folderPath, InputStream stream,
                                 long length, Map headers, String filename)
            throws IOException, UnlicensedException
    {
        if (folderPath == null) {
            throw new NullPointerException("folderPath must not be null.");
        }
        _uploadUsingPUT(folderPath, stream, length, headers, filename);
    }

    private boolean isURL(String string) {
        // Any string containing "://" is treated as a full server URL and sent through
        // urlEncodeURL. Anything else is treated as a path relative to the configured base.
        return string.contains("://");
    }

    private String urlEncodeTextValue(String textToEncode) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as '+', which is only valid in form data, so they are turned
        // into %20 for use in a path. For example, "my file.jpg" becomes "my%20file.jpg".
        return URLEncoder.encode(textToEncode, "UTF-8").replaceAll("\\+", "%20");
    }

    /**
     * Encodes each segment separately so that the slashes between segments are kept. Empty
     * segments from doubled slashes are dropped, and every kept segment gets a trailing slash. For
     * example, "/a b//c" becomes "/a%20b/c/", and "x" becomes "x/".
     */
    private String urlEncodePath(String pathToEncode) throws UnsupportedEncodingException{
        StringBuilder urlEncodedPath = new StringBuilder(pathToEncode.startsWith("/") ? "/" : "");
        String[] parts = pathToEncode.split("/");
        for (String p : parts){
            if ( !"".equals( p ) ){
                urlEncodedPath.append(urlEncodeTextValue(p));
                urlEncodedPath.append("/");
            }
        }
        return urlEncodedPath.toString();
    }

    private String urlEncodeURL(String urlString) throws UnsupportedEncodingException {
        String term = "/Files/";
        String singleTerm = "/SingleFile/";
        String rawTerm = "/RawData/";

        int i = urlString.indexOf(term);
        int j = urlString.indexOf(singleTerm);
        int k = urlString.indexOf(rawTerm);

        if (i != -1){
            String relativePath = urlString.substring(i + term.length() - 1);
            relativePath = urlEncodePath(relativePath);
            return urlString.substring(0, i + term.length() - 1) + relativePath;
        }
        else if (j != -1){
            String relativePath = urlString.substring(j + term.length() - 1);
            relativePath = urlEncodePath(relativePath);
            return urlString.substring(0, j + term.length() - 1) + relativePath;
        }
        else if (k != -1){
            String relativePath = urlString.substring(k + term.length() - 1);
            relativePath = urlEncodePath(relativePath);
            return urlString.substring(0, k + term.length() - 1) + relativePath;
        }
        else{
            // A URL containing none of the three markers cannot be split, so the call fails
            // instead of sending an unencoded path.
            throw new RuntimeException(urlString + " is not a SuperContainer url.");
        }
    }

    /**
     * PUTs the stream to the folder URL with the file name appended. The body is copied in 1 KB
     * chunks, then the response is validated and any new session cookie is stored. The caller's
     * stream is closed in every case.
     */
    void _uploadUsingPUT(String folderPath, InputStream stream,
                         long length, Map headers, String filename)
            throws IOException, UnlicensedException
    {
        URL url;
        if (isURL(folderPath)) {
            url = new URL(urlEncodeURL(folderPath) + urlEncodeTextValue(filename));
        } else {
            validateBaseUrl();
            url = new URL(superContainerBase + "/" + urlEncodePath(folderPath) + urlEncodeTextValue(filename));
        }
        log.info("Uploading to: " + url);
        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestMethod("PUT");
        if (headers != null) {
            // Caller headers are copied with String.valueOf on both key and value, so a Properties
            // object or a raw Map of any types can be passed.
            for (Object eachKey : headers.keySet()) {
                urlConnection.setRequestProperty(String.valueOf(eachKey), String.valueOf(headers.get(eachKey)));
            }
        }
        // Fixed-length streaming sends the body without buffering it in memory. The number of
        // bytes written must equal length, or the connection raises an IOException.
        urlConnection.setFixedLengthStreamingMode(length);
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; charset=utf-8");
        OutputStream outputStream = urlConnection.getOutputStream();
        try {
            // The response code is only read after the whole body has been written, so server-side
            // rejections surface at this point.
            IOUtils.writeInputToOutput(stream, outputStream, 1024);
            validateVersionAndResponseCode(getHeaderMap(urlConnection), urlConnection.getResponseCode());
        } catch (IOExceptionWithHttpCode e) {
            log.info(url.toExternalForm());
            throw e;
        } finally {
            stream.close();
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Turns a response into either a normal return or an exception. 200, 201 and 302 count as
     * success. 402 becomes UnlicensedException, 401 becomes InvalidCredentialsException, 405, 411
     * and 413 get specific messages, and every other code becomes a generic
     * IOExceptionWithHttpCode.
     */
    private void validateVersionAndResponseCode(Map<String, String> headers, int responseCode)
            throws IOException, UnlicensedException
    {
        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
            if (responseCode == 402) {
                throw new UnlicensedException("SuperContainer server is unlicensed, or demo mode has expired.");
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new InvalidCredentialsException(
                        "Invalid credentials!  The username and/or password passed to the " +
                        "SCSetBaseURL function are incorrect."
                );
            } else if (responseCode == HttpURLConnection.HTTP_BAD_METHOD) {
                throw new IOExceptionWithHttpCode("The specified action was denied by the server", responseCode);
            } else if (responseCode == HttpURLConnection.HTTP_LENGTH_REQUIRED) {
                throw new IOExceptionWithHttpCode("The content-length header was missing from the request", responseCode);
            } else if (responseCode == HttpURLConnection.HTTP_REQ_TOO_LONG) {
                throw new IOExceptionWithHttpCode("The upload exceeded the maximum allowed size on the server", responseCode);
            } else if(responseCode == HttpURLConnection.HTTP_CREATED){
                // created also counts as success
            }else {
                throw new IOExceptionWithHttpCode("SuperContainer server returned an error code of " + responseCode, responseCode);
            }
        }
        // The header is looked up with this exact capitalisation, because getHeaderMap keeps the
        // names as the connection reports them and HashMap lookups are case-sensitive.
        String scVersion = headers.get("X-SuperContainer-Version");
        if (scVersion == null) {
            throw new IOException("Missing version header in SuperContainer response. Make sure that it is running, or " +
                                  "update to a newer version of SuperContainer!");
        } else if (scVersion.compareTo(MINIMUM_SUPERCONTAINER_VERSION) < 0) {
            throw new IOException("SuperContainer server version is " + scVersion + ". Companion plugin requires version " +
                                  MINIMUM_SUPERCONTAINER_VERSION + " or higher. Update to a newer version of SuperContainer!");
        }
        // Runs only for successful responses that carry a version header, so a session id is taken
        // only from an accepted response.
        readSetCookieHeader(headers.get("Set-Cookie"));
    }

    /**
     * Keeps the stored session id unless the header mentions JSESSIONID and parses cleanly. For
     * example, "JSESSIONID=abc123; Path=/" sets sessionId to "abc123". getUrlConnection sends it
     * back on later requests.
     */
    private void readSetCookieHeader(String cookieValue) {
        if(cookieValue != null && cookieValue.contains("JSESSIONID=")) {
            Map<String,String> cookie = parseCookieString(cookieValue);
            if (cookie != null) {
                sessionId = cookie.get("value");
            }
        }
    }

    /**
     * Parses one Set-Cookie value into a map with "name" and "value" entries plus any recognised
     * attributes. Only the first name=value pair is treated as the cookie itself.
     */
    private Map<String, String> parseCookieString(String rawCookie) {
        String[] rawCookieParams = rawCookie.split(";");
        String[] rawCookieNameAndValue = rawCookieParams[0].split("=");
        // A value that itself contains '=' splits into more than two parts, so such a cookie is
        // rejected and null is returned.
        if (rawCookieNameAndValue.length != 2) {
            log.log(Level.WARNING, "Invalid cookie: missing name and value.");
            return null;
        }
        String cookieName = rawCookieNameAndValue[0].trim();
        String cookieValue = rawCookieNameAndValue[1].trim();
        Map<String, String> cookie = new HashMap<String,String>();
        cookie.put("name", cookieName);
        cookie.put("value", cookieValue);
        for(int i = 1; i < rawCookieParams.length; i++) {
            String[] rawCookieParamNameAndValue = rawCookieParams[i].trim().split("=");
            String paramName =  rawCookieParamNameAndValue[0].trim();
            // "secure" is a flag with no value and is recorded as "true". It is checked before the
            // two-part test so that the missing value does not end parsing.
            if (paramName.equalsIgnoreCase("secure")) {
                cookie.put("secure", "true");
                continue;
            }
            // Any other attribute without a value, for example HttpOnly, stops parsing. The
            // attributes collected so far are returned.
            if (rawCookieParamNameAndValue.length != 2) {
                log.log(Level.WARNING, "Invalid cookie: attribute not a flag or value is missing.");
                return cookie;
            }
            String paramValue = rawCookieParamNameAndValue[1].trim();
            // An expiry date that cannot be parsed is logged and left out of the map, and parsing
            // carries on with the next attribute.
            if (paramName.equalsIgnoreCase("expires")) {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                Date expiryDate = null;
                try {
                    expiryDate = format.parse(paramValue);
                } catch (ParseException e) {
                    log.log(Level.WARNING, e.getLocalizedMessage(), e);
                }
                if (expiryDate != null) {
                    cookie.put("expires", format.format(expiryDate));
                }
            } else if (paramName.equalsIgnoreCase("max-age")) {
                // Long.parseLong throws NumberFormatException on a non-numeric value, and that
                // exception propagates out of the parse. The stored value is the absolute
                // epoch-millisecond result as a string.
                long maxAge = Long.parseLong(paramValue);
                Date expiryDate = new Date((new Date()).getTime() + maxAge);
                cookie.put("max-age", expiryDate.getTime() + "");
            } else if (paramName.equalsIgnoreCase("domain")) {
                cookie.put("domain", paramValue);
            } else if (paramName.equalsIgnoreCase("path")) {
                cookie.put("path", paramValue);
            } else if (paramName.equalsIgnoreCase("comment")) {
                cookie.put("comment", paramValue);
            } else {
                log.log(Level.WARNING, "Invalid cookie: invalid attribute name.");
            }
        }
        return cookie;
    }

    /**
     * Deletes a remote resource by POSTing an empty body to its URL with "?delete=1". Relative
     * paths are resolved against contextBase plus servletPath.
     */
    public void delete(String folderPath) throws IOException, UnlicensedException {
        String urlString;
        if (isURL(folderPath)) {
            urlString = urlEncodeURL(folderPath) + "?delete=1";
        } else {
            validateBaseUrl();
            urlString = contextBase + servletPath + urlEncodePath(folderPath) + "?delete=1";
        }
        log.log(Level.INFO, "Deleting resource: {0}", urlString);
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = getUrlConnection(url);
        // Redirects are turned off so that a 302 reply is seen directly and accepted as success by
        // the validation, instead of being followed. The previous setting is restored only when
        // validation passes.
        boolean followRedirects = urlConnection.getInstanceFollowRedirects();
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setRequestMethod("POST");
        IOUtils.postDataToUrlConnection("", urlConnection);
        try {
            validateVersionAndResponseCode(getHeaderMap(urlConnection), urlConnection.getResponseCode());
            urlConnection.setInstanceFollowRedirects(followRedirects);
        } catch (IOExceptionWithHttpCode e) {
            log.info(url.toExternalForm());
            throw e;
        }
    }

    /**
     * Shared connection setup for every request in this class: output and input are enabled,
     * caches are off, and a fixed user-agent is sent. Credentials and the session cookie are
     * attached when present.
     */
    private HttpURLConnection getUrlConnection(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Applied only when setAllowSelfSignedSSL(true) was called and the URL is HTTPS. The
        // connection is passed to the two HttpClientUtils helpers before anything else is set on
        // it.
        if(allowSelfSignedSSL && urlConnection instanceof HttpsURLConnection) {
            HttpClientUtils.trustMismatchedHostname((HttpsURLConnection)urlConnection);
            HttpClientUtils.trustSelfSignedCertificates((HttpsURLConnection)urlConnection);
        }
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("user-agent", "SCPluginModel");
        if(username!=null && password!=null) {
            String userpassword = username + ":" + password;
            // Both username and password must be set for the header to be sent. getBytes uses the
            // platform default charset to encode them.
            String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
            urlConnection.setRequestProperty("Authorization", "Basic "+encodedAuthorization);
        }
        urlConnection.setUseCaches(false);
        // Reuses the session id from setBaseUrl(url, sessionId) or from the last Set-Cookie that
        // was captured, so later requests stay in the same server session.
        if(sessionId != null) {
            urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
        }
        return urlConnection;
    }

    /**
     * Returns a single-element list for a plain file. For a directory it returns its visible files
     * and any ".app" bundle directories, descending into other subdirectories only when recursive
     * is true.
     */
    public List scanDirectory(File dir, final boolean recursive) throws FileNotFoundException
    {
        if (dir == null) {
            throw new NullPointerException("directory must not be null.");
        }
        if (!dir.exists()) {
            throw new FileNotFoundException("Could not find directory: " + dir.toString());
        }
        if (!dir.isDirectory()) {
            return Collections.singletonList(dir);
        }
        final List<File> result = new LinkedList<File>();
        // The filter acts as a visitor. It adds matches to result as a side effect and always
        // returns false, so the arrays from listFiles stay empty and are ignored.
        FileFilter filter = new FileFilter() {
            public boolean accept(File eachFile) {
                if (!eachFile.isHidden()) {
                    if (eachFile.isDirectory()) {
                        if (isBundle(eachFile)) {
                            result.add(eachFile);
                        } else if (recursive){
                            eachFile.listFiles(this);
                        }
                    } else {
                        result.add(eachFile);
                    }
                }
                return false;
            }

            // A directory whose name ends in ".app" is added as one entry and never descended
            // into, even when recursive is true.
            private boolean isBundle(File eachFile) {
                return eachFile.getName().endsWith(".app");
            }
        };
        dir.listFiles(filter);
        return result;
    }

    public SCResourceInfo getResourceInfo(String folderPath) throws IOException, UnlicensedException
    {
        log.config("getResourceInfo: " + folderPath);
        // The MetadataFlags are created with their default values.
        return getResourceInfo(folderPath, new MetadataFlags());
    }

    /**
     *
     * Returns the URL of the raw data servlet for the given {@code folderPath}.
     *
     * @param folderPath the path
     * @return the URL of the raw data servlet
     * @throws UnsupportedEncodingException
     */
    public String getRawDataUrl(String folderPath) throws UnsupportedEncodingException {
        if (isURL(folderPath)) {
            return urlEncodeURL(folderPath).replaceFirst("/Files/", "/RawData/");
        }else{
            validateBaseUrl();
            return contextBase + "/RawData/" + urlEncodePath(folderPath);
        }
    }

    /**
     * Requests the resource with query parameters taken from the three flag fields. The response
     * is validated, and the headers are then turned into an SCResourceInfo, which is null when the
     * server sent no filename.
     */
    public SCResourceInfo getResourceInfo(String folderPath, MetadataFlags flags) throws IOException, UnlicensedException {
        log.log(Level.FINE,"Getting info for ({0})",folderPath);

        if (folderPath == null){
            throw new IllegalArgumentException("You cannot call this function with an empty path parameter");
        }

        // Dropping the leading slash keeps urlEncodePath from producing one, since servletPath
        // already ends in "/". For example, "/a/b.jpg" is requested as
        // ".../Files/a/b.jpg/?md5=...".
        if (folderPath.startsWith("/")) {
            folderPath = folderPath.substring(1);
        }
        URL url;
        if (isURL(folderPath)) {
            url = new URL(urlEncodeURL(folderPath) + "?md5=" + flags.md5 + "&dimension=" + flags.dimension + "&pagecount=" + flags.pageCount);
        } else {
            validateBaseUrl();
            url = new URL(contextBase + servletPath + urlEncodePath(folderPath) + "?md5=" + flags.md5 + "&dimension=" + flags.dimension + "&pagecount=" + flags.pageCount);
        }
        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestMethod("GET");
        urlConnection.getOutputStream();
        try {
            validateVersionAndResponseCode(getHeaderMap(urlConnection), urlConnection.getResponseCode());
        } catch (IOExceptionWithHttpCode e) {
            log.info(url.toExternalForm());
            throw e;
        }
        // The URL path, not the full URL, is passed on. It supplies the fallback filename for S3
        // responses in resourceInfoFromHeaders.
        return _resourceInfoFromHeaders(url.getPath(), urlConnection, flags);
    }

    private SCResourceInfo _resourceInfoFromHeaders(String url, HttpURLConnection conn, MetadataFlags flags) throws IOException {
        return resourceInfoFromHeaders(getHeaderMap(conn), url, flags);
    }

    /**
     * Flattens the connection's headers to one value per name. getHeaderField returns the last
     * value for a repeated name. The status line's null key is kept, which HashMap allows.
     */
    private Map<String, String> getHeaderMap(HttpURLConnection conn)
    {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, List<String>> fields = conn.getHeaderFields();
        for (String headerName : fields.keySet()) {
            headers.put(headerName, conn.getHeaderField(headerName));
        }
        return headers;
    }

    /**
     * The flags argument is only logged. The SCResourceInfo is built from whatever metadata
     * headers the server actually sent.
     */
    public SCResourceInfo resourceInfoFromHeaders(Map headers, String path, MetadataFlags flags) throws IOException
    {
        log.finer("Ignoring flags: " + flags);
        log.config("headers: " + headers);
        String filename = (String) headers.get("X-SuperContainer-Filename");
        String encoded = (String) headers.get("X-SuperContainer-Filename-Base64");
        // The Base64 header, decoded as UTF-8, overrides the plain filename header. If decoding
        // fails, the plain header value is kept.
        if (encoded != null) {
            try {
                filename = new String(Base64.getMimeDecoder().decode(encoded), "UTF-8");
            } catch (Throwable e) {
                log.log(Level.WARNING, "Could not convert X-SuperContainer-Filename-Base64 to string", e);
            }
        }
        if (filename == null) {
            // Without SuperContainer headers, a response carrying "x-amz-request-id" is treated as
            // an S3 object. Its name is the last path segment and its upload time is now. Any
            // parsing failure returns null instead of throwing.
            if (headers.get("x-amz-request-id") != null) {
                try {
                    // it is probably a file from S3, set basic resource info
                    filename = path.substring(path.lastIndexOf('/') + 1);
                    long contentLength = Long.parseLong((String) headers.get("Content-Length"));
                    return new SCResourceInfo(headers, filename, contentLength, new Date());
                } catch (Exception e) {
                    log.log(Level.WARNING, "Unable to get resource info from headers: " + headers, e);
                    return null;
                }
            } else {
                return null;
            }
        }
        String lastModifiedValue = (String) headers.get("Last-Modified");
        // Both spellings are tried because the lookup in the map is case-sensitive.
        if (lastModifiedValue==null){
            //Retry with "Last-modified"
            lastModifiedValue = (String) headers.get("Last-modified");
        }
        Date uploadTime;
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            if (lastModifiedValue == null) {
                throw new ParseException("Missing Last-Modified header", 0);
            }
            uploadTime = format.parse(lastModifiedValue);
        } catch (ParseException e) {
            log.log(Level.WARNING,"Could not parse last-modified date of " +lastModifiedValue+" for URL "+path+", assuming modification took place",e);
            // A missing or unparseable date becomes ten seconds in the past, so the resource still
            // gets an upload time.
            uploadTime = new Date(System.currentTimeMillis() - 10000);
        }

        // Long.parseLong throws NumberFormatException when the filesize header is missing or not
        // numeric. Unlike the date, this field has no fallback.
        long contentLength = Long.parseLong((String) headers.get("X-SuperContainer-Filesize"));
        String md5Value = (String) headers.get("X-SuperContainer-MD5");
        String dimensionValue = (String) headers.get("X-SuperContainer-dimension");
        String pageCount = (String) headers.get("X-SuperContainer-pagecount");
        return new SCResourceInfo(headers, filename, contentLength, uploadTime, md5Value,
                                  dimensionValue, pageCount == null ? null : new Integer(pageCount));
    }

    public String getSuperContainerBase()
    {
        return superContainerBase;
    }

    public String getSuperContainerBaseParent()
    {
        return getSuperContainerBase().substring(0, getSuperContainerBase().lastIndexOf('/'));
    }

    public void setBaseUrl(String superContainerBase, String sessionId) throws IOException {
        // The session id is stored before delegating, so getUrlConnection already sends it as a
        // cookie on the verification request that follows.
        this.sessionId = sessionId;
        setBaseUrl(superContainerBase, null, null);
    }

    /**
     * Sets the base URL to the supercontainer server.  Call this
     * before calling any other functions.
     *
      * @param superContainerBase  the base URL to the supercontainer server, ending in Files or SingleFile, e.g.
     *                           http://yourhost:8020/SuperContainer/Files or
     *                           http://yourhost:8020/SuperContainer/SingleFile
     * @throws IOException if the version of supercontainer is incorrect, or
     *                     supercontainer cannot be contacted
     */
    public void setBaseUrl(String superContainerBase, @Nullable String username, @Nullable String password)
            throws IOException
    {
        if (superContainerBase == null) {
            throw new NullPointerException("superContainerBase must not be null.");
        }
        // Repeating the current base and credentials skips the network check. The raw argument is
        // compared before trimming, so a trailing slash makes the comparison miss and the base is
        // verified again.
        if (superContainerBase.equals(this.superContainerBase)
            && objectsAreEqual(this.username, username)
            && objectsAreEqual(this.password, password)) {
            return;
        }

        long startTime = System.currentTimeMillis();
        log.log(Level.INFO, "Setting supercontainer base url to {0}", superContainerBase);
        // Only one trailing slash is removed, so ".../Files/" is accepted as ".../Files".
        superContainerBase = trimTrailing(superContainerBase, "/");
        log.log(Level.FINE, "Verifying superContainerBase by getting url contents for " + superContainerBase);
        // "/Files" takes priority over "/SingleFile". When neither appears, filesIndex stays -1
        // and the check below rejects the URL.
        int filesIndex = superContainerBase.indexOf("/Files");
        if (filesIndex>-1){
            servletPath = "/Files/";
        }else if(superContainerBase.contains("/SingleFile")){
            filesIndex = superContainerBase.indexOf("/SingleFile");
            servletPath = "/SingleFile/";
        }
        URL url;
        try {
            url = new URL(superContainerBase + "?setbase=1");
        } catch (MalformedURLException e) {
            throw new MalformedURLException("superContainerUrl '" + superContainerBase + "' is not a valid URL.");
        }
        if (filesIndex!=-1 && (superContainerBase.endsWith("/Files") || superContainerBase.endsWith("/SingleFile"))) {
            // The base and credentials are stored before the verification request because
            // getUrlConnection reads them. Each catch below resets the base to null when
            // verification fails.
            this.superContainerBase = superContainerBase;
            if (!superContainerBaseHistory.contains(this.superContainerBase)) {
                superContainerBaseHistory.add(this.superContainerBase);
            }

            this.username = username;
            this.password = password;
        }else{
            throw new RuntimeException("The base URL (" + superContainerBase
                                       + ") is configured incorrectly, it should point to the Files directory of " +
                                       "your supercontainer server, e.g. '" +
                                       "http://" + url.getHost() + ":" + url.getPort() + "/SuperContainer/Files or '" +
                                       "http://" + url.getHost() + ":" + url.getPort() + "/SuperContainer/SingleFile'");
        }

        contextBase = superContainerBase.substring(0, filesIndex);
        try {
            HttpURLConnection urlConnection = getUrlConnection(url);
            urlConnection.setRequestMethod("GET");
            try {
                // A successful GET with "?setbase=1" both checks the version header and may set
                // the session cookie.
                validateVersionAndResponseCode(getHeaderMap(urlConnection), urlConnection.getResponseCode());
            } catch (IOExceptionWithHttpCode e) {
                log.info(url.toExternalForm());
                throw e;
            }
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // do not set base since the login failed
                throw new InvalidCredentialsException("The credentials "+this.username +" / " +"****"+" are incorrect.");
            }
            log.log(Level.INFO, "Set supercontainer base url in " + (System.currentTimeMillis() - startTime) + " milliseconds");
        } catch (SSLHandshakeException e) {
            // if ssl cert problems, set supercontainerbase to null
            this.superContainerBase = null;
            // Each failure clears the stored base so that later relative calls fail in
            // validateBaseUrl. Lower-level errors are rethrown as IOExceptions with user-facing
            // messages, with the original as the cause.
            IOException userError = new IOException("Unable to connect to " + superContainerBase + ".  The SSL certificate on this server could not be verified.");
            userError.initCause(e);
            throw userError;
        } catch (InvalidCredentialsException e) {
            // set base to null
            this.superContainerBase = null;
            throw e;
        } catch(IOException e) {
            // set supercontainer base to null
            this.superContainerBase = null;
            IOException userError = new IOException("Unable to connect to " + superContainerBase + ".  Verify that the port number is correct.  " +
                                                    "For standalone usage, the default port is 8020.  For tomcat deployment, the default port is 80.");
            userError.initCause(e);
            throw userError;
        } catch (Exception e) {
            // also set supercontainer base to null
            this.superContainerBase = null;
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes at most one occurrence from the end. For example, trimming "/" from "a//" gives
     * "a/".
     */
    private String trimTrailing(String superContainerBase, String toTrim)
    {
        if (superContainerBase.endsWith(toTrim)) {
            superContainerBase = superContainerBase.substring(0, superContainerBase.length() - toTrim.length());
        }
        return superContainerBase;
    }

    public File download(String folderPath, File destinationFolderArg, String fileNameOverride,
                         int width, int height, int resolution, int page,
                         boolean showProgress, boolean autoUnzip, boolean checkIfFileExists,
                         Component nativeFrame)
            throws IOException, UnlicensedException
    {
        // Packs the numeric options into a DownloadParameters object and delegates to the main
        // download method.
        return download(folderPath, destinationFolderArg, fileNameOverride, new DownloadParameters(width, height,
                        resolution, null, page, false), showProgress, autoUnzip,
                        checkIfFileExists, nativeFrame);
    }

    /**
     * Downloads through the temp cache and copies the result into destinationFolderArg when one is
     * given. Optionally it asks before overwriting and unzips auto-zipped archives. It returns the
     * cached file, the copied file or the unzipped file or folder, or null when the server no
     * longer has the resource.
     */
    public File download(@NotNull String folderPath, File destinationFolderArg, String fileNameOverride,
                         DownloadParameters parameters,
                         boolean showProgress, boolean autoUnzip, boolean checkIfFileExists,
                         Component nativeFrame)
            throws IOException, UnlicensedException {
        if(folderPath ==null){
            throw new NullPointerException("folderPath must not be null.");
        }
        // Any query string is removed so that neither the cache folder name nor the metadata
        // request includes it.
        int qIndex = folderPath.indexOf('?');
        if (qIndex != -1) {
            folderPath = folderPath.substring(0, qIndex);
        }
        // Boolean.getBoolean reads the java.awt.headless system property, so the overwrite prompt
        // is skipped in headless runs and when checkIfFileExists is false.
        if (checkIfFileExists && !Boolean.getBoolean("java.awt.headless")) {
            if (fileNameOverride == null) {
                SCResourceInfo resourceInfo = getResourceInfo(folderPath);
                if (resourceInfo == null) {
                    //File was removed from the server.
                    throw new FileNotFoundException("No such folderPath on SuperContainer server: " + folderPath);
                }
                fileNameOverride = resourceInfo.getFilename();
                // With autoUnzip, the local name is predicted without ".zip". For example,
                // "photos.zip" is checked as "photos", which is what the unzip step below
                // produces.
                if (autoUnzip && fileNameOverride.endsWith(".zip")) {
                    fileNameOverride = fileNameOverride.substring(0, fileNameOverride.lastIndexOf("."));
                }
            }
            if (new File(destinationFolderArg, fileNameOverride).exists()) {
                int reply = JOptionPane.showConfirmDialog(null, "This file already exists. Are you sure you want to overwrite it?", "Overwrite Existing File?", JOptionPane.YES_NO_OPTION);
                // showConfirmDialog returns 0 for YES_OPTION. Any other answer, including closing
                // the dialog, aborts the download with an IOException.
                if (reply!=0) {
                    throw new IOException("User cancelled save dialog.");
                }
            }
        }
        File result = downloadToTmpDir(folderPath, parameters, showProgress, nativeFrame);
        boolean deleteZipFileAfterMove = false;
        // The cached file is copied rather than moved, so the cache copy stays in place for later
        // If-Modified-Since checks. The copy gets the cache file's timestamp.
        if (result != null && destinationFolderArg != null) {
            if (!destinationFolderArg.exists() && !destinationFolderArg.mkdirs()) {
                throw new IllegalStateException("Could not create directory: " + destinationFolderArg);
            }
            deleteZipFileAfterMove = true;

            String fileName = fileNameOverride != null ? fileNameOverride : result.getName();
            File userSpecified = new File(destinationFolderArg, fileName);
            log.info("Copying files from " + result.getAbsolutePath() + " to " + userSpecified.getAbsolutePath());
            IOUtils.copyFile(result, userSpecified);
            userSpecified.setLastModified(result.lastModified());
            result  = userSpecified;
        }

        // The isAutozip check costs another metadata request. When downloadToTmpDir has already
        // extracted an auto-zipped response, result is the extracted file and this block runs only
        // if that name still ends in ".zip".
        if (autoUnzip && result != null && result.getName().endsWith(".zip") && getResourceInfo(folderPath).isAutozip()) {
            try {
                File destDir = result.getParentFile();
                ZipExtractor extractor = new ZipExtractor();
                log.log(Level.INFO,"Unzipping files from " + result + " to " + destDir);
                ZipInputStream zipStream = new ZipInputStream(new FileInputStream(result));
                try {
                    File[] zipContents = extractor.extractZip(zipStream, destDir);
                    // The zip is deleted only when it was copied to the destination. The cached
                    // original stays for the cache.
                    if (deleteZipFileAfterMove) {
                        result.delete();
                    }
                    // A single extracted entry becomes the result itself. Several entries are
                    // gathered into a folder named after the archive, for example "photos.zip"
                    // into "photos". Same-named entries already in that folder are replaced.
                    if (zipContents.length == 1) {
                        result = zipContents[0];
                    } else {
                        String folderName = result.getName();
                        int zipIndex = folderName.lastIndexOf(".zip");
                        if (zipIndex!=-1){
                            folderName = folderName.substring(0,zipIndex);
                        }
                        result = new File(destDir, folderName);
                        if(result.mkdirs()||result.exists()) {
                            for(File zipContent : zipContents) {
                                File dest = new File(result, zipContent.getName());
                                IOUtils.deleteRecursive(dest);

                                zipContent.renameTo(dest);
                            }
                        }
                    }
                } finally {
                    zipStream.close();
                }
            } catch (Exception e) {
                log.log(Level.SEVERE,"Unable to unzip autozipped files",e);
            }
        }
        return result;
    }


    /**
     * Downloads into a per-path cache folder and skips the transfer when the cached copy is still
     * current. Returns the cached or freshly downloaded file, or null when the server reports no
     * filename.
     */
    public File downloadToTmpDir(String folderPath, DownloadParameters parameters, boolean showProgress, Component nativeFrame)
            throws IOException, UnlicensedException
    {
        File tmpDir = getTmpDir();
        File destinationFolder = new File(tmpDir, folderPath.replace("*", "").replace(":", "").replace('/', File.separatorChar));
        int width = parameters.getWidth() == null ? 0 : parameters.getWidth();
        int height = parameters.getHeight() == null ? 0 : parameters.getHeight();
        int resolution = parameters.getResolution() == null ? 0 : parameters.getResolution();
        int page = parameters.getPage() == null ? 0 : parameters.getPage();
        // Scaled variants get their own subfolder so they are cached apart from the original. For
        // example, width 200, height 0, resolution 72, page 3 with zoom gives "200x@72p3z". Page 1
        // adds nothing to the name.
        if (width > 0 || height > 0) {
            String widthString = width == 0 ? "" : "" + width;
            String heightString = height == 0 ? "" : "" + height;
            String resolutionString = resolution == 0 ? "" : "@" + resolution;
            String pageString = page <= 1 ? "" : "p" + page;
            String zoomString =  parameters.isZoom() ? "z" : "";
            destinationFolder = new File(destinationFolder, widthString + "x" + heightString + resolutionString + pageString + zoomString);
        }
        if (!destinationFolder.exists() && !destinationFolder.mkdirs()) {
            throw new IllegalStateException("Could not create directory: " + destinationFolder);
        }
        URL rawDataURL =rawDataUrlForFolderPath(folderPath, parameters);
        HttpURLConnection urlConnection = getUrlConnection(rawDataURL);
        urlConnection.setRequestMethod("GET");
        // Each cache folder holds at most one data file, and its timestamp is the server's
        // Last-Modified time. It is sent as If-Modified-Since so the server can answer 304.
        final File existingFile = getResourceFileInDirectory(destinationFolder);
        File result = null;
        if(existingFile != null && existingFile.exists()) {
            result = existingFile;
            Date modDate = new Date(existingFile.lastModified());
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            urlConnection.setRequestProperty("If-Modified-Since",
                                             format.format(modDate));
        }
        final int statusCode = urlConnection.getResponseCode();
        readSetCookieHeader(urlConnection.getHeaderField("Set-Cookie"));
        // 304 returns the cached file untouched. 404 raises FileNotFoundException. 200 and 204 are
        // processed below. Every other status goes to the validation in the final else.
        if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // no modifications were made, the existing file is still good
            log.log(Level.FINE, "Cached file for " + rawDataURL + " is up-to-date, returning from cache: " + existingFile);
            return existingFile;
        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            //File was removed from the server.
            throw new FileNotFoundException("No such folderPath on SuperContainer server: " + folderPath);
        } else if(statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            SCResourceInfo info = _resourceInfoFromHeaders(rawDataURL.getPath(), urlConnection, new MetadataFlags());
            // A successful reply without a filename is taken to mean the resource is gone. The
            // stale cached copy is deleted and null is returned.
            if (info == null || info.getFilename()==null) {
                if (existingFile!=null && existingFile.exists()) {
                    //file was removed from server, delete local copy.
                    log.log(Level.INFO,"File " + existingFile + " was removed from the SuperContainer server.  Deleting local copy.");
                    existingFile.delete();
                }
                return null;
            }
            // The name from Content-Disposition is preferred. Whichever name is used must resolve
            // inside the cache folder.
            final File fileToDownloadTo = _calculateFileToDownloadTo(destinationFolder, urlConnection, info.getFilename());
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (showProgress) {
                    log.log(Level.FINE,"Downloading " + rawDataURL + " to " + fileToDownloadTo);
                    InputStreamRangeModel rangeModelStream = new InputStreamRangeModel(urlConnection.getInputStream());
                    final InterruptibleInputStream is = new InterruptibleInputStream(rangeModelStream);
                    final FMProgressDialog dialog = new FMProgressDialog(nativeFrame, "Downloading") {
                        public void onCancel()
                        {
                            is.interrupt();
                        }
                    };
                    try {
                        // Integer.parseInt fails on a missing or non-numeric Content-Length, and
                        // the dialog then switches to an indeterminate bar instead of showing a
                        // percentage.
                        rangeModelStream.setMaximum(Integer.parseInt(urlConnection.getHeaderField("Content-Length")));
                        dialog.setRangeModel(rangeModelStream);
                    } catch(Exception e) {
                        log.log(Level.WARNING,"Unable to get content-length of file");
                        dialog.setIndeterminate(true);
                    }

                    // Same hand-off as in the upload: the worker stores an IOException for this
                    // thread and closes the dialog on the EDT through invokeLater.
                    final IOException[] ioe = new IOException[1];
                    Runnable r = new Runnable() {
                        public void run()
                        {
                            try {
                                try {
                                    writeDataToOutputAndCleanup(existingFile, fileToDownloadTo, is);
                                } catch (IOException e) {
                                    ioe[0] = e;
                                }
                            } finally {
                                EventQueue.invokeLater(new Runnable() {
                                    public void run() {
                                        dialog.close();
                                    }
                                });
                            }
                        }
                    };
                    Thread downloadThread = new Thread(r);
                    downloadThread.start();
                    try {
                        // only show the dialog if the thread is alive after 200 ms
                        downloadThread.join(200);
                        if (downloadThread.isAlive()) {
                            dialog.showDialog(nativeFrame);
                        }
                    } catch (InterruptedException e) {
                        // interrupted while waiting, stop the download thread
                        downloadThread.interrupt();
                    }
                    // A failure from the worker, including a cancel that interrupted the stream,
                    // is rethrown here. writeDataToOutputAndCleanup has already removed the
                    // partial file.
                    if (ioe[0] != null) {
                        throw ioe[0];
                    }
                } else {
                    InputStream is = urlConnection.getInputStream();
                    writeDataToOutputAndCleanup(existingFile, fileToDownloadTo, is);
                }
            } else {
                // create a new but empty file to set the last modified on
                fileToDownloadTo.createNewFile();
                if (existingFile!= null && !fileToDownloadTo.equals(existingFile)) {
                    existingFile.delete();
                }
            }
            result = fileToDownloadTo;
            // When the server flags an auto-zipped response, the archive is extracted into the
            // cache folder, the zip is deleted and the first extracted entry becomes the result.
            if (urlConnection.getHeaderField("X-SuperContainer-AutoZip") != null) {
                log.log(Level.INFO, "Unzipping auto-zipped file");
                File unzippedDir = result.getParentFile();
                ZipInputStream autoZipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(result)));
                File[] unzippedFiles;
                try {
                    unzippedFiles = new ZipExtractor().extractZip(
                            autoZipStream,
                            unzippedDir
                    );
                } finally {
                    autoZipStream.close();
                }
                if (!result.delete()) {
                    throw new IOException("Could not delete temporary zip file " + result);
                }
                result = unzippedFiles[0];
            }
            String lastModifiedHeader = urlConnection.getHeaderField("Last-Modified");
            if (lastModifiedHeader == null) {
                // The timestamp is needed for later If-Modified-Since requests, so a response
                // without it fails the call instead of leaving an unstamped cache entry.
                throw new IllegalStateException("Server did not include a 'Last-Modified' header in the response; cannot proceed");
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                Date parsedDate = format.parse(lastModifiedHeader);
                // The server time is stamped onto the cached file. The next request then sends the
                // same date back, and an unchanged resource gets a 304 reply.
                result.setLastModified(parsedDate.getTime());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            // Registered here so that clearLocalCache and shutdown remove it.
            filesToDelete.add(result);
        } else {
            try {
                // Validation throws for error codes. Success codes such as 201 or 302 pass, and
                // the method then returns null or the cached file without downloading anything.
                validateVersionAndResponseCode(getHeaderMap(urlConnection), urlConnection.getResponseCode());
            } catch (IOExceptionWithHttpCode e) {
                log.info(rawDataURL.toExternalForm());
                throw e;
            }
        }
        return result;
    }

    /**
     * Picks the local file name from Content-Disposition when present. Any failure, including a
     * name that escapes the folder, falls back to the server filename. That fallback is checked by
     * fileInFolder as well, and its exception is not caught.
     */
    private File _calculateFileToDownloadTo(File destinationFolder, HttpURLConnection connection, String filename)
    {
        String contentDispositionHeader = connection.getHeaderField("Content-Disposition");
        File fileToDownloadTo;
        if (contentDispositionHeader != null) {
            try {
                if (contentDispositionHeader.contains("''")) {
                    // extended form: filename*=charset''encoded-name
                    contentDispositionHeader = contentDispositionHeader.substring(contentDispositionHeader.indexOf("''") + 2);
                } else {
                    // For example, 'attachment; filename="a%20b.jpg"' yields "a%20b.jpg": the text
                    // after the opening quote, without the final character.
                    if (contentDispositionHeader.indexOf("filename=\"") == -1) {
                        throw new IllegalArgumentException("No quoted filename in " + contentDispositionHeader);
                    }
                    contentDispositionHeader = contentDispositionHeader.substring(contentDispositionHeader.indexOf("filename=\"") + 10,
                                                                                  contentDispositionHeader.length() - 1);
                }
                // URLDecoder turns %XX sequences and '+' into characters. For example, "a%20b.jpg"
                // becomes "a b.jpg".
                fileToDownloadTo = fileInFolder(destinationFolder, URLDecoder.decode(contentDispositionHeader, "UTF-8"));
            } catch (Exception e) {
                fileToDownloadTo = fileInFolder(destinationFolder, filename);
                log.log(Level.WARNING, "Could not calculate filename from content-disposition header value " + contentDispositionHeader
                                       + ", new download file is " + fileToDownloadTo);
            }
        } else {
            fileToDownloadTo = fileInFolder(destinationFolder, filename);
        }
        return fileToDownloadTo;
    }

    /**
     * Accepts a name only if its canonical path lies inside the folder. For example, "../x" under
     * "/tmp/a" is rejected.
     */
    private static File fileInFolder(File folder, String name)
    {
        File file = new File(folder, name);
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that a sibling such as "/tmp/ab" cannot pass a prefix
            // check against "/tmp/a".
            if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                throw new IllegalArgumentException("File name " + name + " is outside of " + folder);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not resolve file name " + name, e);
        }
        return file;
    }

    /**
     * Streams the body to disk in 8 KB chunks. On failure the partial file is deleted. On success
     * a cached file under a different name is deleted; a file under the same name has already been
     * overwritten.
     */
    private void writeDataToOutputAndCleanup(File existingFile, File fileToDownloadTo, InputStream is)
            throws IOException
    {
        FileOutputStream fout = new FileOutputStream(fileToDownloadTo);
        boolean success = false;
        try {
            IOUtils.writeInputToOutput(is, fout, 8192);
            success = true;
        } finally {
            fout.close();
            is.close();
            if (!success) {
                fileToDownloadTo.delete();
            } else if (existingFile != null && !fileToDownloadTo.equals(existingFile)) {
                existingFile.delete();
            }
        }
    }

    /**
     * The cache folder must already exist, because listFiles returns null for a missing folder.
     * The caller creates the folder before calling this.
     */
    private File getResourceFileInDirectory(File destinationFolder)
    {
        File[] files = destinationFolder.listFiles(FILE_FILTER);
        // The order returned by listFiles is not specified, so with several files the one reported
        // as first is arbitrary.
        if (files.length > 1) {
            log.log(Level.WARNING, "There is more than one data file in the directory " + destinationFolder + ".  Using the first file.");
        }
        return files.length == 0 ? null : files[0];
    }

    /**
     * Resolves a server folder path against a locally mounted share: macPath on Mac, winPath with
     * '/' turned into '\' on Windows. Every other operating system is rejected, and the base and
     * the resulting folder must both exist.
     */
    File getPathToFolderOnServer(String macPath, String winPath, String folderPath) throws IOException
    {
        String osName = System.getProperty("os.name");
        File baseDir;
        if (osName.contains("Mac")) {
            if (macPath == null) {
                throw new NullPointerException("macPath must not be empty in SCGetFolderURL.");
            }
            baseDir = new File(macPath);
        } else if (osName.contains("Windows")) {
            if (winPath == null) {
                throw new NullPointerException("winPath must not be empty in SCGetFolderURL.");
            }
            baseDir = new File(winPath);
            folderPath = folderPath.replace('/', File.separatorChar);
        } else {
            throw new IllegalArgumentException("This feature is not available on this operating system: " + osName);
        }
        if (!baseDir.exists()) {
            throw new IOException("Base directory does not exist or is not set correctly");
        }
        if (folderPath == null) {
            throw new IOException("Folder directory is not set");
        }
        File folderDir = new File(baseDir, folderPath);
        if (!folderDir.exists()) {
            throw new IOException("Folder directory does not exist or is not set correctly");
        }
        return folderDir;
    }

    public void shutdown()
    {
        // The boolean result of clearLocalCache is ignored here.
        clearLocalCache();
    }

    /**
     * Asks the server to copy a resource with a GET carrying "copyto" and an optional new
     * filename. It then confirms that the copy exists with a metadata request.
     */
    public void copy(String folderPath, String destinationPath, String filename) throws IOException, UnlicensedException
    {
        log.log(Level.FINE, "Copying " + folderPath + "to " + destinationPath);
        if (isURL(destinationPath)) {
            throw new IllegalArgumentException("newFolderPath can not be a URL it must be a path on the same SuperContainer server");
        }
        String urlString;
        if (isURL(folderPath)) {
            // Only the source may be a full URL. The destination is always a server path, and a
            // URL there is rejected above.
            urlString = urlEncodeURL(folderPath) + "?copyto=" + urlEncodePath(destinationPath)
                        + (filename != null ? "&filename=" + urlEncodeTextValue(filename) : "");
        } else {
            validateBaseUrl();
            if (filename != null) {
                urlString = contextBase + servletPath + urlEncodePath(folderPath) + "?copyto=" + urlEncodePath(destinationPath)
                            + "&filename=" + urlEncodeTextValue(filename);
            } else {
                urlString = contextBase + servletPath + urlEncodePath(folderPath) + "?copyto=" + urlEncodePath(destinationPath);
            }
        }
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestMethod("GET");
        int responseCode = urlConnection.getResponseCode();
        try {
            validateVersionAndResponseCode(getHeaderMap(urlConnection), responseCode);
        } catch (IOExceptionWithHttpCode e) {
            log.info(url.toExternalForm());
            throw e;
        }
        // verify that the copy exists at the destination
        SCResourceInfo scResourceInfo;
        if (isURL(folderPath)) {
            String base = folderPath.substring(0, folderPath.indexOf("SuperContainer"));
            scResourceInfo = getResourceInfo(base + "SuperContainer/Files"
                                             + (destinationPath.startsWith("/") ? destinationPath : "/" + destinationPath));
        } else {
            scResourceInfo = getResourceInfo(destinationPath);
        }
        // A null result means the server returned no filename for the destination, so the copy is
        // reported as failed.
        if (scResourceInfo == null) {
            throw new RuntimeException("The old file was not successfully copied. Ensure that you are running SuperContainer server version 1.73 or higher.");
        }
    }

    /**
     * Same request shape as copy, but with "moveto" and without checking the destination
     * afterwards.
     */
    public void move(String oldFolderPath, String newFolderPath, String filename) throws IOException, UnlicensedException
    {
        log.log(Level.FINE, "Moving " + oldFolderPath + " to " + newFolderPath);
        if (isURL(newFolderPath)) {
            throw new IllegalArgumentException("newFolderPath can not be a URL it must be a path on the same SuperContainer server");
        }
        String urlString;
        if (isURL(oldFolderPath)) {
            urlString = urlEncodeURL(oldFolderPath) + "?moveto=" + urlEncodePath(newFolderPath)
                        + (filename != null ? "&filename=" + urlEncodeTextValue(filename) : "");
        } else {
            validateBaseUrl();
            if (filename != null) {
                urlString = contextBase + servletPath + urlEncodePath(oldFolderPath) + "?moveto=" + urlEncodePath(newFolderPath)
                            + "&filename=" + urlEncodeTextValue(filename);
            } else {
                urlString = contextBase + servletPath + urlEncodePath(oldFolderPath) + "?moveto=" + urlEncodePath(newFolderPath);
            }
        }
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestMethod("GET");
        int responseCode = urlConnection.getResponseCode();
        try {
            validateVersionAndResponseCode(getHeaderMap(urlConnection), responseCode);
        } catch (IOExceptionWithHttpCode e) {
            log.info(url.toExternalForm());
            throw e;
        }
    }

    public void moveLocal(File sourceFile, File destinationFile) throws IOException
    {
        if (!sourceFile.exists()) {
            throw new FileNotFoundException("File " + sourceFile.getAbsolutePath() + " does not exists");
        }
        if (destinationFile.exists()) {
            throw new IOException("Did not move source file " + sourceFile.getAbsolutePath() + "; destination file "
                                  + destinationFile.getAbsolutePath() + " already exists.");
        }
        if (!sourceFile.canRead()) {
            throw new FileNotFoundException("Can not read file " + sourceFile);
        }
        File parentDir = destinationFile.getParentFile();
        // Missing parent directories are created before the write-access check.
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Could not create destination directory '" + parentDir + "'");
        }
        if (!parentDir.canWrite()) {
            throw new IOException("You do not have write access to " + parentDir.getAbsolutePath());
        }
        if (sourceFile.isDirectory() && destinationFile.isFile()) {
            throw new IOException("You can not write directory " + sourceFile.getAbsolutePath() + "to file "
                                  + destinationFile.getAbsolutePath());
        }
        if (destinationFile.isDirectory()) {
            IOUtils.moveFile(sourceFile, new File(destinationFile, sourceFile.getName()));
        } else {
            IOUtils.moveFile(sourceFile, destinationFile);
        }
    }

    public File chooseFile(Component nativeFrame, File initialDir, int fileSelectionMode, String title)
    {
        return chooseFile(nativeFrame, new FileChooserOptions(initialDir, fileSelectionMode, title));
    }

    /**
     * Shows a native AWT FileDialog when the options allow it and the platform supports the
     * requested mode, otherwise a Swing chooser. Returns the selected file or null on cancel, and
     * stores the parent folder as the last used directory.
     */
    public File chooseFile(Component nativeFrame, FileChooserOptions options)
    {
        if (options == null) {
            options = new FileChooserOptions();
        }
        log.log(Level.FINE, "Showing file chooser dialog");
        String os = System.getProperty("os.version");
        boolean isMac = System.getProperty("os.name").startsWith("Mac");
        // The native dialog is turned off for OS X before 10.5, for the mixed
        // files-and-directories mode, and for directory-only mode outside the Mac.
        if (options.isUseNative()) {
            if (isMac && (os == null || os.startsWith("10.4.") || os.startsWith("10.3.") || os.startsWith("10.2.")
                          || os.startsWith("10.1."))) {
                log.log(Level.WARNING, "Native file dialog disabled for OS X prior to 10.5 due to stability problems");
                options.setUseNative(false);
            } else if (options.getFileSelectionMode() == JFileChooser.FILES_AND_DIRECTORIES) {
                log.log(Level.WARNING, "Native file dialog disabled, as it does not support selecting both files and directories");
                options.setUseNative(false);
            } else if (!isMac && options.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
                log.log(Level.WARNING, "Native file dialog disabled, as windows native dialog does not support selecting directories");
                options.setUseNative(false);
            }
        }
        if (options.isUseNative()) {
            String oldPropValue = null;
            FileDialog dialog;
            try {
                if (isMac) {
                    // The Mac AWT dialog picks folders when this system property is "true". Its
                    // previous value is saved so that finally can put it back.
                    oldPropValue = System.getProperty("apple.awt.fileDialogForDirectories");
                    System.setProperty("apple.awt.fileDialogForDirectories",
                                       String.valueOf(options.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY));
                }
                Frame frame = JOptionPane.getFrameForComponent(nativeFrame);
                dialog = options.getTitle() == null ? new FileDialog(frame) : new FileDialog(frame, options.getTitle());
                if (options.getInitialDir() != null) {
                    dialog.setDirectory(options.getInitialDir().getAbsolutePath());
                }
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
            } finally {
                // restore the previous value of the mac directory dialog property
                if (isMac) {
                    if (oldPropValue != null) {
                        System.setProperty("apple.awt.fileDialogForDirectories", oldPropValue);
                    } else {
                        // When the property was not set before, it is removed rather than set, so
                        // other dialogs see the same state as before this call.
                        System.getProperties().remove("apple.awt.fileDialogForDirectories");
                    }
                }
            }
            if (dialog.getFile() == null) {
                return null;
            }
            // getDirectory is concatenated with the file name directly. The directory string it
            // returns is expected to end with a separator.
            File result = new File(dialog.getDirectory() + dialog.getFile());
            SCPluginModelPrefs.setLastDir(result.getParentFile());
            return result;
        }
        JFileChooser chooser;
        if (options.getInitialDir() != null) {
            // The options constructor is used only with a non-null initial directory, because it
            // dereferences getInitialDir.
            chooser = new CenteredFileChooser(options);
        } else {
            chooser = new CenteredFileChooser();
        }
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(options.getFileSelectionMode());
        if (options.getTitle() != null) {
            chooser.setDialogTitle(options.getTitle());
        }
        int choice = chooser.showDialog(nativeFrame, null);
        if (choice == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            File file = chooser.getSelectedFile();
            SCPluginModelPrefs.setLastDir(file.getParentFile());
            return file;
        }
        return null;
    }

    public void setAllowSelfSignedSSL(boolean allowSelfSignedSSL)
    {
        this.allowSelfSignedSSL = allowSelfSignedSSL;
    }

    /**
     * Null-safe equality used to compare credentials. Two nulls are equal, and null never equals a
     * non-null value.
     */
    private static boolean objectsAreEqual(Object obj1, Object obj2)
    {
        if (obj1 == null) {
            return obj2 == null;
        }
        return obj1.equals(obj2);
    }

    private static class CenteredFileChooser extends JFileChooser
    {
        public CenteredFileChooser()
        {
        }

        public CenteredFileChooser(FileChooserOptions options)
        {
            super(options.getInitialDir().getAbsolutePath());
        }

        /**
         * Without this, a dialog created for a hidden or zero-size parent would be placed next to
         * it rather than in the middle of the screen.
         */
        protected JDialog createDialog(Component parent) throws HeadlessException
        {
            JDialog result = super.createDialog(parent);
            // center on screen when the parent has no visible size
            if (parent == null || parent.getWidth() == 0 || parent.getHeight() == 0) {
                result.setLocationRelativeTo(null);
            }
            return result;
        }
    }
}
