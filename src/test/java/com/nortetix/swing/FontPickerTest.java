/*
 * Tests FontPicker through its real dialog, with Swing work run through SwingTestUtils. showDialog
 * runs on a pooled thread via supplyAsync, and its result is read only after OK or Cancel closes
 * the dialog. The test checks that every installed font is offered as a face of its family, and
 * that the sample shows the chosen face at the chosen size. It also checks that OK returns and
 * keeps that font and Cancel returns null. It is skipped when there is no display, and windows are
 * disposed after each test.
 */
package com.nortetix.swing;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JList;

import static com.nortetix.swing.SwingTestUtils.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Bounds the whole test, including dialog waits that might otherwise hang.
 */
@Timeout(60)
class FontPickerTest {

    @BeforeEach
    void needsDisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes any dialog a failing test left open, so the next test's waitForDialog cannot
        // find a stale one.
        disposeAll();
    }

    @Test
    void pickedFamilyStyleAndSizeShowInSampleAndOkReturnsThem() throws Exception {
        FontPicker picker = onEdt(FontPicker::new);
        CompletableFuture<Font> shown = CompletableFuture.supplyAsync(picker::showDialog);
        Dialog dialog = waitForDialog("Choose Font");
        @SuppressWarnings("rawtypes")
        List<JList> lists = find(dialog, JList.class);
        // Relies on find's tree order giving the family, style and size lists in that order.
        JList<?> family = lists.get(0), style = lists.get(1), size = lists.get(2);
        // The sample is the label whose text starts with "The quick".
        JLabel sample = find(dialog, JLabel.class).stream().filter(l -> l.getText().startsWith("The quick")).findFirst().orElseThrow();

        // every family offers all its faces, wherever the system lists them
        for (Font f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
            // Selecting a family fills the style list; its entries are Font objects, so the
            // installed Font itself must be among them.
            List<Object> offered = onEdt(() -> {
                family.setSelectedValue(f.getFamily(), false);
                List<Object> faces = new ArrayList<>();
                for (int i = 0; i < style.getModel().getSize(); i++) faces.add(style.getModel().getElementAt(i));
                return faces;
            });
            assertTrue(offered.contains(f), f.getName());
        }
        Font face = onEdt(() -> {
            family.setSelectedValue("Serif", true);
            // Takes the family's last face.
            style.setSelectedIndex(style.getModel().getSize() - 1);
            // The size list holds Integer values, so 24 matches by equals.
            size.setSelectedValue(24, true);
            return (Font) style.getSelectedValue();
        });
        // Font.equals compares name, style, size and transform, so the sample must carry exactly
        // this face at 24 points.
        Font expected = face.deriveFont(24f);
        assertEquals(expected, onEdt(sample::getFont));

        onEdt(() -> { button(dialog, "OK").doClick(); return null; });
        assertEquals(expected, shown.get(10, TimeUnit.SECONDS));
        assertEquals(expected, picker.getSelectedFont());

        // The same picker is reopened; Cancel must return null, not the font kept from OK.
        CompletableFuture<Font> canceled = CompletableFuture.supplyAsync(picker::showDialog);
        Dialog again = waitForDialog("Choose Font");
        onEdt(() -> { button(again, "Cancel").doClick(); return null; });
        assertNull(canceled.get(10, TimeUnit.SECONDS));
    }
}
