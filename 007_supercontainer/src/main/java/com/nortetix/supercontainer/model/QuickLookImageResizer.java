/*
 * Makes thumbnails by running the qlmanage command-line tool and renaming its PNG output to the
 * requested file. When a width or height bound is given, it first renders a thumbnail with no size
 * switch into a temp directory, reads that image's width-to-height ratio with ImageIO, and turns
 * the bounds into the single size value qlmanage accepts. If measuring fails, it derives the size
 * from the bounds alone. Dimension and metadata lookups return null, and the page count is always
 * one.
 */
package com.nortetix.supercontainer.model;

import com.nortetix.io.ProcessUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class QuickLookImageResizer implements ImageResizerInterface {
  private static final Logger log = Logger.getLogger(QuickLookImageResizer.class.getName());

  /**
   * The level is ignored, so qlmanage's PNG output is used as it is.
   */
  public void setCompressionLevel(float compressionLevel) {
  }

  public File generateThumbnail(File originalFile, File thumb, ThumbnailParameters parameters) throws IOException {
    // A null bound becomes 0, meaning no limit on that side; with both at 0, no size switch is
    // passed and qlmanage picks its own size.
    int maxWidth = parameters.getWidth() == null ? 0 : parameters.getWidth();
    int maxHeight = parameters.getHeight() == null ? 0 : parameters.getHeight();


    log.config("Generating thumbnail from thread " + Thread.currentThread());
    long startTime = System.currentTimeMillis();

    // Quicklook switches don't let us directly set the resultant dimensions, we need to do work to calculate a "size" for it.
    File tmpThumbDir = new File(System.getProperty("java.io.tmpdir"), "ThumbsTmp_" + Thread.currentThread().getName());
    tmpThumbDir.mkdir();
    // qlmanage names its output after the full original file name with ".png" appended
    String expectedName = originalFile.getName();
    expectedName += ".png";

    int size;
    if (maxWidth == 0 && maxHeight == 0) {
      size = 0;
    } else {
      try {
        // firstly, let's generate a temporary thumbnail to get the proportions of the file :(  We'll get this right back into memory in a moment.

        ProcessUtils.doShellCommand(new String[]{"/usr/bin/qlmanage", "-t", "-o", tmpThumbDir.getAbsolutePath(), originalFile.getAbsolutePath()}, null, null);
        File smallThumb = new File(tmpThumbDir, expectedName);

        if (!smallThumb.exists()) throw new IOException("Could not generate small thumbnail for proportion measuring, no file exists at " + smallThumb.getAbsolutePath());
        ImageInputStream imageStream = ImageIO.createImageInputStream(smallThumb);
        float proportion;
        try {
          ImageReader reader = ImageIO.getImageReaders(imageStream).next();
          try {
            reader.setInput(imageStream);
            // The ratio is width over height, so a 200x100 probe gives 2.0.
            proportion = ((float) reader.getWidth(0) / reader.getHeight(0));
          } finally {
            reader.dispose();
          }
        } finally {
          imageStream.close();
        }
        // For example, bounds of 200x300 with ratio 2.0 give size 200.
        size = getSquareSize(maxWidth, maxHeight, proportion);
      } catch (Exception e) {
        log.log(Level.WARNING, "Could not determine image proportions or size, will guess at proportions: " + e.toString(), e);
        // we were unable to determine proportions, so let's guess from the request params
        if (maxWidth == 0) size = maxHeight;
        else if (maxHeight == 0) size = maxWidth;
        else size = Math.min(maxWidth, maxHeight);

      }
    }


    try {
      File thumbDir = thumb.getParentFile();
      String cmds[];
      if (size == 0) {
        cmds = new String[]{"/usr/bin/qlmanage", "-t", "-o", thumbDir.getAbsolutePath(), originalFile.getAbsolutePath()};
      } else {
        cmds = new String[]{"/usr/bin/qlmanage", "-t", "-s", String.valueOf(size), "-o", thumbDir.getAbsolutePath(), originalFile.getAbsolutePath()};
      }
      // qlmanage writes into the target's parent directory under the same derived name, which is
      // then renamed to the requested file.
      ProcessUtils.doShellCommand(cmds, null, null);
      File bigThumb = new File(thumbDir, expectedName);
      if (!bigThumb.renameTo(thumb)) throw new IOException("No thumbnail could be moved from " + bigThumb.getAbsolutePath() + " to " + thumb.getAbsolutePath());
    } catch (Exception e) {
      // Any failure, including a failed rename, reaches the caller as an IOException that keeps
      // the original as its cause.
      IOException ioe = new IOException("Could not generate thumbnail: " + e.toString());
      ioe.initCause(e);
      throw ioe;
    }

    log.config("Generated thumbnail in " + (System.currentTimeMillis()-startTime) + " milliseconds");
    return thumb;
  }

  /**
   * Returns the longer side of the largest box with the given ratio that fits the bounds. With
   * only one bound, that side is scaled by the ratio and the larger of the two is kept. For
   * example, bounds of 200x300 and ratio 0.5 give a height candidate of 400, which exceeds 300, so
   * the width candidate is 150 and the size is 300.
   */
  private int getSquareSize(int maxWidth, int maxHeight, float proportion) {
    int size;
    if (maxWidth == 0 && maxHeight == 0)
      return 0;
    else if (maxWidth == 0)
      size = (int) Math.max((maxHeight * proportion), maxHeight);
    else if (maxHeight == 0)
      size = (int) Math.max((maxWidth), maxWidth / proportion);
    else {
      int heightCandidate;
      heightCandidate = (int) (maxWidth / proportion);
      // fit the longer side within the bounding box
      if (heightCandidate <= maxHeight) {
      	size = Math.max (maxWidth, heightCandidate);
      } else {
      	int widthCandidate = (int) (maxHeight * proportion);
      	size = Math.max (widthCandidate, maxHeight);
      }
    }
    return size;
  }

  public Dimension getDimension(File resourceFile) throws IOException {
    // not supported
    return null;
  }

  public Object getMetadata(File resourceFile, String key) throws IOException {
    // not supported
    return null;
  }

  public int getPageCount(File resourceFile) throws IOException {
    // page counting is not supported; assume a single page
    return 1;
  }
}
