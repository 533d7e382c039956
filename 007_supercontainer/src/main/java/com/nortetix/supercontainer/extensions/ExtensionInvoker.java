package com.nortetix.supercontainer.extensions;

import com.nortetix.servlet.ServletUtil;
import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.SCResource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs one request's hooks over the extensions it built, in iterator order. A pre-hook stops at
 * the first AbortException. Other failures are logged, and the remaining extensions still run.
 */
public class ExtensionInvoker
{
	/** The extensions active for this request */
	private final List extensions;

	private static final Logger log = Logger.getLogger(ExtensionInvoker.class.getName());

	/**
	 * true if this is a pre-upload with an overwrite.
	 * @see UploadExtension#preUpload
	 */
	private boolean isOverwrite;

	public ExtensionInvoker(Iterator extensionClassObjects)
	{
		// Instances are built once per invoker, so every hook call made through this invoker
		// reaches the same objects.
		this.extensions = getExtensionInstancesForHookIterator(extensionClassObjects);
	}

	/**
	 * Create a set of Extension instances for an Iterator of ExtensionHook instances
	 * @param extensionClassObjects iterator of ExtensionHook instances
	 * @return a List of extensions for the above input
	 */
	private List getExtensionInstancesForHookIterator(Iterator extensionClassObjects)
	{
		// The shared immutable empty list is returned here, so callers must never add to the list.
		if (!extensionClassObjects.hasNext())
		{
			// shortcut for the common case of no extensions
			return Collections.EMPTY_LIST;
		}
		else
		{
			List result = new LinkedList();

			while (extensionClassObjects.hasNext())
			{
				ExtensionHook eachHook = (ExtensionHook) extensionClassObjects.next();
				try
				{
					// An extension that cannot be built is left out, so the list can be shorter
					// than the hooks given.
					result.add(eachHook.createExtensionInstance());
				}
				catch (Exception e) // IllegalAccessException, InstantiationException
				{
					// if this extension cannot be instantiated, log the failure, but continue
					log.log(Level.WARNING, "Unable to instantiate extension " + eachHook, e);
				}
			}

			return result;
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List getExtensions()
	{
		return extensions;
	}

	/**
	 * Sets the response status from the exception (403 if it has none) and writes its message to the response.
	 * @param e the exception to report
	 * @param response HTTP response object
	 */
	public void processAbortException(AbortException e, HttpServletResponse response)
	{
		// Uses the same rule as _handleAbortException: a code of zero becomes 403.
		response.setStatus(e.getHttpErrorCode() != 0 ? e.getHttpErrorCode() : HttpServletResponse.SC_FORBIDDEN);
		try
		{
			response.getWriter().println(e.getMessage());
		}
		catch (IOException e1)
		{
			// Wrapped unchecked because this method declares no checked exceptions.
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Calls preDownload on all extensions
	 * @param resource resource being downloaded
	 * @param req HTTP request object
	 * @param context servlet context
	 * @param response HTTP response object
	 * @throws AbortException if download is to be aborted
	 */
	public void preDownload(SCResource resource, HttpServletRequest req, ServletContext context, HttpServletResponse response)
		throws AbortException
	{
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();)
		{
			// The cast sits outside the try. An extension that is not a DownloadExtension throws
			// ClassCastException out of this method.
			DownloadExtension eachExtension = (DownloadExtension) iterator.next();
			try
			{
				eachExtension.preDownload(resource, req, response, context, this);
			}
			catch (AbortException e)
			{
				// This sets the status and rethrows, so later extensions are skipped. No body is
				// written here.
				_handleAbortException(response, eachExtension, e);
			}
			catch (Throwable e)
			{
				// Anything else, Errors included, is logged, and the loop goes on to the next
				// extension.
				log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
			}
		}
	}

	/**
	 * Calls postDownload on all extensions
	 * @param resource resource being downloaded
	 * @param req HTTP request object
	 * @param context servlet context
	 */
	public void postDownload(SCResource resource, HttpServletRequest req, ServletContext context)
	{
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();)
		{
			DownloadExtension eachExtension = (DownloadExtension) iterator.next();
			try
			{
				eachExtension.postDownload(resource, req, context, this);
			}
			catch (Exception e)
			{
				// Only Exception is caught here. An Error escapes and skips the remaining
				// extensions.
				log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
			}
		}
	}

	/**
	 *
	 * @param resource resource in question
	 * @param req HTTP request
	 * @param context servlet context
	 * @param response HTTP response
	 * @param defaultImageResizerInterface default implementation
	 * @return some implementation of ImageResizerInterface
	 */
	public ImageResizerInterface createImageResizerInterface(SCResource resource, HttpServletRequest req, ServletContext context, HttpServletResponse response, ImageResizerInterface defaultImageResizerInterface)
	{
		// Each extension gets the previous result, so the last extension's wrapper is outermost.
		// If an extension throws, the previous result is kept.
		ImageResizerInterface result = defaultImageResizerInterface;
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();)
		{
			DownloadExtension eachExtension = (DownloadExtension) iterator.next();
			try
			{
				result = eachExtension.createImageResizerInterface(resource, req, context, this, result);
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
			}
		}
		return result;
	}

	/**
	 * Calls preDelete on all extensions
	 * @param resource resource being deleted
	 * @param req HTTP request object
	 * @param context servlet context
	 * @param response HTTP response object
	 */
	public void preDelete(SCResource resource, HttpServletRequest req, ServletContext context, HttpServletResponse response)
		throws AbortException
	{
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();)
		{
			DeleteExtension eachExtension = (DeleteExtension) iterator.next();
			try
			{
				eachExtension.preDelete(resource, req, context, this);
			}
			catch (AbortException e)
			{
				_handleAbortException(response, eachExtension, e);
			}
			catch (Throwable e)
			{
				log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
			}
		}
	}

