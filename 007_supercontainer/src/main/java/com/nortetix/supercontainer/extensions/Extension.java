package com.nortetix.supercontainer.extensions;

import com.nortetix.supercontainer.config.ResourceConfig;

/**
 * Interface extended by extension classes
 */
public interface Extension
{
	/**
	 * Registers this extension's hooks with the configuration.
	 * @param resourceConfig configuration parameter collection
	 */
	public void registerWithConfig(ResourceConfig resourceConfig);
}
