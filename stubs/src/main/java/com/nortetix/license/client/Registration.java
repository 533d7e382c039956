package com.nortetix.license.client;

/**
 * Stand-in for the maker's licence library class of the same name, which cannot be had here.
 * It holds a product's registration (licence key and registered name) and refuses every key:
 * {@link #checkLicense()} always throws, so no licence is ever granted.
 */
public class Registration {
	private final byte version;
	private final short productCode;
	private String licenseKey;
	private String companyName;

	public Registration(byte version, short productCode) {
		this.version = version;
		this.productCode = productCode;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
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

	/** Always refuses: this stand-in can verify no key. */
	public void checkLicense() throws InvalidLicenseException {
		if (licenseKey == null || licenseKey.length() == 0) {
			throw new InvalidLicenseException("No licence key has been entered for product " + productCode);
		}
		throw new InvalidLicenseException("The licence key '" + licenseKey + "' is not valid for product " + productCode + " version " + version);
	}

	/** The verified licence; there is none, since every key is refused. */
	public License getLicense() {
		return null;
	}

	public String getLicenseInfo() {
		return "Registered to: " + (companyName == null ? "" : companyName)
				+ "\nProduct: " + productCode + " version " + version
				+ "\nStatus: not licensed";
	}
}
