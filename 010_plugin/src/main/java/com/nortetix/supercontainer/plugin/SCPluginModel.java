/*
 * Client for a remote file server reached over HTTP. It uploads local files, folders or streams,
 * downloads server resources into a per-user local cache, reads resource metadata from response
 * headers, and asks the server to delete, copy or move resources. setBaseUrl must succeed before
 * any call that takes a plain folder path: it stores the base URL and credentials or session id,
 * derives contextBase and servletPath, and verifies the server with one request. Every request is
 * opened through getUrlConnection, which adds auth, cookie and optional relaxed TLS settings.
 * Requests other than raw downloads check status and version through
 * validateVersionAndResponseCode. Downloads are recorded in filesToDelete so that clearLocalCache
 * and shutdown can remove them, and a few helpers handle local files and file choosers.
 */
package com.nortetix.supercontainer.plugin;

import com.nortetix.io.IOUtils;
import com.nortetix.io.InterruptibleInputStream;
import com.nortetix.io.ZipCreator;
import com.nortetix.io.ZipExtractor;
import com.nortetix.swing.FMProgressDialog;
import com.nortetix.swing.InputStreamRangeModel;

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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * One instance holds the connection settings shared by every request method; worker threads
 * started for progress dialogs read these fields while the caller waits.
 */
public class SCPluginModel {
    static final byte LICENSE_VERSION = 2;

    private static final Logger log = Logger.getLogger(SCPluginModel.class.getName());

    // use the name of the user together with the temp dir so there are no conflicts between users
    // if more than one user logs into the same machine
    private final String userId = System.getProperty("user.name", String.valueOf(Math.random()));


    /**
     * Accepts only visible non-directory entries, so getResourceFileInDirectory finds the single
     * cached data file and skips size-variant subfolders such as "200x".
     */
    private static final FileFilter FILE_FILTER = new FileFilter() {
        public boolean accept(File pathname) {
            return !pathname.isHidden() && !pathname.isDirectory();
        }
    };

    /**
     * Base URL with no trailing slash, set only after setBaseUrl accepts its shape and reset to
     * null when verification fails; while null, validateBaseUrl rejects every folder-path call.
     */
    private String superContainerBase;
    private String username;
    private String password;
    /**
     * When non-null, getUrlConnection sends it as the JSESSIONID cookie on every request; the
     * two-argument setBaseUrl sets it and the credential form leaves it as it is.
     */
    private String sessionId;
    /**
     * Either "/Files/" or "/SingleFile/", chosen by setBaseUrl; it ends in a slash, so a folder
     * path with no leading slash is appended directly after it.
     */
    private String servletPath;
    /**
     * Every file returned by a completed downloadToTmpDir is added here; clearLocalCache deletes
     * each entry recursively.
     */
    private Set<File> filesToDelete = new HashSet<>();
    private String contextBase;

    /**
     * Compared with String.compareTo, so the check is lexicographic: "1.4" is rejected while "1.5"
     * and "2.0" pass.
     */
    private static final String MINIMUM_SUPERCONTAINER_VERSION = "1.5";
    /**
     * When true, getUrlConnection hands each HTTPS connection to TrustModifier before any request
     * is sent.
     */
    private boolean allowSelfSignedSSL = false;

    /**
     * Builds the raw-data URL for a download and adds only positive size, resolution and page
     * values, so null and 0 both mean "not requested". Example: width 200, height null, page 3 and
     * no zoom on folder path "a/b" give
     * ".../RawData/a/b?width=200&page=3&doNotDownloadNonImage=true".
     */
    private URL rawDataUrlForFolderPath(String folderPath, DownloadParameters parameters) throws MalformedURLException {
        int width = parameters.getWidth() == null ? 0 : parameters.getWidth();
        int height = parameters.getHeight() == null ? 0 : parameters.getHeight();
        int resolution = parameters.getResolution() == null ? 0 : parameters.getResolution();
        int page = parameters.getPage() == null ? 0 : parameters.getPage();
        StringBuilder actualUrl = new StringBuilder(folderPath.length() + 40);

        actualUrl.append(getRawDataUrl(folderPath));
        // The first appended parameter takes '?' and every later one takes '&';
        // doNotDownloadNonImage is always appended last, so the URL always carries a query.
        char delim = '?';
        if(width > 0) {
            actualUrl.append(delim).append("width=").append(width);
            delim = '&';
        }

        if(height > 0) {
            actualUrl.append(delim).append("height=").append(height);
            delim = '&';
        }

        if(resolution > 0) {
            actualUrl.append(delim).append("resolution=").append(resolution);
            delim = '&';
        }

        if(page > 0) {
            actualUrl.append(delim).append("page=").append(page);
            delim = '&';
        }

        if(parameters.isZoom()) {
            actualUrl.append(delim).append("style=zoom");
            delim = '&';
        }

        actualUrl.append(delim).append("doNotDownloadNonImage=true");

        return new URL(actualUrl.toString());
    }

    /**
     * Guards every branch that builds a URL from a folder path, because contextBase and
     * servletPath are only meaningful after setBaseUrl has succeeded.
     */
    private void validateBaseUrl() {
        if(superContainerBase == null) {
            throw new NullPointerException("You must call SCSetBaseURL before calling this function.");
        }
    }

