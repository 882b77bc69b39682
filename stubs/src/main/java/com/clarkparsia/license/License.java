// Stand-in for com.clarkparsia.license.License of the maker's licence library (not served): what a licence says.
// Only LicenseValidator.validate reads one from a file, and it accepts none; the builder serves code and tests that
// hand a licence to the kernel themselves.
package com.clarkparsia.license;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class License {

	private final String mProduct;

	private final String mVersion;

	private final Licensee mLicensee;

	private final LicenseType mType;

	private final LicenseVariant mVariant;

	private final Date mIssueDate;

	private final Date mExpirationDate;

	private final Date mSupportEndDate;

	private final int mQuantity;

	private final boolean mFloating;

	private final UUID mUUID;

	private final Map<String, String> mData;

	private License(final Builder theBuilder) {
		mProduct = Objects.requireNonNull(theBuilder.mProduct, "product");
		mVersion = Objects.requireNonNull(theBuilder.mVersion, "version");
		mLicensee = Objects.requireNonNull(theBuilder.mLicensee, "licensee");
		mType = Objects.requireNonNull(theBuilder.mType, "type");
		mVariant = Objects.requireNonNull(theBuilder.mVariant, "variant");
		mIssueDate = Objects.requireNonNull(theBuilder.mIssueDate, "issue date");
		mExpirationDate = theBuilder.mExpirationDate;
		mSupportEndDate = theBuilder.mSupportEndDate;
		mQuantity = theBuilder.mQuantity;
		mFloating = theBuilder.mFloating;
		mUUID = theBuilder.mUUID;
		mData = Collections.unmodifiableMap(new LinkedHashMap<>(theBuilder.mData));
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getProduct() {
		return mProduct;
	}

	/**
	 * The version, or version expression (e.g. {@code 7.*}), of the product that the licence covers.
	 */
	public String getVersion() {
		return mVersion;
	}

	public Licensee getLicensee() {
		return mLicensee;
	}

	public LicenseType getType() {
		return mType;
	}

	public LicenseVariant getVariant() {
		return mVariant;
	}

	public Date getIssueDate() {
		return mIssueDate;
	}

	/**
	 * Null for a licence that does not expire.
	 */
	public Date getExpirationDate() {
		return mExpirationDate;
	}

	/**
	 * End of the maintenance and support term; null when it has no end.
	 */
	public Date getSupportEndDate() {
		return mSupportEndDate;
	}

	/**
	 * Number of instances the licence covers.
	 */
	public int getQuantity() {
		return mQuantity;
	}

	/**
	 * Whether the licence may move between machines.
	 */
	public boolean isFloating() {
		return mFloating;
	}

	public UUID getUUID() {
		return mUUID;
	}

	/**
	 * The licence's settings (limits, options), by name; read-only.
	 */
	public Map<String, String> getData() {
		return mData;
	}

	public static final class Builder {

		private String mProduct;

		private String mVersion;

		private Licensee mLicensee;

		private LicenseType mType;

		private LicenseVariant mVariant;

		private Date mIssueDate = new Date();

		private Date mExpirationDate;

		private Date mSupportEndDate;

		private int mQuantity = 1;

		private boolean mFloating;

		private UUID mUUID = UUID.randomUUID();

		private final Map<String, String> mData = new LinkedHashMap<>();

		private Builder() {
		}

		public Builder product(final String theProduct) {
			mProduct = theProduct;
			return this;
		}

		public Builder version(final String theVersion) {
			mVersion = theVersion;
			return this;
		}

		public Builder licensee(final Licensee theLicensee) {
			mLicensee = theLicensee;
			return this;
		}

		public Builder type(final LicenseType theType) {
			mType = theType;
			return this;
		}

		public Builder variant(final LicenseVariant theVariant) {
			mVariant = theVariant;
			return this;
		}

		public Builder issueDate(final Date theDate) {
			mIssueDate = theDate;
			return this;
		}

		public Builder expirationDate(final Date theDate) {
			mExpirationDate = theDate;
			return this;
		}

		public Builder supportEndDate(final Date theDate) {
			mSupportEndDate = theDate;
			return this;
		}

		public Builder quantity(final int theQuantity) {
			mQuantity = theQuantity;
			return this;
		}

		public Builder floating(final boolean isFloating) {
			mFloating = isFloating;
			return this;
		}

		public Builder uuid(final UUID theUUID) {
			mUUID = Objects.requireNonNull(theUUID);
			return this;
		}

		public Builder data(final String theKey, final String theValue) {
			mData.put(theKey, theValue);
			return this;
		}

		public License build() {
			return new License(this);
		}
	}
}
