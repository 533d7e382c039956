/*
 * Checks that a text field with SelectAllTextOnFocus attached selects all of its text once it
 * gains focus. The frame is built and shown on the event thread, the test then polls until the
 * field owns focus, and it reads the selection on the event thread as well.
 */
package com.nortetix.supercontainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import static com.nortetix.swing.SwingTestUtils.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

@Timeout(30)
class SelectAllTextOnFocusTest {

    @AfterEach
    void closeWindows() throws Exception {
        disposeAll();
    }

    @Test
    void focusingATextFieldSelectsAllItsText() throws Exception {
        // A real focus change needs a shown window, so the test is skipped rather than failed when
        // no display exists.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        JTextField field = onEdt(() -> {
            JFrame frame = new JFrame();
            frame.setLayout(new FlowLayout());
            JButton other = new JButton("other");
            JTextField text = new JTextField("Sample text");
            text.addFocusListener(new SelectAllTextOnFocus());
            frame.add(other);
            frame.add(text);
            frame.pack();
            frame.setVisible(true);
            return text;
        });
        // Focus requests are asynchronous and can be lost while the window is still appearing, so
        // the request is repeated every 50 ms until the field owns focus; the class-level 30 s
        // timeout ends the loop if that never happens.
        while (!onEdt(field::isFocusOwner)) {
            onEdt(field::requestFocusInWindow);
            Thread.sleep(50);
        }
        // By this point the focus listener has run, so the selection should span the whole initial
        // text.
        assertEquals("Sample text", onEdt(field::getSelectedText));
    }
}
