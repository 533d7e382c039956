/*
 * Runs a configured callback after each upload, either fetching a URL or launching a command.
 * postUpload reads the callback string from the resource's com.nortetix.supercontainer.post-upload
 * property and hands it to triggerUrl, which chooses between the two by the string's prefix. The
 * download, delete and image-resizer hooks do nothing or return their input unchanged.
 */
package com.nortetix.supercontainer.extensions.builtin;

import com.nortetix.io.IOUtils;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.DeleteExtension;
import com.nortetix.supercontainer.extensions.DownloadExtension;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.extensions.UploadExtension;
import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.SCResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls a URL or triggers a shell command
 */
public class CallbackExtension
	implements UploadExtension, DownloadExtension, DeleteExtension
{
	private static final Logger log = Logger.getLogger(CallbackExtension.class.getName());

	/**
	 * Hook into the container to trigger callbacks for URLs and shell commands
	 * @param resourceConfig configuration parameter collection
	 */
	public void registerWithConfig(ResourceConfig resourceConfig)
	{
		resourceConfig.addDeleteHook(this, 0);
		resourceConfig.addDownloadHook(this, 0);
		resourceConfig.addUploadHook(this, 0);
	}

	public OutputStream preUpload(SCResource resource, HttpServletRequest req, ServletContext context, OutputStream defaultOutputStream, ExtensionInvoker parameters, String fileName)
		throws AbortException
	{
		// Returning the given stream keeps any wrapping done by earlier upload extensions in the
		// chain.
		return defaultOutputStream;
	}

	public void postUpload(SCResource resource, HttpServletRequest req, ServletContext context, ExtensionInvoker parameters)
	{
		String callback = resource.getResourceConfig().getProperty("com.nortetix.supercontainer.post-upload");
		// A missing or empty property means no callback is made.
		if (callback!= null && callback.length()!=0)
		{
			try
			{
				triggerUrl(callback, resource);
			}
			catch (IOException e)
			{
				// The IOException is wrapped because postUpload declares no IO failure;
				// ExtensionInvoker.postUpload catches and logs it, so the upload stays in place.
				throw new RuntimeException("Could not trigger URL " + callback + " for " + resource, e);
			}
		}
	}

	private void triggerUrl(String callback, SCResource resource) throws IOException
	{
		if (callback.startsWith("http://") || callback.startsWith("https://"))
		{
			// it's a URL
			callback = callback.replace("<<path>>", URLEncoder.encode(resource.getResourceId(), "UTF-8"));
			// Placeholders get URL-encoded values: a resource id of a b/c.jpg replaces <<path>> as
			// a+b%2Fc.jpg. <<filename>> is replaced only when the resource has a file; otherwise
			// it stays in the URL as written.
			if (resource.getResourceFile() !=null)
			{
				callback = callback.replace("<<filename>>", URLEncoder.encode(resource.getResourceFile().getName(), "UTF-8"));
			}
			log.log(Level.INFO, "Triggering URL " + callback);
			// The fetched contents are not used; the request is made only for its effect.
			IOUtils.getUrlContents(callback);
		}
		else
		{
			// it's a shell script
			List args = new LinkedList();
			// The command receives the resource id and file name as separate arguments instead of
			// placeholders, and exec with an array does not split them on spaces.
			args.add(callback);
			args.add(resource.getResourceId()); // path
			args.add(resource.getResourceFile().getName()); // filename

			log.log(Level.INFO, "Triggering shell script " + args);

			Runtime.getRuntime().exec((String[]) args.toArray(new String[args.size()]));
		}

	}

	public void preDownload(SCResource resource, HttpServletRequest req, HttpServletResponse response, ServletContext context, ExtensionInvoker parameters)
		throws AbortException
	{
	}

	public void postDownload(SCResource resource, HttpServletRequest req, ServletContext context, ExtensionInvoker parameters)
	{
	}

	public ImageResizerInterface createImageResizerInterface(SCResource resource, HttpServletRequest request, ServletContext context, ExtensionInvoker extensionInvoker, ImageResizerInterface defaultImageResizerInterface)
	{
		return defaultImageResizerInterface;
	}

	public void preDelete(SCResource resource, HttpServletRequest req, ServletContext context, ExtensionInvoker parameters)
		throws AbortException
	{
	}

	public void postDelete(SCResource resource, HttpServletRequest req, ServletContext context, ExtensionInvoker parameters)
	{
	}
}
