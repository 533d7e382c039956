package com.nortetix.servlet.installer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the window offers to remove: the apps found by [AppDiscovery], the webapps found on the
 * machine that are not recognized apps, and whether the server itself is there to be removed
 * alone.
 *
 * Pure, so these decisions are tested in one place instead of scattered through the window.
 */
final class UninstallChoice {
    final List<InstalledApp> apps;
    /** Webapps found on the machine that are not recognized apps. */
    final List<String> otherWebapps;
    final boolean serverOnly;

    UninstallChoice(AppDiscovery.Result discovery) {
        this.apps = discovery.apps;
        this.otherWebapps = discovery.otherWebapps;
        // The server is offered alone only when no unrecognized webapps remain either.
        this.serverOnly = discovery.apps.isEmpty()
                && discovery.otherWebapps.isEmpty()
                && discovery.daemonInstalled;
    }

    /** True when there is nothing to remove at all; the window says so instead of listing. */
    boolean isEmpty() {
        // Other webapps alone leave nothing to offer, because they are never listed as rows.
        return apps.isEmpty() && !serverOnly;
    }

    /**
     * The rows checked as the window first shows the list: a single installed app, plus any
     * app whose context name is in {@code preselect}.
     */
    Set<InstalledApp> defaultSelection(Collection<String> preselect) {
        Set<InstalledApp> result = new LinkedHashSet<>();
        // A single app is checked by default. preselect names that match no app are ignored.
        if (apps.size() == 1) {
            result.addAll(apps);
        }
        for (InstalledApp app : apps) {
            if (preselect.contains(app.contextName)) {
                result.add(app);
            }
        }
        return result;
    }

    /** The server row starts checked exactly when the server is the only thing to remove. */
    boolean serverRowCheckedByDefault() {
        return serverOnly;
    }

    /**
     * Whether the button has anything to do: some app or the server row is checked.
     */
    static boolean canUninstall(Set<InstalledApp> selected, boolean serverRowChecked) {
        return !selected.isEmpty() || serverRowChecked;
    }

    /**
     * True when the selection adds up to removing everything: the server alone, or every
     * installed app when no other webapps remain — which the confirmation must say, since the
     * server goes away too.
     */
    boolean removesEverything(Set<InstalledApp> selected) {
        if (serverOnly) {
            return true;
        }
        // With no apps this is false. Extra entries in selected do not matter; only coverage of
        // every app does.
        return !apps.isEmpty() && otherWebapps.isEmpty() && selected.containsAll(apps);
    }

    /** The selected apps in the order they were offered. */
    List<InstalledApp> inListOrder(Set<InstalledApp> selected) {
        List<InstalledApp> result = new ArrayList<>();
        for (InstalledApp app : apps) {
            if (selected.contains(app)) {
                result.add(app);
            }
        }
        return result;
    }

    /** The confirmation-dialog text for what is going away. */
    String confirmationMessage(Set<InstalledApp> selected) {
        // When only the server remains, the selection is not consulted.
        if (serverOnly) {
            return UninstallerText.get("uninstaller.serverConfirm");
        }
        List<String> labels = new ArrayList<>();
        for (InstalledApp app : inListOrder(selected)) {
            labels.add(app.label());
        }
        String message = UninstallerText.get("uninstaller.confirm", UninstallerText.list(labels));
        if (removesEverything(selected)) {
            message += "\n\n" + UninstallerText.get("uninstaller.confirmServerToo");
        }
        return message;
    }
}
