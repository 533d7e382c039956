/*
 * A single shared instance reads and writes string properties stored in each SCResource's metadata
 * and persists them to a hidden properties file in the resource's directory. setResourceProperty
 * writes to disk only when the stored value actually changes. Once the metadata becomes empty, the
 * file is deleted rather than written.
 */
package com.nortetix.supercontainer.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Properties;

public class MetadataCache {
    private static MetadataCache sharedInstance = new MetadataCache();

    private MetadataCache() {
    }

    public static MetadataCache sharedInstance() {
        return sharedInstance;
    }

    public String getResourceProperty(SCResource resource, String property) {
        // A null resource yields null rather than an exception.
        return resource == null ? null : resource.getMetadata().getProperty(property);
    }

    public void setResourceProperty(SCResource resource, String property, String value) throws IOException {
        if (resource == null) {
            throw new NullPointerException("resource must not be null.");
        } else {
            resource.refreshMetadata();
            boolean needsFlush = false;
            // The returned old value decides whether to write. Setting "x" over "x" skips the
            // disk, and removing a key writes only if that key existed.
            if (value != null) {
                Object oldValue = resource.getMetadata().setProperty(property, value);
                needsFlush = !value.equals(oldValue);
            } else {
                Object oldValue = resource.getMetadata().remove(property);
                needsFlush = oldValue != null;
            }
            if (needsFlush) {
                flushToDisk(resource);
            }
        }
    }

    private void flushToDisk(SCResource resource) throws IOException {
        File folder = resource.getResourceDir();
        File metadata = new File(folder, ".supercontainer_meta.properties");
        // With null or empty metadata the file is deleted, so resources without properties leave
        // no file behind.
        if (resource.getMetadata() != null && !resource.getMetadata().isEmpty()) {
            FileChannel channel = new RandomAccessFile(metadata, "rw").getChannel();
            try {
                // The lock is held on a channel to the same file while the FileOutputStream
                // truncates and rewrites it.
                FileLock lock = channel.lock();
                try {
                    lock = channel.tryLock();
                } catch (OverlappingFileLockException e) {
                }
                try {
                    FileOutputStream out = new FileOutputStream(metadata);
                    try {
                        resource.getMetadata().store(out, "360Works SuperContainer metadata");
                    } finally {
                        out.close();
                    }
                } finally {
                    lock.release();
                }
            } finally {
                channel.close();
            }
        } else {
            metadata.delete(); // Avoid creating files when possible
            return;
        }
    }

    public void clearResourceProperties(SCResource resource) throws IOException {
        Properties metadata = resource.getMetadata();
        // Only non-empty metadata is cleared and flushed, and flushToDisk then finds it empty and
        // deletes the file.
        if (metadata != null && !metadata.isEmpty()) {
            metadata.clear();
            flushToDisk(resource);
            return;
        }
    }
}
