/*
 * Factory for equality tuples. create builds an immutable pair that always stores the smaller ID
 * as the ID and the larger as the canonical, while mutable keeps its arguments as given and allows
 * later changes. Both kinds hash over the two values, and equals accepts any EqualityTuple with
 * matching getters.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * <p>Factory methods for various Equality Tuple implementations</p>
 *
 */
public class EqualityTuples {

	public static EqualityTuple create(final long theIndex1, final long theIndex2) {
		// Example: create(9, 4) and create(4, 9) both give EqualTo(4=>9), so a pair compares equal
		// whichever order its IDs arrive in.
		return theIndex1 > theIndex2 ? new EqualityTupleImpl(theIndex2, theIndex1) : new EqualityTupleImpl(theIndex1, theIndex2);
	}

	public static MutableEqualityTuple mutable(final long theID, final long theCanonical) {
		return new MutableEqualityTupleImpl(theID, theCanonical);
	}

	private static class EqualityTupleImpl implements EqualityTuple {
		protected long mID;
		protected long mCanonical;

		public EqualityTupleImpl(long theID, long theCanonical) {
			mID = theID;
			mCanonical = theCanonical;
		}

		@Override
		public long getID() {
			return mID;
		}

		@Override
		public long getCanonical() {
			return mCanonical;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Standard 31-multiplier fold over both longs, each reduced to 32 bits by xoring its
			// two halves.
			result = prime * result + (int) (mCanonical ^ (mCanonical >>> 32));
			result = prime * result + (int) (mID ^ (mID >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof EqualityTuple)) {
				return false;
			}
			final EqualityTuple other = (EqualityTuple) obj;
			return mCanonical == other.getCanonical() && mID == other.getID();
		}

		@Override
		public String toString() {
			return "EqualTo(" + mID + "=>" + mCanonical + ")";
		}

		@Override
		public String toString(MappingDictionary theDict) {
			// Resolves both IDs through the dictionary for readable output.
			return "EqualTo(" + theDict.getValue(mID) + "=>" + theDict.getValue(mCanonical) + ")";
		}
	}

	private static class MutableEqualityTupleImpl extends EqualityTupleImpl implements MutableEqualityTuple {
		public MutableEqualityTupleImpl(long theID, long theCanonical) {
			super(theID, theCanonical);
		}

		@Override
		public void setID(long theID) {
			mID = theID;
		}

		@Override
		public void setCanonical(long theCanonical) {
			mCanonical = theCanonical;
		}
	}
}
