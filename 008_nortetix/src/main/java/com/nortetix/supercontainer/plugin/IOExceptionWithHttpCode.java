/*
 * An IOException that also carries an HTTP status code, so callers can branch on the code as well
 * as the message.
 */
package com.nortetix.supercontainer.plugin;

import java.io.IOException;

public class IOExceptionWithHttpCode extends IOException
{
    private int statusCode;

    public IOExceptionWithHttpCode(String s, int statusCode)
    {
        super(s);
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
