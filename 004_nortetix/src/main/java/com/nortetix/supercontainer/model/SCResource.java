/*
 * Represents one stored item as a directory under a files root that holds one chosen data file and
 * an optional metadata properties file. Construction normalises the resource id, rejects paths
 * that resolve outside the root, and steps up to the parent directory when the id names an
 * existing file. It then picks the data file with scanForFile and looks up the resource config.
 * Metadata, the MD5 hex digest and image dimensions are computed on first request and kept in
 * fields; refreshMetadata clears only the metadata and rescans. Delete and move remove emptied
 * directories upward, stopping before the root, and hasPreview decides from extension, MIME type,
 * encryption and native rendering flags whether a preview can be shown.
 */
package com.nortetix.supercontainer.model;

import com.nortetix.io.IOUtils;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class SCResource {
  private File resourceFile;
  /**
   * Skips names starting with a dot, so the metadata properties file is never taken as the data
   * file, and also skips directories and hidden files.
   */
  private static final FileFilter FILE_FILTER = new FileFilter() {
    @Override
    public boolean accept(File pathname) {
      return !pathname.getName().startsWith(".") && !pathname.isDirectory() && !pathname.isHidden();
    }
  };

  private static final Logger log = Logger.getLogger(SCResource.class.getName());
	private String resourceId;
	private File resourceDir;
  private File filesRoot;
  private String resourceName;
  private String md5;
  private ResourceConfig resourceConfig;
  private Properties metadata;
  private String servletPath;
  private transient Dimension dimensions;

  /**
   * The resource id comes from the request attribute decodedPath; servletPath is set before setup
   * because scanForFile reads it to choose among several files.
   */
  public SCResource(ServletContext context, HttpServletRequest request, String servletPath) {
    this.servletPath = servletPath;
    _setupSCResource (new Configuration(context).getFilesRoot(), (String)request.getAttribute("decodedPath"));
  }

  /**
   * Passes no servlet path, so when a directory holds several files scanForFile takes the first
   * listed one.
   */
  public SCResource(ServletContext context, HttpServletRequest request) {
		this (
			new Configuration(context).getFilesRoot(),
			(String)request.getAttribute("decodedPath")
		);
	}

	public SCResource(File filesRoot, String resourceId) {
    _setupSCResource (filesRoot, resourceId);
	}

  private void _setupSCResource(File filesRoot, String resourceId) {
    // An empty or null id maps to the root itself, and a leading double slash loses one slash,
    // e.g. "//a/b" becomes "/a/b".
    if (resourceId == null || resourceId.length() == 0) {
      resourceId = "/";
    } else if (resourceId.startsWith("//")) {
      resourceId = resourceId.substring(1);
    }

    resourceDir = new File(filesRoot, resourceId);
    // Canonical paths are compared, so ".." segments and links that lead out of the root are
    // rejected; with a null root no check is done.
    if (filesRoot != null && !isWithin(filesRoot, resourceDir)) {
      throw new IllegalArgumentException("Resource path is outside of the files root: " + resourceId);
    }
    // The name is the last path segment, e.g. "/photos/42/img.jpg" gives "img.jpg"; for "/" it is
    // the empty string.
    resourceName = resourceId.substring(resourceId.lastIndexOf('/')+1, resourceId.length());
    // When the id names an existing file, directory and id both move up one level, e.g. id
    // "/photos/42/img.jpg" becomes "/photos/42" while resourceName stays "img.jpg" for matching in
    // scanForFile.
    if (resourceDir.exists() && ! resourceDir.isDirectory()) {
      // if we're in here, we've got a simple SCResource in place.
      resourceDir = resourceDir.getParentFile();
      resourceId = resourceId.substring(0, resourceId.lastIndexOf('/'));
    }
    this.resourceId = resourceId;
    this.filesRoot = filesRoot;

    // Must run after resourceDir, resourceName and filesRoot are set; the config lookup receives
    // this object, so it runs last.
    scanForFile();
    resourceConfig = Configuration.getResourceConfig(this);
    if (resourceConfig == null) log.log(Level.FINE, "SCResource "+this+" has a null resourceConfig!");
  }

  /**
   * @throws IOException if the file (links and ".." resolved) is not inside the root folder
   */
  public static void checkWithinRoot(File root, File file) throws IOException {
    if (!isWithin(root, file)) {
      throw new IOException("Path is outside of the files root: " + file);
    }
  }

  /**
   * Appending the separator keeps a sibling such as "/data2" from matching base "/data"; a failure
   * to canonicalise counts as outside.
   */
  private static boolean isWithin(File base, File candidate) {
    try {
      String basePath = base.getCanonicalPath();
      String path = candidate.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return path.equals(basePath) || path.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * servletPath matters only when there are several candidates: for /SingleFile and /RawData a
   * case-insensitive name match wins, and /RawData falls back to the first file while /SingleFile
   * leaves resourceFile null. Any other path, or no path, takes the first entry of listFiles,
   * whose order the File API does not fix.
   */
  private void scanForFile() {
    // Reset first so that a rescan of an emptied or missing directory reports no file.
    resourceFile = null;
    if (!resourceDir.exists()) {
      log.log(Level.FINE, "Resources dir {0} does not exist", resourceDir);
    } else {
      // Only want to treat the first file we find in an SCResource.
      File[] files = resourceDir.listFiles(FILE_FILTER);
      if (files != null && files.length != 0) {
        if (files.length > 1) {
          // See if any of their names match
          if (servletPath != null) {
            if (servletPath.equalsIgnoreCase("/SingleFile") || servletPath.equalsIgnoreCase("/RawData")) {
              for (File f : files) {
                if (f.getName().equalsIgnoreCase(resourceName)) {
                  resourceFile = f;
                  break;
                }
              }
              if (resourceFile == null && servletPath.equalsIgnoreCase("/RawData")) {
                // ok, we want to look for a simple SCResource if no other defined filenames exist.
                resourceFile = files[0];
              }
              // Returns here so the several-files warning below is not logged for these two paths.
              return;
            }
            else {
              resourceFile = files[0];
              log.log(Level.WARNING, "More than one non-directory file found" +
                " in {0} directory.  Using first one.", resourceDir);
            }
          }
          else {
            resourceFile = files[0];
          }
        }
        else {
          resourceFile = files[0];
        }
      }
      else {
        // no files in the directory
        resourceFile = null;
      }
    }
  }

	public File getResourceFile () {
		return resourceFile;
	}

	public String getResourceId () {
		return resourceId;
	}

	public File getResourceDir () {
		return resourceDir;
	}

  /**
   * Loaded once and cached; a missing file or a read error yields empty Properties, and that empty
   * result stays cached until refreshMetadata.
   */
  public Properties getMetadata() {
    if (metadata == null) {
      Properties result = new Properties();
      FileInputStream input = null;
      try {
        try {
          File metadataFile = new File (getResourceDir(), ".supercontainer_meta.properties");
          if (metadataFile.exists()) {
            input = new FileInputStream(metadataFile);
            result.load(input);
          }
        } finally {
          // Closed in the inner finally so the stream is released even when load throws; a close
          // failure falls into the same catch.
          if (input != null) input.close();
        }
      } catch (IOException e) {
        log.log(Level.SEVERE, "Unable to read metadata for "+this);
      }
      metadata = result;
    }
    return metadata;
  }

  public void refreshMetadata() {
    metadata = null;
    scanForFile();
  }

  /**
   * Expects a data file; the metadata file is removed first so the directory can become empty and
   * be removed by the climb in _delete.
   */
  public void delete() {
    File toDelete = getResourceFile();
    new File(toDelete.getParentFile(), ".supercontainer_meta.properties").delete();
    _delete(toDelete);
  }

  /**
   * File.delete fails on a non-empty directory. The climb therefore stops at the first parent that
   * still holds something or cannot be removed, and never removes the files root or anything above it.
   */
  private void _delete(File toDelete) {
    // Example: root /r and file /r/a/b/f; f is deleted, then /r/a/b and /r/a if each is now empty,
    // and the loop stops at /r because isBelowRoot is false there.
    while (toDelete != null && isBelowRoot(toDelete) && toDelete.delete()) {
      toDelete = toDelete.getParentFile();
    }
  }

  /**
   * With no root set every file counts as below it, so the climb then ends only when a delete
   * fails or the parent is null.
   */
  private boolean isBelowRoot(File file) {
    if (filesRoot == null) return true;
    try {
      return isWithin(filesRoot, file) && !file.getCanonicalPath().equals(filesRoot.getCanonicalPath());
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Copies or moves the data file into the destination's directory, under filename if given,
   * otherwise under its current name.
   */
  public void moveTo (SCResource destinationResource, boolean doCopy, String filename) throws IOException {
    String action, actionING;
    if (doCopy) {
      action = "Copy";
      actionING = "Copying";
    }
    else {
      action = "Move";
      actionING = "Moving";
    }
    log.log(Level.INFO, actionING+" "+this+" to "+destinationResource);

    File thisFile = getResourceFile();
    if (thisFile == null || !thisFile.exists()) {
      throw new FileNotFoundException("No SuperContainer file for "+resourceId);
    }
    // first delete any old file that might exist in the destination
    File thatOldFile = destinationResource.getResourceFile();
    // An existing destination file is removed first, together with any directories that become
    // empty above it, unless it is this very file.
    if (thatOldFile != null && !thisFile.equals(thatOldFile)) {
      _delete(thatOldFile);
    }
    File destDir = destinationResource.getResourceDir();
    // Created here because the delete above may have removed the destination directory itself.
    IOUtils.mkdirs(destDir);
    File newFile = new File(destDir, filename != null ? filename : thisFile.getName());
    if (doCopy) {
      IOUtils.copyFile (thisFile, newFile);
    }
    else {
      IOUtils.moveFile(thisFile, newFile, true);
    }

    File sourceDir = thisFile.getParentFile();
    File metadata = new File (sourceDir, ".supercontainer_meta.properties");
    File metadataDest = new File (destDir, ".supercontainer_meta.properties");
    // On a move the metadata file follows the data file and the source directory is removed with
    // any emptied parents; a copy leaves both. When source and destination directory are the same,
    // the equality check keeps the metadata and directory in place.
    if (!doCopy && !metadata.equals(metadataDest)) {
      metadata.renameTo(metadataDest);
      _delete(sourceDir);
    }
    log.log (Level.INFO, action+" operation completed.  The new file is located at "+newFile.getAbsolutePath());

  }

  @Override
	public String toString() {
		return "SCResource{'"+resourceId+"'}";
	}

  /**
   * Cached after the first success; any failure is logged, null is returned, and the next call
   * tries again.
   */
  public String getMD5() {
    if (md5 == null) {
      try {
        md5 = _getMD5();
      } catch (Throwable e) {
        log.log(Level.SEVERE, "Could not calculate MD5 for resource file", e);
      }
    }
    return md5;
  }

  @Nullable
  public Dimension getDimensions() {
    if (dimensions == null) {
      dimensions = _getDimensions();
    }
    return dimensions;
  }

  @Nullable
  private Dimension _getDimensions() {
    try {
      log.log (Level.CONFIG, "Calculating dimensions for "+resourceFile);
      ImageInputStream in = ImageIO.createImageInputStream(resourceFile);
      try {
        //get all image readers available for this image format
        try {
          Iterator readers = ImageIO.getImageReaders(in);
          if (readers.hasNext()) {
            //pick the first available ImageReader
            ImageReader reader = (ImageReader) readers.next();
            try {
              //attach source to the reader
              reader.setInput(in);
              //read metadata of the first image and return it for processing
              return new Dimension (reader.getWidth(0), reader.getHeight(0));
            } finally {
              //dispose reader in finally block to avoid memory leaks
              reader.dispose();
            }
          }
        } catch (Throwable e) {
          log.log(Level.WARNING, "Could not calculate dimensions for " +resourceFile+ " using ImageReader.  Using ImageIO instead", e);
        }
      } finally {
        //close stream in finally block to avoid resource leaks.
        try { in.close(); } catch (Exception e) { log.log(Level.SEVERE, e.toString(), e); }
      }

      // Reached when no reader was found or the reader failed; ImageIO.read returns null for a
      // format it cannot decode.
      BufferedImage bufferedImage = ImageIO.read (resourceFile);
      if (bufferedImage == null) return null;
      return new Dimension (bufferedImage.getWidth(), bufferedImage.getHeight());
    } catch (IOException e) {
      log.log(Level.SEVERE, "Could not calculate dimensions for " +resourceFile, e);
      return null;
    }
  }

  @Nullable
  public Integer getPageCount(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
    try {
      log.log (Level.CONFIG, "Calculating pageCount for "+resourceFile);
      // Any exception here, including a null config or a value that is not an Integer, is logged
      // and turned into a null result.
      ResourceConfig config = Configuration.getResourceConfig(this);

      ExtensionInvoker extensionInvoker = new ExtensionInvoker(config.getDownloadHooks());
      // The extension invoker is built from the config's download hooks and given an ImageResizer
      // as the default resizer.
      ImageResizerInterface imageResizer = extensionInvoker.createImageResizerInterface(this, request, servletContext, response, new ImageResizer());
      return (Integer)imageResizer.getMetadata (resourceFile, "pageCount");
    }
    catch (Exception e) {
      log.log(Level.SEVERE, "Could not calculate pageCount for "+resourceFile, e);
      return null;
    }
  }
  /**
   * Reads the file in 4096-byte blocks, so large files are never held in memory whole.
   */
  private String _getMD5() throws NoSuchAlgorithmException, IOException {
    // Function to calculate MD5 hash of file
    MessageDigest digest = MessageDigest.getInstance("MD5");
    FileInputStream fis = new FileInputStream(resourceFile);
    try {

      byte[] buffer = new byte[4096];
      int lastBytesRead;
      while ((lastBytesRead = fis.read(buffer)) != -1) {
        digest.update(buffer, 0, lastBytesRead);
      }
    } finally {
      org.apache.commons.io.IOUtils.closeQuietly(fis);
    }

    return toHex(digest.digest());
  }

  /**
   * Each byte becomes two lower-case hex digits, so a 16-byte MD5 digest always yields 32
   * characters.
   */
  private static String toHex(byte[] hash) {
    StringBuilder buf = new StringBuilder(hash.length * 2);
    for (int i = 0; i < hash.length; i++) {
      // Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255 and prints "ff", and
      // byte 10 prints "0a" after padding.
      int intVal = hash[i] & 0xff;
      if (intVal < 0x10) buf.append("0"); // append padding if single digit
      buf.append(Integer.toHexString(intVal));
    }
    return buf.toString();
  }

  public ResourceConfig getResourceConfig() {
    return resourceConfig;
  }

  /**
   * Equality and the hash use only the normalised resourceId, so the files root and the chosen
   * file play no part.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SCResource that = (SCResource) o;

    return resourceId.equals(that.resourceId);
  }

  @Override
  public int hashCode() {
    return resourceId.hashCode();
  }


  /**
   * Returns false when there is no data file. Video extensions return true before the encryption
   * check, so encrypted videos still count as previewable while every other encrypted file returns
   * false.
   */
  public boolean hasPreview(ServletContext context) {
    File resourceFile = getResourceFile();
    if (resourceFile == null) return false;

    String name = resourceFile.getName().toLowerCase();
    if (name.endsWith(".mov") || name.endsWith(".mp4") || name.endsWith(".m4a") || name.endsWith(".mts")) {
      // videos always count as previewable, without decrypting
      return true;
    }


    String lowercaseName = name.toLowerCase();

    // The MIME type comes from the servlet container's mapping of the lower-cased name; .nef names
    // get a fallback type when the container has none.
    String mimeType = context.getMimeType(lowercaseName);
    if (mimeType == null && lowercaseName.endsWith(".nef")) {
      mimeType = "image/x-nikon-nef";
    }

    boolean encrypted = getResourceConfig() != null && getResourceConfig().isEncrypted();
    if (encrypted) {
      // encrypted files get no preview
      return false;
    }

    boolean nativeRendering = false;
    // Either native renderer being enabled makes TIFF, PDF, PostScript and Photoshop types, and
    // names ending in .tga or .dcm, previewable.
    if (Configuration.isQuickLookEnabled()) {
      nativeRendering = true;
    } else if (Configuration.coreImageEnabled()) {
      nativeRendering = true;
    }

    if (nativeRendering) {
      if ("image/tiff".equals(mimeType) || "application/pdf".equals(mimeType)
          || "application/postscript".equals(mimeType)
          || "image/x-photoshop".equals(mimeType)) {
        // native rendering can do these
        return true;
      } else if (lowercaseName.endsWith(".tga") || lowercaseName.endsWith(".dcm")) {
        // native rendering can do these
        return true;
      }

    }

    // Otherwise any image type qualifies except Photoshop and TIFF, which only native rendering
    // handles; e.g. image/png gives true, image/tiff false and application/pdf false.
    return mimeType != null
        && !"image/x-photoshop".equals(mimeType)
        && !"image/tiff".equals(mimeType) && mimeType.startsWith("image");
  }
}
