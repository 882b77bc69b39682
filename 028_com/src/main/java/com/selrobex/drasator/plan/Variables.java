/*
 * Builds plan terms from an integer name, a value and its dictionary index: plain variables,
 * constants, and inlined variables that count as both. Constant index and value are either passed
 * in or found by one dictionary lookup at creation. The two inlined kinds match and hash on name
 * and value only, so the same binding is equal whatever index it holds. The lazy inlined kind
 * delays its dictionary lookup until its index is first asked for.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Objects;

import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ConstantImpl;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Value;

/**
 * Static factory methods for plan variables.
 */
public final class Variables {

	/**
	 * Throwing here also stops instances being made through reflection, not just through ordinary
	 * calls.
	 */
	private Variables() { throw new AssertionError(); }
	public static Constant of(final Value theValue, final long theIndex) {
		return new ConstantImpl(theValue, theIndex);
	}

	public static Variable of(final int theName) {
		return new Variable(theName);
	}

	public static Constant inline(final int theName, final Value theValue, final long theIndex) {
		return new InlinedVariable(theName, theValue, theIndex);
	}

	public static Constant inlineLazy(final int theName, final Value theValue, final MappingDictionary theDict) {
		return new LazyIndexInlinedVariable(theName, theValue, theDict);
	}

	/**
	 * Fetches the value stored at the index, so the constant holds a matching value and index
	 * pair.
	 */
	public static Constant immediate(final MappingDictionary theDict, final long theIndex) {
		return of(theDict.getValue(theIndex), theIndex);
	}

	/**
	 * Does the reverse lookup, asking the dictionary for the value's ID.
	 */
	public static Constant immediate(final MappingDictionary theDict, final Value theValue) {
		return of(theValue, theDict.getID(theValue));
	}

	public static Constant lazy(final long theIndex, final MappingDictionary theDict) {
		return new ConstantImpl(theDict.getValue(theIndex), theIndex);
	}

	public static Constant lazy(final Value theValue, final MappingDictionary theDict) {
		return new ConstantImpl(theValue, theDict.getID(theValue));
	}

	private static final class InlinedVariable implements Constant {

		private final int mName;
		private final Value mValue;
		private final long mIndex;
		public InlinedVariable(final int theName, final Value theValue, final long theIndex) {
			mName = theName;
			mValue = theValue;
			mIndex = theIndex;
		}

		public String toString() {
			return String.format("Var(%s = %s)", mName, mValue);
		}

		@Override
		public boolean isConstant() {
			return true;
		}

		/**
		 * Reports itself as both a constant and a variable, so checks for either kind both match
		 * it.
		 */
		@Override
		public boolean isVariable() {
			return true;
		}

		@Override
		public ValueOrError getValue() {
			return ValueOrError.General.of(mValue);
		}

		@Override
		public long longValue(final ValueSolution theSolution) {
			// Ignores the solution and returns the index fixed at creation, since the binding is
			// already known.
			return getIndex();
		}

		@Override
		public long getIndex() {
			return mIndex;
		}

		@Override
		public int getName() {
			return mName;
		}

		@Override
		public boolean equals(Object theObject) {
			if (this == theObject) return true;
			// Compares name and value but not the index. For example, name 3 with value v at index
			// 5 equals name 3 with v at index 7. When the other side's value is an error, null is
			// compared against mValue.
			if (theObject != null && theObject instanceof Constant) {
				Constant aObj = (Constant) theObject;
				return Objects.equal(mName, aObj.getName()) && Objects.equal(mValue, aObj.getValue().isError() ? null : aObj.getValue().value());
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields equals compares, so equal objects always share a hash.
			return Objects.hashCode(mName, mValue);
		}

		/**
		 * Immutable, so the copy is this instance.
		 */
		@Override
		public Constant copy() {
			return this;
		}
	}

	private static final class LazyIndexInlinedVariable implements Constant {

		private final int mName;
		private final Value mValue;
		/**
		 * Zero marks an index not yet looked up.
		 */
		private long mIndex = 0;
		private final MappingDictionary mDictionary;
		public LazyIndexInlinedVariable(final int theName, final Value theValue, final MappingDictionary theDict) {
			mName = theName;
			mValue = theValue;
			mDictionary = theDict;
		}

		public String toString() {
			return String.format("Var(%s = %s)", mName, mValue);
		}


		@Override
		public boolean isConstant() {
			return true;
		}

		@Override
		public boolean isVariable() {
			return true;
		}

		@Override
		public ValueOrError getValue() {
			return ValueOrError.General.of(mValue);
		}

		@Override
		public long longValue(final ValueSolution theSolution) {
			return getIndex();
		}

		@Override
		public long getIndex() {
			// The first call asks the dictionary for the value's ID and caches it. If the
			// dictionary returns 0, the lookup runs again on every call.
			if (mIndex == 0L)
				mIndex = mDictionary.getID(mValue);
			return mIndex;
		}

		@Override
		public int getName() {
			return mName;
		}

		@Override
		public boolean equals(Object theObject) {
			if (this == theObject) return true;
			if (theObject != null && theObject instanceof Constant) {
				Constant aObj = (Constant) theObject;
				// Matches InlinedVariable's rule, so the eager and lazy kinds with the same name
				// and value are equal to each other.
				return Objects.equal(mName, aObj.getName()) && Objects.equal(mValue, aObj.getValue().isError() ? null : aObj.getValue().value());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(mName, mValue);
		}

		/**
		 * Immutable, so the copy is this instance.
		 */
		@Override
		public Constant copy() {
			// The copy and the original share one cache, so a lookup through either serves both.
			return this;
		}
	}
}
