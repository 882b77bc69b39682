package com.selrobex.drasator.reasoning.equality;

import com.google.common.primitives.Longs;

import java.util.Comparator;

/**
 * A set of comparators for {@link EqualityTuple} instances.
 */
public enum EqualityTupleComparator implements Comparator<EqualityTuple> {
	/**
	 * Compare only on the {@link EqualityTuple#getID()}.
	 */
	ID_ONLY {
		// Tuples with the same ID but different canonicals compare equal, so a skip target needs
		// only its ID.
		@Override
		public int compare(EqualityTuple t1, EqualityTuple t2) {
			return Longs.compare(t1.getID(), t2.getID());
		}
	},

	/**
	 * Compare first on the {@link EqualityTuple#getID()}, and then on {@link EqualityTuple#getCanonical()}.
	 */
	ID_FIRST {
		@Override
		public int compare(EqualityTuple t1, EqualityTuple t2) {
			int aCmp = Longs.compare(t1.getID(), t2.getID());

			if (aCmp == 0) {
				aCmp = Longs.compare(t1.getCanonical(), t2.getCanonical());
			}

			return aCmp;
		}
	},

	/**
	 * Compare first on the {@link EqualityTuple#getCanonical()}, and then on {@link EqualityTuple#getID()}.
	 */
	CANONICAL_FIRST {
		// Groups every ID mapped to one canonical together. For example, (7→3), (2→3) and (1→5)
		// order as (2→3), (7→3), (1→5).
		@Override
		public int compare(EqualityTuple t1, EqualityTuple t2) {
			int aCmp = Longs.compare(t1.getCanonical(), t2.getCanonical());

			if (aCmp == 0) {
				aCmp = Longs.compare(t1.getID(), t2.getID());
			}

			return aCmp;
		}
	}
}
