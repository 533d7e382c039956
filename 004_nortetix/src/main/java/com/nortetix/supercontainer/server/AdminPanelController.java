/*
 * Drives a launcher panel whose labels follow the server's lifecycle. setServer must come before
 * startServer, which calls the server without a null check. getPanel builds the Swing panel once,
 * startServer updates the labels around the server's start, and Quit stops the server and ends the
 * JVM.
 */
package com.nortetix.supercontainer.server;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The launcher window's panel: shows whether the server runs and its address, with a Quit button.
 */
public class AdminPanelController {
	private static final Logger log = Logger.getLogger(AdminPanelController.class.getName());

	private AppServerWrapper server;
	private JPanel panel;
	private final JLabel statusLabel = new JLabel("SuperContainer is not running");
	private final JLabel addressLabel = new JLabel(" ");

	public void setServer(AppServerWrapper server) {
		this.server = server;
	}

	public JPanel getPanel() {
		// Built on the first call and reused afterwards; the address shown is what the server
		// reports then, which before start is its configured port.
		if (panel == null) {
			panel = new JPanel(new BorderLayout(8, 8));
			panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			panel.add(statusLabel, BorderLayout.NORTH);
			if (server != null) addressLabel.setText(server.getUrl());
			panel.add(addressLabel, BorderLayout.CENTER);
			JButton quitButton = new JButton("Quit");
			quitButton.addActionListener(e -> doQuit());
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			buttons.add(quitButton);
			panel.add(buttons, BorderLayout.SOUTH);
		}
		return panel;
	}

	/** Starts the server and shows its address; throws if it cannot start. */
	public void startServer() throws Exception {
		statusLabel.setText("SuperContainer is starting...");
		try {
			server.start();
		} catch (Exception e) {
			// The status is reset before rethrowing, so a failed start does not stay shown as
			// "starting".
			statusLabel.setText("SuperContainer is not running");
			throw e;
		}
		// The text ends in "at" because addressLabel, just below, shows the URL.
		statusLabel.setText("SuperContainer is running at");
		addressLabel.setText(server.getUrl());
	}

	/** Stops the server and exits. */
	public void doQuit() {
		log.info("Quitting SuperContainer Server");
		try {
			// A stop failure is only logged, so System.exit always runs; a null server is skipped.
			if (server != null) server.stop();
		} catch (Exception e) {
			log.log(Level.WARNING, "Problem stopping the server", e);
		}
		System.exit(0);
	}
}
