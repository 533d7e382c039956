/*
 * Maps a resource and its thumbnail parameters to a cached thumbnail file under the configured
 * thumbnails root, and deletes that cache. getScaledImageFile builds the path
 * thumbnailsRoot/resourceId/thumbnailString/fileName and asks the resizer for an image only when
 * no file is at that path yet. deleteCache walks the resourceId folder with deleteDirectory, which
 * removes matching files and then tries to remove each folder.
 */
package com.nortetix.supercontainer.model;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * A Cached Image Resizer
 */
public class ImageResizerCache {

    private ServletContext context;
    private ImageResizerInterface resizer;
    private static final Logger log = Logger.getLogger(ImageResizerCache.class.getName());

    /**
     * Create a new ImageResizerCache. Thumbnails are cached below the configured thumbnails root.
     *
     * @param context         servlet context
     * @param resizer         the image resizer
     */
    public ImageResizerCache(ServletContext context, ImageResizerInterface resizer) {
        this.context = context;
        this.resizer = resizer;
    }

    /**
     * The resizer's return value becomes the result. An existing file is returned as is, and with
     * a null resizer the path is returned even if no file exists there.
     */
    public File getScaledImageFile(SCResource resource, ThumbnailParameters thumbnailParameters) throws IOException {
        String cacheFileName = resource.getResourceFile().getName();
        String mimeType = context.getMimeType(cacheFileName);
        if (thumbnailParameters.getTransparencyOverride() == null) {
            // A transparency override that is still null is filled in on the passed parameters
            // object, so the caller sees the change. It is true unless the mime type is unknown or
            // names jpeg or tiff, e.g. image/gif gives true.
            boolean preserveTransparency = (mimeType != null) && !mimeType.contains("jpeg") && !mimeType.contains("tiff");
            thumbnailParameters.setTransparencyOverride(preserveTransparency);
        }

        // A name that lacks the suffix (case ignored) has its dots turned into underscores:
        // photo.tif with no transparency becomes photo_tif.jpg, while logo.PNG with transparency
        // stays logo.PNG.
        String expectedSuffix = thumbnailParameters.getTransparencyOverride() ? ".png" : ".jpg";
        if (!cacheFileName.toLowerCase().endsWith(expectedSuffix)) {
            cacheFileName = cacheFileName.replace('.', '_') + expectedSuffix;
        }

        Configuration config = new Configuration(context);
        File resultFolder = new File(config.getThumbnailsRoot(), resource.getResourceId() + File.separatorChar + thumbnailParameters.thumbnailString());
        File result = new File(resultFolder, cacheFileName);
        if (!result.exists() && resizer != null) {
            result = resizer.generateThumbnail(resource.getResourceFile(), result, thumbnailParameters);
        }
        return result;
    }

    /**
     * Covers every thumbnail size of the resource, since each parameter set gets its own subfolder
     * below the resourceId folder.
     */
    public void deleteCache(SCResource resource) {
        Configuration config = new Configuration(context);
        File toDelete = new File(config.getThumbnailsRoot(), resource.getResourceId());
        deleteDirectory(toDelete, resource.getResourceFile().getName());
    }

    /**
     * Recurses into subfolders first, because File.delete only removes an empty directory; the
     * boolean results are not checked by any caller.
     */
    private boolean deleteDirectory(File dir, String name) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File eachFile = files[i];
                if (eachFile.isDirectory()) {
                    deleteDirectory(eachFile, name);
                } else {
                    // Only files carrying the resource's file name, its cached .jpg or .png name,
                    // or starting with a dot are removed. Any other file keeps its directory, and
                    // that directory's delete then returns false.
                    String renamed = name.replace('.', '_');
                    if (eachFile.getName().equals(name) || eachFile.getName().equals(renamed + ".jpg")
                            || eachFile.getName().equals(renamed + ".png") || eachFile.getName().startsWith(".")) {
                        log.log(Level.FINE, "Deleting cache image {0}", eachFile);
                        eachFile.delete();
                    } else {
                        log.log(Level.FINE, "Found non-deletable cache file {0}", eachFile);
                    }
                }
            }
        }
        log.log(Level.FINE, "Deleting cache directory {0}", dir);
        // This runs even when dir does not exist, in which case delete simply returns false.
        return dir.delete();
    }
}
