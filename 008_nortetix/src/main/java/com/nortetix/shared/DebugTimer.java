package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs how long each step of an operation takes. Each {@link #markTime} logs the time since the
 * previous mark; {@link #stop} (or closing it) logs the total.
 */
public class DebugTimer implements AutoCloseable {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());
    private final String name;
    private final long start;
    private long lastMark;
    private String lastStep;
    private boolean stopped;

    public DebugTimer(String name) {
        this(name, true);
    }

    /** @param logStart whether the start itself is logged */
    public DebugTimer(String name, boolean logStart) {
        this.name = name;
        this.start = this.lastMark = System.currentTimeMillis();
        this.lastStep = name;
        if (logStart) {
            log.fine("Start: " + name);
        }
    }

    /** Ends the previous step and starts one with this description. */
    public void markTime(String step) {
        long now = System.currentTimeMillis();
        log.fine(lastStep + ": " + (now - lastMark) + " ms");
        lastMark = now;
        lastStep = step;
    }

    /** Ends the last step and logs the total; later calls do nothing. */
    public void stop() {
        if (!stopped) {
            stopped = true;
            long now = System.currentTimeMillis();
            if (lastStep != name) {
                log.fine(lastStep + ": " + (now - lastMark) + " ms");
            }
            log.log(Level.FINE, "Finished: " + name + " in " + (now - start) + " ms");
        }
    }

    @Override
    public void close() {
        stop();
    }
}
