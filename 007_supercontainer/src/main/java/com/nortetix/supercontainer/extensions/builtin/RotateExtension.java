package com.nortetix.supercontainer.extensions.builtin;

import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.extensions.UploadExtension;
import com.nortetix.supercontainer.model.SCResource;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import javaxt.io.Image;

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

          image = ImageIO.read(resource.getResourceFile());

        } catch (IOException e) {
          log.info("catch block executing reading Image");
        }


        Image rotatableFrame = null;

        log.info("rotating image using Javaxt.io.Image object");
        rotatableFrame = new Image(image);
        rotatableFrame.rotate(Double.parseDouble(rotateParam));


        File f = resource.getResourceFile();
        log.info("saving rotated file into SCResource file");
        rotatableFrame.saveAs(f);
      }
    }
  }

  @Override
  public void registerWithConfig(ResourceConfig config) {
    config.addUploadHook(this, -1);
  }


}
