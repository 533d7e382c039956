package com.nortetix.supercontainer.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * A simple caching class that can set and get metadata properties of a resource. Arbitrary properties may be written
 * and read.
 */
public class MetadataCache {

    /**
     * Created eagerly, and the private constructor keeps this the only instance.
     */
    private static MetadataCache sharedInstance = new MetadataCache();

    private MetadataCache() {
    }

    public static MetadataCache sharedInstance() {
        return sharedInstance;
    }

    /**
     * Read a metadata property for a given resource. If none exists, can return null.
     *
     * @param resource the given resource
     * @param property The property name
     */
    public String getResourceProperty(SCResource resource, String property) {
        if (resource == null) {
            return null;
        }
        return resource.getMetadata().getProperty(property);
    }

    /**
     * Sets a metadata property for a given resource to a given value. If value is null then property is deleted.
     *
     * @param resource - a resource to update
     * @param name - a property name
     * @param value - new property value
     * @throws java.io.IOException if an I/O exception occurs
     */
    public void setResourceProperty(SCResource resource, String name, @Nullable String value) throws IOException {
        if (resource == null) {
            throw new NullPointerException("resource must not be null.");
        }
        // Reloads from disk before changing, so the write starts from the stored properties.
        resource.refreshMetadata();
        boolean needsFlush = false;
        if (value != null) {
            Object oldValue = resource.getMetadata().setProperty(name, value);
            // The file is written only when the value changed, so setting the same value again
            // causes no disk write.
            needsFlush = !value.equals(oldValue);
        } else {
            Object oldValue = resource.getMetadata().remove(name);
            // Removing a name that was not present causes no disk write.
            needsFlush = oldValue != null;
        }
        if (needsFlush) {
            flushToDisk(resource);
        }
    }

    private void flushToDisk(SCResource resource) throws IOException {
        File folder = resource.getResourceDir();
        File metadata = new File(folder, ".supercontainer_meta.properties");
        // An empty or null property set deletes the file instead of storing an empty one.
        if (resource.getMetadata() == null || resource.getMetadata().isEmpty()) {
            metadata.delete();
        } else {
            FileChannel channel = new RandomAccessFile(metadata, "rw").getChannel();
            FileLock lock = null;
            FileOutputStream out = null;
            try {
                lock = channel.lock();
                try {
                    lock = channel.tryLock();
                } catch (OverlappingFileLockException e) {
                    // TODO Handle lock errors
                }
                out = new FileOutputStream(metadata);
                resource.getMetadata().store(out, "Acme SuperContainer metadata");
            } finally {
                //release lock and close file
                if (out != null) {
                    out.close();
                }
                // The output stream is closed before the lock is released and the channel closed.
                if (lock != null) {
                    lock.release();
                }
                channel.close();
            }
        }
    }

    /**
     * Clear all custom properties for a given resource.
     *
     * @param resource - a resource to update
     * @throws java.io.IOException if an I/O exception occurs
     */
    public void clearResourceProperties(SCResource resource) throws IOException {
        Properties metadata = resource.getMetadata();
        // A null or empty set means nothing to clear and no disk write.
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        metadata.clear();
        // The properties are now empty, so flushToDisk deletes the metadata file.
        flushToDisk(resource);
    }
}
