package com.nortetix.license.client;

/**
 * Stand-in for the maker's licence library class of the same name, which cannot be had here:
 * the fields of a licence. The refusing {@link Registration} stand-in never verifies one; it only
 * hands out the unverified fields read from a key ({@link Registration#getLicense(boolean)}).
 */
public class License {
	private final int orderID;
	private final short productCode;
	private final byte version;
	private final int variant;
	private final long orderDate;
	private final long expirationDate;
	private final String encryptedKey;
	private final String registeredTo;

	public License(int orderID, short productCode, byte version, int variant, long orderDate, long expirationDate,
			long maxReleaseDate, String encryptedKey, String registeredTo) {
		this.orderID = orderID;
		this.productCode = productCode;
		this.version = version;
		this.variant = variant;
		this.orderDate = orderDate;
		this.expirationDate = expirationDate;
		this.encryptedKey = encryptedKey;
		this.registeredTo = registeredTo;
	}

	public int getOrderID() {
		return orderID;
	}

	public short getProductCode() {
		return productCode;
	}

	public byte getVersion() {
		return version;
	}

	/** 0 is a demo licence. */
	public int getVariant() {
		return variant;
	}

	public long getOrderDate() {
		return orderDate;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public String getEncryptedKey() {
		return encryptedKey;
	}

	public String getRegisteredTo() {
		return registeredTo;
	}
}
