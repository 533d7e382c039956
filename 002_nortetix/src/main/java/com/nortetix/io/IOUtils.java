package com.nortetix.io;

import org.jetbrains.annotations.Nullable;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

/**
 * File, stream, zip and HTTP helpers shared by every part of the project.
 */
public class IOUtils {
    private static final Logger log = Logger.getLogger(IOUtils.class.getName());

    /** Copies everything from input to output; returns the number of bytes copied. Neither stream is closed. */
    public static long writeInputToOutput(InputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            total += read;
        }
        output.flush();
        return total;
    }

    /** Copies everything from reader to writer and flushes the writer. Neither is closed. */
    public static void writeReaderToWriter(Reader reader, Writer writer) throws IOException {
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, read);
        }
        writer.flush();
    }

    public static byte[] inputStreamAsBytes(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInputToOutput(input, out, 8192);
        return out.toByteArray();
    }

    public static String inputStreamAsString(InputStream input) throws IOException {
        return inputStreamAsString(input, "UTF-8");
    }

    public static String inputStreamAsString(InputStream input, String charset) throws IOException {
        return new String(inputStreamAsBytes(input), charset);
    }

    /** Reads the whole reader, or at most maxChars characters when maxChars is given. */
    public static String readerAsString(Reader reader, @Nullable Integer maxChars) throws IOException {
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            result.append(buffer, 0, read);
            if (maxChars != null && result.length() >= maxChars) {
                result.setLength(maxChars);
                break;
            }
        }
        return result.toString();
    }

    public static byte[] fileAsBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static String fileAsString(File file) throws IOException {
        return new String(fileAsBytes(file), StandardCharsets.UTF_8);
    }

    /** Copies a file; a folder is copied with everything in it. */
    public static void copyFile(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            copyDirectory(source, destination);
            return;
        }
        File parent = destination.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Copies a folder and everything in it; the destination is created as needed. */
    public static void copyDirectory(File source, File destination) throws IOException {
        File[] children = source.listFiles();
        if (children == null) {
            throw new FileNotFoundException("Not a readable directory: " + source);
        }
        mkdirs(destination);
        for (File child : children) {
            copyFile(child, new File(destination, child.getName()));
        }
    }

    public static void moveFile(File source, File destination) throws IOException {
        moveFile(source, destination, false);
    }

    /**
     * Moves a file or folder, copying and deleting when a rename is not possible.
     * @param replaceExisting when false, an existing destination makes the move fail
     */
    public static void moveFile(File source, File destination, boolean replaceExisting) throws IOException {
        if (!source.exists()) {
            throw new FileNotFoundException(source.getAbsolutePath());
        }
        if (destination.exists()) {
            if (!replaceExisting) {
                throw new IOException("Cannot move " + source + " to " + destination + " because the destination already exists");
            }
            deleteRecursive(destination);
        }
        File parent = destination.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        if (source.renameTo(destination)) {
            return;
        }
        copyFile(source, destination);
        if (!deleteRecursive(source)) {
            throw new IOException("Copied " + source + " to " + destination + " but could not delete the original");
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. Symbolic links are deleted, not followed.
     * @return true if nothing is left at that path
     * @throws IOException if a folder's content cannot be listed
     */
    public static boolean deleteRecursive(File file) throws IOException {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Could not list " + file.getAbsolutePath());
            }
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        if (!file.delete() && file.exists()) {
            log.warning("Could not delete " + file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Creates a folder and its parents.
     * @return true if the folder was created, false if it was already there
     * @throws IOException if it is not there and cannot be created
     */
    public static boolean mkdirs(File dir) throws IOException {
        if (dir.isDirectory()) {
            return false;
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create directory " + dir.getAbsolutePath());
        }
        return true;
    }

    /** Makes sure a folder exists and can be written to. */
    public static void ensureDirectoryIsReady(File dir) throws IOException {
        mkdirs(dir);
        if (!dir.canWrite()) {
            throw new IOException("Directory " + dir.getAbsolutePath() + " is not writeable");
        }
    }

    public static File ensureUniqueFilename(File file) {
        return ensureUniqueFilename(file, false);
    }

    /**
     * Returns the file itself if nothing is there, else the same name with a number added
     * ("name 2.txt", "name 3.txt", ...) that is not taken yet.
     * @param numberFirstCopy when true, the file itself is never returned: the first free number is
     */
    public static File ensureUniqueFilename(File file, boolean numberFirstCopy) {
        if (!numberFirstCopy && !file.exists()) {
            return file;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 2; ; n++) {
            File candidate = new File(file.getParentFile(), base + " " + n + extension);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    /** The system temp folder, or the user's home folder if that cannot be written to. */
    public static File findWriteableTempDirectory() throws IOException {
        for (String candidate : new String[] {System.getProperty("java.io.tmpdir"), System.getProperty("user.home")}) {
            if (candidate != null) {
                File dir = new File(candidate);
                if (dir.isDirectory() && dir.canWrite()) {
                    return dir;
                }
            }
        }
        throw new IOException("No writeable temp directory could be found");
    }

    /** Unpacks a zip stream into a folder and closes the stream. */
    public static void unzipStream(InputStream stream, File destination) throws IOException {
        try (ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(stream))) {
            new ZipExtractor().extractZip(zipStream, destination);
        }
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.log(Level.FINE, "Ignoring exception on close", e);
            }
        }
    }

    /** Like new URL(String), for addresses known to be well formed. */
    public static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Reads the connection's response body, turning an HTTP error into an IOException with the server's message. */
    public static String urlConnectionAsString(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return inputStreamAsString(in);
        } catch (IOException e) {
            throw rethrowHttpException(e, connection);
        }
    }

    public static String getUrlContents(String url) throws IOException {
        return urlConnectionAsString(new URL(url).openConnection());
    }

    /** Sends data as the body of a POST on the connection. */
    public static void postDataToUrlConnection(String data, URLConnection connection) throws IOException {
        connection.setDoOutput(true);
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setRequestMethod("POST");
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds a Basic Authorization header to the request. */
    public static void setRequestAuthentication(URLConnection connection, String username, String password) {
        String token = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", "Basic " + token);
    }

    /**
     * Turns an exception from an HTTP connection into one that carries the status and the server's
     * error text, if the server sent any. The result is returned to be thrown by the caller.
     */
    public static IOException rethrowHttpException(IOException e, URLConnection connection) {
        if (!(connection instanceof HttpURLConnection)) {
            return e;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        try {
            int code = http.getResponseCode();
            if (code == -1) {
                return e;
            }
            String body = "";
            InputStream errorStream = http.getErrorStream();
            if (errorStream != null) {
                try (InputStream in = errorStream) {
                    body = inputStreamAsString(in).trim();
                }
            }
            return new IOException("HTTP " + code + " " + http.getResponseMessage() + (body.isEmpty() ? "" : ": " + body), e);
        } catch (IOException e2) {
            return e;
        }
    }
}
