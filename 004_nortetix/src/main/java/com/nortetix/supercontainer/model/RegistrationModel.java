/*
 * Gives a page template the registration details: a Registration read from a servlet context
 * attribute, or one built from fixed arguments when that attribute is missing.
 */
package com.nortetix.supercontainer.model;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

/**
 * Model properties for registration page template
 */
public class RegistrationModel {
    private HttpServletRequest request;
    private Registration registration;
    public static final String OBFUSCATED_ACTIVATION_CODE = "****************";

    public RegistrationModel(ServletConfig servletConfig, HttpServletRequest request) {
        this.request = request;
        registration = (Registration) servletConfig.getServletContext().getAttribute(Configuration.REGISTRATION_KEY);
        if (registration == null) {
            registration = new Registration((byte) 2, (byte) 2, "SuperContainer", (short) 21, "7/14/2008", new Date());
        }
    }

    /**
     * Only InvalidLicenseException means unregistered; any other exception from checkLicense
     * propagates.
     */
    public boolean isRegistered() {
        try {
            registration.checkLicense();
            return true;
        } catch (InvalidLicenseException e) {
            return false;
        }
    }

    /**
     * Used so the template shows an empty string rather than null.
     */
    private String toStringOrBlank(String string) {
        if (string == null) {
            return "";
        } else {
            return string;
        }
    }

    public String getActivationCode() {
        return toStringOrBlank(registration.getLicenseKey());
    }

    public String getRegisteredTo() {
        return toStringOrBlank(registration.getCompanyName());
    }

    public String getRegistrationInfo() {
        // Each newline gets a br tag in front of it, so the lines stay apart when the text is
        // shown as HTML.
        return registration.getLicenseInfo().replaceAll("\n", "<br/>\n");
    }

    /**
     * Example: context path /app and css/site.css give /app/css/site.css; an app at the root
     * context gives /css/site.css.
     */
    public String urlForResource(String resourceName) {
        return request.getContextPath() + "/" + resourceName;
    }
}
