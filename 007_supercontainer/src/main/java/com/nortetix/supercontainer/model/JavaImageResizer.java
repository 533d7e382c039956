/*
 * Makes a scaled thumbnail of an image file, or hands back the original when it cannot.
 * generateThumbnail decodes the file with ImageIO and may flatten transparency. It asks
 * GraphicsUtilities for the output size, then copies, re-encodes or scales the image, writing PNG
 * or JPEG through writers held in static fields. Those writers are created lazily and shared by
 * every instance, while compressionLevel is kept per instance and used only for JPEG output.
 */
package com.nortetix.supercontainer.model;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.IOUtils;

public class JavaImageResizer implements ImageResizerInterface {
    private static final Logger log = Logger.getLogger(JavaImageResizer.class.getName());

    /**
     * Passed to setCompressionQuality as JPEG quality, which ImageWriteParam accepts only within 0
     * to 1.
     */
    private float compressionLevel = 0.8f;
    /**
     * Shared by all instances, created on first use by the getters below, and reused for every
     * later write.
     */
    private static ImageWriter jpgWriter;
    private static ImageWriter pngWriter;

    public void setCompressionLevel(float compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    /**
     * Returns the file to use as the thumbnail: thumb once it is written, or originalFile when the
     * image could not be read or written, or memory ran out.
     */
    public File generateThumbnail(File originalFile, File thumb, ThumbnailParameters params) throws IOException {
        BufferedImage in = null;
        // A 512 KB reserve held only so that releasing it on OutOfMemoryError frees room for the
        // logging and return in that handler.
        byte[] emergencyBuffer = new byte[1024 * 512];
        try {
            // Throwable is caught so any decoder failure falls through to the null check, which
            // also covers ImageIO returning null when no reader knows the format.
            try {
                in = ImageIO.read(originalFile);
            } catch (Throwable e) {
                // If we get some unknown format, just bail out and do not resize it.
                log.log(Level.WARNING, "Standard ImageResizer could not parse image " + originalFile, e);
            }
            if (in == null) {
                log.warning("ImageIO could not read file " + originalFile
                + "; returning without resizing");
                return originalFile;
            }
            boolean isTransparent = in.getColorModel().getTransparency() != Transparency.OPAQUE;
            // Alpha is dropped only when the override is explicitly FALSE, by drawing onto an
            // opaque TYPE_INT_RGB image; a null override leaves the image as decoded.
            if (isTransparent && Boolean.FALSE.equals(params.getTransparencyOverride())) {
                BufferedImage img = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
                img.createGraphics().drawImage(in, 0, 0, null);
                in = img;
            }
            try {
                Dimension originalDimension = new Dimension(in.getWidth(), in.getHeight());
                Dimension newDimension = GraphicsUtilities.calculateOutputDimension(originalDimension, params.getWidth(), params.getHeight(), params.getResolution());
                // When no resizing is needed, files ending in ".jpg" or ".png" (case-sensitive)
                // are copied byte for byte. Any other file is re-encoded in the format named by
                // thumb's extension, so "scan.bmp" with thumb "scan.png" is written as "png".
                if (newDimension.equals(originalDimension)) {
                    if (!originalFile.getName().endsWith(".jpg") && !originalFile.getName().endsWith(".png")) {
                        if (!ImageIO.write(in, thumb.getName().substring(thumb.getName().lastIndexOf('.') + 1), thumb)) {
                            log.warning("ImageIO could not write file " + thumb + "; returning without resizing");
                            return originalFile;
                        }
                        return thumb;
                    } else {
                        // Just copy the file
                        try (FileInputStream inputStream = new FileInputStream(originalFile);
                             FileOutputStream fileOutputStream = new FileOutputStream(thumb)) {
                            IOUtils.copy(inputStream, fileOutputStream);
                        }
                        return thumb;
                    }
                } else {
                    // Scaled output keeps alpha as PNG only when the override is TRUE; null or
                    // FALSE produces JPEG.
                    return generateThumbnailUsingGraphicsScaling(newDimension, in, thumb, Boolean.TRUE.equals(params.getTransparencyOverride()));
                }
            } finally{
                try {
                    // Runs on every return after a successful decode, including the early ones.
                    in.getGraphics().dispose();
                } catch (Exception e) {
                    log.log(Level.WARNING, "Couldn't dispose of image graphics, will wait until GC", e);
                }
            }
        } catch (OutOfMemoryError noMem) {
            // Dropping the reserve before System.gc gives the collector memory to reclaim before
            // the warning is logged.
            emergencyBuffer = null;
            System.gc();
            System.out.println("Finished garbage collection");
            log.log(Level.WARNING, "Ran out of memory trying to resize image; returning without resizing", noMem);
            return originalFile;
        }
    }

    /**
     * Decodes the whole image just to read its size and returns null when ImageIO has no reader
     * for the file.
     */
    public Dimension getDimension(File resourceFile) throws IOException {
        BufferedImage image = ImageIO.read(resourceFile);
        if (image == null) {
            return null;
        } else {
            return new Dimension(image.getWidth(), image.getHeight());
        }
    }

    /**
     * Writes to thumb exactly as given, whatever its extension, and returns that same file.
     */
    private File generateThumbnailUsingGraphicsScaling(Dimension newDimension, BufferedImage in, File thumb, boolean preserveTransparency) throws IOException {
        BufferedImage thumbnail = GraphicsUtilities.createThumbnail(in, newDimension.width, newDimension.height);
        if (preserveTransparency) {
            writeScaledBufferedImageToPng(thumbnail, thumb);
        } else {
            writeScaledBufferedImageToJpegFile(thumbnail, thumb);
        }
        return thumb;
    }

    /**
     * Scales with getScaledInstance onto an ARGB or RGB canvas. AlphaComposite.Src copies source
     * pixels, alpha included, instead of blending them. A missing extension is appended, so "t"
     * becomes "t.png", and the returned file may differ from the thumb passed in.
     */
    private File generateThumbnailUsingScaledInstance(boolean preserveTransparency, Dimension newDimension, BufferedImage in, File thumb) throws IOException {
        int imageType = preserveTransparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage scaledBI = new BufferedImage(newDimension.width, newDimension.height, imageType);
        Image scaledImage = in.getScaledInstance(newDimension.width, newDimension.height, Image.SCALE_SMOOTH);
        Graphics2D g = scaledBI.createGraphics();
        if (preserveTransparency) {
            g.setComposite(AlphaComposite.Src);
        }

        g.drawImage(scaledImage, 0, 0, newDimension.width, newDimension.height, null);
        g.dispose();
        scaledBI.flush();
        if (preserveTransparency) {
            if (!thumb.getPath().toLowerCase().endsWith(".png")) {
                thumb = new File(thumb.getPath() + ".png");
            }
            ImageIO.write(scaledBI, "png", thumb);
        } else {
            if (!thumb.getPath().toLowerCase().endsWith(".jpg")) {
                thumb = new File(thumb.getPath() + ".jpg");
            }
            writeScaledBufferedImageToJpegFile(scaledBI, thumb);
        }
        return thumb;
    }

    /**
     * The quality setting only takes effect because the compression mode is set to MODE_EXPLICIT
     * first.
     */
    private void writeScaledBufferedImageToJpegFile(BufferedImage scaledBI, File thumb) throws IOException {
        ImageOutputStream stream = null;
        ImageWriter writer = getJpgWriter();
        try {
            stream = ImageIO.createImageOutputStream(thumb);
            writer.setOutput(stream);

            JPEGImageWriteParam jpegSettings = new JPEGImageWriteParam(Locale.getDefault());
            jpegSettings.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            jpegSettings.setCompressionQuality(compressionLevel);
            writer.write(null, new IIOImage(scaledBI, null, null), jpegSettings);
        } finally {
            closeQuietly(stream);
            // Resetting the shared writer clears its output and state, so the next caller starts
            // from a clean writer.
            writer.reset();
        }
    }

    private ImageWriter getJpgWriter() {
        if (jpgWriter == null) {
            // Takes the first registered JPEG writer; next() throws NoSuchElementException if none
            // is registered.
            jpgWriter = ImageIO.getImageWritersBySuffix("jpg").next();
        }
        return jpgWriter;
    }

    private void closeQuietly(ImageOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch(Exception e) {
                log.log (Level.WARNING, "Could not close ImageOutputStream", e);
            }
        }
    }

    private void writeScaledBufferedImageToPng(BufferedImage thumbnail, File thumb) throws IOException {
        ImageOutputStream stream = null;
        try {
            stream = ImageIO.createImageOutputStream(thumb);
            ImageWriter writer = getPngWriter();
            writer.setOutput(stream);
            // Passing null parameters uses the PNG writer's defaults, so compressionLevel has no
            // effect here.
            writer.write(null, new IIOImage(thumbnail, null, null), null);
        } finally {
            closeQuietly(stream);
        }
    }

    private ImageWriter getPngWriter() {
        if (pngWriter == null) {
            pngWriter = ImageIO.getImageWritersBySuffix("png").next();
        }
        return pngWriter;
    }

    /**
     * Recognises no keys: it logs each one as unknown and returns null.
     */
    public Object getMetadata(File resourceFile, String key) throws IOException {
        log.log(Level.INFO, "Unknown key '" + key + "'");
        return null;
    }

    /**
     * Every image is reported as a single page.
     */
    public int getPageCount(File resourceFile) {
        return 1;
    }

}
