/*
 * Maps a resource id onto a directory under a files root and picks the single visible file inside
 * it as the resource's content. The constructor normalizes the id, rejects parent segments,
 * resolves the directory, scans it for the file and then looks up the resource's configuration.
 * Later calls use that cached file reference. Metadata lives in a hidden properties file beside
 * the content; it is loaded lazily, cached, and moved or deleted together with the file. Deleting
 * and moving remove emptied directories upward as far as the files root. Dimensions, MD5, page
 * count and preview eligibility are all derived from the chosen file.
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

/*
* A _physical_ resource on disk.  Could be a file, could be a directory that might or might not contain a file
*/
public class SCResource {
    /**
     * Set by scanForFile; null when the directory is missing or holds no file that passes
     * FILE_FILTER.
     */
    private File resourceFile;
    /**
     * Skips dot-prefixed names, directories and OS-hidden files, so the
     * ".supercontainer_meta.properties" file is never taken as the content.
     */
    private static final FileFilter FILE_FILTER = new FileFilter() {
        public boolean accept( File pathname ) {
            return !pathname.getName().startsWith( "." ) && !pathname.isDirectory() && !pathname.isHidden();
        }
    };
    private static final Logger log = Logger.getLogger( SCResource.class.getName() );
    private String resourceId;
    private File resourceDir;
    private File filesRoot;
    /**
     * Hex digest cached by getMD5; it stays null while computing fails, so the next call tries
     * again.
     */
    private String md5;
    private ResourceConfig resourceConfig;

    /**
     * Loaded lazily by getMetadata; refreshMetadata sets it back to null to force a fresh read.
     */
    private Properties metadata;

    public SCResource( ServletContext context, HttpServletRequest request ) {
        // The resource id comes from the request attribute "decodedPath". A missing attribute
        // yields null, which the other constructor turns into "/".
        this( new Configuration( context ).getFilesRoot(), (String) request.getAttribute( "decodedPath" ) );
    }

    public SCResource( File filesRoot, String resourceId ) {
        // A null or empty id maps to the root "/". A leading double slash loses one character, so
        // "//a/b" becomes "/a/b".
        if( resourceId == null || resourceId.length() == 0 ) {
            resourceId = "/";
        } else if( resourceId.startsWith( "//" ) ) {
            resourceId = resourceId.substring( 1 );
        }
        // Checked before any File is built, so "/a/../b" is rejected even though it would resolve
        // inside the root.
        if( hasParentSegment( resourceId ) ) {
            throw new IllegalArgumentException( "Resource path must stay inside the files root: " + resourceId );
        }
        resourceDir = new File( filesRoot, resourceId );

        // Example: if "/a/b/pic.jpg" exists as a regular file, resourceDir becomes the ".../a/b"
        // directory and resourceId becomes "/a/b". Equality and metadata then follow the
        // directory, not the file.
        if( resourceDir.exists() && !resourceDir.isDirectory() ) {
            //oops, someone passed in a file path.  just use the 'directory' as the resource parent, and strip the
            //file name from the resourceId
            resourceDir = resourceDir.getParentFile();
            resourceId = resourceId.substring( 0, resourceId.lastIndexOf( '/' ) );

        }
        this.resourceId = resourceId;
        this.filesRoot = filesRoot;
        // Runs after resourceDir is settled, so the scan looks in the directory actually resolved.
        // The config lookup comes last and receives a fully populated object.
        scanForFile();
        resourceConfig = Configuration.getResourceConfig( this );
        if( resourceConfig == null ) {
            log.log( Level.FINE, "SCResource " + this + " has a null resourceConfig!" );
        }
    }

    private static boolean hasParentSegment( String path ) {
        // Splits on both forward and back slashes, so "a\..\b" is caught too. Only a segment
        // exactly equal to ".." counts, so "a..b" passes.
        for( String segment : path.split( "[/\\\\]" ) ) {
            if( "..".equals( segment ) ) {
                return true;
            }
        }
        return false;
    }

    private void scanForFile() {
        resourceFile = null;
        if( !resourceDir.exists() ) {
            log.log( Level.FINE, "Resources dir {0} does not exist", resourceDir );
        } else {
            // File.listFiles promises no ordering, so when several files qualify, which one counts
            // as first depends on the file system.
            File[] files = resourceDir.listFiles( FILE_FILTER ); //ignore directories
            if( files == null || files.length == 0 ) {
                resourceFile = null;
            } else {
                resourceFile = files[0];
            }
            if( files != null && files.length > 1 ) {
                log.log( Level.WARNING, "More than one non-directory file found in {0} directory.  Using first one.", resourceDir );
            }
        }
    }

