/*
 * An IOException subtype that signals no upload was found, carrying only a message.
 */
package com.nortetix.supercontainer.plugin;

import java.io.IOException;

public class NoUploadException extends IOException
{
    public NoUploadException(String s)
    {
        super(s);
    }
}
