/*
 * Defines the operations every thumbnail backend provides: setting compression, building a
 * thumbnail file, reading dimensions or named metadata, and counting pages.
 */
package com.nortetix.supercontainer.model;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

public interface ImageResizerInterface {
    public void setCompressionLevel(float level);
    
    public File generateThumbnail(File originalFile, File thumb, ThumbnailParameters params) throws IOException;
    
    public Dimension getDimension(File resourceFile) throws IOException;
    
    public Object getMetadata(File resourceFile, String key) throws IOException;

    int getPageCount(File resourceFile) throws IOException;
}
