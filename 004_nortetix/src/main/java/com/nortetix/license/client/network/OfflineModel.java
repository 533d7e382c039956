/*
 * Checks a license key stored in preferences when the server can't be reached, and stores each key
 * the server issues. The key and its save time in epoch milliseconds sit under two property names
 * built from the store number. Both values are read on first use and kept in memory.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.OfflineLicenseException;
import com.nortetix.shared.StringUtils;
import com.nortetix.util.PropertiesHolder;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

public class OfflineModel {
	private static final Logger log = Logger.getLogger(OfflineModel.class.getName());

	private final LicenseParams params;
	private String cachedLicenseKey;
	private long cachedOn;
	private final PropertiesHolder props;

	public OfflineModel(LicenseParams params, PropertiesHolder props) {
		this.params = params;
		this.props = props;
	}
	
	/**
	 * Without a cached key, throws OfflineLicenseException when network activation is required and
	 * only logs otherwise. With a key, loads it into the registration and then checks both the
	 * license and its offline age.
	 */
	public void checkRegistration(boolean requireNetworkOnActivation) throws InvalidLicenseException {
		String cachedLicenseKey = getCachedLicenseKey();
		if (cachedLicenseKey == null) {
			if (requireNetworkOnActivation) {
				throw new OfflineLicenseException("You must have a network connection when you use this software for the first time.", params.registration.getLicense(false));
			} else {
				log.warning("Could not communicate with license server on initial activation, but requireNetworkOnActivation is false, so will proceed normally.");
			}
		} else {
			params.registration.setLicenseKey(cachedLicenseKey);
			// May throw InvalidLicenseException if license parameters don't match
			params.registration.checkLicense();
			// May throw InvalidLicenseException if it's been too long since we verified the license key.
			checkOfflineMaxDays();
			log.info("Local license check succeeded");
		}
	}

	/**
	 * maxDaysOffline of 0 always fails. Otherwise the key lapses that many days after caching; for
	 * example, 7 days is 604800000 ms past cachedOn. With no stored time, cachedOn is 0, so any
	 * positive limit has long passed.
	 */
	private void checkOfflineMaxDays() throws InvalidLicenseException {
		long cachedOn = getCachedOn();

		// 0 days offline means online only
		if (params.maxDaysOffline == 0) {
			throw new InvalidLicenseException("Please connect to the internet to use this software", params.registration.getLicense(false));
		}
		
		if ((System.currentTimeMillis() > (cachedOn + (params.maxDaysOffline * 86400000L)))) {
			throw new InvalidLicenseException("You have been offline for more than "+params.maxDaysOffline+" days, please connect to the internet to register with Examplesoft license server.", params.registration.getLicense(false));
		}
	}

	private String getCachedLicenseKey() {
		if (cachedLicenseKey == null) {
			cachedLicenseKey = props.getProperty(prefKeyForLicense(), null);
		}
		return cachedLicenseKey;
	}

	private long getCachedOn() {
		// 0 also means "not loaded", so a stored 0 is read again on each call.
		if (cachedOn == 0) {
			cachedOn = Long.parseLong(props.getProperty(prefKeyForCacheTimestamp(), "0"));
		}
		return cachedOn;
	}

	/**
	 * An empty key is ignored and leaves the previous cache in place. Save failures reported as
	 * BackingStoreException reach the caller.
	 */
	public void cacheLicense(String licenseKey) throws BackingStoreException {
		if (StringUtils.isEmpty(licenseKey)) {
			return;
		}

		// Cache in memory
		cachedLicenseKey = licenseKey;
		cachedOn = System.currentTimeMillis(); 

		// Cache on disk/system
		props.put(prefKeyForLicense(), licenseKey);
		props.put(prefKeyForCacheTimestamp(), String.valueOf(cachedOn));
		props.save(null);
	}

	private String prefKeyForLicense() {
		return "com.nortetix.license."+params.registration.getStoreNumber()+".license";
	}

	private String prefKeyForCacheTimestamp() {
		return "com.nortetix.license."+params.registration.getStoreNumber()+".cachedOn";
	}
}
