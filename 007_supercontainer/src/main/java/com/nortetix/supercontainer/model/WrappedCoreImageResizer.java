/*
 * Produces thumbnails and page counts by launching CoreImageResizer in a separate Java process for
 * each request instead of running it in this process. Static initialisation fixes the classpath
 * (devmode or deployed layout) and the Java home reported by /usr/libexec/java_home, and every
 * command reuses both. generateThumbnail and getPageCount each build an argument list: the java
 * binary, an optional devmode flag, the classpath, the main class, a mode word and the mode's
 * arguments. They run it through ProcessUtils with a two-hour timeout. Any execution, cancel or
 * timeout failure goes through handleException, which logs it and rethrows it as an IOException.
 */
package com.nortetix.supercontainer.model;

import com.nortetix.exception.CanceledException;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Runs {@link CoreImageResizer} in a separate Java process for each thumbnail or page count request.
 */
public class WrappedCoreImageResizer implements ImageResizerInterface {
    static private final Logger log = Logger.getLogger(WrappedCoreImageResizer.class.getName());

    /**
     * A relative path, so it resolves against the working directory that generateThumbnail logs as
     * currentPath; devmode points it at the exploded build artifact instead.
     */
    private static final String classpath;

    static {
        if (Boolean.getBoolean("com.nortetix.devmode")) {
            classpath = "out/artifacts" + File.separator + "SuperContainer_exploded" + File.separator + "WEB-INF" + File.separator + "classes";
        } else {
            classpath = "SuperContainer" + File.separator + "WEB-INF" + File.separator + "classes";
        }
    }

    /**
     * Two hours: 1000 ms × 60 × 60 × 2 = 7,200,000 ms, applied separately to each child process.
     */
    private static final int TIMEOUT = 1000 * 60 * 60 * 2;

    private static final byte[] java_home_bytes;
    private static final String java_home;
    static {
        try {
            // If this lookup fails, the RuntimeException aborts class initialisation and the class
            // cannot be used at all.
            java_home_bytes = ProcessUtils.doShellCommand(new String[] {"/usr/libexec/java_home"}, null, null);
        } catch (ProcessExecutionException | CanceledException | IOException e) {
            throw new RuntimeException(e);
        }
        // Newlines are stripped so the single path line of output can be prefixed directly to
        // /bin/java.
        java_home = new String(java_home_bytes).replaceAll("\n", "");
    }

    public WrappedCoreImageResizer() {

    }

    @Override
    public void setCompressionLevel(float compressionLevel) {
        //not supported
    }


    @Override
    public File generateThumbnail(final File originalFile, final File thumb, final ThumbnailParameters parameters) throws IOException {
        log.fine("Generating thumbnail with WrappedCoreImageResizer from thread " + Thread.currentThread());

        final String currentPath = new File(".").getCanonicalPath();
        log.info("Looking in classpath: ".concat(classpath));
        log.info("Currently at path of: ".concat(currentPath));

        // Missing parameters become fixed placeholders (width 0, height 0, resolution -1, page 1,
        // zoom false), so every positional argument is still present on the command line.
        final String maxWidth = parameters.getWidth() == null ? "0" : parameters.getWidth().toString();
        final String maxHeight = parameters.getHeight() == null ? "0" : parameters.getHeight().toString();
        final String resolution =parameters.getResolution() == null ? "-1" : parameters.getResolution().toString();
        final String whichPage = parameters.getPage() == null ? "1" : parameters.getPage().toString();
        final String zoom = parameters.getZoom() ? "true" : "false";

        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(java_home + "/bin/java");
            // The devmode system property of this JVM is forwarded to the child JVM.
            if (Boolean.getBoolean("com.nortetix.devmode")) {
                cmd.add("-Dcom.nortetix.devmode=true");
            }
            cmd.add("-cp");
            cmd.add(classpath);
            cmd.add("com.nortetix.supercontainer.model.CoreImageResizer");
            cmd.add("thumbnail");

            cmd.add(originalFile.getAbsolutePath());
            cmd.add(thumb.getAbsolutePath());
            cmd.add(maxWidth);
            cmd.add(maxHeight);
            cmd.add(resolution);
            cmd.add(whichPage);
            cmd.add(zoom);

            // The output bytes are ignored; success means only that no exception was thrown, and
            // thumb is returned as given.
            ProcessUtils.doShellCommand(cmd.toArray(new String[cmd.size()]), null, null, TIMEOUT);
        } catch (ProcessExecutionException|CanceledException e) {
            handleException(e, null);
        } catch (TimeoutException e) {
            handleException(e, "process timed-out after " + TIMEOUT + " ms.");
        }

        return thumb;
    }

    @Nullable
    @Override
    public Dimension getDimension(File resourceFile) {
        //not implemented
        return null;
    }

    @Override
    public Object getMetadata(File resourceFile, String key) throws IOException {
        return getPageCount(resourceFile);//every key returns the page count
    }

    @Override
    public int getPageCount(File resourceFile) throws IOException {
        // Initialised so the variable is definitely assigned after the try; on failure
        // handleException throws first, so the reading step only ever sees real process output.
        byte[] bytes = new byte[0];
        BufferedReader reader = null;
        String line = null;

        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(java_home + "/bin/java");
            if (Boolean.getBoolean("com.nortetix.devmode")) {
                cmd.add("-Dcom.nortetix.devmode=true");
            }
            cmd.add("-cp");
            cmd.add(classpath);
            cmd.add("com.nortetix.supercontainer.model.CoreImageResizer");
            cmd.add("pagecount");
            cmd.add(resourceFile.getAbsolutePath());
            bytes = ProcessUtils.doShellCommand(cmd.toArray(new String[cmd.size()]), null, null, TIMEOUT);
        } catch (ProcessExecutionException|CanceledException e) {
            handleException(e, null);
        } catch (TimeoutException e) {
            handleException(e, "process timed-out after " + TIMEOUT + " ms.");
        }


        //the page count is the last line of the process output
        try {
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
            // ready() stays true while unread bytes remain in the in-memory stream, so the loop
            // keeps overwriting line and ends holding the last one; e.g. output "loading\n7\n"
            // leaves "7", which is parsed as 7.
            while (reader.ready()) {
                line = reader.readLine();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return Integer.parseInt(line);
    }

    /**
     * Always throws, so a call to it ends the caller's method; the IOException wraps the original
     * throwable as its cause, and the log message falls back to the throwable's own message when
     * none is given.
     */
    private void handleException(Throwable t, @Nullable String message) throws IOException {
        log.log(Level.WARNING, message != null ? message : t.getLocalizedMessage(), t);
        throw new IOException(t);
    }
}