    public File getResourceFile() {
        return resourceFile;
    }

    public String getResourceId() {
        return resourceId;
    }

    public File getResourceDir() {
        return resourceDir;
    }

    /**
     * A missing metadata file yields an empty Properties. A read failure is logged, and whatever
     * was loaded, possibly nothing, is still cached.
     */
    public Properties getMetadata() {
        if( metadata == null ) {
            Properties result = new Properties();
            FileInputStream input = null;
            try {
                try {
                    File metadataFile = new File( getResourceDir(), ".supercontainer_meta.properties" );
                    if( metadataFile.exists() ) {
                        input = new FileInputStream( metadataFile );
                        result.load( input );
                    }
                } finally {
                    if( input != null ) {
                        input.close();
                    }
                }
            } catch( IOException e ) {
                log.log( Level.SEVERE, "Unable to read metadata for " + this );
            }
            metadata = result;
        }
        return metadata;
    }


    /**
     * Also rescans the directory, so a file added or replaced on disk since construction is picked
     * up.
     */
    public void refreshMetadata() {
        metadata = null;
        scanForFile();
    }

    public void delete() {
        File toDelete = getResourceFile();
        // Removes the metadata file next to the content first, so the directory can be empty by
        // the time _delete reaches it.
        new File( toDelete.getParentFile(), ".supercontainer_meta.properties" ).delete();
        _delete( toDelete );
    }

    private void _delete( File toDelete ) {
        //Note, this collapses an _empty_ folder structure using naive java delete; no recursion required.
        //It stops at the files root, which stays.
        while( toDelete != null && !toDelete.equals( filesRoot ) && toDelete.delete() ) {
            toDelete = toDelete.getParentFile();
        }

    }

    public void moveTo( SCResource destinationResource ) throws FileNotFoundException {
        log.log( Level.INFO, "Moving " + this + " to " + destinationResource );
        File thisFile = getResourceFile();

        if( thisFile == null || !thisFile.exists() ) {
            throw new FileNotFoundException( "No SuperContainer file for " + resourceId );
        }

        File thatOldFile = destinationResource.getResourceFile();
        // Equal files mean source and destination resolve to the same path, so nothing is moved.
        if( thisFile.equals( thatOldFile ) ) {
            //Paths are the same
            log.log( Level.INFO, "Paths are the same, no move occurred" );
            return;
        }

        File destDir = destinationResource.getResourceDir();
        IOUtils.mkdirs( destDir );
        // The file keeps its name and is placed in the destination directory, which is created
        // first if absent.
        File newFile = new File( destDir, thisFile.getName() );
        if( !thisFile.renameTo( newFile ) ) {
            throw new RuntimeException( "Unable to rename " + thisFile.getAbsolutePath() + " to " + newFile.getAbsolutePath() );
        } else if( thatOldFile != null && thatOldFile.exists() && !thatOldFile.equals( newFile ) ) {
            log.log( Level.INFO, "The move overwrote the old file: " + thatOldFile );
            boolean deleted = thatOldFile.delete();
            if( !deleted ) {
                throw new RuntimeException( "Could not delete old file: " + thatOldFile );
            }
        }
        //Move the metadata to the new location
        File sourceDir = thisFile.getParentFile();
        File metadata = new File( sourceDir, ".supercontainer_meta.properties" );
        File metadataDest = new File( destDir, ".supercontainer_meta.properties" );
        // The result of the metadata rename is ignored, so a resource without a metadata file
        // still moves. The emptied source directory chain is then removed.
        metadata.renameTo( metadataDest );
        _delete( sourceDir );
        log.log( Level.INFO, "Move operation completed.  The new file is located at " + newFile.getAbsolutePath() );
    }

    public String toString() {
        return "SCResource{" +
                "'" + resourceId + '\'' +
                '}';
    }

    public String getMD5() {
        if( md5 == null ) {
            // Every Throwable is caught and logged, so the caller gets null rather than an
            // exception.
            try {
                md5 = _getMD5();
            } catch( Throwable e ) {
                log.log( Level.SEVERE, "Could not calculate MD5 for resource file", e );
            }
        }
        return md5;
    }

