/*
 * Picks one resizer implementation for the whole JVM when the class loads and forwards calls to
 * it. Each call holds a lock on that resizer, so only one call reaches it at a time. Thumbnail
 * generation also creates the target folder, reuses an existing thumbnail and falls back to the
 * original file if resizing fails.
 */
package com.nortetix.supercontainer.model;

import com.nortetix.io.IOUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageResizer implements ImageResizerInterface {
    
    private static final Logger log = Logger.getLogger(ImageResizer.class.getName());
    
    private float compressionLevel = 0.8f;

    /*
        Uses the Core Image resizer on a Mac when Core Image is enabled,
        otherwise (or if it cannot be loaded) the Java image resizer.
    */
    private static final ImageResizerInterface IMAGE_RESIZER = initializeImageResizer();
    /**
     * The native resizer is tried only when Core Image is enabled on a Mac. Any Exception or
     * LinkageError while creating it, including a failure of its static initializer, is logged and
     * the Java resizer is used instead.
     */
    private static ImageResizerInterface initializeImageResizer() {
        if (Configuration.coreImageEnabled() &&  Configuration.isMac() ) {
            try {
                return _createCoreImageResizer();
            } catch (Exception e) {
                log.log(Level.WARNING, "CoreImageResizer could not be instantiated.  Falling back to regular java image processer", e);
            } catch (LinkageError e ) {
                log.log(Level.WARNING, "CoreImageResizer could not be instantiated due to a LinkageError, possibly due to running in a 64-bit version of Java.  Try running SuperContainer in Java 5 with the following command: /System/Library/Frameworks/JavaVM.framework/Versions/1.5/Commands/java -jar SuperContainerServer.jar", e);
            }
        }

        return new JavaImageResizer();
    }
    
    /**
     * The level is kept in this instance but also passed to the shared resizer, so it affects
     * every ImageResizer.
     */
    public void setCompressionLevel(float compressionLevel) {
        this.compressionLevel = compressionLevel;
        IMAGE_RESIZER.setCompressionLevel(compressionLevel);
    }
    
    public File generateThumbnail(File originalFile, File thumb, ThumbnailParameters params) throws IOException {
        
        log.fine("Generating scaled thumbnail for file " + originalFile + " with max size " + params.getWidth() + "x" + params.getHeight());
        
        /*
            Shouldn't try to use the same image library 
            at the same time in different threads:
        */
        
        synchronized( IMAGE_RESIZER ) {
            File resultFolder = thumb.getParentFile();
            // The folder is created before the existence check, so it is made even when the
            // thumbnail already exists.
            IOUtils.mkdirs(resultFolder);
            
            if (thumb.exists()) {
                return thumb;
            }

            try {
                return IMAGE_RESIZER.generateThumbnail(originalFile, thumb, params);
            } catch (IOException e) {
                // The IOException is not passed on: the caller gets the original file back and
                // cannot assume the returned file is the thumbnail.
                log.log(Level.WARNING, "An error occurred while generating a thumbnail for " + originalFile + ", returning full-size image", e);
                return originalFile;
            }
        }
    }
    
    public Dimension getDimension(File resourceFile) throws IOException {
        Dimension dimension;
                
        synchronized( IMAGE_RESIZER ) {
            dimension = IMAGE_RESIZER.getDimension( resourceFile );
        }
        
        return dimension;
    }
    
    public Object getMetadata(File resourceFile, String key) throws IOException {
        Object metadata;
        
        synchronized( IMAGE_RESIZER ) {
            metadata = IMAGE_RESIZER.getMetadata( resourceFile, key );
        }
        
        return metadata;
    }

    public int getPageCount(File resourceFile) {
        // Always returns 1 and is not delegated, even when the shared resizer can count pages.
        return 1;
    }

    private static ImageResizerInterface _createCoreImageResizer() 
        throws MalformedURLException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        URL  macOnlyClassUrl =
            ImageResizer.class.getResource("CoreImageResizer.class");
        URL  applicationClassPathUrl;

        final String macOnlyClassPath = macOnlyClassUrl.getPath();
        // For a class inside a jar the URL path looks like file:/path/app.jar!/com/..., so the
        // text before '!' is the jar's URL. Otherwise the path is cut at the package folder to get
        // the classes root.
        if (macOnlyClassUrl.getProtocol().equals("jar")) { 
            // class was loaded from a JAR file
            String pathToJar = macOnlyClassPath.substring(0, macOnlyClassPath.indexOf('!'));
            applicationClassPathUrl = new URL(pathToJar);
        } else {
            String pathToClasses = macOnlyClassPath.substring(0, macOnlyClassPath.indexOf("com/nortetix/supercontainer/model"));
            applicationClassPathUrl = new URL("file://" + pathToClasses);
        }
        // Constructing CoreImageResizer runs its static initializer, which loads the native
        // library.
        return new CoreImageResizer();
    }    
}