	/**
	 * Calls postDelete on all extensions
	 * @param resource resource being deleted
	 * @param req HTTP request object
	 * @param context servlet context
	 */
	public void postDelete(SCResource resource, HttpServletRequest req, ServletContext context)
	{
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();)
		{
			DeleteExtension eachExtension = (DeleteExtension) iterator.next();
			try
			{
				eachExtension.postDelete(resource, req, context, this);
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
			}
		}
	}

	public boolean isOverwrite()
	{
		return isOverwrite;
	}

	/**
	 *
	 * @param b see isOverwrite
	 */
	public void setIsOverwrite(boolean b)
	{
		// One invoker serves the whole request, so this value stays as set for every later hook
		// call.
		this.isOverwrite = b;
	}

	/**
	 * Calls preUpload on all extensions
	 * @param resource resource being uploaded
	 * @param req HTTP request object
	 * @param context servlet context
	 * @param defaultOutputStream output stream the upload is written to by default
	 * @param fileName name of file being uploaded
	 * @return the OutputStream to send the upload to
	 * @throws AbortException if the upload is to be canceled
	 */
	public OutputStream preUpload(SCResource resource, HttpServletRequest req, ServletContext context, OutputStream defaultOutputStream, String fileName)
		throws AbortException
	{
		OutputStream result = defaultOutputStream;
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();)
		{
			UploadExtension eachExtension = (UploadExtension) iterator.next();
			try
			{
				// Streams chain like resizers: each extension may wrap the stream returned by the
				// one before it.
				result = eachExtension.preUpload(resource, req, context, result, this, fileName);
			}
			catch (AbortException e)
			{
				// Unlike preDownload and preDelete, no response status is set here. The caller has
				// to turn the exception into a response.
				log.log(e.getSeverity(),"Extension " + eachExtension + " threw " + e.toString());
				throw e;
			}
			catch (Throwable e)
			{
				log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
			}
		}
		return result;
	}

	/**
	 * Calls postUpload on all extensions
	 * @param resource resource being uploaded
	 * @param req HTTP request object
	 * @param context servlet context
	 */
	public void postUpload(SCResource resource, HttpServletRequest req, ServletContext context)
	{
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();)
		{
			UploadExtension eachExtension = (UploadExtension) iterator.next();
			try
			{
				eachExtension.postUpload(resource, req, context, this);
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Extension " + eachExtension + " generated an exception", e);
			}
		}
	}


	/**
	 * Never returns normally. It always sets a status, logs at the exception's severity, and
	 * rethrows.
	 */
	private void _handleAbortException(HttpServletResponse response, Extension eachExtension, AbortException e)
			throws AbortException
	{
		if (e.getHttpErrorCode() == 0)
		{
			response.setStatus(HttpServletResponse.SC_FORBIDDEN); // 403
		}
		else if (e.getHttpErrorCode() == HttpServletResponse.SC_UNAUTHORIZED)
		{
			ServletUtil.sendCredentialsRequest(response, "SuperContainer", e.getMessage());
		}
		else
		{
			response.setStatus(e.getHttpErrorCode());
		}
		log.log(e.getSeverity(),"Extension " + eachExtension + " threw " + e.toString());
		throw e;
	}

}
