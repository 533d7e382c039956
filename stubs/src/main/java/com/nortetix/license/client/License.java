package com.nortetix.license.client;

/**
 * Stand-in for the maker's licence library class of the same name, which cannot be had here:
 * a verified licence. The refusing {@link Registration} stand-in never hands one out.
 */
public class License {
	private final int variant;

	License(int variant) {
		this.variant = variant;
	}

	/** 0 is a demo licence. */
	public int getVariant() {
		return variant;
	}
}
