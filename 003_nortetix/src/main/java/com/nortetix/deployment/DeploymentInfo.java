package com.nortetix.deployment;

import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * What a web application says about itself in its WEB-INF/classes/deployment.properties:
 * shortName (its context name), fullyQualifiedName (a reverse-domain id), version, summary and
 * installerImageURL.
 */
public class DeploymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Properties properties = new Properties();

    /** Reads the properties from the stream and closes it. */
    public DeploymentInfo(InputStream in) throws IOException {
        try (InputStream stream = in) {
            properties.load(stream);
        }
    }

    /** The deployment info of the application this class was loaded by, or null if it has none. */
    public static @Nullable DeploymentInfo getApplicationInstance() {
        InputStream in = DeploymentInfo.class.getClassLoader().getResourceAsStream("deployment.properties");
        if (in == null) {
            return null;
        }
        try {
            return new DeploymentInfo(in);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read deployment.properties", e);
        }
    }

    public String getShortName() {
        return properties.getProperty("shortName");
    }

    public String getFullyQualifiedName() {
        return properties.getProperty("fullyQualifiedName");
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    /** The summary property, or the short name and version. */
    public String getSummary() {
        return properties.getProperty("summary", getShortName() + " " + getVersion());
    }

    public @Nullable URL getInstallerImageURL() throws MalformedURLException {
        String url = properties.getProperty("installerImageURL");
        return url == null ? null : new URL(url);
    }
}
