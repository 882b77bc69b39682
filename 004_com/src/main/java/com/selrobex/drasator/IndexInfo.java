/*
 * Wraps an index's options as a value object. The factory rejects null Metadata and keeps the
 * result of its immutable() call, and the name, online and persist getters read straight from it.
 * Equality and hash code depend only on that Metadata, so two IndexInfo objects are equal whenever
 * their options are equal.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * <p>Defines an index definition.</p>
 *
 */
public final class IndexInfo {

	private final Metadata mOptions;

	private IndexInfo(final Metadata theOptions) {
		Preconditions.checkNotNull(theOptions, "Cannot create IndexInfo from null options");
		mOptions = theOptions.immutable();
	}

	public static IndexInfo create(final Metadata theOptions) {
		return new IndexInfo(theOptions);
	}

	public boolean isOnline() {
		return mOptions.is(DatabaseOptions.ONLINE);
	}

	public String getName() {
		return mOptions.get(DatabaseOptions.NAME);
	}

	public Metadata getOptions() {
		return mOptions;
	}

	public boolean isPersist() {
		return mOptions.is(IndexOptions.PERSIST);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mOptions);
	}

	@Override
	public boolean equals(final Object theValue) {
		if (theValue == null) {
			return false;
		}
		else if (theValue == this) {
			return true;
		}
		else if (theValue instanceof IndexInfo) {
			// Only the options are compared. Since the class is final, no subclass can make this
			// check asymmetric.
			return mOptions.equals(((IndexInfo) theValue).getOptions());
		}

		return false;
	}
}
