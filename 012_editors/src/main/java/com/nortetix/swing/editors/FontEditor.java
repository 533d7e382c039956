/*
 * Edits a Font property through a custom panel holding a button and three labels. The button opens
 * a FontPicker seeded with the current value; a non-null choice becomes the new value and
 * refreshes the labels, while a null result changes nothing.
 */
package com.nortetix.swing.editors;

import com.nortetix.swing.FontPicker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FontEditor extends PropertyEditorSupport {
	/**
	 * Built once in the constructor and returned by getCustomEditor, so every caller gets this
	 * same panel.
	 */
	JPanel editorPanel = new JPanel();
	public FontEditor() {
		final JLabel fontName = new JLabel("Font Name: ");
		final JLabel fontFamily = new JLabel("Font Family: ");
		final JLabel fontSize = new JLabel("Font Size: ");
		
		JButton button = new JButton("Select Font");
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				FontPicker fontPicker = new FontPicker();
				// The cast needs the current value to be a Font or null; any other type throws
				// ClassCastException.
				fontPicker.setStartingFont((Font) FontEditor.this.getValue());
				Font font = fontPicker.showDialog(null);
				if (font != null) {
					// setValue notifies registered property change listeners before the labels are
					// updated.
					FontEditor.this.setValue(font);
					fontName.setText("Font Name: "+font.getFontName());
					fontFamily.setText("Font Family: "+font.getFamily());
					fontSize.setText("Font Size: "+font.getSize());
				}
			}
		});
		JPanel fontInfoPanel = new JPanel(new BorderLayout());
		fontInfoPanel.add(fontName, BorderLayout.NORTH);
		fontInfoPanel.add(fontFamily, BorderLayout.CENTER);
		fontInfoPanel.add(fontSize, BorderLayout.SOUTH);
		editorPanel.setLayout(new BorderLayout());
		editorPanel.add(button, BorderLayout.WEST);
		editorPanel.add(fontInfoPanel, BorderLayout.SOUTH);
	}
	/* (non-Javadoc)
	 * @see PropertyEditorSupport#supportsCustomEditor()
	 */
	public boolean supportsCustomEditor() {
		return true;
	}
	/* (non-Javadoc)
	 * @see PropertyEditorSupport#getCustomEditor()
	 */
	public Component getCustomEditor() {
		return editorPanel;
	}
}
