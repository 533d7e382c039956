/*
 * After an upload, extracts the stored zip into its own directory and then deletes the archive.
 * This happens only when the resource config property "com.nortetix.extension.unzip" is "true" and
 * the file name contains ".zip". preUpload passes the stream through unchanged. Entry paths are
 * cut down to their last segment, so folders are not rebuilt and same-named entries from different
 * folders overwrite each other. Every target path is checked against the configured files root
 * before it is written. I/O errors come out wrapped in RuntimeException.
 */
package com.nortetix.supercontainer.extensions.extra;

import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.extensions.UploadExtension;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.SCResource;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

public class UnzipExtension implements UploadExtension {

    private static final Logger log = Logger.getLogger(UnzipExtension.class.getName());

    @Override
    public @NotNull OutputStream preUpload(SCResource resource, HttpServletRequest request, ServletContext servletContext,
                                           @NotNull OutputStream defaultOutputStream, ExtensionInvoker parameters, String fileName)
            throws AbortException {
        return defaultOutputStream;
    }

    @Override
    public void postUpload(SCResource resource, HttpServletRequest request, ServletContext servletContext,
                           ExtensionInvoker parameters) throws RuntimeException {
        String doUnzip = resource.getResourceConfig().getProperty("com.nortetix.extension.unzip");
        File file = resource.getResourceFile();
        File parent = file.getParentFile();
        // This is a contains test, not an ending test, so a name such as "a.zip.txt" also
        // qualifies.
        if (file.getName().contains(".zip") && "true".equals(doUnzip)) {
            log.info("UnzipExtension - processing upload");
            ZipInputStream zis = null;
            boolean extracted = false;
            try {
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
                Configuration configuration = new Configuration(servletContext);
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // Directory entries are skipped because every file lands flat in the parent
                    // directory.
                    if (ze.isDirectory()) {
                        continue;
                    }
                    int count;
                    byte data[] = new byte[2048];
                    String name = ze.getName();
                    // For "docs/img/a.png" the last '/' is at index 8, so the substring starts at
                    // 9 and gives "a.png". A name with no '/' gives -1 + 1 = 0, which keeps the
                    // whole name.
                    String filename = name.substring(name.lastIndexOf("/") + 1);
                    File out = new File(parent.getAbsolutePath(), filename);
                    // The check runs before the FileOutputStream exists, so no file is created or
                    // truncated ahead of it.
                    SCResource.checkWithinRoot(configuration.getFilesRoot(), out);
                    FileOutputStream fos = new FileOutputStream(out);
                    log.info("UnzipExtension - Extracting: " + out.getAbsolutePath());
                    BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
                    try {
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so this loop copies exactly one entry.
                        while ((count = zis.read(data, 0, 2048)) != -1) {
                            dest.write(data, 0, count);
                        }
                    } finally {
                        // Flushing and closing in finally releases the output file even when
                        // reading the entry fails.
                        dest.flush();
                        dest.close();
                    }
                }
                // Set only after every entry is written, so a failure partway leaves the original
                // zip in place.
                extracted = true;
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    zis.close();
                    // The archive is removed only after a full extraction. A failed delete is
                    // logged as SEVERE and then thrown.
                    if (extracted && !file.delete()) {
                        RuntimeException runE = new RuntimeException("UnzipExtension - could not remove the original zip file");
                        log.log(Level.SEVERE, "UnzipExtension - could not remove the original zip file", runE);
                        throw runE;
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void registerWithConfig(ResourceConfig config) {
        config.addUploadHook(this, 0);
    }
}
