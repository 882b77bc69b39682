package com.selrobex.common.base;

import java.util.Objects;

/**
 * A change of some data: what kind of change it is and the data changed.
 *
 * @param <T> the kind of change
 * @param <D> the type of the data changed
 */
public final class Change<T extends ChangeType, D> {

	private final T mChangeType;

	private final D mChange;

	private Change(final T theChangeType, final D theChange) {
		mChangeType = Objects.requireNonNull(theChangeType, "change type");
		mChange = theChange;
	}

	public static <T extends ChangeType, D> Change<T, D> of(final T theChangeType, final D theChange) {
		return new Change<>(theChangeType, theChange);
	}

	public T getChangeType() {
		return mChangeType;
	}

	/**
	 * The data changed
	 */
	public D getChange() {
		return mChange;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof Change)) {
			return false;
		}
		final Change<?, ?> aOther = (Change<?, ?>) theObj;
		return mChangeType.equals(aOther.mChangeType) && Objects.equals(mChange, aOther.mChange);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mChangeType, mChange);
	}

	@Override
	public String toString() {
		return mChangeType.name() + ": " + mChange;
	}
}
