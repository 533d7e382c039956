package com.nortetix.servlet.installer;

import com.nortetix.deployment.DeploymentInfo;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * One installed app: its context name and the deployment information read from its deployment.properties.
 * Two apps are equal when their context names are.
 */
final class InstalledApp {

    /** The context name, also the key the daemon lists the app under. */
    final String contextName;
    /**
     * May be null. shortName then falls back to the context name, and version is empty.
     */
    final @Nullable DeploymentInfo deploymentInfo;

    InstalledApp(String contextName, @Nullable DeploymentInfo deploymentInfo) {
        // The context name is the equality and hash key, so null is refused at once.
        this.contextName = Objects.requireNonNull(contextName);
        this.deploymentInfo = deploymentInfo;
    }

    /** The deployment.properties short name, or the context name when it is missing. */
    String shortName() {
        String shortName = deploymentInfo == null ? null : deploymentInfo.getShortName();
        return shortName == null ? contextName : shortName;
    }

    String productName() {
        return ProductDescriptor.displayNameFor(shortName());
    }

    String version() {
        return deploymentInfo == null ? "" : deploymentInfo.getVersion();
    }

    /** True when the context name differs from the short name, ignoring case. */
    boolean isNamedInstance() {
        // Context "shop2" with short name "Shop" is a named instance; context "shop" is not.
        // Without deployment information the short name is the context name, so the app is never a
        // named instance.
        return !contextName.equalsIgnoreCase(shortName());
    }

    /** What to pick the app at: product and version, and the context name for a named instance. */
    String label() {
        return isNamedInstance()
                ? UninstallerText.get("uninstaller.rowInstance", productName(), version(), contextName).trim()
                : UninstallerText.get("uninstaller.row", productName(), version()).trim();
    }

    /** The status shown while the app is uninstalled, the instance included. */
    String uninstallingStatus() {
        return isNamedInstance()
                ? UninstallerText.get("uninstaller.uninstallingInstance", productName(), contextName)
                : UninstallerText.get("uninstaller.uninstalling", productName());
    }

    @Override
    public boolean equals(Object o) {
        // deploymentInfo plays no part, so two entries with the same context name collapse into
        // one in a set.
        return o instanceof InstalledApp && contextName.equals(((InstalledApp) o).contextName);
    }

    @Override
    public int hashCode() {
        return contextName.hashCode();
    }

    @Override
    public String toString() {
        return contextName + " (" + shortName() + " " + version() + ")";
    }
}
