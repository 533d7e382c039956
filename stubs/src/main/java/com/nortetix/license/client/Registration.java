package com.nortetix.license.client;

/**
 * Stand-in for the maker's licence library class of the same name, which cannot be had here.
 * It holds a product's registration (licence key and registered name) and refuses every key:
 * {@link #checkLicense()} always throws, so no licence is ever granted. It can read a key's order
 * number without verifying it ({@link #getLicense(boolean)} with false), as the licence client
 * needs before it asks the licence server.
 */
public class Registration {
	private final byte version;
	private final short productCode;
	private String licenseKey;
	private String companyName;
	private License cachedLicense;
	private InvalidLicenseException licenseError;

	public Registration(byte version, short productCode) {
		this.version = version;
		this.productCode = productCode;
	}

	/** A new key drops the licence read from the previous one. */
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
		cachedLicense = null;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	/** The number the licence server knows this product by. */
	public short getStoreNumber() {
		return productCode;
	}

	/** Always refuses: this stand-in can verify no key. A stored licence error is thrown first. */
	public void checkLicense() throws InvalidLicenseException {
		if (licenseError != null) {
			throw licenseError;
		}
		if (licenseKey == null || licenseKey.length() == 0) {
			throw new InvalidLicenseException("No licence key has been entered for product " + productCode);
		}
		throw new InvalidLicenseException("The licence key '" + licenseKey + "' is not valid for product " + productCode + " version " + version, cachedLicense);
	}

	/** The verified licence; there is none, since every key is refused. */
	public License getLicense() throws InvalidLicenseException {
		return getLicense(true);
	}

	/**
	 * With verify, the licence after {@link #checkLicense()} (which always refuses). Without, the
	 * licence set by {@link #setCachedLicense}, else the fields read from the key unverified: the
	 * order number is the key's text before its first '-'; the rest, the signed part, is not read
	 * here, so variant and dates stay unknown (-1, 0).
	 */
	public License getLicense(boolean verify) throws InvalidLicenseException {
		if (verify) {
			checkLicense();
		}
		if (cachedLicense == null) {
			if (licenseKey == null || licenseKey.length() == 0) {
				throw new InvalidLicenseException("No licence key has been entered for product " + productCode);
			}
			int orderID;
			try {
				orderID = Integer.parseInt(licenseKey.split("-", 2)[0].trim());
			} catch (NumberFormatException e) {
				throw new InvalidLicenseException("The licence key '" + licenseKey + "' does not start with an order number");
			}
			cachedLicense = new License(orderID, productCode, version, -1, 0, 0, 0, licenseKey, companyName);
		}
		return cachedLicense;
	}

	/** Replaces the licence read from the key; the key itself is still refused. */
	public void setCachedLicense(License license) {
		cachedLicense = license;
	}

	/** A demo registration holds a verified licence of variant 0; this stand-in verifies none. */
	public boolean isDemo() {
		try {
			return getLicense().getVariant() == 0;
		} catch (InvalidLicenseException e) {
			return false;
		}
	}

	/** Keeps a refusal met after the key was checked (null clears it); {@link #checkLicense()} throws it. */
	public void storeLicenseError(InvalidLicenseException error) {
		licenseError = error;
	}

	public String getLicenseInfo() {
		return "Registered to: " + (companyName == null ? "" : companyName)
				+ "\nProduct: " + productCode + " version " + version
				+ "\nStatus: not licensed";
	}
}
