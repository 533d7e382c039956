/*
 * Tests FontEditor's custom editor panel on a real display, from the "Select Font" button through
 * the "Choose Font" dialog and back. The test picks a family and a size in the dialog's lists and
 * presses OK. It then checks that the editor's value, the one property change it fired and the
 * panel's three labels all show the picked font.
 */
package com.nortetix.swing.editors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import static com.nortetix.swing.SwingTestUtils.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Each test fails after 60 seconds, so a dialog that never opens stops the run instead of hanging
 * it.
 */
@Timeout(60)
class FontEditorTest {

    @AfterEach
    void closeWindows() throws Exception {
        disposeAll();
    }

    @Test
    void selectFontButtonEditsTheValueThroughThePicker() throws Exception {
        // Swing windows cannot be made without a display, so the test is skipped there rather than
        // failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        FontEditor editor = onEdt(FontEditor::new);
        editor.setValue(new Font("Serif", Font.PLAIN, 12));
        List<Object> changes = new ArrayList<>();
        editor.addPropertyChangeListener(e -> changes.add(editor.getValue()));
        Container panel = (Container) editor.getCustomEditor();

        // The click is only queued and not waited for, so this thread can go on to wait for the
        // dialog while the click's handler is still showing it.
        SwingUtilities.invokeLater(() -> button(panel, "Select Font").doClick());
        Dialog picker = waitForDialog("Choose Font");
        @SuppressWarnings("rawtypes")
        List<JList> lists = find(picker, JList.class);
        Font picked = onEdt(() -> {
            assertEquals("Serif", lists.get(0).getSelectedValue()); // starts at the property's font
            lists.get(0).setSelectedValue("Monospaced", true);
            // The 18 is boxed to an Integer, so it selects an entry only when the size list holds
            // Integer values equal to it.
            lists.get(2).setSelectedValue(18, true);
            button(picker, "OK").doClick();
            // The expected font is the font list's own selection resized to 18 points, as in
            // "Monospaced" plain at 12 becoming the same face at 18.0.
            return ((Font) lists.get(1).getSelectedValue()).deriveFont(18f);
        });

        assertEquals(picked, onEdt(editor::getValue));
        assertEquals(List.of(picked), changes);
        assertEquals(List.of("Font Name: " + picked.getFontName(), "Font Family: Monospaced", "Font Size: 18"),
                onEdt(() -> find(panel, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList())));
    }
}
