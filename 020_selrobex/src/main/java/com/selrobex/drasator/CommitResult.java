package com.selrobex.drasator;

/**
 * <p>Class to model the results of commiting a transaction.
 * </p>
 */
public class CommitResult {

	public static final CommitResult EMPTY = new CommitResult(0, 0);

	private final long mAdded;
	private final long mRemoved;

	public CommitResult(long theAdded, long theRemoved) {
		mAdded = theAdded;
		mRemoved = theRemoved;
	}

	/**
	 * Calculate the total result from theFirst and theSecond
	 */
	public static CommitResult merge(CommitResult theFirst, CommitResult theSecond) {
		// Plain long addition, so totals past Long.MAX_VALUE wrap around.
		return new CommitResult(theFirst.getAdded() + theSecond.getAdded(), theFirst.getRemoved() + theSecond.getRemoved());
	}

	/**
	 * Return the number of statements that were added
	 *
	 * @return statements added
	 */
	public long getAdded() {
		return mAdded;
	}

	/**
	 * Return the number of statements that were removed
	 *
	 * @return statements removed
	 */
	public long getRemoved() {
		return mRemoved;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof CommitResult) {
			CommitResult that = (CommitResult) obj;

			return this.mAdded == that.mAdded && this.mRemoved == that.mRemoved;
		}

		return false;
	}

	@Override
	public int hashCode() {
		int result;
		result = (int) (mAdded ^ (mAdded >>> 32));
		result = 31 * result + (int) (mRemoved ^ (mRemoved >>> 32));
		return result;
	}

	@Override
	public String toString() {
		String aResult = "";

		// Counts of zero or less are left out. (3, 2) gives "3 triples added, 2 triples removed",
		// (1, 0) gives "1 triple added" and (0, 0) gives "0 triples updated".
		if (mAdded > 0) {
			aResult += format(mAdded) + "added";
			if (mRemoved > 0) {
				aResult += ", ";
			}
		}

		if (mRemoved > 0) {
			aResult += format(mRemoved) + "removed";
		}

		return (aResult.isEmpty()) ? format(0) + "updated" : aResult;
	}

	private String format(long theValue) {
		// The trailing space separates the noun from the following word. %,d groups thousands
		// according to the default locale.
		return String.format("%,d triple%s ", theValue, (theValue == 1) ? "" : "s");
	}
}
