package com.nortetix.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's own settings, read once from the properties file that the system property
 * {@code appSettings} names. Without that file there are no settings.
 */
public class AppSettings {
	private static final Logger log = Logger.getLogger(AppSettings.class.getName());
	private static AppSettings sharedInstance;
	private final Properties properties = new Properties();

	private AppSettings(File file) {
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				log.log(Level.WARNING, "Could not read settings from " + file, e);
			}
		}
	}

	public static synchronized AppSettings getSharedInstance() {
		if (sharedInstance == null) {
			String path = System.getProperty("appSettings");
			sharedInstance = new AppSettings(path == null ? null : new File(path));
		}
		return sharedInstance;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
