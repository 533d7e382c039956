/*
 * An IOException subtype that signals rejected credentials, carrying only a message.
 */
package com.nortetix.supercontainer.plugin;

import java.io.IOException;

public class InvalidCredentialsException extends IOException
{
    public InvalidCredentialsException(String s)
    {
        super(s);
    }
}
