package com.nortetix.supercontainer.server;

import com.nortetix.io.IOUtils;
import com.nortetix.supercontainer.model.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

/**
 * Runs the SuperContainer web folder as the context /SuperContainer in an embedded Tomcat on
 * port {@link Configuration#DEFAULT_PORT_NUMBER}.
 */
public class AppServerWrapper {
	private static final Logger log = Logger.getLogger(AppServerWrapper.class.getName());

	private File baseFolder;
	/** The port to listen on; 0 picks a free one. */
	int port = Integer.parseInt(Configuration.DEFAULT_PORT_NUMBER);
	private Tomcat tomcat;
	private File workFolder;

	public void setBaseFolder(File baseFolder) {
		this.baseFolder = baseFolder;
	}

	/**
	 * Starts the server; throws if the port cannot be opened or the web app does not start.
	 */
	public synchronized void start() throws LifecycleException, IOException {
		if (tomcat != null) return;
		workFolder = Files.createTempDirectory("SuperContainer-tomcat").toFile();
		tomcat = new Tomcat();
		tomcat.setBaseDir(workFolder.getAbsolutePath());
		tomcat.setPort(port);
		Context context = tomcat.addWebapp("/SuperContainer", baseFolder.getAbsolutePath());
		context.addParameter("embedded", "true");
		Connector connector = tomcat.getConnector();
		try {
			tomcat.start();
		} catch (LifecycleException e) {
			stop();
			throw e;
		}
		if (connector.getState() != LifecycleState.STARTED) {
			stop();
			throw new IOException("Could not listen on port " + port + "; is another server using it?");
		}
		if (!context.getState().isAvailable()) {
			stop();
			throw new IllegalStateException("The SuperContainer web application in " + baseFolder + " could not be started; see the log for details");
		}
		log.info("SuperContainer is running at " + getUrl());
	}

	public synchronized void stop() {
		if (tomcat == null) return;
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (LifecycleException e) {
			log.log(Level.WARNING, "Problem stopping the server", e);
		}
		tomcat = null;
		try {
			IOUtils.deleteRecursive(workFolder);
		} catch (IOException e) {
			log.log(Level.WARNING, "Could not delete " + workFolder, e);
		}
	}

	/** @return the web app's address, e.g. http://localhost:8020/SuperContainer */
	public synchronized String getUrl() {
		int localPort = tomcat == null ? port : tomcat.getConnector().getLocalPort();
		return "http://localhost:" + localPort + "/SuperContainer";
	}
}
