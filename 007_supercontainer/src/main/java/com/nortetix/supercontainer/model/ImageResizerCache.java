/*
 * Maps a resource and its thumbnail parameters to a cached file at
 * thumbnailsRoot/resourceId/thumbnailString/name. When that file is absent it is created through
 * the supplied resizer. The class also deletes a resource's cached thumbnails.
 */
package com.nortetix.supercontainer.model;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class ImageResizerCache {
    
    private ServletContext context;
    private ImageResizerInterface resizer;
    private static final Logger log = Logger.getLogger(ImageResizerCache.class.getName());
    
    public ImageResizerCache(ServletContext context, ImageResizerInterface resizer) {
        this.context = context;
        this.resizer = resizer;
    }
    
    public File getScaledImageFile(SCResource resource, ThumbnailParameters thumbnailParameters) throws IOException {
        String cacheFileName = resource.getResourceFile().getName();
        
        // Without an override, transparency is kept for any known MIME type except JPEG, TIFF and
        // PDF, and an unknown type gets none. The decision is written back into the caller's
        // parameters object.
        String mimeType = context.getMimeType(cacheFileName);
        if (thumbnailParameters.getTransparencyOverride() == null) {
            boolean preserveTransparency = (mimeType != null && mimeType.indexOf("jpeg") == -1 && mimeType.indexOf("tiff") == -1 && mimeType.indexOf("pdf") == -1);
            thumbnailParameters.setTransparencyOverride(preserveTransparency);
        }
        String expectedSuffix = thumbnailParameters.getTransparencyOverride().booleanValue() ? ".png" : ".jpg";
        // For example, photo.tif with a TIFF type gets .jpg and becomes photo_tif.jpg, while
        // logo.png with a PNG type already ends in .png and keeps its name.
        if (!cacheFileName.toLowerCase().endsWith(expectedSuffix)) {
            cacheFileName = cacheFileName.replace('.', '_') + expectedSuffix;
        }
        
        Configuration config = new Configuration(context);
        File resultFolder = new File(config.getThumbnailsRoot(), 
            resource.getResourceId() + File.separatorChar + thumbnailParameters.thumbnailString());
        
        File result = new File(resultFolder, cacheFileName);
        // With no resizer, the path is returned even though no file exists. A resizer may also
        // return a different file, such as the original image when resizing fails.
        if (!result.exists()) { 
            if(resizer != null){
                result = resizer.generateThumbnail(resource.getResourceFile(), result, thumbnailParameters);
            }
        }
        
        return result;
    }

    /**
     * Deletes the thumbnail cache directory of the resource.
     * @param resource the resource whose cache is deleted
     */
    public void deleteCache(SCResource resource) {
        Configuration config = new Configuration(context);
        File toDelete = new File(config.getThumbnailsRoot(), resource.getResourceId());
        deleteDirectory(toDelete, resource.getResourceFile().getName());
    }
    
    /**
     * Recursively deletes files named like the resource file and hidden files, then the directory itself.
     * @param dir is the directory to delete
     * @param fileName is the file name of the resource file
     * @return true if the directory was deleted, false otherwise
     */
    private boolean deleteDirectory(File dir, String fileName){
        // Only files named exactly like the resource, its _png or _jpg cache names, or names
        // starting with a dot are removed. Any other file remains, so the final dir.delete returns
        // false. Results of the nested calls are ignored.
        if (dir.exists()) {
        File files[] = dir.listFiles();
        for (int i = 0; i < files.length; i++) {  
            File eachFile = files[i];  
            
            if (eachFile.isDirectory()) {  
              deleteDirectory(eachFile, fileName);  
            } else {
                String eachFileName = eachFile.getName();
                if ( 	
                    	!eachFileName.equals(fileName)
                	 && !eachFileName.equals(fileName.replace('.', '_') + ".png")
                	 && !eachFileName.equals(fileName.replace('.', '_') + ".jpg")
                	 && !eachFileName.startsWith(".")
                ) {
                    log.log(Level.FINE, "Found non-deletable cache file {0}", eachFile);
                } else {
                    log.log(Level.FINE, "Deleting cache image {0}", eachFile);
                    eachFile.delete();
                } 
            }
        }  
        }
        
        log.log(Level.FINE, "Deleting cache directory {0}", dir);
        return dir.delete(); 
     }  
}
