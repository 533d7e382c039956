/*
 * Talks to a SuperContainer file server over HTTP to upload, download, inspect, copy, move and
 * delete files, and adds local file helpers, Swing file pickers and EXIF-based image rotation.
 * Plain folder paths need setBaseUrl to succeed first, because it stores the credentials, derives
 * contextBase and servletPath and checks the server; absolute URLs skip that state. Every request
 * opens its connection through getUrlConnection, which adds Basic auth when credentials are set
 * and the JSESSIONID cookie once one is known. Most replies then pass through
 * validateVersionAndResponseCode, which turns status codes into exceptions, requires the version
 * header and refreshes sessionId from Set-Cookie. Downloads are cached per user under the temp
 * directory, revalidated with If-Modified-Since and tracked in filesToDelete until
 * clearLocalCache; long transfers run on a worker thread while a progress dialog shows on the
 * event dispatch thread.
 */
package com.nortetix.supercontainer.plugin;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.nortetix.core.FeedbackException;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.InputStreamRangeModel;
import com.nortetix.io.InterruptibleInputStream;
import com.nortetix.io.ZipCreator;
import com.nortetix.io.ZipExtractor;
import com.nortetix.misc.security.SecurityUtils;
import com.nortetix.swing.FMProgressDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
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

/**
 * One instance holds the connection state (base URL, credentials, session id) and the set of
 * cached downloads, so calls on the same instance share one login and one cache.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SCPluginModel implements Serializable {

	private static final long serialVersionUID = 1L;
	static final byte LICENSE_VERSION = 2;
	private static final Logger log = Logger.getLogger(SCPluginModel.class.getName());

	/**
	 * Makes the cache directory per user; when user.name is unset, a random number string is used,
	 * so the cache folder then differs from one instance to the next.
	 */
	private final String userId =
			System.getProperty("user.name", String.valueOf(Math.random()));

	/**
	 * Accepts visible regular files only, so the cache lookup skips hidden files and the size
	 * subfolders that downloadToTmpDir creates inside an item's cache folder.
	 */
	private static final FileFilter FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return !pathname.isHidden() && !pathname.isDirectory();
		}
	};

	/**
	 * Server URL ending in /Files or /SingleFile, with no trailing slash; null until setBaseUrl
	 * succeeds, and set back to null when its server check fails. validateBaseUrl guards every
	 * plain-path call on it.
	 */
	private String superContainerBase;
	private String username, password;
	/**
	 * Sent as the JSESSIONID cookie on each request; setBaseUrl(String, String) sets it directly
	 * and readSetCookieHeader replaces it whenever a reply carries a JSESSIONID cookie.
	 */
	private String sessionId;
	/**
	 * Set by setBaseUrl to "/Files/" or "/SingleFile/"; contextBase + servletPath gives the base
	 * URL with a trailing slash, which plain-path calls extend with the encoded path.
	 */
	private String servletPath;
	/**
	 * setBaseUrl adds each distinct base that passes its format check, before the server has
	 * answered.
	 */
	private Set superContainerBaseHistory = new HashSet();
	/**
	 * Every file that downloadToTmpDir returns from a fresh download is added here;
	 * clearLocalCache deletes each one recursively.
	 */
	private Set<File> filesToDelete = new HashSet<>();
	private String contextBase;
	/**
	 * Compared with String.compareTo, so versions are ordered as text: "1.73" passes because '7'
	 * sorts after '5'.
	 */
	private static final String MINIMUM_SUPERCONTAINER_VERSION = "1.5";
	/**
	 * When true, getUrlConnection asks HttpClientUtils to accept invalid certificates on each
	 * connection.
	 */
	private boolean allowSelfSignedSSL = false;

	Rectangle fmWindowBounds;

	/**
	 * Builds the raw-data URL and adds only the parameters that are set: null or zero sizes,
	 * resolution and page are left out. For width 300, page 2 and zoom on, a plain path "a/b.jpg"
	 * gives contextBase +
	 * "/RawData/a/b.jpg/?width=300&page=2&style=zoom&doNotDownloadNonImage=true".
	 */
	private URL rawDataUrlForFolderPath(String folderPath, DownloadParameters parameters) throws MalformedURLException, UnsupportedEncodingException {
		int width = (parameters.getWidth() == null) ? 0 : parameters.getWidth();
		int height = (parameters.getHeight() == null) ? 0 : parameters.getHeight();
		int resolution = (parameters.getResolution() == null) ? 0 : parameters.getResolution();
		int page = (parameters.getPage() == null) ? 0 : parameters.getPage();
		StringBuilder actualUrl = new StringBuilder(folderPath.length() + 40);
		actualUrl.append(getRawDataUrl(folderPath));
		// The first parameter takes '?' and each later one '&'; every branch switches delim so the
		// order of the checks does not matter.
		char delim = '?';
		if (width > 0) {
			actualUrl.append(delim).append("width=").append(width);
			delim = '&';
		}
		if (height > 0) {
			actualUrl.append(delim).append("height=").append(height);
			delim = '&';
		}
		if (resolution > 0) {
			actualUrl.append(delim).append("resolution=").append(resolution);
			delim = '&';
		}
		if (page > 0) {
			actualUrl.append(delim).append("page=").append(page);
			delim = '&';
		}
		if (parameters.isZoom()) {
			actualUrl.append(delim).append("style=zoom");
			delim = '&';
		}
		// A non-null crop setting is always sent, whether true or false; null leaves the server
		// default.
		if (parameters.isCropMode() != null) {
			actualUrl.append(delim).append("crop.enabled=" + parameters.isCropMode());
			delim = '&';
		}

		// This parameter is always added, which is why every URL built here has a query part and
		// delim is settled before it.
		actualUrl.append(delim).append("doNotDownloadNonImage=true");
		return new URL(actualUrl.toString());
	}

	/**
	 * Precondition for every plain-path operation; absolute URLs do not need a base and skip this
	 * check.
	 */
	private void validateBaseUrl() {
		if (superContainerBase == null) {
			throw new IllegalStateException("You must call SCSetBaseURL before calling this function.");
		}
	}

	public void setCertificate(InputStream[] stream) throws GeneralSecurityException, IOException {
		SecurityUtils.addCertificatesToStores(null, null, null, stream);
	}

	/**
	 * Uploads a stream of known length by PUT. Without progress the upload runs on the calling
	 * thread; with progress it runs on a worker thread and the caller, which must be the EDT,
	 * waits while a cancellable dialog shows. Exceptions from the worker are rethrown here with
	 * their original checked type.
	 */
	public void setResource(final String folderPath, final String fileName, final InputStream stream, final long length, boolean showProgress, @Nullable Component parent, @Nullable final Map headers) throws IOException, UnlicensedException {
		log.log(Level.FINER, "Uploading {0} to {1} with headers {2}", new Object[]{fileName, folderPath, headers});
		// The range model counts bytes read so the dialog can show progress; the interruptible
		// wrapper lets the dialog's cancel stop the read mid-upload.
		InputStreamRangeModel rangeModel = new InputStreamRangeModel(stream, length);
		final InterruptibleInputStream interruptible = new InterruptibleInputStream(rangeModel);
		// The progress dialog is Swing UI, so this path refuses to run off the event dispatch
		// thread rather than touch components from another thread.
		if (showProgress) {
			if (!SwingUtilities.isEventDispatchThread()) {
				throw new IllegalStateException("SCPluginModel#setResource must be called from the EDT");
			}

			final FMProgressDialog fmProgressDialog = new FMProgressDialog(parent, "Uploading File...") {
				public void onCancel() {
					log.log(Level.INFO, "Cancelling upload");
					interruptible.interrupt();
				}
			};
			fmProgressDialog.setRangeModel(rangeModel);

			// One-element array so the anonymous Runnable can hand its failure back to this
			// method.
			final RuntimeException[] uploadException = new RuntimeException[1];

			Thread uploadThread = new Thread(new Runnable() {

				public void run() {
					try {
						// The worker reads through the interruptible wrapper, so cancel and
						// progress work; the no-progress branch below passes the raw stream
						// instead.
						_uploadFilePart(folderPath, interruptible, length, headers, fileName);
					} catch (IOException e) {
						uploadException[0] = new RuntimeException(e);
					} catch (RuntimeException e) {
						uploadException[0] = e;
					} catch (UnlicensedException e) {
						uploadException[0] = new RuntimeException(e);
					} finally {
						// Closes the dialog whatever the outcome, which lets showDialog below
						// return after success, failure or cancel.
						fmProgressDialog.close();
					}
				}
			});
			uploadThread.start();
			try {
				// Waits up to 200 ms first, so short uploads finish without the dialog ever
				// appearing.
				uploadThread.join(200);
				if (uploadThread.isAlive()) {
					fmProgressDialog.showDialog(parent);
				}
			} catch (InterruptedException e) {
				uploadThread.interrupt();
			}
			// IOException and UnlicensedException were wrapped to get out of run(); they are
			// unwrapped here so callers see the declared checked types, and other runtime
			// exceptions are rethrown unchanged.
			if (uploadException[0] != null) {
				if (uploadException[0].getCause() instanceof IOException) {
					throw (IOException) uploadException[0].getCause();
				} else if (uploadException[0].getCause() instanceof UnlicensedException) {
					throw (UnlicensedException) uploadException[0].getCause();
				}
				throw uploadException[0];
			}
		} else {
			_uploadFilePart(folderPath, stream, length, headers, fileName);
		}
	}

	/**
	 * A regular file is uploaded under its own name; a directory is zipped first and uploaded as
	 * "<name>.zip". A path that exists but is neither does nothing.
	 */
	public void setResource(final String folderPath, final File file, boolean showProgress, Component parent) throws IOException, UnlicensedException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath() + " does not exist.");
		}
		if (file.isFile()) {
			_uploadSingleFile(folderPath, file, showProgress, parent);
		} else if (file.isDirectory()) {
			setZipResource(folderPath, file.getName() + ".zip", new File[]{file}, showProgress, parent);
		}
	}

	/**
	 * Opens the file and uploads it under its name; _uploadUsingPUT also closes the stream, so the
	 * close here runs on an already closed stream after a normal upload.
	 */
	private void _uploadSingleFile(String folderPath, File file, boolean showProgress, Component parent) throws IOException, UnlicensedException {
		//TODO: Verify file exists?
		InputStream stream = new FileInputStream(file);
		try {
			setResource(folderPath, file.getName(), stream, file.length(), showProgress, parent, null);
		} finally {
			stream.close();
		}
	}

	/**
	 * Zips all given files and folders into one temp zip, uploads it under archiveName with the
	 * autozip header, then deletes the temp file. A null or empty array returns at once without
	 * any request.
	 */
	public void setZipResource(final String folderPath, String archiveName, final File[] filesOrDirs, boolean showProgress, Component parent) throws IOException, UnlicensedException {
		if (filesOrDirs == null || filesOrDirs.length == 0) {
			return;
		}

		final ZipCreator zipCreator = new ZipCreator();
		// The zip is written fully to disk first because the PUT needs the exact length in advance
		// for fixed-length streaming.
		final Path zipOutputPath = Files.createTempFile("SCUpload", ".zip");
		final ZipOutputStream zipOutStream = new ZipOutputStream(new FileOutputStream(zipOutputPath.toFile()));

		// Stays false if zipping throws, so the finally block removes the incomplete temp zip.
		boolean zipped = false;
		try {
			if (showProgress) {
				Frame frame = JOptionPane.getFrameForComponent(parent);
				// The dialog is modal, so setVisible below blocks until the zip thread has it
				// disposed on the event dispatch thread in its finally block.
				final JDialog zipDialog = new JDialog(frame, true);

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
							// A failure on one entry is recorded and zipping goes on with the
							// next; only the last recorded failure is rethrown after the dialog
							// closes.
							for (File filesOrDir : filesOrDirs) {
								try {
									zipCreator.createZip(filesOrDir, zipOutStream);
								} catch (IOException e) {
									zipException[0] = e;
								}
							}
						} finally {
							// dispose runs on the event dispatch thread via invokeLater, and it is
							// what makes the blocking setVisible call below return.
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									zipDialog.dispose();
								}
							});
						}
					}
				};
				new Thread(zipTask).start();
				// Blocks here until the zip thread's finally block has the dialog disposed.
				zipDialog.setVisible(true);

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
			// The zip stream must be closed before the file is read for upload, because closing
			// writes the zip's central directory.
			zipOutStream.close();
			if (!zipped) {
				zipOutputPath.toFile().delete();
			}
		}

		// Passed as the headers map; _uploadUsingPUT only logs the map, so it does not reach the
		// request.
		Properties headers = new Properties();
		headers.setProperty("x-supercontainer-autozip", "true");

		File zipOutputFile = zipOutputPath.toFile();
		FileInputStream in = new FileInputStream(zipOutputFile);
		try {
			setResource(folderPath, archiveName, in, zipOutputFile.length(), showProgress, parent, headers);
		} finally {
			// The temp zip is deleted whether the upload succeeded or failed; a failed delete is
			// only logged.
			boolean didDelete = zipOutputFile.delete();
			if (!didDelete) {
				log.config("could not delete " + zipOutputPath.toString());
			}
			in.close();
		}
	}

	/**
	 * Deletes each tracked download, then the whole per-user cache folder. Failures on single
	 * tracked files are only logged; false is returned only when removing the cache folder throws.
	 */
	public boolean clearLocalCache() {
		try {
			log.info("Deleting temp files from cache...");
			for (Object aFilesToDelete : filesToDelete) {
				File eachFile = (File) aFilesToDelete;
				try {
					IOUtils.deleteRecursive(eachFile);
				} catch (IOException e) {
					log.log(Level.SEVERE, "Could not delete " + eachFile);
				}
			}
			log.info("Finished deleting " + filesToDelete.size() + " temp files from cache.");

			File tmpDir = getTmpDir();
			if (!tmpDir.exists()) {
				return true;
			}

			IOUtils.deleteRecursive(tmpDir);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Per-user cache root: java.io.tmpdir plus "supercontainer_downloads_" and userId.
	 */
	private File getTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"), "supercontainer_downloads_" + userId);
	}

	/**
	 * Deletes one existing regular file; a directory, a missing file or a failed delete each throw
	 * IOException with the path in the message.
	 */
	public void deleteLocal(File localFile) throws IOException {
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
	 * Rejects a null folder path before any URL is built, then uploads by PUT.
	 */
	private void _uploadFilePart(String folderPath, InputStream stream, long length, Map headers, String filename) throws IOException, UnlicensedException {
		if (folderPath == null) {
			throw new IllegalArgumentException("folderPath must not be null.");
		}

		_uploadUsingPUT(folderPath, stream, length, headers, filename);
	}

	/**
	 * Treats any string containing "://" as an absolute URL; everything else is a path relative to
	 * the base URL.
	 */
	private boolean isURL(String string) {
		return string.contains("://");
	}

	/**
	 * URLEncoder uses form encoding, which writes a space as '+'; replacing '+' with "%20" gives
	 * path-style encoding. A literal '+' is already "%2B" and is left alone: "a b+c" becomes
	 * "a%20b%2Bc".
	 */
	private String urlEncodeTextValue(String textToEncode) throws UnsupportedEncodingException {
		return URLEncoder.encode(textToEncode, "UTF-8").replaceAll("\\+", "%20");
	}

	/**
	 * Encodes each segment separately so the '/' separators survive, keeps a leading slash, drops
	 * empty segments and ends every segment with '/'. "/a b//c" becomes "/a%20b/c/"; an empty
	 * string stays empty.
	 */
	private String urlEncodePath(String pathToEncode) throws UnsupportedEncodingException {
		StringBuilder urlEncodedPath = new StringBuilder(pathToEncode.startsWith("/") ? "/" : "");

		String[] parts = pathToEncode.split("/");
		for (String p : parts) {
			if (!"".equals(p)) {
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
		// Look for Files term
		int i = urlString.indexOf(term);
		int j = urlString.indexOf(singleTerm);
		int k = urlString.indexOf(rawTerm);

		if (i != -1) { // Url string contains the term "/Files/"
			String relativePath = urlString.substring(i + term.length() - 1);
			relativePath = urlEncodePath(relativePath);
			return urlString.substring(0, i + term.length() - 1) + relativePath;
		} else if (j != -1) { // Url string contains the term "/SingleFile/"
			String relativePath = urlString.substring(j + term.length() - 1);
			relativePath = urlEncodePath(relativePath);
			return urlString.substring(0, j + term.length() - 1) + relativePath;
		} else if (k != -1) { // Url string contains the term "/RawData/"
			String relativePath = urlString.substring(k + term.length() - 1);
			relativePath = urlEncodePath(relativePath);
			return urlString.substring(0, k + term.length() - 1) + relativePath;
		} else {
			throw new RuntimeException(urlString + " is not a SuperContainer url.");
		}
	}

	/**
	 * Sends the stream as the body of one PUT to the folder URL plus the encoded file name, then
	 * checks the reply. Both the caller's stream and the request stream are closed when done, even
	 * on failure.
	 */
	void _uploadUsingPUT(String folderPath, InputStream stream, long length, Map headers, String filename) throws IOException, UnlicensedException {
		// The headers map is only logged; it is not added to the request.
		log.fine("Ignoring headers: " + headers);

		URL url;
		if (isURL(folderPath)) {
			// The folder URL and the file name are encoded separately
			url = new URL(urlEncodeURL(folderPath) + urlEncodeTextValue(filename));
		} else {
			validateBaseUrl();
			url = new URL(superContainerBase + "/" + urlEncodePath(folderPath) + urlEncodeTextValue(filename));
		}

		log.info("Uploading to: " + url);

		HttpURLConnection urlConnection = getUrlConnection(url);

		urlConnection.setRequestMethod("PUT");

		// The body is streamed without buffering and length must match the bytes actually written,
		// or the request fails.
		urlConnection.setFixedLengthStreamingMode(length);

		urlConnection.setRequestProperty("Content-Type", "multipart/form-data; charset=utf-8");
		OutputStream outputStream = urlConnection.getOutputStream();

		try {
			IOUtils.writeInputToOutput(stream, outputStream, 1024);
			// The response code is read only after the whole body has been written, since reading
			// it completes the request.
			validateVersionAndResponseCode(getHeaderMap(urlConnection), urlConnection.getResponseCode());
		} catch (IOExceptionWithHttpCode e) {
			log.info(url.toExternalForm());
			throw e;
		} finally {
			// Closes the caller's stream too, so callers must not reuse it after upload.
			stream.close();
			outputStream.close();
		}
	}

	/**
	 * Accepts 200, 302 and 201; 402, 401, 405, 411 and 414 get their own exceptions and any other
	 * code an IOExceptionWithHttpCode. After that, a missing or too-old X-SuperContainer-Version
	 * header fails even a successful reply, and a JSESSIONID cookie in the reply replaces
	 * sessionId.
	 */
	private void validateVersionAndResponseCode(Map<String, String> headers, int responseCode) throws IOException, UnlicensedException {
		if (!(responseCode == 200 || responseCode == 302)) {
			if (responseCode == 402) {
				throw new UnlicensedException("SuperContainer server is unlicensed, or demo mode has expired.");
			} else if (responseCode == 401) {
				throw new InvalidCredentialsException("Invalid credentials!  The username and/or password passed to the SCSetBaseURL function are incorrect.");
			} else if (responseCode == 405) {
				throw new IOExceptionWithHttpCode("The specified action was denied by the server", responseCode);
			} else if (responseCode == 411) {
				throw new IOExceptionWithHttpCode("The content-length header was missing from the request", responseCode);
			} else if (responseCode == 414) {
				throw new IOExceptionWithHttpCode("The upload exceeded the maximum allowed size on the server", responseCode);
			} else if (responseCode == 201) {
				// 201 is accepted as success
			} else { // there was a different error
				// TODO: grab the error text to present to the user?
				throw new IOExceptionWithHttpCode("SuperContainer server returned an error code of " + responseCode, responseCode);
			}
		}

		// Header lookup is case-sensitive because getHeaderMap keeps names as the server sent
		// them.
		String scVersion = headers.get("X-SuperContainer-Version");
		if (scVersion == null) {
			throw new IOException("Missing version header in SuperContainer response. Make sure that it is running, or update to a newer version of SuperContainer!");
		} else if (scVersion.compareTo(MINIMUM_SUPERCONTAINER_VERSION) < 0) {
			throw new IOException("SuperContainer server version is " + scVersion + ". Companion plugin requires version " + MINIMUM_SUPERCONTAINER_VERSION + " or higher. Update to a newer version of SuperContainer!");
		}
		String cookieValue = headers.get("Set-Cookie");
		readSetCookieHeader(cookieValue);
	}

	/**
	 * Only a Set-Cookie value containing "JSESSIONID=" changes the session; for
	 * "JSESSIONID=abc123; Path=/" sessionId becomes "abc123".
	 */
	private void readSetCookieHeader(String cookieValue) {
		if (cookieValue != null) {
			if (cookieValue.contains("JSESSIONID=")) {
				Map<String, String> cookie = parseCookieString(cookieValue);
				if (cookie != null) {
					sessionId = cookie.get("value");
				}
			}
		}
	}

	/**
	 * Splits a Set-Cookie value on ';' into a map with "name", "value" and any recognised
	 * attributes. Returns null when the first pair is not exactly name=value, which includes a
	 * value that itself contains '='.
	 */
	private Map<String, String> parseCookieString(String rawCookie) {
		String[] rawCookieParams = rawCookie.split(";");

		String[] rawCookieNameAndValue = rawCookieParams[0].split("=");
		if (rawCookieNameAndValue.length != 2) {
			log.log(Level.WARNING, "Invalid cookie: missing name and value.");
			return null;
		}

		String cookieName = rawCookieNameAndValue[0].trim();
		String cookieValue = rawCookieNameAndValue[1].trim();

		Map<String, String> cookie = new HashMap<>();
		cookie.put("name", cookieName);
		cookie.put("value", cookieValue);

		// Attributes after the first pair; "Secure" is the only flag recognised without a value.
		for (int i = 1; i < rawCookieParams.length; i++) {
			String[] rawCookieParamNameAndValue = rawCookieParams[i].trim().split("=");
			String paramName = rawCookieParamNameAndValue[0].trim();
			if (paramName.equalsIgnoreCase("secure")) {
				cookie.put("secure", "true");
			} else {
				if (rawCookieParamNameAndValue.length != 2) {
					log.log(Level.WARNING, "Invalid cookie: attribute not a flag or value is missing.");
					// A valueless attribute other than Secure, such as HttpOnly, ends parsing here
					// and returns what has been collected so far.
					return cookie;
				}

				String paramValue = rawCookieParamNameAndValue[1].trim();
				if (paramName.equalsIgnoreCase("expires")) {
					SimpleDateFormat format = new SimpleDateFormat(
							"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
					Date expiryDate = null;
					try {
						expiryDate = format.parse(paramValue);
					} catch (ParseException e) {
						log.log(Level.WARNING, e.getLocalizedMessage(), e);
					}
					if (expiryDate != null) {
						// Stored in the same pattern it was parsed with; a date that fails to
						// parse is logged and left out.
						cookie.put("expires", format.format(expiryDate));
					}
				} else if (paramName.equalsIgnoreCase("max-age")) {
					// The parsed number is added to the current time in milliseconds and stored as
					// a millisecond timestamp string; a non-numeric value throws
					// NumberFormatException out of this method.
					long maxAge = Long.parseLong(paramValue);
					Date expiryDate = new Date(new Date().getTime() + maxAge);
					cookie.put("max-age", "" + expiryDate.getTime());
				} else if (paramName.equalsIgnoreCase("domain")) {
					cookie.put("domain", paramValue);
				} else if (paramName.equalsIgnoreCase("path")) {
					cookie.put("path", paramValue);
				} else if (paramName.equalsIgnoreCase("comment")) {
					cookie.put("comment", paramValue);
				} else {
					// Unknown attributes with a value, such as "SameSite=Lax", are logged and
					// skipped while parsing goes on.
					log.log(Level.WARNING, "Invalid cookie: invalid attribute name.");
				}
			}
		}
		return cookie;
	}

	/**
	 * Deletes a file or folder on the server.
	 * <p/>
	 * WARNING: Please use caution when using this function.
	 */
	public void delete(String folderPath) throws IOException, UnlicensedException {
		// Sends an empty-bodied POST with "?delete=1" to the item's URL and checks the reply like
		// other calls.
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
		// With following turned off the 302 reply is seen as it is, and
		// validateVersionAndResponseCode accepts 302 as success.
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
	 * Every request starts here: input and output are enabled, caches are off, and Basic auth and
	 * the session cookie are added when known.
	 */
	private HttpURLConnection getUrlConnection(URL url) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		// TODO: To enable this behavior, need user consent
		if (allowSelfSignedSSL) {
			HttpClientUtils.trustInvalidCertificates(urlConnection, true, true);
		}

		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setRequestProperty("user-agent", "SCPluginModel");

		if (username != null && password != null) {
			String userpassword = username + ":" + password;
			// Standard Basic auth: "user:password" in Base64 using the platform default charset,
			// so "u:p" becomes "dTpw".
			String encodedAuthorization = new String(Base64.getEncoder().encode(userpassword.getBytes()));
			urlConnection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
		}
		urlConnection.setUseCaches(false);
		if (sessionId != null) {
			urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
		}
		return urlConnection;
	}

	/**
	 * Lists the visible files under dir, recursing into subfolders when asked. Folders ending in
	 * ".app" are returned as single entries and never entered. A path that is a file returns a
	 * one-element list; a missing path throws FileNotFoundException.
	 */
	public List scanDirectory(File dir, final boolean recursive) throws FileNotFoundException {
		if (dir == null) {
			throw new IllegalArgumentException("directory must not be null.");
		}

		if (!dir.exists()) {
			throw new FileNotFoundException("Could not find directory: " + dir.toString());
		}

		if (!dir.isDirectory()) {
			return Collections.singletonList(dir);
		}

		final List<File> result = new LinkedList<>();
		FileFilter filter = new FileFilter() {

			// Used as a visitor rather than a filter: it adds entries to result itself and
			// recurses by calling listFiles with itself.
			public boolean accept(File eachFile) {
				if (eachFile.isHidden()) {
					return false;
				}

				if (eachFile.isDirectory()) {
					if (isBundle(eachFile)) {
						result.add(eachFile);
					} else if (recursive) {
						eachFile.listFiles(this);
					}
				} else {
					result.add(eachFile);
				}
				// Always false, so the arrays listFiles builds stay empty; result is filled only
				// as a side effect.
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
	 * Same as the two-argument form with a fresh MetadataFlags.
	 */
	public SCResourceInfo getResourceInfo(String folderPath) throws IOException, UnlicensedException {
		log.config("getResourceInfo: " + folderPath);
		return getResourceInfo(folderPath, new MetadataFlags());
	}

	/**
	 * For an absolute URL, the encoded URL has its first "/Files/" replaced by "/RawData/"; a
	 * plain path "a/b.jpg" gives contextBase + "/RawData/a/b.jpg/".
	 */
	public String getRawDataUrl(String folderPath) throws UnsupportedEncodingException {
		if (isURL(folderPath)) {
			return urlEncodeURL(folderPath).replaceFirst("/Files/", "/RawData/");
		} else {
			validateBaseUrl();
			return contextBase + "/RawData/" + urlEncodePath(folderPath);
		}
	}

	/**
	 * Asks the server for an item's headers, passing the md5, dimension and pagecount flags as
	 * query parameters, and builds an SCResourceInfo from them. A null result means the reply
	 * named no file.
	 */
	public SCResourceInfo getResourceInfo(String folderPath, final MetadataFlags flags) throws IOException, UnlicensedException {
		log.log(Level.FINE, "Getting info for ({0})", folderPath);

		if (folderPath == null) {
			throw new IllegalArgumentException("You cannot call this function with an empty path parameter");
		}

		// A leading slash is dropped so that contextBase + servletPath ("/Files/") does not
		// produce a double slash.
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
		urlConnection.getOutputStream(); // no data to send.

		try {
			validateVersionAndResponseCode(getHeaderMap(urlConnection), urlConnection.getResponseCode());
		} catch (IOExceptionWithHttpCode e) {
			log.info(url.toExternalForm());
			throw e;
		}

		// The URL path is passed so that the fallback for replies without SuperContainer headers
		// can take the file name from its last segment.
		return _resourceInfoFromHeaders(url.getPath(), urlConnection, flags);
	}

	private SCResourceInfo _resourceInfoFromHeaders(String url, HttpURLConnection conn, MetadataFlags flags) throws IOException {
		return resourceInfoFromHeaders(getHeaderMap(conn), url, flags);
	}

	/**
	 * Flattens the reply headers to one value per name; HttpURLConnection.getHeaderField returns
	 * the last value when a name repeats.
	 */
	private Map<String, String> getHeaderMap(HttpURLConnection conn) {
		Map<String, String> headers = new HashMap<>();
		Map<String, List<String>> fields = conn.getHeaderFields();
		for (String headerName : fields.keySet()) {
			headers.put(headerName, conn.getHeaderField(headerName));
		}
		return headers;
	}

	/**
	 * Builds an SCResourceInfo from SuperContainer headers. The Base64 file name wins over the
	 * plain one; without either, a reply carrying x-amz-request-id is read by its path and
	 * Content-Length, and anything else returns null.
	 */
	public SCResourceInfo resourceInfoFromHeaders(Map headers, String path, MetadataFlags flags) throws IOException {
		log.finer("Ignoring flags: " + flags);
		log.config("headers: " + headers);
		String filename = (String) headers.get("X-SuperContainer-Filename");
		String encoded = (String) headers.get("X-SuperContainer-Filename-Base64");
		// Decoded with the URL-safe Base64 alphabet as UTF-8; a bad value is logged and the plain
		// header, if any, is kept.
		if (encoded != null) {
			try {
				filename = new String(Base64.getUrlDecoder().decode(encoded), "UTF-8");
			} catch (Throwable e) {
				log.log(Level.WARNING, "Could not convert X-SuperContainer-Filename-Base64 to string", e);
			}
		}
		if (filename == null) {
			if (headers.get("x-amz-request-id") != null) {
				try {
					// The last path segment becomes the file name: "/bucket/x/photo.jpg" gives
					// "photo.jpg". Any failure here, such as a missing Content-Length, is logged
					// and returns null.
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

		// The map is case-sensitive, so both spellings are tried.
		String lastModifiedValue = (String) headers.get("Last-Modified");
		if (lastModifiedValue == null) {
			lastModifiedValue = (String) headers.get("Last-modified");
		}

		Date uploadTime;
		try {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			// A missing header is parsed as an empty string, which throws ParseException and sends
			// it down the fallback path.
			uploadTime = format.parse(lastModifiedValue == null ? "" : lastModifiedValue);
		} catch (ParseException e) {
			log.log(Level.WARNING, "Could not parse last-modified date of " + lastModifiedValue + " for URL " + path + ", assuming modification took place", e);
			// Dating the change ten seconds back makes the item look modified rather than unknown.
			uploadTime = new Date(System.currentTimeMillis() - 10000); // assume modification took place 10 seconds ago.
		}

		// Required once a file name is known: a missing header makes Long.parseLong throw
		// NumberFormatException.
		long contentLength = Long.parseLong((String) headers.get("X-SuperContainer-Filesize"));

		String md5Value = (String) headers.get("X-SuperContainer-MD5");
		String dimensionValue = (String) headers.get("X-SuperContainer-dimension");
		String pageCount = (String) headers.get("X-SuperContainer-pagecount");
		// Page count is optional; a present but non-numeric value throws NumberFormatException.
		return new SCResourceInfo(headers, filename, contentLength, uploadTime, md5Value, dimensionValue, pageCount == null ? null : new Integer(pageCount));
	}

	public String getSuperContainerBase() {
		return superContainerBase;
	}

	public String getSuperContainerBaseParent() {
		return getSuperContainerBase().substring(0, getSuperContainerBase().lastIndexOf('/'));
	}

	/**
	 * Stores the session id first, then sets the base with no credentials; the id stays set even
	 * when the base is unchanged and the call returns early.
	 */
	public void setBaseUrl(String superContainerBase, String sessionId) throws IOException {
		this.sessionId = sessionId;
		setBaseUrl(superContainerBase, null, null);
	}

	/**
	 * Checks the base URL's form, stores the base and credentials, then contacts "?setbase=1" to
	 * confirm the server answers with a valid version. On a connection, certificate or credential
	 * failure the base is set back to null, so plain-path calls then fail until a new call
	 * succeeds.
	 */
	public void setBaseUrl(String superContainerBase, @Nullable String username, @Nullable String password) throws IOException {
		if (superContainerBase == null) {
			throw new IllegalArgumentException("superContainerBase must not be null.");
		}

		// don't bother with further checking if they already set this URL
		if (superContainerBase.equals(this.superContainerBase) && objectsAreEqual(this.username, username) && objectsAreEqual(this.password, password)) {
			return;
		}

		long startTime = System.currentTimeMillis();

		log.log(Level.INFO, "Setting supercontainer base url to {0}", superContainerBase);
		// Only one trailing slash is removed, so the endsWith checks below see ".../Files" for
		// ".../Files/".
		superContainerBase = trimTrailing(superContainerBase, "/");
		log.log(Level.FINE, "Verifying superContainerBase by getting url contents for " + superContainerBase);

		// The first "/Files" is preferred; "/SingleFile" is looked for only when it is absent.
		// Both set filesIndex for the contextBase split.
		int filesIndex = superContainerBase.indexOf("/Files");
		if (filesIndex > -1) {
			servletPath = "/Files/";
		} else if (superContainerBase.contains("/SingleFile")) {
			filesIndex = superContainerBase.indexOf("/SingleFile");
			servletPath = "/SingleFile/";
		}

		URL url;
		try {
			url = new URL(superContainerBase + "?setbase=1");
		} catch (MalformedURLException e) {
			throw new MalformedURLException("superContainerUrl '" + superContainerBase + "' is not a valid URL.");
		}

		// This error is thrown before any state changes, so an earlier valid base stays in place,
		// unlike the connection failures below.
		if (filesIndex == -1 || (!(superContainerBase.endsWith("/Files") || superContainerBase.endsWith("/SingleFile")))) {
			throw new RuntimeException("The base URL (" + superContainerBase + ") is configured incorrectly, it should point to the Files directory of your supercontainer server, e.g. 'http://" + url.getHost() + ":" + url.getPort() + "/SuperContainer/Files or 'http://" + url.getHost() + ":" + url.getPort() + "/SuperContainer/SingleFile'");
		} else {
			// Base and credentials are stored before the check request because getUrlConnection
			// reads the credentials from these fields.
			this.superContainerBase = superContainerBase;
			if (!superContainerBaseHistory.contains(this.superContainerBase)) {
				superContainerBaseHistory.add(this.superContainerBase);
			}

			this.username = username;
			this.password = password;

			contextBase = superContainerBase.substring(0, filesIndex);

			try {
				HttpURLConnection urlConnection = getUrlConnection(url);
				urlConnection.setRequestMethod("GET");

				try {
					validateVersionAndResponseCode(getHeaderMap(urlConnection), urlConnection.getResponseCode());
				} catch (IOExceptionWithHttpCode e) {
					log.info(url.toExternalForm());
					throw e;
				}

				if (urlConnection.getResponseCode() == 401) {
					throw new InvalidCredentialsException("The credentials for "
							+ this.username + " are incorrect.");
				}

			} catch (SSLHandshakeException e) {
				// Clears only the base; username, password, contextBase and servletPath keep the
				// values just set.
				this.superContainerBase = null;
				IOException userError = new IOException("Unable to connect to "
						+ superContainerBase + ".  The SSL certificate on this"
						+ " server could not be verified.");
				userError.initCause(e);
				throw userError;
			} catch (InvalidCredentialsException e) {
				this.superContainerBase = null;
				throw e;
			} catch (IOException e) {
				this.superContainerBase = null;
				IOException userError = new IOException("Unable to connect to "
						+ superContainerBase + ".  Verify that the port number is correct."
						+ "  For standalone usage, the default port is 8020."
						+ "  For tomcat deployment, the default port is 80.");
				userError.initCause(e);
				throw userError;
			} catch (Exception e) {
				this.superContainerBase = null;
				throw new RuntimeException(e);
			}
			log.log(Level.INFO, "Set supercontainer base url in " + (System.currentTimeMillis() - startTime) + " milliseconds");
		}
	}

	/**
	 * Removes toTrim once from the end, so "x//" becomes "x/".
	 */
	private String trimTrailing(String superContainerBase, String toTrim) {
		if (superContainerBase.endsWith(toTrim)) {
			superContainerBase = superContainerBase.substring(0,
					superContainerBase.length() - toTrim.length());
		}
		return superContainerBase;
	}

	public File download(String folderPath, File destinationFolderArg, String fileNameOverride, int width, int height, int resolution, int page, boolean showProgress, boolean autoUnzip, boolean checkIfFileExists, Component nativeFrame) throws IOException, UnlicensedException {
		return download(folderPath, destinationFolderArg, fileNameOverride, new DownloadParameters(width, height, resolution, null, page, false), showProgress, autoUnzip, checkIfFileExists, nativeFrame);
	}

	/**
	 * Fetches an item into the cache, optionally fixes its EXIF rotation, copies it into
	 * destinationFolderArg under fileNameOverride or its own name, and optionally unpacks a
	 * server-zipped folder. Returns the cache file when no destination is given, and null when the
	 * server no longer has the item.
	 */
	public File download(@NotNull String folderPath, File destinationFolderArg, String fileNameOverride, DownloadParameters parameters, boolean showProgress, boolean autoUnzip, boolean checkIfFileExists, Component nativeFrame) throws IOException, UnlicensedException {
		//TODO: Create new IOExceptionWithHttpCode with reason code

		if (folderPath == null) {
			throw new IllegalArgumentException("folderPath must not be null.");
		}

		// Anything from '?' on is cut off, so callers may pass a URL that already has a query.
		int qIndex = folderPath.indexOf('?');
		if (qIndex != -1) {
			folderPath = folderPath.substring(0, qIndex);
		}

		// Boolean.getBoolean is true only when the java.awt.headless property is "true"; in that
		// mode no dialog can be shown, so the overwrite check is skipped.
		if (checkIfFileExists && !Boolean.getBoolean("java.awt.headless")) {
			if (fileNameOverride == null) {
				SCResourceInfo resourceInfo = getResourceInfo(folderPath);
				if (resourceInfo == null) {
					throw new FileNotFoundException("No such folderPath on SuperContainer server: " + folderPath);
				}
				fileNameOverride = resourceInfo.getFilename();

				// An auto-unzipped "docs.zip" will arrive as "docs", so that is the name checked
				// for overwriting.
				if (autoUnzip && fileNameOverride.endsWith(".zip")) {
					fileNameOverride = fileNameOverride.substring(0, fileNameOverride.lastIndexOf("."));
				}
			}

			File fileAtDestination = new File(destinationFolderArg, fileNameOverride);

			if (fileAtDestination.exists()) {
				// OK_OPTION and YES_OPTION are both 0 in JOptionPane, so this accepts only a yes
				// answer; no, or closing the dialog, cancels.
				int reply = JOptionPane.showConfirmDialog(nativeFrame, "This file already exists. Are you sure you want to overwrite it?", "Overwrite Existing File?", JOptionPane.YES_NO_OPTION);
				if (reply != JOptionPane.OK_OPTION) {
					throw new IOException("User cancelled save dialog.");
				}
			}
		}

		File result = downloadToTmpDir(folderPath, parameters, showProgress, nativeFrame);

		// fixImageRotation writes a new temp file, so the cached file keeps its original
		// orientation and its cache timestamp.
		if (result != null && parameters.getFixRotation()) {
			result = fixImageRotation(result);
		}

		boolean deleteZipFileAfterMove = false;
		if (result != null && destinationFolderArg != null) {
			if (!destinationFolderArg.exists()) {
				if (!destinationFolderArg.mkdirs()) {
					throw new IllegalStateException("Could not create directory: " + destinationFolderArg);
				}
			}
			// The zip now exists as a copy in the destination, so that copy may be removed after
			// extraction; the cache copy stays.
			deleteZipFileAfterMove = true;
			String fileName = fileNameOverride != null ? fileNameOverride : result.getName();
			File userSpecified = new File(destinationFolderArg, fileName);
			log.info("Copying files from " + result.getAbsolutePath() + " to " + userSpecified.getAbsolutePath());
			IOUtils.copyFile(result, userSpecified);
			// Copies the server's timestamp, which the cache carries from the Last-Modified
			// header.
			userSpecified.setLastModified(result.lastModified());
			result = userSpecified;
		}
		if (autoUnzip) {
			// Unpacks only when the name ends in ".zip" and the server reports the item as
			// auto-zipped, which costs another info request.
			if (result != null && result.getName().endsWith(".zip") && getResourceInfo(folderPath).isAutozip()) {
				try {
					File destDir = result.getParentFile();
					ZipExtractor extractor = new ZipExtractor();
					log.log(Level.INFO, "Unzipping files from " + result + " to " + destDir);
					ZipInputStream zipStream = new ZipInputStream(new FileInputStream(result));
					try {
						File[] zipContents = extractor.extractZip(zipStream, destDir);
						if (deleteZipFileAfterMove) {
							result.delete();
						}
						// A single entry becomes the result itself. Otherwise the entries are
						// moved into a folder named after the zip: "photos.zip" with three entries
						// gives destDir/photos holding all three.
						if (zipContents.length == 1) {
							result = zipContents[0];
						} else {
							String folderName = result.getName();
							int zipIndex = folderName.lastIndexOf(".zip");
							if (zipIndex != -1) {
								folderName = folderName.substring(0, zipIndex);
							}
							result = new File(destDir, folderName);
							if (result.mkdirs() || result.exists()) {
								for (File zipContent : zipContents) {
									File dest = new File(result, zipContent.getName());
									// Anything already at the target name is removed first, since
									// renameTo fails on Windows when the target exists.
									IOUtils.deleteRecursive(dest); // delete before rename to fix windows issue
									zipContent.renameTo(dest);
								}
							} // else could not create folder, leave files as they are.
						}
					} finally {
						zipStream.close();
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, "Unable to unzip autozipped files", e);
				}
			}
		}
		return result;
	}

	/**
	 * Fetches an item's raw data into the per-user cache and returns the cached file. A cached
	 * copy is revalidated with If-Modified-Since, so a 304 returns it unchanged. Returns null,
	 * deleting the local copy, when the reply carries no file name.
	 */
	public File downloadToTmpDir(String folderPath, DownloadParameters parameters, boolean showProgress, Component nativeFrame) throws IOException, UnlicensedException {
		File tmpDir = getTmpDir();

		// '*' and ':' are removed and '/' becomes the local separator: "Clients/42*" maps to
		// tmp/supercontainer_downloads_<user>/Clients/42.
		File destinationFolder = new File(tmpDir, folderPath.replace("*", "").replace(":", "").replace('/', File.separatorChar));

		int width = (parameters.getWidth() == null) ? 0 : parameters.getWidth();
		int height = (parameters.getHeight() == null) ? 0 : parameters.getHeight();
		int resolution = (parameters.getResolution() == null) ? 0 : parameters.getResolution();
		int page = (parameters.getPage() == null) ? 0 : parameters.getPage();

		if (width > 0 || height > 0) {
			String widthString = (width == 0) ? "" : "" + width;
			String heightString = (height == 0) ? "" : "" + height;
			String resolutionString = (resolution == 0) ? "" : "@" + resolution;
			String pageString = (page <= 1) ? "" : "p" + page;
			String zoomString = (parameters.isZoom()) ? "z" : "";

			// Each size variant gets its own subfolder: width 200, height 0, resolution 72, page 3
			// and zoom give "200x@72p3z"; page 0 or 1 is left out of the name.
			destinationFolder = new File(destinationFolder, widthString + "x" + heightString + resolutionString + pageString + zoomString);
		}

		if (!destinationFolder.exists()) {
			try {
				Files.createDirectories(destinationFolder.toPath());
			} catch (IOException e) {
				throw new IllegalStateException("Could not create directory: " + destinationFolder, e);
			}
		}

		URL rawDataURL = rawDataUrlForFolderPath(folderPath, parameters);

		HttpURLConnection urlConnection = getUrlConnection(rawDataURL);
		urlConnection.setRequestMethod("GET");

		// The one file already in the cache folder is the previous copy; its timestamp, taken from
		// the server's Last-Modified, is sent back as If-Modified-Since.
		File existingFile = getResourceFileInDirectory(destinationFolder);
		File result = null;
		if (existingFile != null && existingFile.exists()) {
			result = existingFile;
			Date modDate = new Date(existingFile.lastModified());
			SimpleDateFormat format = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			urlConnection.setRequestProperty("If-Modified-Since", format.format(modDate));
		}

		// force the connection to bring back data so it won't pick off the
		// headers
		// prematurely.
		int statusCode = urlConnection.getResponseCode();

		// Read directly here because the 200, 204 and 304 paths do not go through
		// validateVersionAndResponseCode.
		String cookieValue = urlConnection.getHeaderField("Set-Cookie");
		readSetCookieHeader(cookieValue);

		// The server reports no change, so the cached file is returned and stays in place.
		if (statusCode == 304) {
			log.log(Level.FINE, "Cached file for " + rawDataURL + " is up-to-date, returning from cache: " + existingFile);
			return existingFile;
		} else if (statusCode == 404) {
			throw new FileNotFoundException("No such folderPath on SuperContainer server: " + folderPath);
		} else if (statusCode != 200 && statusCode != 204) {
			try {
				validateVersionAndResponseCode(getHeaderMap(urlConnection), urlConnection.getResponseCode());
			} catch (IOExceptionWithHttpCode e) {
				log.info(rawDataURL.toExternalForm());
				throw e;
			}
		} else {
			SCResourceInfo info = _resourceInfoFromHeaders(rawDataURL.getPath(), urlConnection, new MetadataFlags());
			// A 200 or 204 without a file name means the item is gone on the server, so any stale
			// local copy is deleted.
			if (info == null || info.getFilename() == null) {
				if (existingFile != null && existingFile.exists()) {
					log.log(Level.INFO, "File " + existingFile + " was removed from the SuperContainer server.  Deleting local copy.");
					existingFile.delete();
				}
				return null;
			}

			final File fileToDownloadTo = _calculateFileToDownloadTo(destinationFolder, urlConnection, info.getFilename());

			if (statusCode == 200) {
				if (showProgress) {
					log.log(Level.FINE, "Downloading " + rawDataURL + " to " + fileToDownloadTo);
					// Same pattern as upload: a worker thread copies the body while a cancellable
					// dialog shows only if it runs past 200 ms.
					InputStreamRangeModel rangeModelStream = new InputStreamRangeModel(urlConnection.getInputStream());
					final InterruptibleInputStream is = new InterruptibleInputStream(rangeModelStream);

					final FMProgressDialog dialog = new FMProgressDialog(nativeFrame, "Downloading") {
						public void onCancel() {
							is.interrupt();
						}
					};
					try {
						// A missing or non-numeric Content-Length throws here, and the dialog
						// falls back to an indeterminate bar instead of failing the download.
						rangeModelStream.setMaximum(Integer.parseInt(urlConnection.getHeaderField("Content-Length")));
						dialog.setRangeModel(rangeModelStream);
					} catch (Exception e) {
						log.log(Level.WARNING, "Unable to get content-length of file");
						dialog.setIndeterminate(true);
					}

					final IOException[] ioe = new IOException[1];
					Runnable r = new Runnable() {
						public void run() {
							try {
								writeDataToOutputAndCleanup(existingFile, fileToDownloadTo, is);
							} catch (IOException e) {
								ioe[0] = e;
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
						// Download progress dialog waits up to 200 ms before showing, like the
						// upload dialog.
						downloadThread.join(200);
						if (downloadThread.isAlive()) {
							dialog.showDialog(nativeFrame);
						}
					} catch (InterruptedException ignored) {
						downloadThread.interrupt();
					}
					if (ioe[0] != null) {
						throw ioe[0];
					}
				} else {
					InputStream is = urlConnection.getInputStream();
					writeDataToOutputAndCleanup(existingFile, fileToDownloadTo, is);
				}
			} else {
				// 204 No Content becomes an empty file, and a differently named old copy is
				// removed so the folder keeps one file.
				fileToDownloadTo.createNewFile();
				if (existingFile != null && !fileToDownloadTo.equals(existingFile)) {
					existingFile.delete();
				}
			}

			result = fileToDownloadTo;

			// An auto-zipped response is extracted beside the zip and the zip is deleted. The
			// first extracted entry becomes the result.
			if (urlConnection.getHeaderField("X-SuperContainer-AutoZip") != null) {
				log.log(Level.INFO, "Unzipping auto-zipped file");
				File unzippedDir = result.getParentFile();
				File[] unzippedFiles;
				try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(result)))) {
					unzippedFiles = new ZipExtractor().extractZip(zipIn, unzippedDir);
				}
				if (!result.delete()) {
					throw new IOException("Could not delete temporary zip file " + result);
				}

				result = unzippedFiles[0];
			}

			// The server time is written to the file so the next If-Modified-Since sends it back
			// exactly; a missing or unparsable header fails the download after the file is
			// written.
			String lastModifiedHeader = urlConnection.getHeaderField("Last-Modified");
			if (lastModifiedHeader == null) {
				throw new IllegalStateException("Server did not include a 'Last-Modified' header in the response; cannot proceed");
			} else {
				try {
					SimpleDateFormat format = new SimpleDateFormat(
							"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
					Date parsedDate = format.parse(lastModifiedHeader);
					result.setLastModified(parsedDate.getTime());
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			}
			// Registered for clearLocalCache; a 304 return does not register again.
			filesToDelete.add(result);
		}
		return result;
	}

	/**
	 * Picks the local name from Content-Disposition when present, otherwise from the name in the
	 * SuperContainer headers. Either way fileInFolder makes sure the name stays inside the cache
	 * folder.
	 */
	private File _calculateFileToDownloadTo(File destinationFolder, HttpURLConnection connection, String filename) {
		String contentDispositionHeader = connection.getHeaderField("Content-Disposition");

		File fileToDownloadTo;
		if (contentDispositionHeader != null) {
			try {
				// RFC 5987 form: "attachment; filename*=UTF-8''a%20b.pdf" keeps "a%20b.pdf", which
				// is URL-decoded to "a b.pdf".
				if (contentDispositionHeader.contains("''")) {
					contentDispositionHeader = contentDispositionHeader.substring(contentDispositionHeader.indexOf("''") + 2);
				} else {
					int nameStart = contentDispositionHeader.indexOf("filename=\"");
					if (nameStart == -1) {
						throw new IllegalArgumentException("No quoted filename in " + contentDispositionHeader);
					}
					// Quoted form: everything after filename=" up to the header's last character,
					// which is taken to be the closing quote; "attachment; filename=\"x.jpg\""
					// gives "x.jpg".
					contentDispositionHeader = contentDispositionHeader.substring(nameStart + "filename=\"".length(), contentDispositionHeader.length() - 1);
				}
				fileToDownloadTo = fileInFolder(destinationFolder, URLDecoder.decode(contentDispositionHeader, "UTF-8"));
			} catch (Exception e) {
				// The fallback name goes through fileInFolder too; if that throws, the exception
				// leaves this method.
				fileToDownloadTo = fileInFolder(destinationFolder, filename);
				log.log(Level.WARNING, "Could not calculate filename from content-disposition header value " + contentDispositionHeader + ", new download file is " + fileToDownloadTo);
			}
		} else {
			// file name before download
			fileToDownloadTo = fileInFolder(destinationFolder, filename);
		}
		return fileToDownloadTo;
	}

	/**
	 * Rejects any name that normalises outside the folder or to the folder itself: "../x" and "."
	 * both throw IllegalArgumentException.
	 */
	private static File fileInFolder(File folder, String name) {
		File file = new File(folder, name);
		Path base = folder.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IllegalArgumentException("File name '" + name + "' does not resolve to a file inside " + folder);
		}
		return file;
	}

	/**
	 * Copies the body to the target, then closes both streams. A failed copy deletes the partial
	 * file; a successful one deletes a differently named previous copy, so the cache folder ends
	 * with one data file.
	 */
	private void writeDataToOutputAndCleanup(File existingFile, File fileToDownloadTo, InputStream is) throws IOException {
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
	 * Needs destinationFolder to exist, since listFiles returns null otherwise; the caller creates
	 * it first. listFiles has no set order, so "first" among several is arbitrary.
	 */
	private File getResourceFileInDirectory(File destinationFolder) {
		File[] files = destinationFolder.listFiles(FILE_FILTER);
		if (files.length > 1) {
			log.log(Level.WARNING, "There is more than one data file in the directory " + destinationFolder + ".  Using the first file.");
		}
		return (files.length == 0) ? null : files[0];
	}

	/**
	 * Maps a server folder path onto a locally mounted copy of the server's storage: macPath on
	 * macOS, winPath on Windows with '/' turned into '\\'. Other systems, a missing base or a
	 * missing folder throw.
	 */
	File getPathToFolderOnServer(String macPath, String winPath, String folderPath) throws IOException {
		String osName = System.getProperty("os.name");
		File baseDir;
		if (osName.contains("Mac")) {
			if (macPath == null) {
				throw new IllegalArgumentException("macPath must not be empty in SCGetFolderURL.");
			}
			baseDir = new File(macPath);
		} else if (osName.contains("Windows")) {
			if (winPath == null) {
				throw new IllegalArgumentException("winPath must not be empty in SCGetFolderURL.");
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

	/**
	 * Only clears the local download cache.
	 */
	public void shutdown() {
		clearLocalCache();
	}

	/**
	 * Asks the server to copy an item to another path on the same server with "?copyto=",
	 * optionally under a new file name, then confirms the copy by requesting info for
	 * destinationPath.
	 */
	public void copy(
			String folderPath, String destinationPath, String filename)
			throws IOException, UnlicensedException {
		log.log(Level.FINE, "Copying " + folderPath + "to " + destinationPath);

		if (isURL(destinationPath)) {
			throw new IllegalArgumentException(
					"newFolderPath can not be a URL it must be a path on the same SuperContainer server");
		}
		String urlString;
		if (isURL(folderPath)) {
			urlString = urlEncodeURL(folderPath) + "?copyto=" + urlEncodePath(destinationPath) +
					(filename != null ? "&filename=" + urlEncodeTextValue(filename) : "");
		} else {
			validateBaseUrl();

			if (filename != null) {
				urlString = contextBase + servletPath + urlEncodePath(folderPath) + "?copyto=" + urlEncodePath(destinationPath) + "&filename=" + urlEncodeTextValue(filename);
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

		SCResourceInfo scResourceInfo;
		if (isURL(folderPath)) {
			//TODO: Figure out a way to remove this hack here:
			String base = folderPath.substring(0, folderPath.indexOf("SuperContainer"));
			scResourceInfo = getResourceInfo(base + "SuperContainer/Files" + (destinationPath.startsWith("/") ? destinationPath : "/" + destinationPath));
		} else {
			scResourceInfo = getResourceInfo(destinationPath);
		}

		// getResourceInfo returns null when the reply names no file, taken here as a failed copy.
		if (scResourceInfo == null) {
			throw new RuntimeException("The old file was not successfully copied. Ensure that you are running SuperContainer server version 1.73 or higher.");
		}
	}

	/**
	 * Same request shape as copy with "?moveto=", but the result is not checked afterwards with a
	 * follow-up info request.
	 */
	public void move(
			String oldFolderPath, String newFolderPath, String filename)
			throws IOException, UnlicensedException {
		log.log(Level.FINE, "Moving " + oldFolderPath + " to " + newFolderPath);

		if (isURL(newFolderPath)) {
			throw new IllegalArgumentException(
					"newFolderPath can not be a URL it must be a path on the same SuperContainer server");
		}
		String urlString;
		if (isURL(oldFolderPath)) {
			urlString = urlEncodeURL(oldFolderPath) + "?moveto=" + urlEncodePath(newFolderPath) +
					(filename != null ? "&filename=" + urlEncodeTextValue(filename) : "");
		} else {
			validateBaseUrl();

			if (filename != null) {
				urlString = contextBase + servletPath + urlEncodePath(oldFolderPath) + "?moveto=" + urlEncodePath(newFolderPath) + "&filename=" + urlEncodeTextValue(filename);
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

	/**
	 * Moves a local file or folder, refusing to overwrite an existing destination and creating the
	 * destination's parent folders when needed.
	 */
	public void moveLocal(File sourceFile, File destinationFile) throws IOException {
		if (!sourceFile.exists()) {
			throw new FileNotFoundException("File " + sourceFile.getAbsolutePath() + " does not exists");
		}
		if (destinationFile.exists()) {
			throw new IOException("Did not move source file " + sourceFile.getAbsolutePath() + "; destination file " + destinationFile.getAbsolutePath() + " already exists.");
		}
		if (!sourceFile.canRead()) {
			throw new FileNotFoundException("Can not read file " + sourceFile);
		}

		// Destination must have a parent path; missing folders are created, and a failed creation
		// throws.
		File parentDir = destinationFile.getParentFile();
		if (!parentDir.exists()) {
			if (!parentDir.mkdirs()) {
				throw new IOException("Could not create destination directory '" + parentDir + "'");
			}
		}

		if (!parentDir.canWrite()) {
			throw new IOException("You do not have write access to " + parentDir.getAbsolutePath());
		}
		if (sourceFile.isDirectory() && destinationFile.isFile()) {
			throw new IOException("You can not write directory " + sourceFile.getAbsolutePath() + "to file " + destinationFile.getAbsolutePath());
		}
		if (destinationFile.isDirectory()) {
			IOUtils.moveFile(sourceFile, new File(destinationFile, sourceFile.getName()));
		} else {
			IOUtils.moveFile(sourceFile, destinationFile);
		}
	}

	public File chooseFile(Component nativeFrame, File initialDir, int fileSelectionMode, String title) {
		return chooseFile(nativeFrame, new FileChooserOptions(initialDir, fileSelectionMode, title));
	}

	/**
	 * Shows either an AWT FileDialog or a Swing JFileChooser and returns the chosen file, or null
	 * on cancel. The parent folder of a choice is saved with SCPluginModelPrefs.setLastDir.
	 */
	public File chooseFile(Component nativeFrame, FileChooserOptions options) {
		if (options == null) {
			options = new FileChooserOptions();
		}

		log.log(Level.FINE, "Showing file chooser dialog");

		String os = System.getProperty("os.version");
		boolean isMac = System.getProperty("os.name").startsWith("Mac");
		if (options.isUseNative()) {
			// A null os.version on a Mac is treated like an old release and also disables the
			// native dialog.
			if (isMac && (os == null || os.startsWith("10.4.") || os.startsWith("10.3.") || os.startsWith("10.2.") || os.startsWith("10.1."))) {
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
			String propKey = "apple.awt.fileDialogForDirectories";
			String oldPropValue = null;
			FileDialog dialog;
			try {
				if (isMac) {
					oldPropValue = System.getProperty(propKey);
					// On macOS this property switches FileDialog into folder picking; it is set
					// only for the dialog's lifetime.
					System.setProperty(propKey, String.valueOf(options.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY));
				}

				Frame frame = JOptionPane.getFrameForComponent(nativeFrame);
				dialog = (options.getTitle() == null) ? new FileDialog(frame) : new FileDialog(frame, options.getTitle());
				if (options.getInitialDir() != null) {
					dialog.setDirectory(options.getInitialDir().getAbsolutePath());
				}
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);

			} finally {
				// Restores the previous value, or removes the key if there was none, even when the
				// dialog throws.
				if (isMac) {
					if (oldPropValue != null) {
						System.setProperty(propKey, oldPropValue);
					} else {
						System.getProperties().remove(propKey);
					}
				}
			}

			if (dialog.getFile() == null) {
				return null;
			}

			// getDirectory normally ends with a separator, so concatenation gives the full path.
			File result = new File(dialog.getDirectory() + dialog.getFile());
			SCPluginModelPrefs.setLastDir(result.getParentFile());
			return result;
		}

		// non-native file dialog
		JFileChooser chooser;
		if (options.getInitialDir() != null) {
			// The options constructor reads the initial directory, which is why it is used only
			// when one is set.
			chooser = new CenteredFileChooser(options);
		} else {
			chooser = new CenteredFileChooser();
		}
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(options.getFileSelectionMode());
		if (options.getTitle() != null) {
			chooser.setDialogTitle(options.getTitle());
		}
		// A null approve text lets JFileChooser use its default button label.
		int choice = chooser.showDialog(nativeFrame, options.getApproveButton());
		if (choice == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			File file = chooser.getSelectedFile();
			SCPluginModelPrefs.setLastDir(file.getParentFile());
			return file;
		} else {
			return null;
		}
	}

	/**
	 * Picks a file or folder with the Swing chooser; cancel throws FeedbackException instead of
	 * returning null.
	 */
	public File chooseFilesAndDirectories(String title, File initialDir, Component parent) throws FeedbackException {
		FileChooserOptions fileChooserOptions =
				new FileChooserOptions(initialDir, JFileChooser.FILES_AND_DIRECTORIES, title);
		return _chooseFile(parent, fileChooserOptions);
	}

	public File chooseFile(String title, File initialDir, Component parent) throws FeedbackException {
		FileChooserOptions fileChooserOptions =
				new FileChooserOptions(initialDir, JFileChooser.FILES_ONLY, title);
		return _chooseFile(parent, fileChooserOptions);
	}

	/**
	 * Swing chooser for save or open; also prints the chosen path to standard output. Cancel or
	 * error throws FeedbackException.
	 */
	public File _chooseFile(Component parent, FileChooserOptions options) throws FeedbackException {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(options.getFileSelectionMode());
		chooser.setDialogTitle(options.getTitle());
		chooser.setCurrentDirectory(options.getInitialDir());
		if (options.getFilename() != null) {
			chooser.setSelectedFile(new File(options.getFilename()));
		}

		int returnVal;
		if (options.isSaveDialog()) {
			returnVal = chooser.showSaveDialog(parent);
		} else {
			returnVal = chooser.showOpenDialog(parent);
		}
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			System.out.println(file.getAbsolutePath());
			return file;
		} else {
			throw new FeedbackException("User cancelled File Chooser");
		}
	}

	public File chooseDirectory(String title, File initialDir, Component parent) throws FeedbackException {
		FileChooserOptions fileChooserOptions =
				new FileChooserOptions(initialDir, JFileChooser.DIRECTORIES_ONLY, title);
		return _chooseFile(parent, fileChooserOptions);
	}

	public void setAllowSelfSignedSSL(boolean allowSelfSignedSSL) {
		this.allowSelfSignedSSL = allowSelfSignedSSL;
	}


	/**
	 * Null-safe equality: two nulls are equal, one null is not.
	 */
	private static boolean objectsAreEqual(Object obj1, Object obj2) {
		if (obj1 == null) {
			return obj2 == null;
		}
		return obj1.equals(obj2);
	}

	/**
	 * The options constructor needs a non-null initial directory from options.
	 */
	private static class CenteredFileChooser extends JFileChooser {
		public CenteredFileChooser() {
			super();
		}

		public CenteredFileChooser(FileChooserOptions options) {
			super(options.getInitialDir().getAbsolutePath());
		}

		/**
		 * When there is no parent, or it has no width or height, the dialog is centred on screen
		 * instead of on the parent.
		 */
		protected JDialog createDialog(Component parent) throws HeadlessException {
			JDialog result = super.createDialog(parent);
			if (parent == null || parent.getWidth() == 0 || parent.getHeight() == 0) {
				result.setLocationRelativeTo(null);
			}
			return result;
		}
	}

	/**
	 * Prints every EXIF IFD0 tag of a fixed local image to standard output; errors are printed,
	 * not thrown.
	 */
	public void getExifData() {
		try {
			File file = new File("/Users/sample/Desktop/imagerotate/fromiphone.jpg");
			Metadata metadata = ImageMetadataReader.readMetadata(file);
			ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			for (Tag tag : directory.getTags()) {
				System.out.println(tag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the image as is when EXIF orientation is 1, otherwise a new temp file with the
	 * pixels turned upright in the same format and file name. Metadata and read failures are
	 * wrapped in IOException.
	 */
	public File fixImageRotation(File image) throws IOException {
		File result;

		try {
			ImageInformation info = readImageInformation(image);

			// no need to alter.
			if (info.orientation == 1) {
				return image;
			}

			result = image;
			AffineTransform exifTransformation = getExifTransformation(info);
			double degrees = getDegreesRotation(info);
			double rads = Math.toRadians(degrees);
			String format = null;
			BufferedImage img = null;
			// The first ImageIO reader that recognises the stream decodes the first image and
			// supplies the output format name.
			try (FileInputStream input = new FileInputStream(image);
				 ImageInputStream iis = ImageIO.createImageInputStream(input)) {

				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				if (readers.hasNext()) {
					ImageReader reader = readers.next();
					format = reader.getFormatName();
					reader.setInput(iis);
					img = reader.read(0);
				}
			}

			if (img == null) {
				throw new IOException("Could not determine type of image for rotation.  Try skipping fix rotation to get around this.");
			}

			// Bounding size of the turned image: a 4000x3000 photo with orientation 6 (270
			// degrees) gets newWidth 3000 and newHeight 4000; orientations 2 and 4 (0 and 180
			// degrees) keep the size.
			int newWidth = Double.valueOf(
					Math.abs(Math.cos(rads) * img.getWidth()) +
							Math.abs(Math.sin(rads) * img.getHeight()))
					.intValue();
			int newHeight = Double.valueOf(
					Math.abs(Math.cos(rads) * img.getHeight()) +
							Math.abs(Math.sin(rads) * img.getWidth()))
					.intValue();

			BufferedImage dest = new BufferedImage(newWidth, newHeight,
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = dest.createGraphics();
			g2d.drawImage(img, exifTransformation, null);
			// A new temp folder per call lets the output keep the original file name without
			// overwriting the source.
			Path tempDir = Files.createTempDirectory("SuperContainer");
			Path tempFile = tempDir.resolve(image.getName());
			ImageIO.write(dest, format, tempFile.toFile());
			result = tempFile.toFile();
		} catch (MetadataException | ImageProcessingException | IOException e) {
			throw new IOException(e);
		}
		return result;
	}

	/**
	 * Applies an affine transform with bicubic sampling into a compatible image cleared to white;
	 * grayscale input keeps its color model.
	 */
	public static BufferedImage transformImage(BufferedImage image, AffineTransform transform) {
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
		BufferedImage destinationImage = op.createCompatibleDestImage(image, (image.getType() == BufferedImage.TYPE_BYTE_GRAY) ? image.getColorModel() : null);
		Graphics2D g = destinationImage.createGraphics();
		g.setBackground(Color.WHITE);
		g.clearRect(0, 0, destinationImage.getWidth(), destinationImage.getHeight());
		destinationImage = op.filter(image, destinationImage);
		return destinationImage;
	}

	/**
	 * Maps EXIF orientation 1 to 8 to the turn used for the output size: 3 and 4 give 180, 5 and 6
	 * give 270, 7 and 8 give 90, anything else 0.
	 */
	public static Integer getDegreesRotation(ImageInformation info) {
		// degrees to rotate the image is 360 - degrees contributed by exif data
		switch (info.orientation) {
			case 1:
				return 0;
			case 2:
				return 0;
			case 3:
				return 180;
			case 4:
				return 180;
			case 5:
				return 270;
			case 6:
				return 270;
			case 7:
				return 90;
			case 8:
				return 90;
			default:
				return 0;
		}
	}

	/**
	 * Builds the transform that draws the stored pixels upright for each EXIF orientation, using
	 * the stored width and height from the JPEG header.
	 */
	public static AffineTransform getExifTransformation(ImageInformation info) {
		AffineTransform t = new AffineTransform();

		switch (info.orientation) {
			case 1:
				break;
			case 2: // Flip X
				t.scale(-1.0, 1.0);
				t.translate(-info.width, 0);
				break;
			case 3: // PI rotation
				t.translate(info.width, info.height);
				t.rotate(Math.PI);
				break;
			case 4: // Flip Y
				t.scale(1.0, -1.0);
				t.translate(0, -info.height);
				break;
			case 5: // - PI/2 and Flip X
				t.rotate(-Math.PI / 2);
				t.scale(-1.0, 1.0);
				break;
			case 6: // PI/2 rotation
				// Maps (x, y) to (height - y, x): for a 4000x3000 image the top-left pixel lands
				// at (3000, 0), so the width 4000 becomes the new height.
				t.translate(info.height, 0);
				t.rotate(Math.PI / 2);
				break;
			case 7: // 3*PI/2 rotation and Flip X
				t.scale(-1.0, 1.0);
				t.translate(-info.height, 0);
				t.translate(0, info.width);
				t.rotate(3 * Math.PI / 2);
				break;
			case 8: // 3*PI/2 rotation
				// Falls through into default, which only breaks, so the result is the same as
				// having a break here.
				t.translate(0, info.width);
				t.rotate(3 * Math.PI / 2);
			default:
				break;

		}

		return t;
	}

	/**
	 * Orientation plus stored size of an image; toString gives "4000x3000,6" for a 4000x3000 image
	 * with orientation 6.
	 */
	public static class ImageInformation {
		public final int orientation;
		public final int width;
		public final int height;

		public ImageInformation(int orientation, int width, int height) {
			this.orientation = orientation;
			this.width = width;
			this.height = height;
		}

		public String toString() {
			return String.format("%dx%d,%d", width, height, orientation);
		}
	}

	/**
	 * Reads the EXIF orientation and the JPEG image size with metadata-extractor.
	 */
	public static ImageInformation readImageInformation(File imageFile) throws IOException, MetadataException, ImageProcessingException {
		Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
		Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
		JpegDirectory jpegDirectory = metadata.getFirstDirectoryOfType(JpegDirectory.class);

		int orientation = 1;
		try {
			// No EXIF IFD0 directory (null) or no orientation tag throws here; that is logged and
			// answered as orientation 1 with size 0x0, so the image is left unchanged.
			orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
		} catch (Exception e) {
			log.log(Level.WARNING, "Could not get orientation: " + e.getMessage() + ".  Will assume orientation is 1", e);
			return new ImageInformation(1, 0, 0);
		}

		int width;
		int height;

		// Non-JPEG images have no JpegDirectory, so their size is reported as 0x0.
		if (jpegDirectory != null) {
			width = jpegDirectory.getImageWidth();
			height = jpegDirectory.getImageHeight();
		} else {
			width = 0;
			height = 0;
		}
		return new ImageInformation(orientation, width, height);
	}
}
