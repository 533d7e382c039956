/*
 * Helpers for Swing tests: running a call on the event thread and returning its value or
 * rethrowing its exception, searching a container tree for components by type or button text,
 * waiting for a dialog by title, and disposing all windows. The waiting and disposal go through
 * onEdt.
 */
package com.nortetix.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds and drives Swing components from tests; every call runs on the event thread. */
public class SwingTestUtils {

    /**
     * Like Callable, it lets test lambdas throw checked exceptions through onEdt.
     */
    public interface EdtCall<T> {
        T call() throws Exception;
    }

    /**
     * invokeAndWait blocks until the call has run on the event thread. A thrown exception is kept
     * and rethrown on the caller's thread rather than wrapped, so tests see the original
     * exception. It must not be called from the event thread itself, where invokeAndWait throws.
     */
    public static <T> T onEdt(EdtCall<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** All components of the given type under the container, in tree order. */
    public static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first: a matching container is both added and then searched.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    public static AbstractButton button(Container container, String text) {
        // Matches the whole text exactly and throws NoSuchElementException when no button has it.
        return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Waits up to ten seconds for a showing dialog with this title. */
    public static Dialog waitForDialog(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            Dialog dialog = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    // getWindows also returns hidden and disposed windows, so isShowing keeps an
                    // earlier, closed dialog with the same title from matching.
                    if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
                }
                return null;
            });
            if (dialog != null) return dialog;
            // 200 tries 50 ms apart make the ten seconds.
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Closes every window left open. */
    public static void disposeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }
}
