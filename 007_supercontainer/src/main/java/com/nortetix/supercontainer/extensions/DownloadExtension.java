package com.nortetix.supercontainer.extensions;

import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.SCResource;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds hooks for when resources are downloaded
 */
public interface DownloadExtension
	extends Extension
{
	/**
	 * Perform some operation before a resource is downloaded.  Examples might include security checks
	 * or content encryption.
	 * @param resource requested resource
	 * @param req servlet request
	 * @param response HTTP response object
	 * @param context servlet context
	 * @param extensionInvoker extra parameters that are useful to the extension
	 */
	public abstract void preDownload(SCResource resource, HttpServletRequest req, HttpServletResponse response, ServletContext context,
																	 ExtensionInvoker extensionInvoker)
		throws AbortException;

	/**
	 * Operation to perform after a resource has been downloaded.  Examples might include analytics or
	 * cleanup of wrapped input or OutputStreams.
	 * @param resource requested resource
	 * @param req servlet request
	 * @param context servlet context
	 */
	public abstract void postDownload(SCResource resource, HttpServletRequest req, ServletContext context,
																		ExtensionInvoker extensionInvoker);

	/**
	 * Called when an ImageResizerInterface is needed.  
	 * @param resource resource to use
	 * @param request HTTP request
	 * @param context servlet context
	 * @param extensionInvoker the invoker calling this extension
	 * @param defaultImageResizerInterface default implementation, also provided by other extensions
	 * @return either the defaultImageResizerInterface if no changes are desired, or an interface that wraps this one
	 */
	public abstract ImageResizerInterface createImageResizerInterface(SCResource resource, HttpServletRequest request, ServletContext context,
																	 ExtensionInvoker extensionInvoker, ImageResizerInterface defaultImageResizerInterface);

	/**
	 * Perform some operation before the page of a resource is shown, such as a security check.
	 * @param resource resource whose page is requested
	 * @param request HTTP request
	 * @param context servlet context
	 * @param extensionInvoker the invoker calling this extension
	 */
	public default void prePage(SCResource resource, HttpServletRequest request, ServletContext context,
															ExtensionInvoker extensionInvoker)
		throws AbortException
	{
	}

}
