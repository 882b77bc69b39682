package com.selrobex.drasator.index;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Reads the limit once, at construction; the value is fixed for the life of this singleton.
 */
@Singleton
final class IndexLicenseLimit implements IndexLimit {

    private static InfoProperty<Long> INDEX_SIZE_LIMIT = DrasatorLicense.property("index.size.limit", Long.class);

    private final long mSizeLimit;

    /**
     * Creates a new {@link IndexLicenseLimit} based on the size limit stored in the provided {@link DrasatorLicense}
     */
    @Inject
    IndexLicenseLimit(final DrasatorLicense theLicense) {
        mSizeLimit = theLicense.getData(INDEX_SIZE_LIMIT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSizeLimit() {
        return mSizeLimit;
    }
}
