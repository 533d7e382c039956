/*
 * Starts a main class in a child JVM that uses this JVM's java binary and class path, with AWT
 * headless so no window can open. It feeds the child the given text as input, waits up to two
 * minutes, and returns the exit code along with standard output and error as strings.
 */
package com.nortetix.s3backup;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a main class in a new JVM with this class path, in a given working folder,
 * with the given standard input, as a user would start it.
 */
public class ForkedJava {
    public final int exitCode;
    public final String out;
    public final String err;

    private ForkedJava(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    public static ForkedJava run(File dir, String input, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // Output goes to temporary files in the working folder rather than to pipes, so a child
        // that writes a lot never blocks on a full pipe while this thread waits.
        File outFile = File.createTempFile("out", ".txt", dir);
        File errFile = File.createTempFile("err", ".txt", dir);
        Process process = new ProcessBuilder(command).directory(dir)
                .redirectOutput(outFile).redirectError(errFile).start();
        // Closing standard input after writing gives the child end of input, so a prompt read past
        // the supplied lines sees end of stream instead of waiting.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // On timeout the child is killed and its two temporary files are left in the folder.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(mainClass + " did not finish");
        }
        ForkedJava result = new ForkedJava(process.exitValue(),
                new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8));
        outFile.delete();
        errFile.delete();
        return result;
    }

    @Override
    public String toString() {
        return "exit " + exitCode + "\n--- out\n" + out + "\n--- err\n" + err;
    }
}
