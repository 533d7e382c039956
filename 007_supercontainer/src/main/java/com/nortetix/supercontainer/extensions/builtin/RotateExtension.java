/*
 * After an upload finishes, rotates a stored image when the request carries a numeric rotate
 * parameter, and writes it back over the resource file. Processing stops early when the parameter
 * is missing or empty, the resource has no preview, the file cannot be read as an image, or the
 * parameter is not a number. The pre-upload hook passes the output stream through untouched, so
 * all work happens in postUpload on the already saved file.
 */
package com.nortetix.supercontainer.extensions.builtin;

import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.extensions.UploadExtension;
import com.nortetix.supercontainer.model.SCResource;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * During POST (upload), this {@link UploadExtension} checks for a 'rotate' request parameter.
 * If present the image will be rotated by the angle specified.
 */
public class RotateExtension implements UploadExtension {

  private static final Logger log = Logger.getLogger(RotateExtension.class.getName());

  @Override
  @NotNull
  public OutputStream preUpload(SCResource resource, HttpServletRequest request, ServletContext servletContext, @NotNull OutputStream defaultOutputStream, ExtensionInvoker parameters, String fileName) throws AbortException {
    // no op
    return defaultOutputStream;
  }

  @Override
  public void postUpload(SCResource resource, HttpServletRequest request, ServletContext servletContext, ExtensionInvoker parameters) throws MalformedURLException {
    // check for rotate request parameter
    String rotateParam = request.getParameter("rotate");

    BufferedImage image = null;

    if (rotateParam != null && !rotateParam.isEmpty()) {
      if (resource.hasPreview(servletContext)) {
        try {

          // A read failure is only logged; image stays null and the null check below ends
          // processing.
          image = ImageIO.read(resource.getResourceFile());

        } catch (IOException e) {
          log.info("catch block executing reading Image");
        }

        // ImageIO.read also returns null when no reader recognises the format, which this check
        // covers as well.
        if (image == null) {
          log.info("image could not be read, not rotating");
          return;
        }


        log.info("rotating image");
        // clockwise by the angle in degrees, on a canvas that holds the whole rotated image
        double angle;
        try {
          // The parameter is in degrees; a value such as "abc" ends processing instead of
          // throwing.
          angle = Math.toRadians(Double.parseDouble(rotateParam));
        } catch (NumberFormatException e) {
          log.info("rotate parameter is not a number, not rotating");
          return;
        }
        // Rotates about the image centre, which can push corners to negative coordinates.
        AffineTransform rotation = AffineTransform.getRotateInstance(angle, image.getWidth() / 2.0, image.getHeight() / 2.0);
        // Example: a 100x50 image turned 90 degrees about (50,25) spans x 25..75 and y -25..75, so
        // the bounds are 50 wide and 100 tall.
        Rectangle2D bounds = rotation.createTransformedShape(new Rectangle(image.getWidth(), image.getHeight())).getBounds2D();
        // Prepending the translation applies it after the rotation, moving the bounds' corner to
        // the origin; in the example it shifts by (-25, +25) so nothing is clipped.
        rotation.preConcatenate(AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY()));
        // Images with alpha keep it so the uncovered corners stay transparent; otherwise those
        // corners remain the zero pixel value, black.
        BufferedImage rotatableFrame = new BufferedImage((int) Math.round(bounds.getWidth()), (int) Math.round(bounds.getHeight()),
            image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rotatableFrame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(image, rotation, null);
        g.dispose();

        File f = resource.getResourceFile();
        log.info("saving rotated file into SCResource file");
        try {
          // The format name is the text after the last dot; a name without a dot uses the whole
          // name as the format.
          ImageIO.write(rotatableFrame, f.getName().substring(f.getName().lastIndexOf('.') + 1), f);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }
  }

  @Override
  public void registerWithConfig(ResourceConfig config) {
    // Registers only as an upload hook, so downloads and deletes are unaffected.
    config.addUploadHook(this, -1);
  }


}
