/*
 * Singleton ReasoningLimit that reads the schema size limit once from the license property
 * "reasoning.schema.size.limit" when it is built, and returns that value on every call.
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
