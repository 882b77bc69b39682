/*
 * Immutable pair of triple counts added and removed by one commit; merge sums two results field by
 * field, and toString turns the pair into readable text.
 */
package com.selrobex.drasator;

public class CommitResult {

	public static final CommitResult EMPTY = new CommitResult(0, 0);

	private final long mAdded;

	private final long mRemoved;

	public CommitResult(long theAdded, long theRemoved) {
		mAdded = theAdded;
		mRemoved = theRemoved;
	}

	public static CommitResult merge(final CommitResult theFirst, final CommitResult theSecond) {
		return new CommitResult(theFirst.getAdded() + theSecond.getAdded(), theFirst.getRemoved() + theSecond.getRemoved());
	}

	public long getAdded() {
		return mAdded;
	}

	public long getRemoved() {
		return mRemoved;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (obj instanceof CommitResult) {
			CommitResult that = (CommitResult) obj;

			return mAdded == that.mAdded && mRemoved == that.mRemoved;
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int aResult = (int) (mAdded ^ (mAdded >>> 32));
		aResult = 31 * aResult + (int) (mRemoved ^ (mRemoved >>> 32));
		return aResult;
	}

	@Override
	public String toString() {
		String aResult = "";
		if (mAdded > 0) {
			aResult += format(mAdded) +"added";

			if (mRemoved > 0) {
				aResult += ", ";
			}
		}

		if (mRemoved > 0) {
			aResult += format(mRemoved) + "removed";
		}

		// With added 1 and removed 3 the text is "1 triple added, 3 triples removed"; when neither
		// count is above zero it falls back to "0 triples updated".
		return (!aResult.isEmpty()) ? aResult : format(0) + "updated";
	}

	private String format(long theValue) {
		// %,d groups digits by the default locale, and the s is dropped only for exactly 1.
		return String.format("%,d triple%s ", theValue, (theValue == 1) ? "" : "s");
	}
}
