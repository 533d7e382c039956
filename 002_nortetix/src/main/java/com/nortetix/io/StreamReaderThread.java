package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a stream to its end on its own thread, so that a process writing to it never blocks.
 * Each chunk read goes to {@link #receivedChunk}, which by default keeps it for {@link #getOutput()}.
 */
public class StreamReaderThread extends Thread {
    private static final Logger log = Logger.getLogger(StreamReaderThread.class.getName());
    private final InputStream in;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public StreamReaderThread(InputStream in) {
        super("StreamReaderThread");
        this.in = in;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                receivedChunk(buffer, read);
            }
        } catch (IOException e) {
            log.log(Level.FINE, "Stream closed while reading", e);
        }
    }

    /** Called with each chunk read; the buffer is reused after this returns. */
    protected void receivedChunk(byte[] buffer, int readSize) throws IOException {
        synchronized (output) {
            output.write(buffer, 0, readSize);
        }
    }

    /** Everything read so far; waits for the end of the stream first. */
    public byte[] getOutput() {
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (output) {
            return output.toByteArray();
        }
    }
}
