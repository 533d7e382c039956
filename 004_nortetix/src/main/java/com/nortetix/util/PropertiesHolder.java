package com.nortetix.util;

import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Settings read from a preferences node into memory. put changes only the memory copy until save
 * writes it back.
 */
public class PropertiesHolder {
	private final Preferences node;
	private final Properties properties = new Properties();

	public PropertiesHolder(Preferences node) throws BackingStoreException {
		this.node = node;
		for (String key : node.keys()) {
			properties.setProperty(key, node.get(key, ""));
		}
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public void put(String key, String value) {
		properties.setProperty(key, value);
	}

	/** Writes every setting to the given node, or to the node they were read from when null, and flushes it. */
	public void save(Preferences target) throws BackingStoreException {
		Preferences to = target == null ? node : target;
		for (String key : properties.stringPropertyNames()) {
			to.put(key, properties.getProperty(key));
		}
		to.flush();
	}
}
