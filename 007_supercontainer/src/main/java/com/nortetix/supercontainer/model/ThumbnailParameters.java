/*
 * Holds the optional size, resolution, transparency, page and zoom settings of one thumbnail
 * request. The values come either from explicit arguments or from the request parameters "width",
 * "height", "resolution", "page" and "style". A null field means the setting was not given.
 * thumbnailString folds the settings into a short key, and isFullRes reports when no size or
 * transparency change was asked for.
 */
package com.nortetix.supercontainer.model;

import javax.servlet.http.HttpServletRequest;

/**
 * Everything you ever need to know about the parameters to a thumbnail request.
 * Keeps track of style params.  This class will perform no validation (null checking),
 * although primitives will be of the default value (false, zero, etc.), and reference types will
 * be null.
 */
public class ThumbnailParameters {
    private Integer width;
    private Integer height;
    private Integer resolution;
    private Boolean transparencyOverride;
    private Integer page;
    /**
     * Set only by the six-argument constructor and the request constructor; the other constructors
     * leave it false.
     */
    private boolean zoom;

    public ThumbnailParameters( Integer width, Integer height ) {
        this( width, height, null, null );
    }

    public ThumbnailParameters( Integer width, Integer height, Integer resolution, Boolean transparencyOverride ) {
        this( width, height, resolution, transparencyOverride, null );
    }

    public ThumbnailParameters( Integer width, Integer height, Integer resolution, Boolean transparencyOverride, Integer page ) {
        this.width = width;
        this.height = height;
        this.resolution = resolution;
        this.transparencyOverride = transparencyOverride;
        this.page = page;
    }

    /**
     * Sets every field directly, zoom included, instead of chaining to the five-argument form.
     */
    public ThumbnailParameters( Integer width, Integer height, Integer resolution, Boolean transparencyOverride, Integer page, boolean zoom ) {
        this.width = width;
        this.height = height;
        this.resolution = resolution;
        this.transparencyOverride = transparencyOverride;
        this.page = page;
        this.zoom = zoom;
    }

    public ThumbnailParameters( HttpServletRequest request ) {
        String maxHeightString = request.getParameter( "height" );
        String maxWidthString = request.getParameter( "width" );
        String resolutionString = request.getParameter( "resolution" );
        String pageString = request.getParameter( "page" );
        String style = request.getParameter( "style" );
        // Integer.valueOf throws NumberFormatException on a non-numeric or empty value such as
        // "abc" or "", so a malformed parameter fails construction.
        width = maxWidthString == null ? null : Integer.valueOf( maxWidthString );
        height = maxHeightString == null ? null : Integer.valueOf( maxHeightString );
        resolution = resolutionString == null ? null : Integer.valueOf( resolutionString );
        transparencyOverride = preserveTransparencyOverride( request.getParameter( "style" ) );
        Integer tmpPage = pageString == null ? null : Integer.valueOf( pageString );
        // Page numbers below 1, such as "0" or "-3", are treated as absent.
        if( tmpPage != null && tmpPage < 1 ) {
            tmpPage = null;
        }
        this.page = tmpPage;
        // The "zoom" test is case-sensitive while the "nozoom" exclusion ignores case. So "zoom"
        // sets the flag, "zoom,nozoom" does not, and "Zoom" does not because it fails the first
        // test.
        if( style != null && style.indexOf( "zoom" ) != -1 && style.toLowerCase().indexOf( "nozoom" ) == -1 ) {
            zoom = true;
        } 
    }

    private Boolean preserveTransparencyOverride( String styleString ) {
        if( styleString == null ) {
            return null;
        } else if( styleString.indexOf( "transparent" ) != -1 ) {
            return true;
        } else if( styleString.indexOf( "opaque" ) != -1 ) {
            return false;
        } else {
            return null;
        }
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getResolution() {
        return resolution;
    }

    public Boolean getTransparencyOverride() {
        return transparencyOverride;
    }

    public Integer getPage() {
        return page;
    }

    public void setWidth( Integer width ) {
        this.width = width;
    }

    public void setHeight( Integer height ) {
        this.height = height;
    }         

    public void setResolution( Integer resolution ) {
        this.resolution = resolution;
    }

    public void setTransparencyOverride( Boolean transparencyOverride ) {
        this.transparencyOverride = transparencyOverride;
    }

    public void setPage( Integer page ) {
        this.page = page;
    }

    public boolean getZoom() {
        return zoom;
    }

    public String thumbnailString() {
        String widthString = width == null ? "" : width.toString();
        String heightString = height == null ? "" : height.toString();
        String resolutionString = resolution == null ? "" : "@" + resolution;
        String transparencyString = transparencyOverride == null ? "" : transparencyOverride ? "t" : "o";
        // Page 1 is left out just like a null page, so both produce the same key. Example: width
        // 100, no height, resolution 72, transparent, page 2 and zoom give "100x@72tp2z".
        String pageString = page == null || page == 1 ? "" : "p" + page;
        String zoomString = zoom ? "z" : "";
        return widthString + "x" + heightString + resolutionString + transparencyString + pageString + zoomString;
    }

    /**
    * @return True if width, height and transparency override are all null; resolution, page and zoom are not checked.
     */
    public boolean isFullRes( SCResource resource ) {
        return width == null && height == null && transparencyOverride == null;
    }
}
