/*
 * Selects which metadata to request, with all three flags false by default. Each setter returns
 * this, so calls can be chained, e.g. new MetadataFlags().setMd5(true).setPageCount(true).
 */
package com.nortetix.supercontainer.plugin;

import java.io.Serializable;

public final class MetadataFlags implements Serializable
{
    boolean md5 = false;
    boolean dimension = false;
    boolean pageCount = false;

    public MetadataFlags setMd5(boolean yn)
    {
        this.md5 = yn;
        return this;
    }

    public MetadataFlags setDimension(boolean yn)
    {
        this.dimension = yn;
        return this;
    }

    public MetadataFlags setPageCount(boolean yn)
    {
        this.pageCount = yn;
        return this;
    }
}
