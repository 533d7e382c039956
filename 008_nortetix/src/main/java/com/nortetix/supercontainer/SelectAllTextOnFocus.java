/*
 * A focus listener that selects the whole text of the Swing or AWT text component gaining focus,
 * and ignores other components.
 */
package com.nortetix.supercontainer;

import java.awt.TextComponent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.text.JTextComponent;

/**
 * Selects all text in textfields when they are focused.
 */
public class SelectAllTextOnFocus implements FocusListener {

	public void focusGained(FocusEvent e) {
		if (e.getComponent() instanceof JTextComponent) {
			JTextComponent text = (JTextComponent)e.getComponent();
			text.selectAll();
		}
		else if (e.getComponent() instanceof TextComponent) {
			// AWT TextComponent is not a JTextComponent, so it needs its own cast.
			TextComponent text = (TextComponent)e.getComponent();
			text.selectAll();
		}
	}

	/**
	 * The selection stays as it is when focus leaves.
	 */
	public void focusLost(FocusEvent e) {
	}
}
