// Stand-in for com.clarkparsia.license.LicenseValidator of the maker's licence library (not served). The maker's
// verification key and licence format are not available, so this validator accepts no licence at all: validate
// refuses every file, whatever it holds, and nothing (key, date, setting or class) makes it pass.
package com.clarkparsia.license;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

public final class LicenseValidator {

	private final String mProduct;

	private final String mVersion;

	private LicenseValidator(final String theProduct, final String theVersion) {
		mProduct = Objects.requireNonNull(theProduct, "product");
		mVersion = theVersion;
	}

	/**
	 * A validator for licences of the given product.
	 */
	public static LicenseValidator forProduct(final String theProduct) {
		return new LicenseValidator(theProduct, null);
	}

	/**
	 * A validator for licences of this product that cover the given version.
	 */
	public LicenseValidator withVersion(final String theVersion) {
		return new LicenseValidator(mProduct, Objects.requireNonNull(theVersion, "version"));
	}

	/**
	 * Refuses the licence file: no licence is accepted by this build.
	 *
	 * @throws InvalidLicenseException always: caused by a {@link FileNotFoundException} when there is no such file,
	 *                                 else because no licence can be verified
	 * @throws IOException             when the file exists but cannot be read
	 * @throws ExpiredLicenseException never; declared as the library declares it
	 */
	public License validate(final File theFile) throws IOException, InvalidLicenseException, ExpiredLicenseException {
		Objects.requireNonNull(theFile, "file");

		if (!theFile.isFile()) {
			throw new InvalidLicenseException("No license file at " + theFile.getAbsolutePath(),
			                                  new FileNotFoundException(theFile.getAbsolutePath()));
		}

		if (!Files.isReadable(theFile.toPath())) {
			throw new IOException("The license file " + theFile.getAbsolutePath() + " cannot be read");
		}

		throw new InvalidLicenseException(String.format("The license %s cannot be verified for %s%s: this build has no license verification, so it accepts no license.",
		                                                theFile.getAbsolutePath(),
		                                                mProduct,
		                                                mVersion == null ? "" : " " + mVersion));
	}
}
