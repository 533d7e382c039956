package com.nortetix.supercontainer.extensions;

import java.util.logging.Level;

/**
 * An exception that can be thrown when running an extension in order to abort the
 * upload/download or delete process
 */
public class AbortException
	extends Exception
{
	/**
	 * Zero means no code was given, and ExtensionInvoker then answers with 403 Forbidden.
	 */
	private int httpErrorCode;
	/**
	 * Stays INFO unless the three-argument constructor sets it; the invoker logs the abort at this
	 * level.
	 */
	private Level severity = Level.INFO;

	public AbortException()
	{
	}

	public AbortException(String s)
	{
		super(s);
	}

	public AbortException(String s, Throwable throwable)
	{
		super(s, throwable);
	}

	public AbortException(Throwable throwable)
	{
		super(throwable);
	}

	public AbortException(String s, int httpErrorCode)
	{
		super(s);
		this.httpErrorCode = httpErrorCode;
	}

	/**
	 * @param severity Level of severity, for logging the exception
	 */
	public AbortException(String s, int httpErrorCode, Level severity)
	{
		super(s);
		this.httpErrorCode = httpErrorCode;
		this.severity = severity;
	}
	/**
	 *
	 * @return the httpErrorCode associated with this exception
	 */
	public int getHttpErrorCode()
	{
		return httpErrorCode;
	}

	public Level getSeverity()
	{
		return severity;
	}
}
