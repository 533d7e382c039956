/*
 * Resizes images by running the sips command-line tool in child processes. generateThumbnail reads
 * the original pixel size with sips -g and scales it with
 * GraphicsUtilities.calculateOutputDimension from the requested width, height and resolution. It
 * then runs sips -z to write the result to the thumbnail file. getMetadata logs and returns null
 * for any key, and getPageCount reports one page for every file.
 */
package com.nortetix.supercontainer.model;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SipsImageResizer implements ImageResizerInterface {
  private static final Logger log = Logger.getLogger(SipsImageResizer.class.getName());
  private float compressionLevel;

  @Override
  public File generateThumbnail(File originalFile, File thumb, ThumbnailParameters parameters) throws IOException {
    Dimension originalDimension = getOriginalDimensions(originalFile);

    Dimension newDimension = GraphicsUtilities.calculateOutputDimension(originalDimension, parameters.getWidth(), parameters.getHeight(), parameters.getResolution());
    return doResize(originalFile, newDimension, thumb);
  }

  @Override
  public Dimension getDimension(File resourceFile) throws IOException {
    throw new AbstractMethodError("com.nortetix.supercontainer.model.SipsImageResizer.getDimension method not implemented.");
  }

  private File doResize(File originalFile, Dimension newDimension, File thumb) throws IOException {
    // sips -z takes height before width, which is the reverse of Dimension's width, height order.
    String[] cmdarray = {"sips", "-z", String.valueOf(newDimension.height),
      String.valueOf(newDimension.width),
      originalFile.getPath(),
      "--out", thumb.getPath()};
    System.out.println(Arrays.asList(cmdarray));
    try {
      // Closing the child's stdin signals that no input follows, and stderr is merged into stdout
      // and drained so the child cannot block on a full output pipe.
      Process p = new ProcessBuilder(cmdarray).redirectErrorStream(true).start();
      p.getOutputStream().close();
      try (InputStream in = p.getInputStream()) {
        in.transferTo(OutputStream.nullOutputStream());
      }
      // A non-zero exit becomes a RuntimeException naming the command; an interrupted wait is
      // wrapped in a RuntimeException as well.
      int exitValue = p.waitFor();
      if (exitValue != 0) {
        throw new RuntimeException("Command exited with status " + exitValue + ": " + Arrays.asList(cmdarray));
      }
      return thumb;
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  private Dimension getOriginalDimensions(File originalFile) throws IOException {
    // sips -g pixelHeight -g pixelWidth <file>
    // prints lines like "pixelHeight: 250" and "pixelWidth: 250"
    Process process = Runtime.getRuntime().exec(new String[]{"sips", "-g", "pixelHeight", "-g", "pixelWidth", originalFile.getPath()});
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String eachLine;
    // -1 marks a value not yet seen; if either stays -1 after the output ends, the method throws
    // IllegalArgumentException.
    int pixelHeight = -1, pixelWidth = -1;
    try {
      while ((eachLine = reader.readLine()) != null) {
        eachLine = eachLine.trim();
        if (eachLine.startsWith("pixelHeight")) {
          pixelHeight = valueAfterColon(eachLine);
        } else if (eachLine.startsWith("pixelWidth")) {
          pixelWidth = valueAfterColon(eachLine);
        }
      }
    } finally {
      // Streams are closed and the process awaited in finally, so cleanup runs even when parsing a
      // value throws.
      reader.close();
      process.getOutputStream().close();
      process.getErrorStream().close();
      try {
        process.waitFor();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    if (pixelHeight == -1 || pixelWidth == -1) {
      throw new IllegalArgumentException("Could not calculate dimensions of image " + originalFile);
    }
    Dimension originalDimension = new Dimension(pixelWidth, pixelHeight);
    return originalDimension;
  }

  /**
   * Takes the text after the first colon; a line without a colon passes the whole line to
   * parseInt, and any non-numeric value throws NumberFormatException.
   */
  private int valueAfterColon(String eachLine) {
    int index = eachLine.indexOf(':');
    String value = eachLine.substring(index + 1).trim();
    return Integer.parseInt(value);
  }

  @Override
  public void setCompressionLevel(float compressionLevel) {
    this.compressionLevel = compressionLevel;
  }

  @Override
  public Object getMetadata(File resourceFile, String key) throws IOException {
    log.log(Level.INFO, "Unknown key '" + key + "'");
    return null;
  }

  @Override
  public int getPageCount(File resourceFile) {
    return 1;
  }


}
