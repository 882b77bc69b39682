package com.selrobex.drasator;

/**
 * Provide an aggregation of {@link com.selrobex.drasator.CommitResult} instances.  Note that a single instance might
 * not have all adds <i>and</i> removes.
 *
 */
public class MutableCommitResult {

    private long mAdded;

    private long mRemoved;

    /**
     * Add the commit result to these statistics
     *
     * @param cr the commit result whose counts are added
     */
    public void add(final CommitResult cr) {
        // Counts from each result are summed with no synchronization.
        mAdded += cr.getAdded();
        mRemoved += cr.getRemoved();
    }

    /**
     * Returns a new copy of the current statistics
     *
     * @return a commit result with the aggregated counts
     */
    public CommitResult asCommitResult() {
        return new CommitResult(mAdded, mRemoved);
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
            aResult += format(mRemoved) + "removed";
        }

        // Gives "1 triple added" or "1,234 triples added, 2 triples removed", with grouping from
        // the default locale. It gives "0 triples updated" when neither count is positive.
        return aResult.isEmpty() ? format(0) + "updated" : aResult;
    }

    private String format(final long theValue) {
        return String.format("%,d triple%s ", theValue, theValue == 1L ? "" : "s");
    }
}
