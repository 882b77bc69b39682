package com.selrobex.drasator;

/**
 * <p>Represents the output of a commit, encapsulating details about
 * the results of the commit. </p>
 *
 */
public class CommitResult {

    private final long mAdded;

    private final long mRemoved;

    /**
     * Create a new {@link CommitResult} with the provided values.
     *
     * @param theAdded   the number of added triples
     * @param theRemoved the number of removed triples
     */
    public CommitResult(long theAdded, long theRemoved) {
        mAdded = theAdded;
        mRemoved = theRemoved;
    }


    /**
     * <p>Returns the number of added triples.</p>
     *
     * @return the number of added triples
     */
    public long getAdded() {
        return mAdded;
    }

    /**
     * <p>Returns the number of removed triples.</p>
     *
     * @return the number of removed triples
     */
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

            return mAdded == that.mAdded &&
                   mRemoved == that.mRemoved;
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit count into 32 bits the same way Long.hashCode does, then combines the
        // two with the 31 multiplier.
        int aResult = (int) (mAdded ^ (mAdded >>> 32));
        aResult = 31 * aResult + (int) (mRemoved ^ (mRemoved >>> 32));
        return aResult;
    }

    @Override
    public String toString() {
        String aResult = "";
        // Counts that are zero or negative are left out. For example, 1 added and 2 removed gives
        // "1 triple added, 2 triples removed".
        if (mAdded > 0) {
            aResult += format(mAdded) + "added";
            if (mRemoved > 0) {
                aResult += ", ";
            }
        }

        if (mRemoved > 0) {
            aResult += format(mRemoved) + "removed";
        }

        // When neither count is positive, the text is "0 triples updated".
        return !aResult.isEmpty() ? aResult : format(0) + "updated";
    }

    private String format(long theValue) {
        // Groups thousands with the locale separator and ends with a space before the verb.
        // "triple" is singular only for exactly 1.
        return String.format("%,d triple%s ", theValue, theValue == 1 ? "" : "s");
    }
}
