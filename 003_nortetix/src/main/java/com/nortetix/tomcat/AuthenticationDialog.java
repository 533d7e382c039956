/*
 * Builds a two-row form of labelled user name and password fields above a Cancel/OK button row.
 * The controls are public fields for the owner to read and wire up; nothing here packs, sizes or
 * shows the dialog.
 */
package com.nortetix.tomcat;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the user name and password of the Tomcat manager. The caller sets the title, the
 * initial values and what the buttons do.
 */
public class AuthenticationDialog extends JDialog {
    public final JTextField usernameField = new JTextField(20);
    public final JPasswordField passwordField = new JPasswordField(20);
    public final JButton okButton = new JButton("OK");
    public final JButton cancelButton = new JButton("Cancel");

    public AuthenticationDialog(Frame owner) {
        super(owner);
        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        // Only gridy is set, so gridx stays RELATIVE and each label and its field go left to right
        // in the current row.
        c.gridy = 0;
        fields.add(new JLabel("User name:"), c);
        fields.add(usernameField, c);
        c.gridy = 1;
        fields.add(new JLabel("Password:"), c);
        fields.add(passwordField, c);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Cancel is added first, so in the right-aligned row OK sits at the far right.
        buttons.add(cancelButton);
        buttons.add(okButton);

        // The content pane's default BorderLayout takes these strings as its CENTER and SOUTH
        // positions.
        getContentPane().add(fields, "Center");
        getContentPane().add(buttons, "South");
    }
}
