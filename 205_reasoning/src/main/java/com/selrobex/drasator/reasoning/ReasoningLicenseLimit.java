/*
 * ReasoningLimit taken from the license data. The schema size limit is read once at construction,
 * and the singleton scope keeps one value per injector.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
final class ReasoningLicenseLimit implements ReasoningLimit {

	private static InfoProperty<Integer> SCHEMA_SIZE_LIMIT = DrasatorLicense.property("reasoning.schema.size.limit", Integer.class);

	private final int mSchemaSizeLimit;

	@Inject
	ReasoningLicenseLimit(DrasatorLicense theLicense) {
		mSchemaSizeLimit = theLicense.getData(SCHEMA_SIZE_LIMIT);
	}

	@Override
	public int getSchemaSizeLimit() {
		return mSchemaSizeLimit;
	}
}