    public Dimension getDimensions() {
        try {
            log.log( Level.INFO, "Calculating dimensions for " + resourceFile );
            // First asks a matching ImageReader for the width and height of image 0, which it can
            // often read without decoding pixels. When no reader matches, or the reader throws,
            // the method falls back to decoding the whole image with ImageIO.read.
            ImageInputStream in = ImageIO.createImageInputStream( resourceFile );
            try {
                try {
                    final Iterator readers = ImageIO.getImageReaders( in );
                    if( readers.hasNext() ) {
                        ImageReader reader = (ImageReader) readers.next();
                        try {
                            reader.setInput( in );
                            return new Dimension( reader.getWidth( 0 ), reader.getHeight( 0 ) );
                        } finally {
                            reader.dispose();
                        }
                    }
                } catch( Throwable e ) {
                    log.log( Level.WARNING, "Could not calculate dimensions for " + resourceFile + " using ImageReader.  Using IMageIO instead", e );
                }
            } finally {
                try {
                    in.close();
                } catch( Exception e ) {
                    log.log( Level.SEVERE, e.toString(), e );
                }
            }
            final BufferedImage bufferedImage = ImageIO.read( resourceFile );
            // ImageIO.read returns null when no registered reader can handle the file.
            if( bufferedImage == null ) {
                //Most likely this image uses a reader not available by default in this JVM.
                return null;
            } else {
                return new Dimension( bufferedImage.getWidth(), bufferedImage.getHeight() );
            }
        } catch( IOException e ) {
            log.log( Level.SEVERE, "Could not calculate dimensions for " + resourceFile, e );
            return null;
        }
    }

    public Integer getPageCount(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
        try {
            log.log( Level.INFO, "Calculating pageCount for " + resourceFile );
            // Extension hooks may wrap the default ImageResizer, and the count is whatever the
            // resulting resizer reports for "pageCount". Any exception, including the failure on
            // getDownloadHooks when no config exists, is logged and turned into null.
            final ResourceConfig config = Configuration.getResourceConfig( this );
            ExtensionInvoker extensionInvoker = new ExtensionInvoker( config.getDownloadHooks() );
            ImageResizerInterface imageResizer =
                    extensionInvoker.createImageResizerInterface( this, request, servletContext, response,new ImageResizer());
            return (Integer) imageResizer.getMetadata( resourceFile, "pageCount" );
        } catch( Exception e ) {
            log.log( Level.SEVERE, "Could not calculate pageCount for " + resourceFile, e );
            return null;
        }
    }

    private String _getMD5() throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance( "MD5" );
        FileInputStream fis = new FileInputStream( resourceFile );
        try {
            byte[] buffer = new byte[4096];
            int lastBytesRead;
            while( ( lastBytesRead = fis.read( buffer ) ) != -1 ) {
                digest.update( buffer, 0, lastBytesRead );
            }
            return toHex( digest.digest() );
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly( fis );
        }

    }


    private static String toHex( byte[] hash ) {
        StringBuffer buf = new StringBuffer( hash.length * 2 );
        for( int i = 0; i < hash.length; i++ ) {
            byte element = hash[i];
            // Masking with 0xff makes each byte unsigned, and values below 0x10 get a leading zero
            // so every byte gives two characters. For example, 5 gives "05" and -1 gives "ff".
            int intVal = element & 0xff;
            if( intVal < 0x10 ) {
                buf.append( "0" );
            }
            buf.append( Integer.toHexString( intVal ) );
        }
        return buf.toString();
    }

    public ResourceConfig getResourceConfig() {
        return resourceConfig;
    }

    /**
     * Identity rests on the resource id alone; the files root is not compared. hashCode uses the
     * same id, so the two agree.
     */
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        SCResource that = (SCResource) o;

        return resourceId.equals( that.resourceId );
    }

    public int hashCode() {
        return resourceId.hashCode();
    }

    public boolean hasPreview(ServletContext context) {
        final File resourceFile = getResourceFile();
        if( resourceFile == null ) {
            //No file?  obviously no preview
            return false;
        }

        // The name is lowercased before the mime lookup, so the lookup sees ".JPG" as ".jpg".
        String mimeType = context.getMimeType( resourceFile.getName().toLowerCase() );
        // Encryption overrides every other rule; a null config counts as not encrypted.
        boolean encrypted = getResourceConfig() != null && getResourceConfig().isEncrypted();
        if( encrypted ) {
            return false;
        } else if( Configuration.coreImageEnabled() && Configuration.isMac() &&
                ( "application/pdf".equals( mimeType ) || "application/postscript".equals( mimeType ) ) ) {
            //With Core Image on a Mac, PDF and PostScript files can be previewed.
            return true;
        } else {
            //Otherwise, anything that begins with 'image' can be previewed.
            return mimeType != null && mimeType.startsWith( "image" );
        }
    }
}
