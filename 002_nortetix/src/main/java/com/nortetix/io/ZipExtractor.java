/*
 * Writes each entry of a zip stream under a destination folder, in stream order, and returns the
 * files and folders it wrote.
 */
package com.nortetix.io;

import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into a folder.
 */
public class ZipExtractor {

    public File[] extractZip(ZipInputStream zipStream, File destination) throws IOException {
        return extractZip(zipStream, destination, false);
    }

    /**
     * @param overwrite when false, an entry whose file already exists makes the extraction fail
     * @return the files and folders written, in the order of the entries
     */
    public File[] extractZip(ZipInputStream zipStream, File destination, boolean overwrite) throws IOException {
        IOUtils.mkdirs(destination);
        String destinationPath = destination.getCanonicalPath();
        List<File> result = new ArrayList<>();
        ZipEntry entry;
        while ((entry = zipStream.getNextEntry()) != null) {
            File target = new File(destination, entry.getName());
            String targetPath = target.getCanonicalPath();
            // Rejects any entry whose canonical path falls outside the destination, e.g. "../x"
            // extracted into /data/out resolves to /data/x and throws. The separator suffix stops
            // /data/outer from passing as inside /data/out. Entries written before the failure
            // stay on disk.
            if (!targetPath.equals(destinationPath) && !targetPath.startsWith(destinationPath + File.separator)) {
                throw new IOException("Cannot extract " + entry.getName() + " because it lies outside " + destination);
            }
            if (entry.isDirectory()) {
                IOUtils.mkdirs(target);
            } else {
                // Existing folders are reused without this check; only files are refused when
                // overwrite is false.
                if (target.exists() && !overwrite) {
                    throw new IOException("Cannot extract " + entry.getName() + " because " + target + " already exists");
                }
                IOUtils.mkdirs(target.getParentFile());
                try (OutputStream out = new FileOutputStream(target)) {
                    IOUtils.writeInputToOutput(zipStream, out, 8192);
                }
                // -1 means the entry carries no timestamp, so the file keeps the time it was
                // written.
                if (entry.getTime() != -1) {
                    target.setLastModified(entry.getTime());
                }
            }
            result.add(target);
            zipStream.closeEntry();
        }
        return result.toArray(new File[0]);
    }
}
