/*
 * Guards downloads, uploads and deletes of a resource with passwords read from that resource's
 * configuration, rejecting a disallowed request with an AbortException carrying HTTP 401.
 * registerWithConfig attaches the extension to a config only when a read-only or read-write
 * password is set there. Each pre-hook builds a fresh AuthHelper from the two configured passwords
 * and the request's credentials, then asks it whether viewing, editing or deleting is allowed. The
 * read-only password grants viewing only, while the read-write password grants viewing, uploading
 * and deleting. The post-hooks, the page hook and the image-resizer hook pass through unchanged.
 */
package com.nortetix.supercontainer.extensions.builtin;

import com.nortetix.data.Credentials;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.servlet.UnsupportedAuthenticationException;
import com.nortetix.shared.Bool;
import com.nortetix.shared.StringUtils;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.DeleteExtension;
import com.nortetix.supercontainer.extensions.DownloadExtension;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.extensions.UploadExtension;
import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.SCResource;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.net.MalformedURLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PasswordProtectExtension implements DownloadExtension, UploadExtension, DeleteExtension {
  /**
   * Keys looked up in the ResourceConfig, both here when building the helper and in
   * registerWithConfig when deciding whether to attach at all.
   */
  public static final String AUTH_READ_ONLY_PASSWORD = "auth.readOnlyPassword";
  public static final String AUTH_READ_WRITE_PASSWORD = "auth.readWritePassword";

  /**
   * Builds the per-request permission check by pairing the resource's configured passwords with
   * the credentials ServletUtil extracts from the request; nothing is cached, so config changes
   * apply to the next request.
   */
  private AuthHelper getAuthHelper(SCResource resource, HttpServletRequest request) throws AbortException {
    ResourceConfig resourceConfig = resource.getResourceConfig();
    String readOnlyPassword = resourceConfig.getProperty(AUTH_READ_ONLY_PASSWORD);
    String writePassword = resourceConfig.getProperty(AUTH_READ_WRITE_PASSWORD);
    String password = request.getParameter("password");
    if (password == null) {
      password = request.getParameter("password");
    }
    try {
      return new AuthHelper(readOnlyPassword, writePassword, ServletUtil.credentialsForRequest(request, null, null));
    } catch (UnsupportedAuthenticationException e) {
      // Failing to extract credentials is reported as 401 rather than propagated, so the caller
      // sees it the same way as a wrong password.
      throw new AbortException("Unsupported authentication method", HttpServletResponse.SC_UNAUTHORIZED);
    }
  }

  @Override
  public void postDelete(SCResource resource, HttpServletRequest request, ServletContext servletContext, ExtensionInvoker parameters) {
    // no op
  }

  @Override
  public void preDelete(SCResource resource, HttpServletRequest request, ServletContext servletContext, ExtensionInvoker parameters) throws AbortException {
    // Runs before the delete happens, so throwing here stops the operation; delete rights equal
    // edit rights.
    AuthHelper helper = getAuthHelper(resource, request);
    if (!helper.canDelete()) {
      throw new AbortException("Your access level does not permit delete operations", HttpServletResponse.SC_UNAUTHORIZED);
    }
  }

  @Override
  public void preDownload(SCResource resource, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, ExtensionInvoker parameters) throws AbortException {
    // Either configured password is enough to download; with neither configured, the helper allows
    // everything.
    if (!getAuthHelper(resource, request).canView()) {
      throw new AbortException("Login is required", HttpServletResponse.SC_UNAUTHORIZED);
    }
  }

  @Override
  public void postDownload(SCResource resource, HttpServletRequest request, ServletContext servletContext, ExtensionInvoker parameters) {
    // no op
  }

  @Override
  public ImageResizerInterface createImageResizerInterface(SCResource resource, HttpServletRequest request, ServletContext context, ExtensionInvoker parameters, ImageResizerInterface defaultImageResizerInterface) {
    // no op
    return defaultImageResizerInterface;
  }

  @Override
  public void prePage(SCResource resource, HttpServletRequest request, ServletContext servletContext, ExtensionInvoker extensionInvoker) {
    // no op
  }

  @Override
  @NotNull
  public OutputStream preUpload(SCResource resource, HttpServletRequest request, ServletContext servletContext, @NotNull OutputStream defaultOutputStream, ExtensionInvoker parameters, String fileName) throws AbortException {
    // On success the upload writes straight to the default stream; this extension only gates it
    // and never wraps the data.
    if (!getAuthHelper(resource, request).canEdit()) {
      throw new AbortException("Your access level does not permit edit operations", HttpServletResponse.SC_UNAUTHORIZED);
    }

    return defaultOutputStream;
  }

  @Override
  public void postUpload(SCResource resource, HttpServletRequest request, ServletContext servletContext, ExtensionInvoker parameters) throws MalformedURLException {
    // no op
  }

  @Override
  public void registerWithConfig(ResourceConfig config) {
    // With both passwords empty the extension is never attached, so unprotected resources skip
    // these checks entirely.
    if (!StringUtils.isEmpty(config.getProperty(AUTH_READ_ONLY_PASSWORD)) || !StringUtils.isEmpty(config.getProperty(AUTH_READ_WRITE_PASSWORD))) {
      config.addHook(this, -1000);
    }
  }

  /**
   * Holds the rules deciding access from two optional passwords and the supplied credentials.
   */
  static final class AuthHelper {
    @Nullable final String readOnlyPassword;
    @Nullable final String writePassword;
    final @NotNull Credentials credentials;

    public AuthHelper(String readOnlyPassword, String writePassword, @NotNull Credentials credentials) {
      // Empty configured values become null, so an empty setting counts as unset in the
      // no-password checks below.
      this.readOnlyPassword = StringUtils.isEmpty(readOnlyPassword) ? null : readOnlyPassword;
      this.writePassword = StringUtils.isEmpty(writePassword) ? null : writePassword;
      this.credentials = credentials;
    }

    public boolean canView() {
      // Example: with read-only "a" and read-write "b", a request supplying "a" or "b" may view,
      // anything else may not.
      return (readOnlyPassword == null && writePassword == null) || Bool.equals(readOnlyPassword, credentials.getPassword()) || Bool.equals(writePassword, credentials.getPassword());
    }

    public boolean canEdit() {
      // Only the read-write password allows edits; in the same example "a" can view but not edit,
      // while "b" can do both.
      return (readOnlyPassword == null && writePassword == null) || Bool.equals(writePassword, credentials.getPassword());
    }

    public boolean canDelete() {
      return canEdit();
    }
  }
}
