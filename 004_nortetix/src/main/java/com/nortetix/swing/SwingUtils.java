package com.nortetix.swing;

import javax.swing.SwingUtilities;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Swing threading helpers.
 */
public class SwingUtils {

    /**
     * Runs the callable on the Swing event thread (at once if this is that thread) and gives its
     * result, or what it threw, through the returned future.
     */
    public static <T> CompletableFuture<T> invokeGUI(Callable<T> callable) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable task = () -> {
            try {
                result.complete(callable.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
        return result;
    }
}
