/*
 * Holds one directory's configuration properties and three hook lists (upload, download, delete)
 * that extensions fill through addHook or the typed add methods. Callers register hooks, call
 * sortPlugins once registration is done, and then walk the lists through the get...Hooks
 * iterators. Each hook records the extension's class and a priority, not the extension instance
 * itself.
 */
package com.nortetix.supercontainer.config;

import com.nortetix.supercontainer.extensions.DeleteExtension;
import com.nortetix.supercontainer.extensions.DownloadExtension;
import com.nortetix.supercontainer.extensions.Extension;
import com.nortetix.supercontainer.extensions.ExtensionHook;
import com.nortetix.supercontainer.extensions.UploadExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public final class ResourceConfig {

    private final Properties properties;
    /**
     * Each list holds ExtensionHook entries of one kind; nothing checks for duplicates, so a
     * plugin registered twice appears twice.
     */
    private List uploadHooks = new ArrayList();
    private List downloadHooks = new ArrayList();
    private List deleteHooks = new ArrayList();

    public ResourceConfig( Properties properties ) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty( String key ) {
        return properties.getProperty( key );
    }

    public String getProperty( String key, String defaultValue ) {
        return properties.getProperty( key, defaultValue );
    }

    /**
     * The configured property, else the request parameter of the same name, else the default.
     */
    public String getPropertyOrRequestParameter( String key, HttpServletRequest request, String defaultValue ) {
        String result = properties.getProperty( key );
        if( result == null ) {
            result = request.getParameter( key );
        }
        return result == null ? defaultValue : result;
    }

    /**
     * False when the encryption property is absent or equals "None" in any case, e.g. "none"; any
     * other value, such as "AES", counts as encrypted and is the algorithm name CipherFactory
     * uses.
     */
    public boolean isEncrypted() {
        String encryption = getProperty("encryption");
        return encryption != null && !"None".equalsIgnoreCase( encryption );
    }

    public void addUploadHook(UploadExtension plugin, int priority) {
        uploadHooks.add( new ExtensionHook( plugin.getClass(), priority ) );
    }

    public void addDownloadHook(DownloadExtension plugin, int priority) {
        downloadHooks.add( new ExtensionHook( plugin.getClass(), priority ) );
    }

    public void addDeleteHook(DeleteExtension plugin, int priority) {
        deleteHooks.add( new ExtensionHook( plugin.getClass(), priority ) );
    }

    /** Registers the extension for each kind of hook (upload, download, delete) it implements. */
    public void addHook(Extension plugin, int priority) {
        // The three checks are independent, so an extension implementing both UploadExtension and
        // DeleteExtension gets two hooks with the same priority.
        if( plugin instanceof UploadExtension ) addUploadHook( (UploadExtension) plugin, priority );
        if( plugin instanceof DownloadExtension ) addDownloadHook( (DownloadExtension) plugin, priority );
        if( plugin instanceof DeleteExtension ) addDeleteHook( (DeleteExtension) plugin, priority );
    }

    public Iterator getUploadHooks() {
        // Returns an iterator over the live list, not a copy; calling an add method while
        // iterating makes the ArrayList iterator fail on its next step.
        return uploadHooks.iterator();
    }

    public Iterator getDownloadHooks() {
        return downloadHooks.iterator();
    }

    public Iterator getDeleteHooks() {
        return deleteHooks.iterator();
    }

    public void sortPlugins() {
        // Uses ExtensionHook's natural ordering and must run after all registrations so the
        // iterators yield hooks in that order.
        Collections.sort( uploadHooks );
        Collections.sort( downloadHooks );
        Collections.sort( deleteHooks );
    }
}
