/*
 * A checked exception, not an IOException, that signals a missing license and carries only a
 * message.
 */
package com.nortetix.supercontainer.plugin;

public class UnlicensedException extends Exception
{
    public UnlicensedException(String s)
    {
        super(s);
    }
}
