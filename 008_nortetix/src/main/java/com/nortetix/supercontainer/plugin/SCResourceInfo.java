/*
 * Describes one stored resource through its filename, size, upload time and optional MD5,
 * dimension string and page count, together with the response headers it came with. There are no
 * setters, so the values are fixed by the package-private constructors. isRenderable, isAutozip
 * and getIconUrl read custom headers from the map. getWidth and getHeight split the "WxH"
 * dimension string.
 */
package com.nortetix.supercontainer.plugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class SCResourceInfo
{
    private String filename;
    private long contentLength;
    private Date uploadTime;
    private Map headers;
    private String md5;
    private String dimensionString;
    private Integer pageCount;

    /**
     * Leaves md5, dimensionString and pageCount null.
     */
    SCResourceInfo(Map headers, String filename, long contentLength, Date uploadTime)
    {
        this(headers, filename, contentLength, uploadTime, null, null, null);
    }

    SCResourceInfo(Map headers, String filename, long contentLength, Date uploadTime, String md5, String dimensionString, Integer pageCount)
    {
        // Replacing null with an empty map lets the header lookups below run without null checks.
        if (headers == null)
            headers = Collections.EMPTY_MAP;
        this.headers = headers;
        this.filename = filename;
        this.contentLength = contentLength;
        this.uploadTime = uploadTime;
        this.md5 = md5;
        this.dimensionString = dimensionString;
        this.pageCount = pageCount;
    }

    public String getFilename()
    {
        return filename;
    }

    public long getContentLength()
    {
        return contentLength;
    }

    public Date getUploadTime()
    {
        return uploadTime;
    }

    public String getMD5()
    {
        return md5;
    }

    public boolean isRenderable()
    {
        // An explicit header takes precedence, compared case-sensitively: "true" gives true, while
        // "TRUE" or "yes" give false.
        String previewHeader = (String) headers.get("X-SuperContainer-Preview");
        if (previewHeader != null)
            return "true".equals(previewHeader);
        if (getFilename() == null)
            return false;
        String filenameLower = getFilename().toLowerCase();
        // Falls back to the extension, ignoring case, so "PHOTO.JPG" is renderable but
        // "photo.jpeg" is not.
        return filenameLower.endsWith(".jpg") || filenameLower.endsWith(".png") || filenameLower.endsWith(".gif");
    }


    /**
     * @return true if autozip, false otherwise
     */
    public boolean isAutozip()
    {
        String autozipHeader = (String) headers.get("X-SuperContainer-AutoZip");
        // Boolean.valueOf ignores case, so "TRUE" counts as true; a missing or other value gives
        // false.
        if (autozipHeader != null && Boolean.valueOf(autozipHeader))
            return true;
        return false;
    }

    public URL getIconUrl(SCPluginModel model)
            throws MalformedURLException
    {
        String iconUrlHeader = (String) headers.get("X-SuperContainer-IconURL");
        String urlImage = (iconUrlHeader == null) ? null : iconUrlHeader;
        if (urlImage != null && urlImage.length() != 0)
        {
            if (urlImage.charAt(0) == '/')
            {
                // Relative icon paths resolve against the SuperContainer base parent
                URL scBaseParent = new URL(model.getSuperContainerBaseParent());
                return new URL(scBaseParent, urlImage);
            }
            else
                return new URL(urlImage);
        }
        // A missing or empty header yields null.
        return null;
    }

    @Override
    public String toString()
    {
        // Includes only filename and uploadTime.
        return "SCResourceInfo{" +
                "filename='" + filename + '\'' +
                ", uploadTime=" + uploadTime +
                '}';
    }

    public String getDimensionString()
    {
        return dimensionString;
    }

    public Integer getPageCount()
    {
        return pageCount;
    }

    /**
     * @see #getDimensionString()
     * @return String or null
     */
    public String getWidth()
    {
        // Takes the text before the first 'x', e.g. "640x480" gives "640".
        return dimensionString == null ? null : dimensionString.substring(0, dimensionString.indexOf('x'));
    }

    /**
     * @see #getDimensionString()
     * @return String or null
     */
    public String getHeight()
    {
        // Takes the text after the first 'x', e.g. "640x480" gives "480".
        return dimensionString == null ? null : dimensionString.substring(dimensionString.indexOf('x') + 1);
    }
}
