package com.nortetix.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Makes a zip from the files specifed.  If this exceeds the specified max size,
 * a ZipException is thrown.
 */
public class ZipCreator {
    private static final Logger log = Logger.getLogger(ZipCreator.class.getName());
    /**
     * The compression level to use for this zip.  If this is null, then the java.util.zip.Deflater.
     * DEFAULT_COMPRESSION value is used by the ZipOutputStream by default, so if you haven't modified
     * the level of the zip then this value is null.
     */
    private Integer level;
    /**
     * The maximum size allowed to be written in a zip.  The max Long value is the maximum allowable here.
     */
    private long maximumZipSize = Long.MAX_VALUE;
    /**
     * The total number of bytes written so far while forming a create a zip.  For example, "3425" means
     * that 3425 bytes of file data have been written to the zip stream so far.
     */
    private long bytesWritten = 0;

    public ZipCreator() {
    }

    /**
     * Get the compression level to use for this zip, from 1-9 where 9 is most compressed and 1 is fastest.
     * This defaults to java.util.ZipOutputStram.DEFAULT_COMPRESSION if this isn't set.
     *
     * @return zip compression level.
     */
    public Integer getLevel() {
        return level;
    }

    /**
     * Set the compression level to use for files added to the zip, from 1-9 where 9 is most compressed and 1 is fastest.
     * This defaults to java.util.ZipOutputStram.DEFAULT_COMPRESSION if this isn't set.
     *
     * @param level
     */
    public void setLevel(Integer level) {
        this.level = level;
    }

    /**
     * Zip the input dir or file up.  A ZipException is thrown if the maximumToWrite is exceeded.
     *
     * @param source      file or dir to zip up.  If you pass in a dir, the name of the dir is based into the zip.
     * @param destination
     * @throws java.io.IOException
     */
    public void createZip(File source, File destination) throws IOException {
        if (!source.exists()) {
            throw new FileNotFoundException(source.getPath());
        }
        // Missing parent directories are created. If that fails, the IOException comes before the
        // destination file is opened.
        File parentDir = destination.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Could not create directory " + destination.getParentFile());
        }
        // FileOutputStream truncates an existing destination file.
        ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(destination));
        try {
            createZip(source, zipStream);
        } finally {
            // Closing finishes the archive, including when a ZipException from the size limit
            // stops it part way.
            zipStream.close();
        }
    }

    /**
     * Zip the input dir or file up to the zip stream passed in.
     * A ZipException is thrown if the maximumToWrite is exceeded.
     *
     * @param source      file or dir to zip up.  If you pass in a dir, the name of the dir is based into the zip.
     * @param destination
     * @throws java.io.IOException upon error occuring while writing to the zip stream.
     */
    public void createZip(File source, ZipOutputStream destination) throws IOException {
        if (level != null) {
            // The level applies to entries written after this call.
            destination.setLevel(level);
        }
        // A large buffer minimizes the number of reads for large files.
        byte[] buffer = new byte[16 * 1024];
        // Reset on every call, so the size limit applies to each zip, not across calls on the same
        // ZipCreator.
        bytesWritten = 0;
        // Paths are relative to the source's parent, so the source's own name comes first. Zipping
        // /a/b gives entries such as b/ and b/x.txt.
        File absoluteSource = source.getAbsoluteFile();
        _zipRecursive(destination, absoluteSource.getParentFile(), absoluteSource, buffer);
    }

    /**
     * Continue to call this recursively until all relevant files have been added to the zip stream.
     *
     * @param out
     * @param fileOrDir
     * @throws java.io.IOException
     */
    private void _zipRecursive(ZipOutputStream out, File rootFile, File fileOrDir, byte[] buffer) throws IOException {
        String relativePath;
        // An entry name is fileOrDir's path minus rootFile's path and the separator. Root /a and
        // file /a/b/x.txt give b/x.txt.
        if (rootFile.equals(fileOrDir)) {
            relativePath = "./";
        } else {
            // Find the path relative to the parent rootFile.
            relativePath = fileOrDir.getPath().substring(rootFile.getPath().length() + 1);
        }
        if (fileOrDir.isDirectory()) {
            // The trailing "/" is what marks a ZipEntry as a directory.
            out.putNextEntry(new ZipEntry(relativePath + "/"));
            File[] subFiles = fileOrDir.listFiles();
            // Only one entry can be open at a time, so the directory entry is closed before its
            // children are added.
            out.closeEntry();
            if (subFiles == null) {
                throw new IOException("Could not list directory " + fileOrDir.getAbsolutePath());
            }
            for (int i = 0; i < subFiles.length; i++) {
                File eachSubFile = subFiles[i];
                _zipRecursive(out, rootFile, eachSubFile, buffer);
            }
        } else {
            if (fileOrDir.exists()) {
                ZipEntry zipEntry = new ZipEntry(relativePath);
                zipEntry.setSize(fileOrDir.length());
                out.putNextEntry(zipEntry);
                int lastBytesRead;
                FileInputStream input = new FileInputStream(fileOrDir);
                try {
                    while ((lastBytesRead = input.read(buffer)) != -1) {
                        out.write(buffer, 0, lastBytesRead);
                    }
                } finally {
                    input.close();
                }
                out.closeEntry();
                // The limit counts uncompressed source bytes, not the size of the zip. It is
                // checked only after a whole file is written: with a limit of 100 and files of 60
                // and 50, the second file is written and then the exception is thrown at 110.
                bytesWritten += fileOrDir.length();
                // A total exactly equal to the limit is allowed.
                if (bytesWritten > maximumZipSize) {
                    throw new ZipException("Maximum zip size of " + maximumZipSize + " exceeded");
                }
            } else {
                // Skip missing files rather than failing the whole zip.
                log.warning("File could not be zipped because it does not exist: " + fileOrDir.getAbsolutePath());
            }
        }
    }

    /**
     * Set how many bytes at the most that can be spent making the zip.  By default this
     * is just the maximum long value.
     *
     * @param maximumZipSize
     */
    public void setMaximumZipSize(long maximumZipSize) {
        // Takes effect on the next createZip, where it is compared with the running byte count.
        this.maximumZipSize = maximumZipSize;
    }

}
