/*
 * Selects all the text in a Swing or AWT text component when it gains focus, so typing replaces
 * the current content; other components, and losing focus, are ignored.
 */
package com.nortetix.supercontainer;

import java.awt.TextComponent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.text.JTextComponent;

public class SelectAllTextOnFocus implements FocusListener {
	public SelectAllTextOnFocus(){
	}
	
	public void focusGained(FocusEvent e) {
		if (e.getComponent() instanceof JTextComponent) {
			JTextComponent text = (JTextComponent)e.getComponent();
			text.selectAll();
		} else if (e.getComponent() instanceof TextComponent) {
			TextComponent text = (TextComponent)e.getComponent();
			text.selectAll();
		}
	}

	public void focusLost(FocusEvent e) {
	}

}
