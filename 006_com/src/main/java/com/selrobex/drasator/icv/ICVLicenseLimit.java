/*
 * Exposes two license values to ICV code through ICVLimit: the largest number of constraints a
 * validation may use, and whether constraints outside the database may be used. Both are read from
 * the injected license once, in the constructor, and the getters only return the stored values.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Gets data about the limits of ICV operations allowed by the license.
 */
@Singleton
final class ICVLicenseLimit implements ICVLimit {

	private static InfoProperty<Integer> ICV_SIZE_LIMIT = DrasatorLicense.property("icv.size.limit", Integer.class);

	private static InfoProperty<Boolean> ICV_EXTERNAL_CONSTRAINT = DrasatorLicense.property("icv.constraints.external", Boolean.class);

	private final int mConstraintSizeLimit;

	private final boolean mAllowExternalConstraints;

	@Inject
	ICVLicenseLimit(final DrasatorLicense theLicense) {
		mConstraintSizeLimit = theLicense.getData(ICV_SIZE_LIMIT);
		mAllowExternalConstraints = theLicense.getData(ICV_EXTERNAL_CONSTRAINT);
	}

	@Override
	public int getConstraintSizeLimit() {
		return mConstraintSizeLimit;
	}

	@Override
	public boolean getAllowExternalConstraints() {
		return mAllowExternalConstraints;
	}
}
