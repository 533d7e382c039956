/*
 * Shows a modal dialog that collects a problem report (email, phone, description, whether to
 * attach the log, and a support tier) and sends it through the supplied Plugin. Pressing OK runs
 * submitBug, which checks that an email address was entered, reads the order ID and license text
 * from the Registration when there is one, and passes everything to reportProblem. The dialog
 * closes only after a send succeeds or Cancel is pressed; if the send fails, an error box appears
 * and the form stays open. initComponents builds the whole layout and wires the buttons, and both
 * constructors call it last.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class BugReporter extends JDialog {

	private static final Logger log = Logger.getLogger(BugReporter.class.getName());
    /**
     * The target of reportProblem. It is never null-checked, so OK fails unless a plugin was
     * supplied.
     */
    private Plugin whichPlugin;
    /**
     * May be null, in which case the report goes out with order ID 0 and no license info.
     */
    private Registration registration;
	
    /**
     * Passing true to super makes the dialog modal, so showing it blocks input to the parent frame
     * until it is disposed.
     */
    public BugReporter(Frame parent, Plugin whichPlugin, Registration registration) {
        super(parent, true);
        this.whichPlugin = whichPlugin;
        this.registration = registration;
        initComponents();
    }

    /**
     * Same as the Frame constructor, for when the reporter is opened from another dialog.
     */
    public BugReporter(Dialog parent, Plugin whichPlugin, Registration registration) {
        super(parent, true);
        this.whichPlugin = whichPlugin;
        this.registration = registration;
        initComponents();
    }

    /**
     * Everything between the GEN markers is generated form code; the listener wiring after them is
     * hand-written.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        panel1 = new JPanel();
        panel3 = new JPanel();
        includeLogOption = new JCheckBox();
        label1 = new JLabel();
        panel2 = new JPanel();
        label2 = new JLabel();
        emailField = new JTextField();
        label3 = new JLabel();
        phoneField = new JTextField();
        label4 = new JLabel();
        scrollPane1 = new JScrollPane();
        problemField = new JTextArea();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        panel7 = new JPanel();
        prioritySupportRadio = new JRadioButton();
        freeSupportRadio = new JRadioButton();

        //======== this ========
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setPreferredSize(new Dimension(520, 518));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                contentPanel.setLayout(new BorderLayout(0, 5));

                //======== panel1 ========
                {
                    panel1.setLayout(new BorderLayout());

                    //======== panel3 ========
                    {
                        // The trailing FlowLayout right-aligns the log checkbox.
                        panel3.setLayout(new FlowLayout(FlowLayout.TRAILING));

                        //---- includeLogOption ----
                        includeLogOption.setText("Include log file");
                        // The log file is attached unless the user clears this box.
                        includeLogOption.setSelected(true);
                        panel3.add(includeLogOption);
                    }
                    panel1.add(panel3, BorderLayout.CENTER);
                }
                contentPanel.add(panel1, BorderLayout.SOUTH);

                //---- label1 ----
                label1.setText("Enter your bug report in the fields below:");
                contentPanel.add(label1, BorderLayout.NORTH);

                //======== panel2 ========
                {
                    // Column 1 has weight 1.0, so the text fields take all the extra width. Row 3,
                    // which holds the description, takes all the extra height. The trailing 1.0E-4
                    // entries are the filler column and row.
                    panel2.setLayout(new GridBagLayout());
                    ((GridBagLayout)panel2.getLayout()).columnWidths = new int[] {0, 0, 0};
                    ((GridBagLayout)panel2.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0};
                    ((GridBagLayout)panel2.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
                    ((GridBagLayout)panel2.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0, 0.0, 1.0E-4};

                    //---- label2 ----
                    label2.setText("Email:");
                    panel2.add(label2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 5), 0, 0));
                    panel2.add(emailField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

                    //---- label3 ----
                    label3.setText("Phone number:");
                    panel2.add(label3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 5), 0, 0));
                    panel2.add(phoneField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

                    //---- label4 ----
                    label4.setText("Problem description");
                    // A gridwidth of 2 lets the "Problem description" label span both the label
                    // and field columns.
                    panel2.add(label4, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

                    //======== scrollPane1 ========
                    {
                        scrollPane1.setMinimumSize(new Dimension(300, 200));
                        scrollPane1.setPreferredSize(new Dimension(400, 100));
                        // A maximum height of 100 stops the description box from growing past
                        // that, even though row 3 stretches.
                        scrollPane1.setMaximumSize(new Dimension(32767, 100));

                        //---- problemField ----
                        problemField.setWrapStyleWord(true);
                        problemField.setLineWrap(true);
                        problemField.setMinimumSize(new Dimension(60, 17));
                        scrollPane1.setViewportView(problemField);
                    }
                    // The scroll pane starts at column 0, row 3 and spans 2 columns and 2 rows, so
                    // the description area is full width.
                    panel2.add(scrollPane1, new GridBagConstraints(0, 3, 2, 2, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
                }
                contentPanel.add(panel2, BorderLayout.CENTER);
            }
            dialogPane.add(contentPanel, BorderLayout.PAGE_START);

            //======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                // Column 0 takes all the extra width (weight 1.0), which pushes OK and Cancel to
                // the right edge at fixed widths of 85 and 80.
                buttonBar.setLayout(new GridBagLayout());
                ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 85, 80};
                ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

                //---- okButton ----
                okButton.setText("OK");
                buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- cancelButton ----
                cancelButton.setText("Cancel");
                buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.PAGE_END);

            //======== panel7 ========
            {
                panel7.setLayout(new BorderLayout());

                //---- prioritySupportRadio ----
                prioritySupportRadio.setText("<html>Priority support - issues are addressed before any other tickets in the queue via e-mail, phone, and/or screen sharing. Support can include detailed assistance specific to your solution, including scripting customizations, performance optimization, or hands-on integration assistance. Priority service is billed at $165/hour.</html>");
                panel7.add(prioritySupportRadio, BorderLayout.CENTER);

                //---- freeSupportRadio ----
                freeSupportRadio.setText("<html>Free support - issues are addressed via e-mail in the order received. Support is limited to addressing bugs or problems in the product, or answering general questions. Some issues may not receive a response, if the answer to the problem is contained in the error message, or if the same issue is submitted that has previously been answered.</html>");
                freeSupportRadio.setAlignmentX(1.0F);
                // Free support is the default tier, so prioritySupportRadio.isSelected() is false
                // unless the user picks priority.
                freeSupportRadio.setSelected(true);
                // Free support sits in NORTH, so it appears above the priority option placed in
                // CENTER.
                panel7.add(freeSupportRadio, BorderLayout.NORTH);
            }
            dialogPane.add(panel7, BorderLayout.CENTER);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // pack() runs first so the dialog has its final size before setLocationRelativeTo centers
        // it on the owner.
        pack();
        setLocationRelativeTo(getOwner());

        //---- buttonGroup1 ----
        ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(prioritySupportRadio);
        buttonGroup1.add(freeSupportRadio);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents


        getRootPane().setDefaultButton(okButton);

        // Cancel closes the dialog without sending anything.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // The confirmation appears only after submitBug returns normally, and the dialog is
        // disposed only then. On any exception the dialog stays open so the user can edit and
        // retry.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    submitBug();
                    JOptionPane.showConfirmDialog(BugReporter.this, "Problem report sent!\n\nPlease check your email for a confirmation message.", "Problem Report Sent", JOptionPane.DEFAULT_OPTION);
                    dispose();
                }
                catch (IllegalArgumentException e1) {
                    // IllegalArgumentException comes from the input check, so its message is shown
                    // as-is and nothing is logged.
                    JOptionPane.showMessageDialog(BugReporter.this, e1.getLocalizedMessage(), "Could not submit bug report", JOptionPane.ERROR_MESSAGE);
                }
                catch (Exception e1) {
                    // Any other failure, including a wrapped license error, is logged at SEVERE
                    // before the user sees the message.
                    log.log(Level.SEVERE, "Could not submit bug report", e1);
                    JOptionPane.showMessageDialog(BugReporter.this, e1.getLocalizedMessage(), "Could not submit bug report", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

    /**
     * Only empty email text is rejected, and that IllegalArgumentException reaches the user before
     * any plugin call is made.
     */
    private void submitBug() throws IOException {
        if( emailField.getText() == null || emailField.getText().length() == 0 ) {
            throw new IllegalArgumentException("You must include an email address");
        }
        String emailAddress = emailField.getText();
        String problemReport = problemField.getText();
        String phoneNumber = phoneField.getText();
        Boolean priority = prioritySupportRadio.isSelected();
        // Stays 0 when there is no registration.
        int orderId = 0;

        String licenseInfo = null;
        if (registration != null) {
            try {
                orderId = registration.getLicense().getOrderID();
            } catch (InvalidLicenseException e) {
                // License errors are wrapped in an IOException so they fall through to the generic
                // handler in the OK listener.
                throw new IOException(e);
            }
            licenseInfo = registration.getLicenseInfo();
        }
        // The checkbox state and the chosen tier are read at send time, so they reflect the user's
        // last choice.
        whichPlugin.reportProblem( emailAddress, problemReport, phoneNumber, orderId, licenseInfo,  includeLogOption.isSelected(), priority);
        return;
    }


    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JPanel panel1;
    private JPanel panel3;
    private JCheckBox includeLogOption;
    private JLabel label1;
    private JPanel panel2;
    private JLabel label2;
    /**
     * Required field; submitBug refuses to send when it is empty.
     */
    private JTextField emailField;
    private JLabel label3;
    private JTextField phoneField;
    private JLabel label4;
    private JScrollPane scrollPane1;
    private JTextArea problemField;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
    private JPanel panel7;
    /**
     * Its selection state becomes the priority flag passed to reportProblem.
     */
    private JRadioButton prioritySupportRadio;
    private JRadioButton freeSupportRadio;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