    /**
     * Uploads a stream of exactly length bytes as fileName under folderPath. With showProgress the
     * caller must be on the EDT: the upload runs on a worker thread, and the progress dialog's
     * cancel interrupts the wrapped stream. Without progress the raw stream is uploaded on the
     * calling thread. In both cases the stream is closed by the upload.
     */
    public void setResource(final String folderPath,
                            final String fileName,
                            final InputStream stream,
                            final long length,
                            boolean showProgress,
                            Component parent,
                            @Nullable Map headers) throws IOException, UnlicensedException {
        log.log(Level.FINER, "Uploading {0} to {1} with headers {2}", new Object[] {fileName, folderPath, headers});

        // The range model reports bytes read against length to the dialog, and the interruptible
        // wrapper lets onCancel stop reads midway; only the progress branch uses these wrappers.
        InputStreamRangeModel rangeModel = new InputStreamRangeModel(stream, length);
        final InterruptibleInputStream interruptible = new InterruptibleInputStream(rangeModel);
        if(showProgress) {
            if(!SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("SCPluginModel#setResource must be called from the EDT");
            }
            final FMProgressDialog fmProgressDialog = new FMProgressDialog(parent, "Uploading File...") {
                @Override
                public void onCancel() {
                    log.log(Level.INFO, "Cancelling upload");
                    interruptible.interrupt();
                }
            };

            fmProgressDialog.setRangeModel(rangeModel);

            // A one-slot array carries the worker's failure back, since the anonymous Runnable can
            // only capture final locals; checked exceptions are wrapped here and unwrapped below
            // so the caller sees the original type.
            final RuntimeException[] uploadException = new RuntimeException[1];
            Thread uploadThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        _uploadFilePart(folderPath, interruptible, length, headers, fileName);
                    }
                    catch(IOException e) {
                        uploadException[0] = new RuntimeException(e);
                    }
                    catch(RuntimeException e) {
                        uploadException[0] = e;
                    } catch (UnlicensedException e) {
                        uploadException[0] = new RuntimeException(e);
                    }
                    finally {
                        // The worker closes the dialog whether the upload succeeded or threw, so
                        // showDialog has something to end it.
                        fmProgressDialog.close();
                    }
                }
            });
            uploadThread.start();
            try {
                // Waits up to 200 ms first, so an upload that finishes quickly never shows the
                // dialog at all.
                uploadThread.join(200);
                if(uploadThread.isAlive()) {
                    fmProgressDialog.showDialog(parent);
                }
            }
            catch (InterruptedException e) {
                // If the EDT itself is interrupted while waiting, the worker is interrupted too
                // and the method goes on to check for a recorded failure.
                uploadThread.interrupt();
            }
            // Restores the original exception: an IOException or UnlicensedException wrapped by
            // the worker is rethrown as itself, and any other RuntimeException is rethrown
            // unchanged.
            if(uploadException[0] != null) {
                if(uploadException[0].getCause() instanceof IOException) {
                    throw (IOException)uploadException[0].getCause();
                } else if (uploadException[0].getCause() instanceof UnlicensedException) {
                    throw (UnlicensedException)uploadException[0].getCause();
                }
                else {
                    throw uploadException[0];
                }
            }
        }
        else {
            // No progress UI, so this path works from any thread and exceptions propagate
            // directly.
            _uploadFilePart(folderPath, stream, length, headers, fileName);
        }
    }

    /**
     * If file is an actual file, this is the same as calling setResource(folderPath, file.getName(), new FileInputStream(file), file.length(), showProgress, parent)
     * If file is a directory, this will zip the folder and upload the zip file.  A pop-up dialog will be created before the zipping process begins.  This dialog will be removed
     * when it is finished zipping
     *
     * @param folderPath
     * @param file
     * @param showProgress
     * @param parent
     */
    public void setResource(String folderPath, File file, boolean showProgress, Component parent) throws IOException, UnlicensedException, NoSuchAlgorithmException, URISyntaxException, KeyManagementException, KeyStoreException {
        // A regular file is streamed as it is, while a directory "photos" is uploaded as
        // "photos.zip"; a path that is neither, such as one that does not exist, does nothing.
        if(file.isFile()) {
            _uploadSingleFile(folderPath, file, showProgress, parent);
        }
        else if(file.isDirectory()) {
            setZipResource(folderPath, file.getName() + ".zip", new File[]{file}, showProgress, parent);
        }
    }

    /**
     * Opens the file and closes the stream in finally, so it is released even if setResource
     * throws before reading it.
     */
    private void _uploadSingleFile(final String folderPath, final File file, boolean showProgress, Component parent) throws IOException, UnlicensedException, NoSuchAlgorithmException, KeyManagementException, URISyntaxException, KeyStoreException {
        final InputStream stream = new FileInputStream(file);
        try {
            setResource(folderPath, file.getName(), stream, file.length(), showProgress, parent, null);
        }
        finally {
            stream.close();
        }
    }
    /**
     * Upload a list of files or directories.  It will create a temporary zip file and upload that file.
     * @param folderPath the target path on the supercontainer server where the upload will be stored
     * @param archiveName the filename to set on the zip
     * @param filesOrDirs
     * @param showProgress
     * @param parent
     * @throws IOException
     * @throws UnlicensedException
     */
    public void setZipResource(final String folderPath, final String archiveName, final File[] filesOrDirs, boolean showProgress, Component parent) throws IOException, UnlicensedException, NoSuchAlgorithmException, KeyManagementException, URISyntaxException, KeyStoreException {
        // A null or empty array returns without creating a temp file or contacting the server.
        if(filesOrDirs == null || filesOrDirs.length == 0) {
            return;
        }

        final ZipCreator zipCreator = new ZipCreator();

        // The archive is written to a temp file first because the upload needs its exact length
        // for fixed-length streaming.
        final File tmpZip = File.createTempFile("SCUpload", ".zip");
        // One ZipOutputStream is shared by every createZip call, so all inputs end up in a single
        // archive.
        final ZipOutputStream zipOutStream = new ZipOutputStream(new FileOutputStream(tmpZip));
        // Stays false until zipping completes, so the finally block deletes a partial archive.
        boolean zipped = false;
        final JDialog zipDialog;
        try {
            // With progress, a modal dialog with an indeterminate bar stays up while a worker
            // thread zips.
            if(showProgress) {
                Frame frame = JOptionPane.getFrameForComponent(parent);
                zipDialog = new JDialog(frame, true);
                Box box = Box.createVerticalBox();
                box.add(new JLabel("Creating zip file to upload..."));
                JProgressBar progressbar = new JProgressBar();
                progressbar.setIndeterminate(true);
                box.add(progressbar);
                zipDialog.getContentPane().add(box);
                zipDialog.pack();
                zipDialog.setLocationRelativeTo(parent);

                final IOException[] zipException = new IOException[1];
                Runnable zipTask = new Runnable() {
                    public void run() {
                        try {
                            // Each input is zipped even if an earlier one failed; only the last
                            // IOException is kept in zipException.
                            for (File filesOrDir : filesOrDirs) {
                                try {
                                    zipCreator.createZip(filesOrDir, zipOutStream);
                                } catch (IOException e) {
                                    zipException[0] = e;
                                }
                            }
                        }
                            finally {
                            // The dialog is disposed on the EDT from the worker's finally, which
                            // releases the blocking setVisible call below even after a failure.
                            EventQueue.invokeLater(new Runnable() {
                                public void run() {
                                    zipDialog.dispose();
                                }
                            });
                        }
                    }
                };

                // The worker must start before setVisible, because showing a modal dialog blocks
                // this thread until the worker's dispose arrives.
                new Thread(zipTask).start();

                zipDialog.setVisible(true);

                // Runs only after the dialog has closed, so the zip worker has finished and its
                // recorded failure is final.
                if(zipException[0] != null) {
                    throw zipException[0];
                }

            }
            else {
                for (File filesOrDir : filesOrDirs) {
                    zipCreator.createZip(filesOrDir, zipOutStream);
                }
            }
            zipped = true;
        }
        finally {
            // Closing finishes the archive before tmpZip.length() is read for the upload.
            zipOutStream.close();
            if(!zipped) {
                tmpZip.delete();
            }
        }


        Properties headers = new Properties();
        // Marks the upload as an archive built by this method; it is passed to setResource as the
        // headers map.
        headers.setProperty("x-supercontainer-autozip", "true");
        final FileInputStream in = new FileInputStream(tmpZip);
        try {
            setResource(folderPath, archiveName, in, tmpZip.length(), showProgress, parent, headers);
        } finally {
            // The temp zip is deleted whether the upload succeeded or failed; a failed delete is
            // only logged.
            boolean didDelete = tmpZip.delete();
            if(!didDelete) {
                log.config("could not delete " + tmpZip.getAbsolutePath());
            }
            in.close();
        }
    }

    /**
     * Deletes every recorded download recursively, logging each failure, and then the whole
     * per-user temp directory. The return value reflects only that last step: true when the
     * directory is absent or was removed.
     */
    public boolean clearLocalCache() {
        log.info("Deleting temp files from cache...");
        for(Object fileToDelete : filesToDelete) {
            File eachFile = (File) fileToDelete;
            if(!IOUtils.deleteRecursive(eachFile)) {
                log.log(Level.SEVERE, "Could not delete " + eachFile);
            }
        }
        log.info("Finished deleting " + filesToDelete.size() + " temp files from cache.");

        File tmpDir = getTmpDir();
        return (!tmpDir.exists() || IOUtils.deleteRecursive(tmpDir));
    }

    /**
     * Cache root under java.io.tmpdir, suffixed with userId so users sharing a machine get
     * separate folders.
     */
    private File getTmpDir() {
        return new File(System.getProperty("java.io.tmpdir"), "supercontainer_downloads_" + userId);
    }

    /**
     * Refuses directories and treats a missing file as already deleted; only a failed delete of an
     * existing file throws.
     */
    public void deleteLocal(File localFile) throws IOException {
        if(localFile.isDirectory()) {
            throw new IOException("Cannot delete directory: '" + localFile.getAbsolutePath() + "'");
        }

        if(localFile.exists()) {
            if(!localFile.delete()) {
                throw new IOException("Could not delete file '" + localFile.getAbsolutePath() + "'");
            }
        }
    }

    /**
     * Rejects a null folder path before any URL is built, then delegates to the PUT upload.
     */
    private void _uploadFilePart(String folderPath, InputStream stream, long length, Map headers, String filename) throws IOException, UnlicensedException {
        if(folderPath == null) {
            throw new NullPointerException("folderPath must not be null.");
        }

        _uploadUsingPUT(folderPath, stream, length, headers, filename);
    }

    /**
     * Any text containing "://" is treated as a complete resource URL; everything else is a folder
     * path relative to the configured base.
     */
    private boolean isURL(String text){
        return text.contains("://");
    }

    void _uploadUsingPUT(String folderPath, InputStream stream, long length, Map headers, String filename) throws IOException, UnlicensedException {
        log.fine("Ignoring headers: " + headers);
        URL url;
        if(isURL(folderPath)){
            url = new URL(folderPath.endsWith("/")? folderPath + filename : folderPath + "/" + filename);
        }
        else{
            validateBaseUrl();
            url = new URL(superContainerBase + "/" + folderPath + "/" + filename);
        }

        // escapeUrl only turns spaces into %20; other characters in folder or file names are sent
        // as they are.
        HttpURLConnection urlConnection = getUrlConnection(new URL(escapeUrl(url)));
        urlConnection.setRequestMethod("PUT");
        // Fixed-length streaming sends the body without buffering it in memory; HttpURLConnection
        // throws an IOException if the bytes written do not match length.
        urlConnection.setFixedLengthStreamingMode(length);

        OutputStream outputStream = urlConnection.getOutputStream();
        try {
            // Copies with a 1 KB buffer, then reads the response code, which completes the request
            // before status and version are checked.
            IOUtils.writeInputToOutput(stream, outputStream, 1024);
            validateVersionAndResponseCode(urlConnection.getHeaderField("X-SuperContainer-Version"), urlConnection.getResponseCode());
        } catch (IOExceptionWithHttpCode e){
            log.info(url.toExternalForm());
            throw e;
        } finally {
            // Both the caller's stream and the request body stream are closed whether or not the
            // upload succeeded.
            stream.close();
            outputStream.close();
        }
    }

    /**
     * Accepts 200, 201 and 302. It maps 402 to UnlicensedException, 401 to
     * InvalidCredentialsException, and 405, 411 and 413 to IOExceptionWithHttpCode with specific
     * messages; every other code gets a generic IOExceptionWithHttpCode. An accepted status must
     * still carry a version header that is at least MINIMUM_SUPERCONTAINER_VERSION.
     */
    private void validateVersionAndResponseCode(String scVersion, int responseCode) throws IOException, UnlicensedException {
        if(!(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
            if(responseCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                throw new UnlicensedException("SuperContainer server is unlicensed, or demo mode has expired.");
            }
            else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new InvalidCredentialsException("Invalid credentials!  The username and/or password passed to the SCSetBaseURL function are incorrect.");
            }
            else if(responseCode == HttpURLConnection.HTTP_BAD_METHOD) {
                throw new IOExceptionWithHttpCode("The specified action was denied by the server", responseCode);
            }
            else if(responseCode == HttpURLConnection.HTTP_LENGTH_REQUIRED) {
                throw new IOExceptionWithHttpCode("The content-length header was missing from the request", responseCode);
            }
            else if(responseCode == HttpURLConnection.HTTP_REQ_TOO_LONG) {
                throw new IOExceptionWithHttpCode("The upload exceeded the maximum allowed size on the server", responseCode);
            }
            //Successful PUT response.  "created"
            else if(responseCode == 201){
            }
            else {
                throw new IOExceptionWithHttpCode("SuperContainer server returned an error code of " + responseCode, responseCode);
            }
        }

        // Reached only for accepted statuses; a response without the version header is rejected
        // even if its status was 200.
        if(scVersion == null) {
            throw new IOException("Missing version header in SuperContainer response. Make sure that it is running, or update to a newer version of SuperContainer!");
        }
        else {
            if(scVersion.compareTo(MINIMUM_SUPERCONTAINER_VERSION) < 0) {
                throw new IOException("SuperContainer server version is " + scVersion + ". Companion plugin requires version " + MINIMUM_SUPERCONTAINER_VERSION + " or higher. Update to a newer version of SuperContainer!");
            }
        }
    }

    /**
     * Deletes with a POST whose query is "delete=1". Folder path "a/b" becomes contextBase +
     * servletPath + "a/b?delete=1"; a full URL gets "/?delete=1" appended.
     */
    public void delete(String folderPath) throws IOException, UnlicensedException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        String urlString;
        if(isURL(folderPath)){
            urlString = new StringBuilder().append(folderPath).append("/").append("?delete=1").toString();
        }
        else{
            validateBaseUrl();
            urlString = contextBase + servletPath + folderPath + "?delete=1";
        }
        log.log(Level.INFO, "Deleting resource: {0}", urlString);
        URL url = new URL(escapeUrl(urlString));
        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestMethod("POST");
        // The request is sent with an empty string as its data before the status is read.
        IOUtils.postDataToUrlConnection("", urlConnection);
        try {
            validateVersionAndResponseCode(urlConnection.getHeaderField("X-SuperContainer-Version"), urlConnection.getResponseCode());
        } catch (IOExceptionWithHttpCode e){
            log.info(url.toExternalForm());
            throw e;
        }
    }

    /**
     * Opens the connection and applies settings shared by every request: relaxed TLS when allowed,
     * input and output enabled, a fixed user-agent, Basic auth when both username and password are
     * set, no caching, and the session cookie when present. Credentials are encoded with the
     * platform default charset.
     */
    private HttpURLConnection getUrlConnection(URL url) throws IOException {
        HttpURLConnection urlConnection;
        urlConnection = (HttpURLConnection)url.openConnection();
        if(allowSelfSignedSSL){
            TrustModifier.relaxHostChecking(urlConnection);
        }
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("user-agent", "SCPluginModel");
        
        if(username != null && password != null) {
            BASE64Encoder enc = new sun.misc.BASE64Encoder();
            String userpassword = username + ":" + password;
            String encodedAuthorization = enc.encode(userpassword.getBytes());
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
        }
        urlConnection.setUseCaches(false);
        if(sessionId != null){
            urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId + "; path=/");
        }
        return urlConnection;
    }

    /**
     * Lists files for upload. A null dir throws, a missing one throws FileNotFoundException, and a
     * plain file comes back as a one-item list. Inside a directory, hidden entries are skipped,
     * folders ending in ".app" are added as single items, and other folders are descended into
     * only when recursive. Example: a.txt, Foo.app/ and sub/b.txt, non-recursive, give [a.txt,
     * Foo.app].
     */
    public List scanDirectory(File dir, final boolean recursive) throws FileNotFoundException {
        if(dir == null) {
            throw new NullPointerException("directory must not be null.");
        }
        if(!dir.exists()){
            throw new FileNotFoundException("Could not find directory: " + dir.toString());
        }

        if(!dir.isDirectory()) {
            return Collections.singletonList(dir);
        }
        final List<File> result = new LinkedList<File>();
        FileFilter filter = new FileFilter() {
            public boolean accept(File eachFile) {
                if(!eachFile.isHidden()) {
                    if(eachFile.isDirectory()) {
                        if(isBundle(eachFile)) {
                            result.add(eachFile);
                        }
                        else if(recursive) {
                            // Recursion reuses this same filter on the subfolder, so the same
                            // hidden and bundle rules apply at every depth.
                            eachFile.listFiles(this);
                        }
                    }
                    else {
                        result.add(eachFile);
                    }
                }
                // Always rejects, so listFiles returns nothing useful; the result list is filled
                // as a side effect of the callback.
                return false;
            }

            private boolean isBundle(File eachFile) {
                return eachFile.getName().endsWith(".app");
            }

        };

        dir.listFiles(filter);

        return result;
    }

    /**
     * Uses default metadata flags.
     */
    public SCResourceInfo getResourceInfo(String folderPath) throws IOException, UnlicensedException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        log.config("getResourceInfo: " + folderPath);
        return getResourceInfo(folderPath, new MetadataFlags());
    }

    public String getRawDataUrl(String folderPath){
        if(isURL(folderPath)){
            return folderPath.replaceFirst("/Files/", "/RawData/");
        }
        else{
            validateBaseUrl();
            return contextBase + "/RawData/" + folderPath;
        }
    }

    /**
     * Fetches metadata with a GET whose query carries the md5, dimension and pagecount flags,
     * checks status and version, then builds the result from the response headers. A null result
     * means the server named no file.
     */
    public SCResourceInfo getResourceInfo(String folderPath, MetadataFlags flags) throws IOException, UnlicensedException {
        log.log(Level.FINE,"Getting info for ({0})",folderPath);
        // One leading slash is dropped because servletPath already ends in "/"; "/a/b" and "a/b"
        // map to the same URL.
        if(folderPath.startsWith("/")){
            folderPath = folderPath.substring(1);
        }
        URL url;
        if(isURL(folderPath)){
            url = new URL(escapeUrl(folderPath + "?md5=" + flags.md5 + "&dimension=" + flags.dimension + "&pagecount=" + flags.pageCount));
        }
        else{
            validateBaseUrl();
            url = new URL(escapeUrl(contextBase + servletPath + folderPath + "?md5=" + flags.md5 + "&dimension=" + flags.dimension + "&pagecount=" + flags.pageCount));
        }

        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestMethod("GET");
        urlConnection.getOutputStream();
        try {
            validateVersionAndResponseCode(urlConnection.getHeaderField("X-SuperContainer-Version"), urlConnection.getResponseCode());
        } catch (IOExceptionWithHttpCode e){
            log.info(url.toExternalForm());
            throw e;
        }
        // The URL path is passed along so a filename can be taken from its last segment when no
        // filename header exists.
        return _resourceInfoFromHeaders(url.getPath(), urlConnection, flags);
    }

    /**
     * Flattens the multi-valued header map into one value per name using getHeaderField, which
     * returns the last value when a header repeats. Keys keep the case the server sent.
     */
    private SCResourceInfo _resourceInfoFromHeaders(String url, HttpURLConnection conn, MetadataFlags flags) throws IOException {
        Map<String,String> headers = new HashMap<String, String>();
        Map<String,List<String>> fields = conn.getHeaderFields();
        for(String headerName : fields.keySet()){
            headers.put(headerName, conn.getHeaderField(headerName));
        }
        return resourceInfoFromHeaders(headers, url, flags);
    }

    /**
     * Builds resource info from a header map. The filename comes from the plain header unless the
     * Base64 header decodes as UTF-8, in which case that wins; a decode failure is logged and the
     * plain value kept. A null return means the response describes no file.
     */
    public SCResourceInfo resourceInfoFromHeaders(Map headers, String path, MetadataFlags flags) throws IOException {
        log.finer("Ignoring flags: " + flags);
        log.config("headers: " + headers );

        String filename = (String)headers.get("X-SuperContainer-Filename");
        String encoded = (String)headers.get("X-SuperContainer-Filename-Base64");
        if(encoded != null) {
            try {
                filename = new String(new BASE64Decoder().decodeBuffer(encoded), "UTF-8");
            }
            catch(Throwable e) {
                log.log(Level.WARNING, "Could not convert X-SuperContainer-Filename-Base64 to string", e);
            }
        }
        // Without a filename, only a response carrying the x-amz-request-id header is still
        // accepted: the name is the last path segment, the size is Content-Length and the time is
        // now. Any parse failure returns null.
        if(filename == null) {
            // S3 fallback to path to get filename if filename header is not available
            if(headers.get("x-amz-request-id") != null){
                try {
                    filename = path.substring(path.lastIndexOf('/')+1);
                    long contentLength = Long.parseLong((String)headers.get("Content-Length"));
                    return new SCResourceInfo(headers, filename, contentLength, new Date());
                } catch(Exception e){
                    log.log(Level.WARNING, "Unable to get resource info from headers: " + headers, e);
                    return null;
                }
            }
            return null;
        }

        Date uploadTime;
        String lastModifiedValue = (String) headers.get("Last-Modified");
        // Map lookups are case-sensitive, so both header spellings are tried.
        if(lastModifiedValue == null) {
            lastModifiedValue = (String)headers.get("Last-modified");
        }
        try {
            // 'Mon, 24 Dec 2007 16:40:31 GMT
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            if(lastModifiedValue == null) {
                throw new ParseException("Missing Last-Modified header", 0);
            }
            uploadTime = format.parse(lastModifiedValue);

        } catch (ParseException e) {
            log.log(Level.WARNING, "Could not parse last-modified date of " + lastModifiedValue + " for URL " + path + ", assuming modification took place", e);
            // A missing or unparsable date becomes ten seconds before now, so the resource reads
            // as recently changed.
            uploadTime = new Date(System.currentTimeMillis() - (10 * 1000));
        }


        // Long.parseLong throws NumberFormatException on a null or non-numeric value, so a
        // response with a filename but no size header fails here.
        long contentLength = Long.parseLong((String)headers.get("X-SuperContainer-Filesize"));
        String md5Value = (String)headers.get("X-SuperContainer-MD5");
        String dimensionValue = (String)headers.get("X-SuperContainer-dimension");
        String pageCount = (String)headers.get("X-SuperContainer-pagecount");
        // Page count is converted only when the header is present; otherwise the info carries
        // null.
        return new SCResourceInfo(headers, filename, contentLength, uploadTime, md5Value, dimensionValue, pageCount ==null?null:new Integer(pageCount));
    }

    private String escapeUrl(URL url) {
        String urlString = url.toString();
        return escapeUrl(urlString);
    }

    /**
     * Replaces only spaces, e.g. "a b/c d" becomes "a%20b/c%20d"; other characters pass through
     * unchanged.
     */
    private String escapeUrl(String urlString) {
        return urlString.replaceAll(" ", "%20");

    }

    public String getSuperContainerBase() {
        return superContainerBase;
    }

    public String getSuperContainerBaseParent() {
        return getSuperContainerBase().substring(0, getSuperContainerBase().lastIndexOf('/'));
    }
    
    /**
     * The session id is stored before delegation and stays set even if verification fails;
     * credentials are passed as null, so only the cookie authenticates.
     */
    public void setBaseUrl(String superContainerBase, String sessionId) throws IOException {
        this.sessionId = sessionId;
        setBaseUrl(superContainerBase, null, null);
    }

    /**
     * Sets and verifies the server base URL. A repeat call with the same URL and credentials
     * returns at once; this comparison happens before the trailing slash is trimmed, so "…/Files/"
     * after "…/Files" is verified again. The URL must parse and end in "/Files" or "/SingleFile".
     * Fields are then stored and one verification request is sent; on any failure the base is
     * reset to null and the error is rethrown, wrapped in most cases.
     */
    public void setBaseUrl(String superContainerBase, @Nullable String username, @Nullable String password) throws IOException {
        if(superContainerBase == null) {
            throw new NullPointerException("superContainerBase must not be null.");
        }

        if(superContainerBase.equals(this.superContainerBase) && objectsAreEqual(this.username, username) && objectsAreEqual(this.password, password)) {
            return;
        }

        long startTime = System.currentTimeMillis();

        log.log(Level.INFO, "Setting supercontainer base url to {0}", superContainerBase);

        // Only one trailing slash is removed.
        superContainerBase = trimTrailing(superContainerBase, "/");

        log.log(Level.FINE, "Verifying superContainerBase by getting url contents for " + superContainerBase);

        URL url;
        try{
            url = new URL(superContainerBase);
        } catch(MalformedURLException e){
            throw new MalformedURLException("superContainerUrl '" + superContainerBase + "' is not a valid URL.");
        }
        // The first "/Files" occurrence wins over "/SingleFile"; if neither occurs, filesIndex
        // stays -1 and the shape check below throws.
        int filesIndex = superContainerBase.indexOf("/Files");
        if(filesIndex>-1){
            servletPath = "/Files/";
        } else if (superContainerBase.contains("/SingleFile")){
            filesIndex = superContainerBase.indexOf("/SingleFile");
            servletPath = "/SingleFile/";
        }

        if (filesIndex != -1
                && (superContainerBase.endsWith("/Files")
                    || superContainerBase.endsWith("/SingleFile"))){
            // Fields are assigned before the request because getUrlConnection reads username and
            // password to build the auth header.
            this.superContainerBase = superContainerBase;
            this.username = username;
            this.password = password;
            this.contextBase = superContainerBase.substring(0, filesIndex);


            try {
                log.fine("executing HTTP client method");

                HttpURLConnection urlConnection = getUrlConnection(url);
                urlConnection.setRequestMethod("GET");
                IOUtils.postDataToUrlConnection( "", urlConnection);
                try {
                    validateVersionAndResponseCode(urlConnection.getHeaderField("X-SuperContainer-Version"), urlConnection.getResponseCode());
                } catch (IOExceptionWithHttpCode e){
                    log.info(url.toExternalForm());
                    throw e;
                }
                    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        throw new InvalidCredentialsException("The credentials " + this.username + " / " + this.password + " are incorrect.");
                    }
            }
            catch(SSLHandshakeException e) {
                this.superContainerBase = null; //reset back to null to avoid using an invalid url for future invocations.
                IOException userError = new IOException("Unable to connect to " + superContainerBase + ".  The SSL certificate on this server could not be verified.");
                userError.initCause(e);
                throw userError;
            }
            catch (InvalidCredentialsException e){
                this.superContainerBase = null; //reset back to null to avoid using an invalid url for future invocations.
                throw e;
            }
            catch (IOException e) {
                this.superContainerBase = null; //reset back to null to avoid using an invalid url for future invocations.
                IOException userError = new IOException("Unable to connect to " + superContainerBase + ".  Verify that the port number is correct.  For standalone usage, the default port is 8020.  For tomcat deployment, the default port is 80.");
                userError.initCause(e);
                throw userError;
            }
            catch (Exception e) {
                this.superContainerBase = null; //reset back to null to avoid using an invalid url for future invocations.
                throw new RuntimeException(e);
            }
        } else {
            // A wrongly shaped base throws without touching the stored fields; URL.getPort() gives
            // -1 when the URL has no explicit port.
            throw new RuntimeException("The base URL (" + superContainerBase + ") is configured incorrectly, it should point to the Files directory of your supercontainer server, e.g. 'http://" + url.getHost() + ":" + url.getPort() + "/SuperContainer/Files or 'http://" + url.getHost() + ":" + url.getPort() + "/SuperContainer/SingleFile'");
        }
        log.log(Level.INFO, "Set supercontainer base url in " + (System.currentTimeMillis() - startTime) + " milliseconds");
        
    }

    /**
     * Trim the string to be trimmed from the back of the "original" string
     * @param original
     * @param toTrim
     */
    private String trimTrailing(String original, String toTrim) {
        // Removes a single occurrence of toTrim from the end, e.g. "x//" with "/" gives "x/".
        if(original.endsWith(toTrim)){
            original = original.substring(0, original.length() - toTrim.length());
        }
        return original;
    }

    /**
     * Downloads folderPath using the given image size, resolution and page; see
     * {@link #download(String, File, String, DownloadParameters, boolean, boolean, boolean, Component)}.
     */
    public File download(String folderPath, File destinationFolderArg, String fileNameOverride, int width, int height, int resolution, int page, boolean showProgress, boolean autoUnzip, boolean checkIfFileExists, Component nativeFrame) throws IOException, UnlicensedException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        // Boxes the numeric arguments into DownloadParameters with zoom off.
        return download(folderPath,
                destinationFolderArg,
                fileNameOverride,
                new DownloadParameters(Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(resolution), null, Integer.valueOf(page), false),
                showProgress,
                autoUnzip,
                checkIfFileExists,
                nativeFrame);
    }
    /**
     * Downloads into the cache, then optionally copies to destinationFolderArg and unzips. When
     * checkIfFileExists is set and the JVM is not headless, the target name is resolved first
     * (from server info, without ".zip" when autoUnzip) and the user must confirm overwriting an
     * existing file; declining throws IOException. Returns the cached file when no destination is
     * given, or null when the server names no file.
     */
    public File download(String folderPath, File destinationFolderArg, String fileNameOverride, DownloadParameters parameters, boolean showProgress, boolean autoUnzip, boolean checkIfFileExists, Component nativeFrame) throws IOException, UnlicensedException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        if(folderPath == null) {
            throw new NullPointerException("folderPath must not be null.");
        }

        // strip any query string from folderPath
        int qIndex = folderPath.indexOf('?');
        // Example: "a/b?x=1" becomes "a/b", so the cache folder and requests use the bare path.
        if (qIndex != -1)
            folderPath = folderPath.substring(0, qIndex);

        // Boolean.getBoolean reads the system property "java.awt.headless" and is true only when
        // it equals "true".
        if(checkIfFileExists && !Boolean.getBoolean("java.awt.headless")) {
            if(fileNameOverride == null) {
                SCResourceInfo resourceInfo = getResourceInfo(folderPath);
                if(resourceInfo == null) {
                    throw new FileNotFoundException("No such folderPath on SuperContainer server: " + folderPath);
                }
                fileNameOverride = resourceInfo.getFilename();
                if (autoUnzip && fileNameOverride.endsWith(".zip")) {
                    fileNameOverride = fileNameOverride.substring(0, fileNameOverride.lastIndexOf("."));
                }
            }
            if(new File(destinationFolderArg, fileNameOverride).exists()) {
                int reply = JOptionPane.showConfirmDialog(null, "This file already exists. Are you sure you want to overwrite it?", "Overwrite Existing File?", JOptionPane.YES_NO_OPTION);
                if(reply != JOptionPane.YES_OPTION) {
                    throw new IOException("User cancelled save dialog.");
                }
            }
        }

        // A null result skips both the copy and the unzip, and null is returned.
        File result = downloadToTmpDir(folderPath, parameters, showProgress, nativeFrame);
        boolean deleteZipFileAfterMove = false;
        if(result != null && destinationFolderArg != null) {
            if(!destinationFolderArg.exists() && !destinationFolderArg.mkdirs()) {
                throw new IllegalStateException("Could not create directory: " + destinationFolderArg);
            }
            // Set only when a copy exists outside the cache, so extraction later deletes that
            // copy's zip and never the cached original.
            deleteZipFileAfterMove = true;
            String fileName = fileNameOverride != null ? fileNameOverride : result.getName();
            File userSpecified = new File(destinationFolderArg, fileName);
            log.info("Copying files from " + result.getAbsolutePath() + " to " + userSpecified.getAbsolutePath());
            IOUtils.copyFile(result, userSpecified);
            // The copy keeps the cached file's timestamp, which came from the server's
            // Last-Modified.
            userSpecified.setLastModified(result.lastModified());
            result = userSpecified;
        }


        // Extraction needs the autoUnzip flag, a ".zip" name and the server's autozip marker,
        // which costs a second info request.
        if(autoUnzip && result != null && result.getName().endsWith(".zip") && getResourceInfo(folderPath).isAutozip()) {
            try {
                File destDir = result.getParentFile();
                ZipExtractor extractor = new ZipExtractor();
                log.log(Level.INFO, "Unzipping files from " + result + " to " + destDir);

                ZipInputStream zipStream = new ZipInputStream(new FileInputStream(result));
                try {
                    File[] zipContents = extractor.extractZip(zipStream, destDir);
                    if (deleteZipFileAfterMove)
                        result.delete();
                    // A single extracted entry is returned directly; several entries are moved
                    // into a folder named after the zip, so "pics.zip" gives "pics".
                    if(zipContents.length == 1) {
                        result = zipContents[0];
                    }
                    else {
                        String folderName = result.getName();
                        int zipIndex = folderName.lastIndexOf(".zip");
                        if(zipIndex != -1) {
                            folderName = folderName.substring(0,zipIndex);
                        }
                        result = new File(destDir, folderName);
                        if(result.mkdirs() || result.exists()) {
                            for (File zipContent : zipContents) {
                                File dest = new File(result, zipContent.getName());
                                // Anything already at the target name is deleted first, so
                                // re-downloading replaces earlier extracted copies.
                                IOUtils.deleteRecursive(dest);
                                zipContent.renameTo(dest);
                            }
                        }
                    }
                }
                finally {
                    zipStream.close();
                }
            }
            catch(Exception e) {
                // Extraction failures are only logged, and the method returns the zip file itself.
                log.log(Level.SEVERE, "Unable to unzip autozipped files",e);
            }
        }
        return result;
    }

    /**
     * Downloads into the per-user cache at tmpDir/folderPath, adding a variant folder when a width
     * or height is requested; each folder holds one data file. The cached file's date is sent as
     * If-Modified-Since: 304 returns the cached file, 404 throws FileNotFoundException, and 200 or
     * 204 write a fresh file. A response naming no file deletes the cached copy and returns null.
     * Other statuses go to validateVersionAndResponseCode; when it accepts them, the cached file
     * (or null) is returned without downloading.
     */
    public File downloadToTmpDir(String folderPath, DownloadParameters parameters, boolean showProgress, Component nativeFrame) throws IOException, UnlicensedException {



        File tmpDir = getTmpDir();
        // Slashes become the platform separator, so folder path "a/b" maps to nested folders a
        // then b.
        File destinationFolder = new File(tmpDir, folderPath.replace('/', File.separatorChar));

        int width =parameters.getWidth()==null? 0 : parameters.getWidth();
        int height = parameters.getHeight() ==null? 0 : parameters.getHeight();
        int resolution =parameters.getResolution()==null? 0 : parameters.getResolution();
        int page = parameters.getPage()==null? 0 : parameters.getPage();

        // Variant folder name, e.g. width 200, height 0, resolution 72, page 3, zoom gives
        // "200x@72p3z"; height 300 alone gives "x300".
        if(width > 0 || height > 0) {
            String widthString = width == 0? "" : width + "";
            String heightString = height == 0? "" : height + "";
            String resolutionString = resolution == 0? "" : "@" + resolution;
            // Pages 0 and 1 share a folder, since neither adds a page suffix.
            String pageString = page <= 1? "" : "p" + page;
            String zoomString = parameters.isZoom() ? "z" : "";
            destinationFolder = new File(destinationFolder, widthString + "x" + heightString + resolutionString + pageString + zoomString);
        }
        
        // The folder must exist before getResourceFileInDirectory lists it, because listFiles on a
        // missing folder returns null.
        if(!destinationFolder.exists() && !destinationFolder.mkdirs()) {
            throw new IllegalStateException("Could not create directory: " + destinationFolder);
        }



        URL rawDataURL = rawDataUrlForFolderPath(folderPath, parameters);
        URL url = new URL(escapeUrl(rawDataURL));
        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestMethod("GET");

        File existingFile = getResourceFileInDirectory(destinationFolder);
        File result = null;
        if(existingFile != null && existingFile.exists()) {
            result = existingFile;
            Date modDate = new Date(existingFile.lastModified());
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            // Uses the same pattern and locale that later parse Last-Modified, so the server
            // compares against the time it reported earlier.
            urlConnection.setRequestProperty("If-Modified-Since", format.format(modDate));
            
        }


        // getResourceCode sends the request, so If-Modified-Since had to be set before this point.
        int statusCode = urlConnection.getResponseCode();
        if(statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            log.log(Level.FINE, "Cached file for " + url + " is up-to-date, returning from cache: " + existingFile);
            return existingFile;
        }
        if(statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new FileNotFoundException("No such folderPath on SuperContainer server: " + folderPath);
        }
        else if(!(statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT)) {
            try {
                validateVersionAndResponseCode(urlConnection.getHeaderField("X-SuperContainer-Version"), urlConnection.getResponseCode());
            } catch (IOExceptionWithHttpCode e){
                log.info(url.toExternalForm());
                throw e;
            }
        }
        else {
            SCResourceInfo info = _resourceInfoFromHeaders(url.getPath(), urlConnection, new MetadataFlags());
            // A successful answer that names no file means the resource is gone, so the stale
            // cached copy is removed.
            if(info ==null || info.getFilename() == null) {
                if(existingFile != null && existingFile.exists()) {
                    log.log(Level.INFO, "File " + existingFile + " was removed from the SuperContainer server.  Deleting local copy.");
                    existingFile.delete();
                }
                return null;
            }

            
            // The name comes from Content-Disposition when it yields one, otherwise from the
            // filename header.
            File fileToDownloadTo = _calculateFileToDownloadTo(destinationFolder, urlConnection, info.getFilename());
            result = fileToDownloadTo;

            if(statusCode == HttpURLConnection.HTTP_OK) {
                if(showProgress) {
                    log.log(Level.FINE, "Downloading " + url + " to " + fileToDownloadTo);
                    // Wraps the response body so the dialog can track bytes read and cancel can
                    // stop the reads.
                    InputStreamRangeModel rangeModelStream = new InputStreamRangeModel(urlConnection.getInputStream());
                    final InterruptibleInputStream is = new InterruptibleInputStream(rangeModelStream);

                    final FMProgressDialog dialog = new FMProgressDialog(nativeFrame, "Downloading") {
                        @Override
                        public void onCancel() {
                            is.interrupt();
                        }
                    };

                    try {
                        // Integer.parseInt throws on a missing Content-Length header, which
                        // switches the dialog to indeterminate mode instead.
                        rangeModelStream.setMaximum(Integer.parseInt(urlConnection.getHeaderField("Content-Length")));
                        dialog.setRangeModel(rangeModelStream);
                    }
                    catch(Exception e) {
                        log.log(Level.WARNING, "Unable to get content-length of file");
                        dialog.setIndeterminate(true);
                    }

                    // A one-slot array carries the worker's IOException back to this thread.
                    final IOException[] ioe = new IOException[1];

                    Runnable r = new Runnable() {
                        public void run() {
                            try {
                                writeDataToOutputAndCleanup(existingFile, fileToDownloadTo, is);
                            }
                            catch(IOException e) {
                                ioe[0] = e;
                            } finally {
                                // The dialog is closed on the EDT whether the write succeeded or
                                // failed.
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
                        // Waits up to 200 ms so small downloads finish without a dialog appearing.
                        downloadThread.join(200);
                        if(downloadThread.isAlive()) {
                            dialog.showDialog(nativeFrame);
                        }
                    }
                    catch (InterruptedException e) {
                        downloadThread.interrupt();
                    }
                    // A failure in the worker surfaces here as the original IOException.
                    if(ioe[0] != null) {
                        throw ioe[0];
                    }
                }
                else {
                    InputStream is = urlConnection.getInputStream();
                    writeDataToOutputAndCleanup(existingFile, fileToDownloadTo, is);
                }
            }
            else {
                // A 204 response has no body, so an empty file stands in for the resource, and an
                // older cached file with a different name is removed.
                fileToDownloadTo.createNewFile();
                if(existingFile != null && !fileToDownloadTo.equals(existingFile)) {
                    existingFile.delete();
                }
            }

            result = fileToDownloadTo;

            // An auto-zipped response is extracted into the same folder, the archive is deleted,
            // and the first extracted entry becomes the result.
            if(urlConnection.getHeaderField("X-SuperContainer-AutoZip") != null) {
                log.log(Level.INFO, "Unzipping auto-zipped file");
                File unzippedDir = result.getParentFile();
                ZipInputStream autoZipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(result)));
                File[] files1;
                try {
                    files1 = new ZipExtractor().extractZip(autoZipStream, unzippedDir);
                }
                finally {
                    autoZipStream.close();
                }

                if(!result.delete()) {
                    throw new IOException("Could not delete temporary zip file " + result);
                }
                result = files1[0];
            }
            // A missing Last-Modified throws IllegalStateException even though the file has
            // already been written to disk.
            String lastModifiedHeader = urlConnection.getHeaderField("Last-Modified");
            if(lastModifiedHeader == null) {
                throw new IllegalStateException("Server did not include a 'Last-Modified' header in the response; cannot proceed");
            }
            else {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    Date parsedDate = format.parse(lastModifiedHeader);
                    // Giving the file the server's timestamp makes the next If-Modified-Since
                    // report exactly what the server sent.
                    result.setLastModified(parsedDate.getTime());
                }
                catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }

            // Recorded so clearLocalCache and shutdown remove it later.
            filesToDelete.add(result);
        }



        return result;
    }

    /**
     * Takes the text between the first and last double quote of Content-Disposition and keeps only
     * its last name segment, so 'attachment; filename="dir/a b.pdf"' gives "a b.pdf" inside
     * destinationFolder. A header without quotes makes substring(0, -1) throw, and the filename
     * argument is used instead.
     */
    private File _calculateFileToDownloadTo(File destinationFolder, HttpURLConnection connection, String filename) {
        File fileToDownloadTo;
        String contentDispositionHeader = connection.getHeaderField("Content-Disposition");
        if(contentDispositionHeader != null) {
            try {
                contentDispositionHeader = contentDispositionHeader.substring(contentDispositionHeader.indexOf('"') + 1, contentDispositionHeader.lastIndexOf('"'));
                fileToDownloadTo = new File(destinationFolder, new File(contentDispositionHeader).getName());
            }
            catch(Exception e) {
                //unable to get file name from content disposition

                fileToDownloadTo = new File(destinationFolder, filename);
                log.log(Level.WARNING, "Could not calculate filename from content-disposition header value " + contentDispositionHeader + ", new download file is " + fileToDownloadTo);
            }
        }
        else {
            fileToDownloadTo = new File(destinationFolder, filename);
        }
        return fileToDownloadTo;
    }

    /**
     * Streams the body to the target with an 8 KB buffer and closes both streams. A failed write
     * deletes the partial file; a successful one deletes the old cached file when its name
     * differs, so the folder keeps one data file.
     */
    private void writeDataToOutputAndCleanup(File existingFile, File fileToDownloadTo, InputStream is) throws IOException {
        FileOutputStream fout = new FileOutputStream(fileToDownloadTo);
        boolean success = false;
        try {
            IOUtils.writeInputToOutput(is, fout, 8192);
            success = true;
        }
        finally {
            fout.close();
            is.close();
            if(!success) {
                fileToDownloadTo.delete();
            }
            else {
                if(existingFile != null && !fileToDownloadTo.equals(existingFile)) {
                    existingFile.delete();
                }
            }
        }
    }

    /**
     * Returns the first visible regular file, or null when there is none. listFiles gives no order
     * guarantee, so with several files the choice is arbitrary and a warning is logged.
     */
    private File getResourceFileInDirectory(File destinationFolder) {
        File[] files = destinationFolder.listFiles(FILE_FILTER);

        if(files.length > 1) {
            log.log(Level.WARNING, "There is more than one data file in the directory " + destinationFolder + ".  Using the first file.");
        }

        return files.length == 0 ? null : files[0];
    }

    /**
     * Resolves folderPath against a local mount of the server's storage: macPath when os.name
     * contains "Mac", winPath when it contains "Windows" (with slashes converted to backslashes),
     * and IllegalArgumentException on any other system. Both the base and the resulting folder
     * must already exist, or an IOException is thrown.
     */
    File getPathToFolderOnServer(String macPath, String winPath, String folderPath) throws IOException {
        String osName = System.getProperty("os.name");
        File baseDir;
        if (osName.contains("Mac")) {
            if(macPath == null){
                throw new NullPointerException("macPath must not be empty in SCGetFolderURL.");
            }
            baseDir = new File(macPath);
        }
        else if(osName.contains("Windows")) {
            if(winPath == null){
                throw new NullPointerException("winPath must not be empty in SCGetFolderURL.");
            }
            baseDir = new File(winPath);
            folderPath = folderPath.replace('/', File.separatorChar);
        }
        else{
            throw new IllegalArgumentException("This feature is not available on this operating system: " + osName);
        }
        
        if(!baseDir.exists())
            throw new IOException("Base directory does not exist or is not set correctly");
        if(folderPath == null)
            throw new IOException("Folder directory is not set");

        File folderDir = new File(baseDir, folderPath);
        if(!folderDir.exists())
            throw new IOException("Folder directory does not exist or is not set correctly");

        return folderDir;
    }

    /**
     * Clears the download cache; the success flag from clearLocalCache is discarded.
     */
    public void shutdown() {
        clearLocalCache();
    }

    /**
     * Asks the server to copy a resource with a GET whose query carries copyto and an optional
     * filename, both URL-encoded, so "a/b c" is sent as "a%2Fb+c". The destination must be a
     * folder path. Success is confirmed by reading info for the destination; a null answer throws
     * RuntimeException.
     */
    public void copy(String folderPath, String destinationPath, String filename) throws IOException, UnlicensedException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        log.log(Level.FINE, "Copying " + folderPath + "to " + destinationPath);
        if(isURL(destinationPath)){
            throw new IllegalArgumentException("newFolderPath can not be a URL it must be a path on the same SuperContainer server");
        }

        String urlString;
        if(isURL(folderPath)){
            urlString = folderPath + "?copyto=" + URLEncoder.encode(destinationPath, "UTF-8") +(filename!=null?"&filename="+URLEncoder.encode(filename, "UTF-8"):"");
        }
        else{
            validateBaseUrl();
            if(filename != null){
                urlString = contextBase + servletPath + folderPath + "?copyto=" + URLEncoder.encode(destinationPath, "UTF-8") +"&filename="+URLEncoder.encode(filename, "UTF-8");
            }
            else{
                urlString = contextBase + servletPath + folderPath + "?copyto=" + URLEncoder.encode(destinationPath, "UTF-8");
            }
        }

        URL url = new URL(escapeUrl(urlString));
        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestMethod("GET");

        int responseCode = urlConnection.getResponseCode();
        String scVersion = urlConnection.getHeaderField("X-SuperContainer-Version");

        try {
            validateVersionAndResponseCode(scVersion, responseCode);
        } catch (IOExceptionWithHttpCode e){
            log.info(url.toExternalForm());
            throw e;
        }
        SCResourceInfo scResourceInfo;
        if(isURL(folderPath)){
            // For a full-URL source, the destination's URL is the source's prefix up to a fixed
            // marker segment, then the Files servlet path and destinationPath with a leading slash
            // ensured.
            String base = folderPath.substring(0, folderPath.indexOf("SuperContainer"));
            scResourceInfo = getResourceInfo(base + ("SuperContainer/Files"+ (destinationPath.startsWith("/")?destinationPath:"/"+destinationPath)));
        }
        else{
            scResourceInfo = getResourceInfo(destinationPath);
        }
        if(scResourceInfo == null) {
            throw new RuntimeException("The old file was not successfully copied. Ensure that you are running SuperContainer server version 1.73 or higher.");
        }
    }

    /**
     * Asks the server to move a resource with a GET whose query carries moveto and an optional
     * filename, both URL-encoded; the new location must be a folder path. Success is checked by
     * requesting info for the old path: any non-null answer means the file is still there and
     * raises RuntimeException.
     */
    public void move(String oldFolderPath, String newFolderPath, String filename) throws IOException, UnlicensedException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        log.log(Level.FINE, "Moving "+ oldFolderPath + " to " + newFolderPath);
        if(isURL(newFolderPath)){
            throw new IllegalArgumentException("newFolderPath can not be a URL it must be a path on the same SuperContainer server");
        }

        String urlString;
        if(isURL(oldFolderPath)){
            urlString = oldFolderPath + "?moveto=" + URLEncoder.encode(newFolderPath, "UTF-8") + (filename !=null ?"&filename="+URLEncoder.encode(filename, "UTF-8"):"");
        }
        else{
            validateBaseUrl();
            if(filename != null){
                urlString = contextBase + servletPath + oldFolderPath + "?moveto=" + URLEncoder.encode(newFolderPath, "UTF-8") + "&filename="+URLEncoder.encode(filename, "UTF-8");
            }
            else{
                urlString = contextBase + servletPath + oldFolderPath + "?moveto=" + URLEncoder.encode(newFolderPath, "UTF-8") ;
            }
        }

        URL url = new URL(escapeUrl(urlString));
        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestMethod("GET");

        int responseCode = urlConnection.getResponseCode();
        String scVersion = urlConnection.getHeaderField("X-SuperContainer-Version");
        try {
            validateVersionAndResponseCode(scVersion, responseCode);
        } catch (IOExceptionWithHttpCode e) {
            log.info(url.toExternalForm());
            throw e;
        }
        SCResourceInfo scResourceInfo = getResourceInfo(oldFolderPath);
        if(scResourceInfo != null) {
            throw new RuntimeException("The old file was not successfully moved.  Ensure that you are running SuperContainer server version 1.73 or higher.");
        }
    }

    /**
     * Moves a local file or folder. The source must exist and be readable, the destination must
     * not exist yet, and the destination's parent is created if missing and must be writable. Each
     * failed check throws before anything moves.
     */
    public void moveLocal(File sourceFile, File destinationFile) throws IOException {
        if(!sourceFile.exists()){
            throw new FileNotFoundException("File " + sourceFile.getAbsolutePath() + " does not exists");
        }
        if(destinationFile.exists()) {
            throw new IOException("Did not move source file " + sourceFile.getAbsolutePath() + "; destination file " + destinationFile.getAbsolutePath()  + " already exists.");
        }
        if(!sourceFile.canRead()){
            throw new FileNotFoundException("Can not read file " + sourceFile);
        }
        File parentDir = destinationFile.getParentFile();
        if(!parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Could not create destination directory '" + parentDir + "'");
        }
        if(!parentDir.canWrite()){
            throw new IOException("You do not have write access to " + parentDir.getAbsolutePath());
        }
        if(sourceFile.isDirectory() && destinationFile.isFile()){
            throw new IOException("You can not write directory " + sourceFile.getAbsolutePath() + "to file " + destinationFile.getAbsolutePath());
        }

        if(destinationFile.isDirectory()){
            IOUtils.moveFile(sourceFile, new File(destinationFile, sourceFile.getName()));
        }
        else {
            IOUtils.moveFile(sourceFile, destinationFile);
        }
    }

    /**
     * Wraps the separate arguments in FileChooserOptions.
     */
    public File chooseFile(Component nativeFrame, File initialDir, int fileSelectionMode, String title) {
        return chooseFile(nativeFrame, new FileChooserOptions(initialDir,fileSelectionMode,title));
    }

    /**
     * Shows a native FileDialog or a Swing JFileChooser and returns the chosen file, or null on
     * cancel. The native dialog is downgraded to Swing for a Mac with os.version null or starting
     * with 10.1 to 10.4, for files-and-directories mode, and for directories-only mode off the
     * Mac. The parent folder of any chosen file is saved through SCPluginModelPrefs.setLastDir.
     */
    public File chooseFile(Component nativeFrame, FileChooserOptions options) {
        if(options == null) {
            options = new FileChooserOptions();
        }

        log.log(Level.FINE, "Showing file chooser dialog");


        String os = System.getProperty("os.version");
        boolean isMac = System.getProperty("os.name").startsWith("Mac");

        if(options.isUseNative()) {
            if(isMac && (os == null || os.startsWith("10.4") || os.startsWith("10.3") || os.startsWith("10.2") || os.startsWith("10.1"))) {
                log.log(Level.WARNING,"Native file dialog disabled for OS X prior to 10.5 due to stability problems");
                options.setUseNative(false);
            }
            else if(options.getFileSelectionMode() == JFileChooser.FILES_AND_DIRECTORIES) {
                log.log(Level.WARNING,"Native file dialog disabled, as it does not support selecting both files and directories");
                options.setUseNative(false);
            }
            else if(!isMac && options.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
                log.log(Level.WARNING,"Native file dialog disabled, as windows native dialog does not support selecting directories");
                options.setUseNative(false);
            }
        }

        if(options.isUseNative()) {
            String propKey = "apple.awt.fileDialogForDirectories";
            FileDialog dialog;
            String oldPropValue = null;
            try {
                oldPropValue = null;
                if(isMac) {
                    oldPropValue = System.getProperty("apple.awt.fileDialogForDirectories");
                    // On the Mac this process-wide property makes FileDialog pick folders; it is
                    // "true" only for directories-only mode.
                    System.setProperty("apple.awt.fileDialogForDirectories", String.valueOf(options.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY));
                }
                Frame frame = JOptionPane.getFrameForComponent(nativeFrame);
                dialog = options.getTitle() == null ? new FileDialog(frame) : new FileDialog(frame, options.getTitle());
                if(options.getInitialDir() != null) {
                    dialog.setDirectory(options.getInitialDir().getAbsolutePath());
                }
                // A null reference centers the dialog on the screen.
                dialog.setLocationRelativeTo(null);
                // FileDialog is modal, so this blocks until the user chooses or cancels.
                dialog.setVisible(true);
            }
            finally {
                // Restores the property's earlier value, or removes it if it was unset, so later
                // dialogs behave as before.
                if(isMac) {
                    if(oldPropValue != null) {
                        System.setProperty("apple.awt.fileDialogForDirectories", oldPropValue);
                    }
                    else {
                        System.getProperties().remove("apple.awt.fileDialogForDirectories");
                    }
                }
            }

            if(dialog.getFile() == null) {
                return null;
            }
            // Directory and file name are joined by plain concatenation, relying on getDirectory
            // to end with a separator.
            File result = new File(dialog.getDirectory() + dialog.getFile());
            SCPluginModelPrefs.setLastDir(result.getParentFile());
            return result;
        } else {
            JFileChooser chooser;
            if(options.getInitialDir() != null) {
                // The options form opens the chooser at the initial directory; otherwise the
                // default directory is used.
                chooser = new CenteredFileChooser(options);
            }
            else {
                chooser = new CenteredFileChooser();
            }
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileSelectionMode(options.getFileSelectionMode());
            if(options.getTitle() != null) {
                chooser.setDialogTitle(options.getTitle());
            }
            // Blocks until the chooser closes; only an approved, non-null selection is returned.
            int choice = chooser.showDialog(nativeFrame, null);
            if(choice == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
                File file = chooser.getSelectedFile();
                SCPluginModelPrefs.setLastDir(file.getParentFile());
                return file;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Affects only connections opened afterwards through getUrlConnection.
     */
    public void setAllowSelfSignedSSL(boolean allowSelfSignedSSL) {
        this.allowSelfSignedSSL = allowSelfSignedSSL;
    }


    /**
     * Centers the chooser on the screen when the parent is null or has zero width or height;
     * otherwise Swing places it relative to the parent.
     */
    private static class CenteredFileChooser extends JFileChooser {
        public CenteredFileChooser() {
        }

        public CenteredFileChooser(FileChooserOptions options) {
            super(options.getInitialDir().getAbsolutePath());
        }

        protected JDialog createDialog(Component parent) throws HeadlessException {
            JDialog result = super.createDialog(parent);
            if(parent == null || parent.getWidth() == 0 || parent.getHeight() == 0) {
                result.setLocationRelativeTo(null);
            }
            return result;
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean objectsAreEqual(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    /**
     * Relaxes TLS checks for HTTPS connections only: it installs one shared socket factory whose
     * trust manager accepts any server chain, and a hostname verifier that accepts any host. Plain
     * HTTP connections are left unchanged.
     */
    private static class TrustModifier {
        private static final TrustingHostnameVerifier TRUSTING_HOSTNAME_VERIFIER = new TrustingHostnameVerifier();
        private static SSLSocketFactory factory;


        public static void relaxHostChecking(HttpURLConnection conn) {
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
                SSLSocketFactory factory = prepFactory();
                httpsConnection.setSSLSocketFactory(factory);
                httpsConnection.setHostnameVerifier(TRUSTING_HOSTNAME_VERIFIER);
            }
        }

        /**
         * Builds the factory lazily on first use; the class-level lock ensures concurrent first
         * calls create just one. Checked exceptions are wrapped in RuntimeException.
         */
        synchronized static SSLSocketFactory prepFactory() {
            try {
                if(factory == null) {
                    SSLContext ctx;
                    ctx = SSLContext.getInstance("TLS");
                    // Null key managers and a null random source make SSLContext.init use its
                    // defaults; only the trust manager is replaced.
                    ctx.init(null, new TrustManager[]{new AlwaysTrustManager()}, null);
                    factory = ctx.getSocketFactory();
                }
                return factory;
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            catch (KeyManagementException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns true for every hostname, so a certificate issued for another name does not abort
         * the handshake.
         */
        private final static class TrustingHostnameVerifier implements HostnameVerifier {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        }


        /**
         * Both check methods return without throwing, so every certificate chain passes, and
         * getAcceptedIssuers returns null.
         */
        private static class AlwaysTrustManager implements X509TrustManager {

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }
    }


}
