/*
 * Clause that keeps, besides the body and head stored by ClauseImpl, the object it was translated
 * from, returned by original().
 */
package com.clarkparsia.blackout;

import com.google.common.base.Preconditions;

/**
 * Implementation of a clause associated to an object.
 */
public final class ObjectClauseImpl<T>  extends ClauseImpl implements ObjectClause<T>
{
	private final T mObject;

	ObjectClauseImpl(final Iterable<Term> theBody, final Term theHead, final T theObject) {
		super(theBody, theHead);
		// A null object is rejected here, so original() never returns null.
		Preconditions.checkNotNull(theObject);
		mObject = theObject;
	}

	@Override
	public T original() {
		return mObject;
	}
}
