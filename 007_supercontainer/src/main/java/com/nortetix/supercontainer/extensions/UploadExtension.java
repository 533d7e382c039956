package com.nortetix.supercontainer.extensions;

import com.nortetix.supercontainer.model.SCResource;

import java.io.OutputStream;
import java.net.MalformedURLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Adds hooks for when resources are uploaded
 */
public interface UploadExtension
	extends Extension
{
	/**
	 * Perform some operation before a resource is uploaded.  Examples might include security checks
	 * or content analysis.
	 * @param resource the resource being uploaded
	 * @param req servlet request
	 * @param context servlet context
	 * @param defaultOutputStream the OutputStream to write to when the content is fetched (before any
	 * work is done by this or other UploadExtensions)
	 * @param parameters extra parameters that are useful to the extension
	 * @param fileName name that the file being uploaded is associated with
	 */
	public abstract OutputStream preUpload(SCResource resource, HttpServletRequest req, ServletContext context,
																				 OutputStream defaultOutputStream, ExtensionInvoker parameters, String fileName)
		throws AbortException;

	/**
	 * Operation to perform after a resource has been uploaded.  Examples might include resource analysis and
	 * indexing or triggering notifications on a listener
	 * @param resource the resource that was uploaded
	 * @param req servlet request
	 * @param context servlet context
	 * @param parameters extra parameters that are useful to the extension
	 */
	public abstract void postUpload(SCResource resource, HttpServletRequest req, ServletContext context, ExtensionInvoker parameters)
		throws MalformedURLException;
}
