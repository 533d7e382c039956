package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

import java.util.Objects;

/**
 * What a product asks of its licence check: the registration to check, whether a keep-alive
 * thread keeps the server session open, whether the first activation must reach the server, and
 * how many days a cached key may be used without it (0: online only).
 */
public class LicenseParams {
	public final Registration registration;
	public final boolean keepConnectionOpen;
	public final boolean requireNetworkOnActivation;
	public final int maxDaysOffline;

	public LicenseParams(Registration registration, boolean keepConnectionOpen, boolean requireNetworkOnActivation, int maxDaysOffline) {
		this.registration = registration;
		this.keepConnectionOpen = keepConnectionOpen;
		this.requireNetworkOnActivation = requireNetworkOnActivation;
		this.maxDaysOffline = maxDaysOffline;
	}

	/** Equal when they hold the same registration object and the same settings. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LicenseParams)) {
			return false;
		}
		LicenseParams other = (LicenseParams) o;
		return registration == other.registration && keepConnectionOpen == other.keepConnectionOpen
				&& requireNetworkOnActivation == other.requireNetworkOnActivation && maxDaysOffline == other.maxDaysOffline;
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(registration), keepConnectionOpen, requireNetworkOnActivation, maxDaysOffline);
	}
}
