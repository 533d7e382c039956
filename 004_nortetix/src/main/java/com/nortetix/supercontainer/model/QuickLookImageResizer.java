/*
 * Makes thumbnails by running /usr/bin/qlmanage. When a width or height is set, a first run writes
 * a default thumbnail to a temp folder, ImageIO measures its width-to-height ratio, and
 * getSquareSize turns the bounds into one -s size. A second run writes into the target's parent
 * folder, and the output is renamed to the requested thumbnail file. The remaining interface
 * methods return fixed values and ignore their input.
 */
package com.nortetix.supercontainer.model;

import com.nortetix.io.ProcessUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A wrapper around Mac OS X's qlmanage command.
 */
public class QuickLookImageResizer implements ImageResizerInterface {

    private static final Logger log = Logger.getLogger(QuickLookImageResizer.class.getName());

    public void setCompressionLevel(float compressionLevel) {
        // Not supported
    }

    public File generateThumbnail(File originalFile, File thumb, ThumbnailParameters parameters) throws IOException {

        // A null width or height becomes 0, which the code treats as no bound on that side.
        int maxWidth = parameters.getWidth() == null ? 0 : parameters.getWidth();
        int maxHeight = parameters.getHeight() == null ? 0 : parameters.getHeight();
        log.config("Generating thumbnail with QuickLook from thread " + Thread.currentThread());

        long startTime = System.currentTimeMillis();

        // Make a temp directory to store thumbnail
        File tmpThumbDir = new File(System.getProperty("java.io.tmpdir"), "ThumbsTmp_" + Thread.currentThread().getName());
        // The folder is named after the current thread's name, so threads with different names
        // measure in separate folders; an already existing folder is reused.
        tmpThumbDir.mkdir();

        // Determine file names
        String expectedName = originalFile.getName();
        // Output is looked up as the original name with .png appended, e.g. report.pdf gives
        // report.pdf.png.
        expectedName += ".png";

        int size;
        if (maxWidth == 0 && maxHeight == 0) {
            // Original size
            size = 0;
        } else {
            // Determine aspect ratio by making small icon
            try {
                ProcessUtils.doShellCommand(new String[]{
                        "/usr/bin/qlmanage",
                        "-t", "-o", tmpThumbDir.getAbsolutePath(), originalFile.getAbsolutePath()}, null, null);

                File smallThumb = new File(tmpThumbDir, expectedName);
                if (!smallThumb.exists()) {
                    throw new IOException("Could not generate small thumbnail for proportion measuring, no file exists at " + smallThumb.getAbsolutePath());
                }

                // Measure this thumbnail for aspect ratio using ImageIO
                ImageInputStream imageStream = ImageIO.createImageInputStream(smallThumb);
                float proportion;
                try {
                    Iterator<ImageReader> readers = ImageIO.getImageReaders(imageStream);
                    ImageReader reader = readers.next();
                    try {
                        reader.setInput(imageStream);

                        // Example: a 128x64 measuring thumbnail gives a proportion of 2.0.
                        proportion = (float) reader.getWidth(0) / (float) reader.getHeight(0);
                    } finally {
                        reader.dispose();
                    }
                } finally {
                    imageStream.close();
                }

                size = getSquareSize(maxWidth, maxHeight, proportion);
            } catch (Exception e) {
                // Without a ratio, the single bound given is used, or the smaller of the two, e.g.
                // 300x100 gives 100.
                log.log(Level.WARNING, "Could not determine image proportions or size, will guess at proportions: " + e.toString(), e);
                if (maxWidth == 0) {
                    size = maxHeight;
                } else if (maxHeight == 0) {
                    size = maxWidth;
                } else {
                    size = Math.min(maxWidth, maxHeight);
                }
            }
        }

        // Now create the thumbnail in the right location
        try {
            File thumbDir = thumb.getParentFile();
            String[] cmds;
            // A size of 0 leaves out -s, so qlmanage picks its own size.
            if (size == 0) {
                cmds = new String[]{
                        "/usr/bin/qlmanage",
                        "-t", "-o", thumbDir.getAbsolutePath(), originalFile.getAbsolutePath()};
            } else {
                cmds = new String[]{
                        "/usr/bin/qlmanage",
                        "-t", "-s", String.valueOf(size), "-o", thumbDir.getAbsolutePath(), originalFile.getAbsolutePath()};
            }
            ProcessUtils.doShellCommand(cmds, null, null);

            File bigThumb = new File(thumbDir, expectedName);
            // Needed because the cache name differs from qlmanage's output, e.g. report.pdf.png
            // moved to report_pdf.jpg; a failed move counts as a failed thumbnail.
            if (!bigThumb.renameTo(thumb)) {
                throw new IOException("Could not move thumbnail from " + bigThumb.getAbsolutePath() + " to " + thumb.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure in the second run, including a failed move, is rethrown as an
            // IOException that keeps the cause.
            IOException ioe = new IOException("Could not generate thumbnail: " + e.toString());
            ioe.initCause(e);
            throw ioe;
        }

        log.config("Generated thumbnail in " + (System.currentTimeMillis() - startTime) + " milliseconds");

        return thumb;
    }

    /**
     * Computes the square size to request, taking whichever dimension is larger between the scaled height or width.
     */
    private int getSquareSize(int maxWidth, int maxHeight, float proportion) {
        // The result is the longer side of the image once scaled to fit. Example: box 300x100 with
        // proportion 1.5 gives a height candidate of 200, over 100, so height limits and size is
        // max(150, 100) = 150. With only width 200 and proportion 0.5, size is max(200, 400) =
        // 400.
        int size;
        if (maxWidth == 0 && maxHeight == 0) {
            size = 0;
        } else if (maxWidth == 0) {
            // Keep height
            size = (int) Math.max(proportion * maxHeight, maxHeight);
        } else if (maxHeight == 0) {
            // Keep width
            size = (int) Math.max(maxWidth, maxWidth / proportion);
        } else {
            // Both dimensions are specified, find out which is limiting
            int heightCandidate = (int) (maxWidth / proportion);
            if (heightCandidate <= maxHeight) {
                size = Math.max(maxWidth, heightCandidate);
            } else {
                size = Math.max((int) (maxHeight * proportion), maxHeight);
            }
        }
        return size;
    }

    public Dimension getDimension(File file) throws IOException {
        return null;
    }

   public Object getMetadata(File file, String s) throws IOException {
        return null;
    }

    public int getPageCount(File file) throws IOException {
        return 1;
    }
}
