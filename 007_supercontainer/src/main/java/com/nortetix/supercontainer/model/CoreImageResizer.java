/*
 * Builds thumbnails and page counts through a native library that is loaded once, when the class
 * initializes. Every request is handed to a single-thread executor while the caller blocks for the
 * result, so the native code runs one task at a time on one thread. Native failures come back as
 * message strings and are rethrown as IOException.
 */
package com.nortetix.supercontainer.model;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreImageResizer implements ImageResizerInterface {
    
    private static final Logger log = Logger.getLogger(CoreImageResizer.class.getName());
    /**
     * One worker thread is shared by all instances, and tasks run strictly in submission order.
     */
    private static final ExecutorService resizeQueue = Executors.newSingleThreadExecutor();
    
    static {
        // The library comes from the web app's WEB-INF/lib when a Configuration with a context has
        // been built, otherwise from a build path relative to the working directory. A missing
        // file throws here, so class initialization fails with ExceptionInInitializerError, a
        // LinkageError that ImageResizer catches.
        String jniLibPath;
        if (Configuration.getStaticContext() != null) {
            jniLibPath = Configuration.getStaticContext().getRealPath("WEB-INF/lib/libImageResize.jnilib");
        } else {
            jniLibPath = new File("CoreImage/output/Release/jnilib/libImageResize.jnilib").getAbsolutePath();
        }        
        if (!new File(jniLibPath).exists()) {
            throw new RuntimeException("JNI lib file does not exist at " + jniLibPath);
        }
        
        System.load(jniLibPath);
        log.info("CoreImageResizer native OS X library loaded successfully");
    }
    
    public void setCompressionLevel(float compressionLevel) {
        // Ignored; the native resizer does not take a compression level.
    }
    
    public File generateThumbnail(final File originalFile, final File thumb, 
        ThumbnailParameters parameters) throws IOException
    {
        // The page defaults to 1. The resolution scales the size relative to 72: resolution 144
        // with width 100 gives 2.0 × 100 = 200. A null or zero resolution keeps the size
        // unchanged, and a null width or height is passed as 0.
        final int whichPage = (parameters.getPage() == null ? 1 : parameters.getPage());
        final float multiplier;
        if (parameters.getResolution() == null || parameters.getResolution() == 0) {
            multiplier = 1.0f;
        } else {
            multiplier = (float)parameters.getResolution() / 72f;
        }
        
        final int width = (parameters.getWidth() == null ? 0 : Math.round(multiplier * parameters.getWidth()));
        final int height = (parameters.getHeight() == null ? 0 : Math.round(multiplier * parameters.getHeight()));
        // The native calls receive file URIs as ASCII strings, with non-ASCII characters
        // percent-encoded.
        final String sourcePathUrl = originalFile.toURI().toASCIIString();
        final String destPathUrl = thumb.toURI().toASCIIString();
        final boolean zoom = parameters.getZoom();
        Future resizeTask = resizeQueue.submit(new Callable() {
            public Object call() throws Exception {
                // The check runs again on the worker thread, because an earlier queued task may
                // already have written this thumbnail.
                if (thumb.exists()) {
                    return thumb;
                }
                
                log.fine("Generating thumbnail from thread " + Thread.currentThread());
                long startTime = System.currentTimeMillis();
                
                // A non-null return is the native error text; null means success.
                String resizeErrorMessage = _generateThumbnail(sourcePathUrl, destPathUrl, width, height, whichPage, zoom);
                if (resizeErrorMessage != null) {
                    throw new IOException(resizeErrorMessage);
                }
                
                log.fine("Generated thumbnail in " + (System.currentTimeMillis() - startTime) + " milliseconds");
                return thumb;
            }
        });
        
        try {
            // The caller blocks until the task finishes. A task failure arrives as
            // ExecutionException and is rewrapped as an IOException that keeps the original cause;
            // an interrupt becomes a RuntimeException.
            resizeTask.get();
            return thumb;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            IOException ioException = new IOException("Could not resize " + originalFile + "; " + e.getMessage());
            ioException.initCause(e.getCause());
            throw ioException;
        }
    }
    
    public int getPageCount(final File resourceFile) throws IOException {
        // This task uses the same queue as thumbnail generation, so native calls never overlap.
        Future thumbnailCountTask = resizeQueue.submit(new Callable() {
            public Object call() throws Exception {
                String url = resourceFile.toURI().toASCIIString();
                log.info("Getting page count for " + url);
                return _getThumbnailCount(url);
            }
        });

        try {
            return (Integer)thumbnailCountTask.get();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            IOException ioException = new IOException("Could not resize " + resourceFile + "; " + e.getMessage());
            ioException.initCause(e.getCause());
            throw ioException;
        }
    }

    public Dimension getDimension(File resourceFile) throws IOException {
        // Not supported by this resizer; always returns null.
        return null;
    }
    
    public Object getMetadata(File resourceFile, String key) throws IOException {
        // pageCount is the only key served; any other key logs a warning and returns null.
        if ("pageCount".equals(key))
            return getPageCount(resourceFile);
        log.log(Level.WARNING, "Unsupported metadata key: " + key);
        return null;
    }
    
    private static native String _generateThumbnail(String sourcePathURL, String destPathURL, int width, int height, int whichPage, boolean zoom);

    private static native int _getThumbnailCount(String sourcePathURL);
}
