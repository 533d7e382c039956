package com.nortetix.io;

import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.TimeoutException;

public class ProcessUtils {
    /**
     * Returns stdout as bytes. A nonzero exit throws ProcessExecutionException carrying stdout,
     * stderr decoded as UTF-8, and the exit status. An interrupt while waiting ends the process
     * and throws CanceledException.
     */
    public static byte[] doShellCommand(String[] commandArray, String[] env, File workingDir) throws ProcessExecutionException, CanceledException, IOException {
        try {
            return doShellCommand(commandArray, env, workingDir, 0);
        } catch (TimeoutException e) {
            throw new IllegalStateException(e); // cannot happen without a timeout
        }
    }

    /**
     * Like the three-argument form; when timeoutMillis is above zero and the process runs longer,
     * it is ended and TimeoutException is thrown.
     */
    public static byte[] doShellCommand(String[] commandArray, String[] env, File workingDir, long timeoutMillis) throws ProcessExecutionException, CanceledException, IOException, TimeoutException {
        // Spawn a process...
        final Process process = Runtime.getRuntime().exec(commandArray, env, workingDir);
        InputStream errorStream = process.getErrorStream();
        InputStream inputStream = process.getInputStream();
        // ... then deal with it.
        Timer watchdog = timeoutMillis > 0 ? new Timer(true) : null;
        try {
            // Drain stderr on a separate thread so the process can't block
            // on a full error buffer while stdout is being read.
            StreamReaderThread errorReader = new StreamReaderThread(errorStream);
            errorReader.start();
            // A watchdog ends the process when it runs past the timeout.
            final AtomicBoolean timedOut = new AtomicBoolean();
            if (watchdog != null) {
                watchdog.schedule(new TimerTask() {
                    public void run() {
                        timedOut.set(true);
                        process.destroyForcibly();
                    }
                }, timeoutMillis);
            }
            // Read up the stdout buffer as bytes.
            byte[] data = IOUtils.inputStreamAsBytes(inputStream);
            // Let the process finish.
            int exitStatus = process.waitFor();
            if (watchdog != null) {
                watchdog.cancel();
            }
            if (timedOut.get()) {
                throw new TimeoutException("Process " + commandArray[0] + " did not finish within " + timeoutMillis + " ms");
            }
            // stdout has already been read to end of stream, so waitFor cannot be held up by a
            // full stdout pipe.
            boolean success = exitStatus == 0;
            if (!success) {
                throw new ProcessExecutionException(data, new String(errorReader.getOutput(), "UTF-8"), exitStatus);
            } else {
                return data;
            }
        } catch (InterruptedException e) {
            process.destroy();
            throw new CanceledException("Interrupted while waiting for " + commandArray[0]);
        } finally {
            // Runs on every exit path, including the nonzero-exit exception and an interrupted
            // waitFor.
            if (watchdog != null) {
                watchdog.cancel();
            }
            errorStream.close();
            inputStream.close();
            process.getOutputStream().close();
        }
    }

    /**
     * Process IDs of the running processes with this program name whose command line contains the
     * given text.
     */
    public static Collection<String> findPids(String name, String commandLineContains) throws IOException, ProcessExecutionException, CanceledException {
        List<String> result = new ArrayList<>();
        if (Platform.isWin()) {
            String listing = new String(doShellCommand(new String[] {"wmic", "PROCESS", "where", "name='" + name + "'", "GET", "Processid,Commandline", "/FORMAT:LIST"}, null, null), StandardCharsets.UTF_8);
            String commandLine = null;
            for (String line : listing.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("CommandLine=")) {
                    commandLine = line.substring("CommandLine=".length());
                } else if (line.startsWith("ProcessId=") && commandLine != null) {
                    if (commandLine.contains(commandLineContains)) {
                        result.add(line.substring("ProcessId=".length()));
                    }
                    commandLine = null;
                }
            }
        } else {
            String listing = new String(doShellCommand(new String[] {"ps", "-A", "-ww", "-o", "pid=,comm=,args="}, null, null), StandardCharsets.UTF_8);
            for (String line : listing.split("\n")) {
                String[] fields = line.trim().split("\\s+", 3);
                String comm = fields.length == 3 ? new File(fields[1]).getName() : "";
                // Linux truncates comm to 15 characters, so a longer name matches by prefix.
                boolean nameMatches = comm.equals(name) || (name.length() > 15 && comm.length() == 15 && name.startsWith(comm));
                if (fields.length == 3 && nameMatches && fields[2].contains(commandLineContains)) {
                    result.add(fields[0]);
                }
            }
        }
        return result;
    }
}
