/*
 * Wraps one database's options as an immutable value and reads its name, online state, durability
 * and persistence from fixed option keys. Two entries are equal when their options are equal.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * <p>Information about a single index.  All information returned from this is read-only.</p>
 */
public final class IndexInfo {
	
	/**
	 * The options of the index
	 */
	private final Metadata mOptions;
	
	private IndexInfo(final Metadata theOptions) {
		Preconditions.checkNotNull(theOptions, "Cannot create IndexInfo from null options");

		// Only an immutable view of the options is stored, so changes need a copy() and a new
		// IndexInfo, as set() does.
		mOptions = theOptions.immutable();
	}

    public static IndexInfo create(final Metadata theOptions) {
        return new IndexInfo(theOptions);
    }

    public boolean isDurableTransactions() {
        return mOptions.is(DatabaseOptions.TRANSACTIONS_DURABLE);
    }

	public boolean isOnline() {
		return mOptions.is(DatabaseOptions.ONLINE);
	}

	public String getName() {
		// The name comes from the NAME option and is used as the registry key, so it is the value
		// compared for duplicates.
		return mOptions.get(DatabaseOptions.NAME);
	}

    public Metadata getOptions() {
        return mOptions;
    }

	public boolean isPersist() {
		return mOptions.is(IndexOptions.PERSIST);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mOptions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object theValue) {
        if (theValue == null) {
            return false;
        }
        else if (theValue == this) {
            return true;
        }

        if (theValue instanceof IndexInfo) {
            // Equality is decided by the options alone, and hashCode() uses the same options, so
            // equal entries have equal hashes.
            return this.mOptions.equals(((IndexInfo) theValue).getOptions());
        }

        return false;
    }
}
