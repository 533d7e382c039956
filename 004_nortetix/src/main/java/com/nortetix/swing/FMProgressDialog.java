package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * A modal progress dialog for a transfer that runs on another thread. The Cancel button (or
 * closing the window) calls {@link #onCancel()}, which should make the transfer stop; the dialog
 * stays until the transfer calls {@link #close()}, which may be called from any thread, before or
 * after the dialog shows.
 */
public abstract class FMProgressDialog {
    private final JDialog dialog;
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton cancelButton = new JButton("Cancel");
    private volatile boolean closed;

    public FMProgressDialog(Component parent, String title) {
        dialog = new JDialog(JOptionPane.getFrameForComponent(parent), title, true);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JLabel(title), BorderLayout.NORTH);
        progressBar.setPreferredSize(new java.awt.Dimension(300, progressBar.getPreferredSize().height));
        panel.add(progressBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(cancelButton, BorderLayout.EAST);
        panel.add(buttons, BorderLayout.SOUTH);
        dialog.getContentPane().add(panel);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.pack();
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // close() came before the dialog was shown
                if (closed) {
                    dialog.dispose();
                }
            }

            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
    }

    /** asks the transfer to stop */
    public abstract void onCancel();

    private void cancel() {
        cancelButton.setEnabled(false);
        cancelButton.setText("Cancelling...");
        onCancel();
    }

    public void setRangeModel(BoundedRangeModel rangeModel) {
        progressBar.setIndeterminate(false);
        progressBar.setModel(rangeModel);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    /** shows the dialog and blocks until {@link #close()}; returns at once if that was called already */
    public void showDialog(Component parent) {
        if (closed) {
            return;
        }
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    public void close() {
        closed = true;
        if (EventQueue.isDispatchThread()) {
            dialog.dispose();
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    dialog.dispose();
                }
            });
        }
    }
}
