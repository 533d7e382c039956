/*
 * Gives a servlet view the license state, registration details and context-relative URLs for the
 * current request.
 */
package com.nortetix.supercontainer.model;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

public class RegistrationModel {
    private HttpServletRequest request;
    private Registration registration;
    public static final String OBFUSCATED_ACTIVATION_CODE = "****************";

    public RegistrationModel(ServletConfig servletConfig, HttpServletRequest request) {
        this.request = request;
        // Uses the Registration stored in the servlet context and builds a new one only when none
        // is stored.
        registration = (Registration) servletConfig.getServletContext().getAttribute(Configuration.REGISTRATION_KEY);
        if (registration == null) {
            registration = new Registration((byte)2, (short)21);
        }
    }

    public boolean isRegistered() {
        try {
            // An InvalidLicenseException from checkLicense is the only thing that marks the
            // registration as unregistered.
            registration.checkLicense();
        } catch (InvalidLicenseException e) {
            return false;
        }
        return true;
    }

    private String toStringOrBlank(String string) {
        return string == null ? "" : string;
    }

    public String getActivationCode() {
        return toStringOrBlank(registration.getLicenseKey());
    }

    public String getRegisteredTo() {
        return toStringOrBlank(registration.getCompanyName());
    }

    public String getRegistrationInfo() {
        // Each newline becomes "<br/>" followed by the newline, so the line breaks show in HTML
        // and the raw text keeps them too.
        return registration.getLicenseInfo().replaceAll("\n", "<br/>\n");
    }

    public String urlForResource(String resourceName) {
        // For context path "/sc" and "logo.png" this gives "/sc/logo.png"; the root context's
        // empty path gives "/logo.png".
        return request.getContextPath() + "/" + resourceName;
    }

}
