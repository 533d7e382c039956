/*
 * Enforces per-resource configuration limits: it can forbid uploads, downloads or deletes, cap
 * upload size by the Content-Length header, and clamp thumbnail width, height and resolution.
 * Every check reads the resource's ResourceConfig when it is called and signals a refusal by
 * throwing AbortException with an HTTP status, which ExtensionInvoker turns into a response or
 * rethrows. The resizer hook wraps the incoming ImageResizerInterface only when a thumbnail limit
 * is configured.
 */
package com.nortetix.supercontainer.extensions.builtin;

import com.nortetix.format.ByteLengthFormat;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.DeleteExtension;
import com.nortetix.supercontainer.extensions.DownloadExtension;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.extensions.UploadExtension;
import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.SCResource;
import com.nortetix.supercontainer.model.ThumbnailParameters;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LimiterExtension
	implements UploadExtension, DownloadExtension, DeleteExtension
{
	/**
	 * Registers the hooks that check maximum file sizes and ACLs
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
		// The permission check runs before the size lookup, so a forbidden upload fails with 405
		// even without a Content-Length.
		abortIfNotAllowed(resource, "com.nortetix.supercontainer.allow-post");

		String maxSizeString = null;
		String propKey = null;

		// The limit is first looked up by the file's lowercased extension: Photo.JPG reads
		// com.nortetix.supercontainer.max-size.jpg. A name without a dot, or a null name, goes
		// straight to the general key.
		if (fileName != null)
		{
			int dotIndex = fileName.lastIndexOf('.');
			if (dotIndex != -1)
			{
				String extension = fileName.substring(dotIndex + 1).toLowerCase();
				// propKey records which key supplied the limit, so the error message can name it.
				maxSizeString = resource.getResourceConfig().getProperty(propKey = "com.nortetix.supercontainer.max-size." + extension);
			}
		}

		// The general max-size is the fallback when no per-extension value is set; with neither
		// value, no size check runs and the header is not required.
		if (maxSizeString == null)
		{
			maxSizeString = resource.getResourceConfig().getProperty(propKey = "com.nortetix.supercontainer.max-size");
		}
		if (maxSizeString != null)
		{
			ByteLengthFormat maxLengthFormat = new ByteLengthFormat();
			// ByteLengthFormat turns the configured string into a Long byte count.
			Long maxSize = (Long) maxLengthFormat.parseObject(maxSizeString, null);
			String contentLengthString = req.getHeader("Content-Length");
			// The check relies only on the declared Content-Length, not on the bytes actually
			// received; a missing header is refused with 411.
			if (contentLengthString == null)
			{
				throw new AbortException("No content-length was provided in the upload request ",
																 HttpServletResponse.SC_LENGTH_REQUIRED);
			}
			try
			{
				long contentLength = Long.parseLong(contentLengthString);
				// With a limit of 1000 bytes, a Content-Length of 1500 aborts with 413; exactly
				// 1000 passes.
				if (contentLength > maxSize.longValue())
				{
					throw new AbortException("Upload file length of " + contentLength + " bytes (" + maxLengthFormat.format(new Long(contentLength)) + ") exceeds the configured " + propKey + " of " + maxSizeString,
																	 HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
				}
			}
			catch (NumberFormatException e)
			{
				// This catch only sees parseLong failures; the 413 AbortException above is not a
				// NumberFormatException and passes through it.
				throw new AbortException("Invalid content-length string: " + contentLengthString, HttpServletResponse.SC_LENGTH_REQUIRED);
			}
		}
		return defaultOutputStream;
	}

	public void postUpload(SCResource resource, HttpServletRequest req, ServletContext context, ExtensionInvoker parameters)
	{
	}

	/**
	 * Fails if the property com.nortetix.supercontainer.allow-get is "false"
	 */
	public void preDownload(SCResource resource, HttpServletRequest req, HttpServletResponse response, ServletContext context, ExtensionInvoker parameters)
		throws AbortException
	{
		abortIfNotAllowed(resource, "com.nortetix.supercontainer.allow-get");
	}

	public void postDownload(SCResource resource, HttpServletRequest req, ServletContext context, ExtensionInvoker parameters)
	{
	}

	/**
	 * Fails if the property com.nortetix.supercontainer.allow-delete is "false"
	 */
	public void preDelete(SCResource resource, HttpServletRequest req, ServletContext context, ExtensionInvoker parameters)
		throws AbortException
	{
		abortIfNotAllowed(resource, "com.nortetix.supercontainer.allow-delete");
	}

	public void postDelete(SCResource resource, HttpServletRequest req, ServletContext context, ExtensionInvoker parameters)
	{
	}

	private void abortIfNotAllowed(SCResource resource, String key)
		throws AbortException
	{
		// Only the exact string false blocks the action; a missing property, or the word in
		// another case, allows it. For downloads and deletes ExtensionInvoker sets the 405 status;
		// its preUpload only logs and rethrows.
		if ("false".equals(resource.getResourceConfig().getProperty(key)))
		{
			throw new AbortException("This action is not allowed.  " + key + " = false",
															 HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}

	public ImageResizerInterface createImageResizerInterface(SCResource resource, HttpServletRequest request, ServletContext context, ExtensionInvoker extensionInvoker, final ImageResizerInterface defaultImageResizerInterface)
	{
		final String maxThumbnailWidth = resource.getResourceConfig().getProperty("com.nortetix.supercontainer.max-thumbnail-width");
		final String maxThumbnailHeight = resource.getResourceConfig().getProperty("com.nortetix.supercontainer.max-thumbnail-height");
		final String maxThumbnailResolution = resource.getResourceConfig().getProperty("com.nortetix.supercontainer.max-thumbnail-resolution");

		// Each limit string is read once here and captured by the wrapper for later thumbnail
		// calls.
		if (maxThumbnailHeight == null && maxThumbnailWidth == null && maxThumbnailResolution == null)
		{
			// if there are no limits, don't create a wrapper to save time
			return defaultImageResizerInterface;
		}
		return new ImageResizerInterface()
		{
			public void setCompressionLevel(float compressionLevel)
			{
				defaultImageResizerInterface.setCompressionLevel(compressionLevel);
			}

			public File generateThumbnail(File originalFile, File thumb, ThumbnailParameters params)
				throws IOException
			{
				// The limits are written into the caller's ThumbnailParameters before delegating,
				// so that same object holds the clamped values afterwards.
				params.setWidth(minimumDimension(maxThumbnailWidth, params.getWidth()));
				params.setHeight(minimumDimension(maxThumbnailHeight, params.getHeight()));
				params.setResolution(minimumDimension(maxThumbnailResolution, params.getResolution()));
				return defaultImageResizerInterface.generateThumbnail(originalFile, thumb, params);
			}

			/**
			 *
			 * @param maxDimensionString allowable dimension string, or "none" for no maximum
			 * @param originalDimension original dimension
			 * @return originalDimension if no maximum is set; the maximum if originalDimension is null; otherwise the smaller of the two
			 */
			private Integer minimumDimension(String maxDimensionString, Integer originalDimension)
			{
				// With a max of 200, a request of 500 gives 200 and no request gives 200; a max of
				// none returns the request unchanged. A non-numeric max makes Integer.valueOf
				// throw NumberFormatException at thumbnail time.
				if ("none".equals(maxDimensionString))
				{
					// don't impose a maximum
					maxDimensionString = null;
				}
				if (maxDimensionString == null)
				{
					return originalDimension;
				}
				else
				{
					Integer maxDimension = Integer.valueOf(maxDimensionString);
					if (originalDimension == null)
					{
						return maxDimension;
					}
					else
					{
						return new Integer(Math.min(maxDimension.intValue(), originalDimension.intValue()));
					}
				}
			}

			// These remaining methods delegate unchanged, since only thumbnail generation is
			// limited.
			public Dimension getDimension(File resourceFile)
				throws IOException
			{
				return defaultImageResizerInterface.getDimension(resourceFile);
			}

			public Object getMetadata(File resourceFile, String key)
				throws IOException
			{
				return defaultImageResizerInterface.getMetadata(resourceFile, key);
			}

			public int getPageCount(File resourceFile)
				throws IOException
			{
				return defaultImageResizerInterface.getPageCount(resourceFile);
			}
		};

	}
}
