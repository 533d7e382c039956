package com.nortetix.s3backup;

import com.nortetix.io.IOUtils;
import com.nortetix.tomcat.TestTomcat;

import java.io.File;

/**
 * Test helper: the folders the installer names on Linux, made for a test and removed after it -
 * a Tomcat at /var/lib/tomcat9 (see {@link TestTomcat}) and an empty /opt/FileMaker/FileMaker
 * Server, the database server's home. Folders that were already there are left alone, and a
 * Tomcat folder that was already there stops the test.
 */
public class LinuxTomcat implements AutoCloseable {
    public static final String USER = "script";
    public static final String PASSWORD = "s3cret-manager";
    static final File TOMCAT_DIR = new File("/var/lib/tomcat9");
    private static final File FILEMAKER_DIR = new File("/opt/FileMaker");

    public final TestTomcat tomcat;
    private final boolean madeFileMakerDir;

    public LinuxTomcat() throws Exception {
        if (TOMCAT_DIR.exists()) throw new IllegalStateException(TOMCAT_DIR + " is there already; it is not touched");
        madeFileMakerDir = !FILEMAKER_DIR.exists();
        new File(FILEMAKER_DIR, "FileMaker Server").mkdirs();
        tomcat = new TestTomcat(TOMCAT_DIR, USER, PASSWORD);
    }

    @Override
    public void close() throws Exception {
        try {
            tomcat.close();
        } finally {
            IOUtils.deleteRecursive(TOMCAT_DIR);
            if (madeFileMakerDir) IOUtils.deleteRecursive(FILEMAKER_DIR);
        }
    }
}
