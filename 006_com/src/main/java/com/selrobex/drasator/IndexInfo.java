package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Provides basic information about a database.
 *
 */
public final class IndexInfo {
    /**
     * Metadata for the database
     */
    private final Metadata mOptions;

    /**
     * Construct an IndexInfo object with the given options.
     *
     * @param theOptions  initial options.
     */
    private IndexInfo(Metadata theOptions) {
        // Null options are rejected with a NullPointerException, so no method below needs a null
        // check on mOptions.
        Preconditions.checkNotNull(theOptions, "Cannot create IndexInfo from null options");

        // Stores the result of immutable(), not the caller's object; getOptions returns this same
        // stored reference.
        mOptions = theOptions.immutable();
    }

    /**
     * Create an {@link IndexInfo} instance based on the given options.
     *
     * @param theOptions  The options for the IndexInfo.
     * @return            an {@link IndexInfo} of the given options.
     */
    public static IndexInfo create(final Metadata theOptions) {
        // The only way to build an instance, since the constructor is private.
        return new IndexInfo(theOptions);
    }

    /**
     * Return whether or not transactions against this database are durable.
     *
     * @return  whether or not transactions against this database are durable.
     */
    public boolean isDurableTransactions() {
        // Flags are read with is() from the options the instance was created with; nothing here
        // changes them.
        return mOptions.is(DatabaseOptions.TRANSACTIONS_DURABLE);
    }

    /**
     * Returns whether or not this database is online.
     * @return whether or not this database is online.
     */
    public boolean isOnline() {
        return mOptions.is(DatabaseOptions.ONLINE);
    }

    /**
     * Get the database name. If this represents information about a database, this is the name of the database.
     *
     * @return  this database name.
     */
    public String getName() {
        return mOptions.get(DatabaseOptions.NAME);
    }

    /**
     * Return the options for this index.
     *
     * @return this index's options.
     */
    public Metadata getOptions() {
        return mOptions;
    }

    /**
     * True if this represents a persisted index
     */
    public boolean isPersist() {
        return mOptions.is(IndexOptions.PERSIST);
    }

    /*
     * Object methods
     */
    
    /**
     * Generate hash code
     */
    @Override
    public int hashCode() {
        // Hash and equality rest only on the options, so two instances built from equal options
        // behave as the same key in hashed collections.
        return Objects.hashCode(mOptions);
    }

    /**
     * True if theValue represents the same information content
     */
    @Override
    public boolean equals(Object theValue) {
        // Checks run in this order: null, identity, then option equality for another IndexInfo;
        // any other type is unequal.
        if (theValue == null) {
            return false;
        }
        if (theValue == this) {
            return true;
        }
        if (theValue instanceof IndexInfo) {
            return mOptions.equals(((IndexInfo) theValue).getOptions());
        }
        return false;
    }
}
