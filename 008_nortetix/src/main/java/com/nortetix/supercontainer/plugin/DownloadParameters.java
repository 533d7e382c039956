/*
 * Holds the optional settings for one download request, with each setting left unset or filled in
 * by a constructor or setter. The object fields are boxed, so null means "not specified" and a
 * consumer has to check before unboxing. The exception is zoom, a primitive that is false unless
 * set. The larger constructors add fields in a fixed order: width and height, then resolution,
 * transparencyOverride, page and zoom, then cropMode.
 */
package com.nortetix.supercontainer.plugin;

import org.jetbrains.annotations.Nullable;

public class DownloadParameters
{
    private Integer width;
    private Integer height;
    private Integer resolution;
    private Boolean transparencyOverride;
    private Integer page;
    /**
     * Primitive, so unlike the other flags it cannot express "not specified" and defaults to
     * false.
     */
    private boolean zoom;
    /**
     * Only the seven-argument constructor or the setter fills this; otherwise it stays null.
     */
    private Boolean cropMode;

    public DownloadParameters()
    {
    }

    /**
     * Leaves resolution, transparencyOverride, page and cropMode null and zoom false.
     */
    public DownloadParameters(Integer width, Integer height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Leaves cropMode null.
     */
    public DownloadParameters(Integer width, Integer height, Integer resolution, Boolean transparencyOverride, Integer page, boolean zoom)
    {
        this.width = width;
        this.height = height;
        this.resolution = resolution;
        this.transparencyOverride = transparencyOverride;
        this.page = page;
        this.zoom = zoom;
    }

    public DownloadParameters(Integer width, Integer height, Integer resolution, Boolean transparencyOverride, Integer page, boolean zoom, @Nullable Boolean cropMode)
    {
        this.width = width;
        this.height = height;
        this.resolution = resolution;
        this.transparencyOverride = transparencyOverride;
        this.page = page;
        this.zoom = zoom;
        this.cropMode = cropMode;
    }

    public Integer getWidth()
    {
        return width;
    }

    public void setWidth(Integer width)
    {
        this.width = width;
    }

    public Integer getHeight()
    {
        return height;
    }

    public void setHeight(Integer height)
    {
        this.height = height;
    }

    public Integer getResolution()
    {
        return resolution;
    }

    public void setResolution(Integer resolution)
    {
        this.resolution = resolution;
    }

    public Boolean getTransparencyOverride()
    {
        return transparencyOverride;
    }

    public void setTransparencyOverride(Boolean transparencyOverride)
    {
        this.transparencyOverride = transparencyOverride;
    }

    public Integer getPage()
    {
        return page;
    }

    public void setPage(Integer page)
    {
        this.page = page;
    }

    public boolean isZoom()
    {
        return zoom;
    }

    public void setZoom(boolean zoom)
    {
        this.zoom = zoom;
    }

    /**
     * Returns a Boolean that may be null, so using it directly in an if throws
     * NullPointerException on unboxing.
     */
    public Boolean isCropMode()
    {
        return cropMode;
    }

    public void setCropMode(Boolean cropMode)
    {
        this.cropMode = cropMode;
    }
}
