package com.nortetix.supercontainer.extensions;

import com.nortetix.supercontainer.model.SCResource;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Adds hooks for when resources are deleted
 */
public interface DeleteExtension
	extends Extension
{
	/**
	 * Perform some operation before a resource is deleted.  Examples might include security checks
	 * or average resource size computation.
	 * @param resource the resource being deleted
	 * @param req servlet request
	 * @param context servlet context
	 * @param parameters extra parameters that are useful to the extension
	 */
	public abstract void preDelete(SCResource resource, HttpServletRequest req, ServletContext context,
																 ExtensionInvoker parameters)
		throws AbortException;

	/**
	 * Operation to perform after a resource has been deleted.  Examples might include resource analysis and
	 * indexing or cache cleanup
	 * @param resource the resource that was deleted
	 * @param req servlet request
	 * @param context servlet context
	 * @param parameters extra parameters that are useful to the extension
	 */
	public abstract void postDelete(SCResource resource, HttpServletRequest req, ServletContext context,
																	ExtensionInvoker parameters);

}
