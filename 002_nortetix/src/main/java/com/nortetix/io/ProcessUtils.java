package com.nortetix.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ProcessUtils {
    /**
     * Returns stdout as bytes. A nonzero exit throws ProcessExecutionException carrying stdout,
     * stderr decoded as UTF-8, and the exit status.
     */
    public static byte[] doShellCommand(String[] commandArray, String[] env, File workingDir) throws ProcessExecutionException, InterruptedException, IOException {
        // Spawn a process...
        Process process = Runtime.getRuntime().exec(commandArray, env, workingDir);
        InputStream errorStream = process.getErrorStream();
        InputStream inputStream = process.getInputStream();
        // ... then deal with it.
        try {
            // Drain stderr on a separate thread so the process can't block
            // on a full error buffer while stdout is being read.
            StreamReaderThread errorReader = new StreamReaderThread(errorStream);
            errorReader.start();
            // Read up the stdout buffer as bytes.
            byte[] data = IOUtils.inputStreamAsBytes(inputStream);
            // Let the process finish.
            int exitStatus = process.waitFor();
            // stdout has already been read to end of stream, so waitFor cannot be held up by a
            // full stdout pipe.
            boolean success = exitStatus == 0;
            if (!success) {
                throw new ProcessExecutionException(data, new String(errorReader.getOutput(), "UTF-8"), exitStatus);
            } else {
                return data;
            }
        } finally {
            // Runs on every exit path, including the nonzero-exit exception and an interrupted
            // waitFor.
            errorStream.close();
            inputStream.close();
        }
    }
}
