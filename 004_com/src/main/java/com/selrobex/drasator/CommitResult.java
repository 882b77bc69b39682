/*
 * Immutable pair of counts for the triples added and removed by a commit, with value equality over
 * both counts and a readable summary from toString. EMPTY holds zero for both.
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
			final CommitResult that = (CommitResult)obj;
			return mAdded == that.mAdded && mRemoved == that.mRemoved;
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Folds each 64-bit count into 32 bits by XOR-ing its high and low halves, then combines
		// the two with the usual multiplier 31, so equal results always hash alike.
		int aResult = (int)(mAdded ^ (mAdded >>> 32));
		aResult = 31 * aResult + (int)(mRemoved ^ (mRemoved >>> 32));
		return aResult;
	}

	@Override
	public String toString() {
		String aResult = "";
		if (mAdded > 0) {
			aResult += format(mAdded) + "added";
			if (mRemoved > 0) {
				aResult += ", ";
			}
		}
		if (mRemoved > 0) {
			aResult += format(mRemoved) +"removed";
		}

		// When neither count is positive, as for EMPTY, the summary is "0 triples updated "; with
		// 1200 added and 1 removed it reads "1,200 triples added, 1 triple removed".
		return aResult.isEmpty() ? format(0) + "updated" : aResult;
	}

	private String format(final long theValue) {
		// The plural "s" is dropped only for exactly 1, and the trailing space separates the count
		// from the word toString appends.
		return String.format("%,d triple%s ", theValue, theValue == 1 ? "" : "s");
	}
}
