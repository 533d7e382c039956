package com.nortetix.supercontainer.model;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Thumbnail size rules and scaling.
 */
public class GraphicsUtilities {
    private GraphicsUtilities() {
    }

    /**
     * The size an image gets in a box of maxWidth x maxHeight (either may be null for no limit),
     * keeping its proportions and never enlarging it. A resolution in dpi scales the box by
     * resolution / 72, so 144 allows twice the pixels of a 72 dpi box.
     */
    public static Dimension calculateOutputDimension(Dimension original, Integer maxWidth, Integer maxHeight, Integer resolution) {
        double scale = 1;
        double dpiFactor = resolution == null ? 1 : resolution.doubleValue() / 72;
        if (maxWidth != null) {
            scale = Math.min(scale, maxWidth * dpiFactor / original.width);
        }
        if (maxHeight != null) {
            scale = Math.min(scale, maxHeight * dpiFactor / original.height);
        }
        if (scale >= 1) {
            return new Dimension(original);
        }
        return new Dimension(Math.max(1, (int) Math.round(original.width * scale)), Math.max(1, (int) Math.round(original.height * scale)));
    }

    /**
     * Scales the image down to newWidth x newHeight, halving it step by step first so that a large
     * reduction stays smooth. Transparency is kept.
     */
    public static BufferedImage createThumbnail(BufferedImage image, int newWidth, int newHeight) {
        int type = image.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage result = image;
        int width = image.getWidth();
        int height = image.getHeight();
        do {
            width = Math.max(newWidth, width / 2);
            height = Math.max(newHeight, height / 2);
            BufferedImage step = new BufferedImage(width, height, type);
            Graphics2D g = step.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(result, 0, 0, width, height, null);
            g.dispose();
            result = step;
        } while (width != newWidth || height != newHeight);
        return result;
    }
}
