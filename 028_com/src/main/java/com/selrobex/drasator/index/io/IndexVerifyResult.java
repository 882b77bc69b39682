package com.selrobex.drasator.index.io;

import com.selrobex.drasator.index.IndexOrder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;

/**
 * <p>The results from an index verification.</p>
 *
 */
public final class IndexVerifyResult {

	/**
	 * The repairability capabilities of a database.
	 */
	public enum Repairability {
		/**
		 * No need to repair the database.
		 */
		NOT_NEEDED,
		/**
		 * Repair both the ternary index and dictionary.
		 */
		FULL,
		/**
		 * Repair only the dictionary.
		 */
		PARTIAL,
		/**
		 * The dictionary and ternary index cannot be repaired.
		 */
		NOT_POSSIBLE
	}

    /**
     * The persistent name of the resource
     */
    private final String mName;

    /**
     * The count and hash value for each order index
     */
    private final Map<IndexOrder, IndexChecksum> mIndexHashes;


    /**
     * The dictionary terms are consistent with the mapping entries.
     */
    private final boolean mDictConsistent;

    /**
     * The dictionary is complete and includes entries for all terms referenced by quads in any propagated ternary
     * index. Note that the dictionary can be complete even if it has extra entries for terms no longer
     * referenced by any propagated index, also known as dangling entries.
     */
    private final boolean mDictComplete;

    /**
     * Statistics are valid and consistent.
     */
    private final boolean mStatsValid;

    /**
     * The database ternary index is valid and can support repairing the dictionary
     */
    private final boolean mIndexValid;

    /**
     * Determines what repair operations can be done.
     */
    private final Repairability mRepairability;

    /**
     * The index order to use for dictionary repair, if there is one.
     */
    private final Optional<IndexOrder> mIndexOrder;

    /**
     * Create a new verify result
     *
     * @param theName          the name of the resource
     * @param theIndexHashes   hashes for each index order
     * @param theDictConsistent true if the dictionary is consistent
     * @param theDictComplete   true if the dictionary is complete
     * @param theStatsValid   true if the statistics are valid and consistent
     */
    IndexVerifyResult(final String theName, final Map<IndexOrder, IndexChecksum> theIndexHashes, final boolean theDictConsistent, final boolean theDictComplete, final boolean theStatsValid) {
        // The copy is immutable and iterates in IndexOrder declaration order, which fixes the
        // order used in toString and getFirst.
        mIndexHashes = Maps.immutableEnumMap(theIndexHashes);
        mName = theName;

        mDictConsistent = theDictConsistent;
        mDictComplete = theDictComplete;
        mStatsValid = theStatsValid;

        // Find any index that has a valid (not -1) checksum for repair purposes
        mIndexOrder = Stream
            .of(IndexOrder.values())
            .filter(IndexOrder::isTernary)
            .filter(theOrder -> theIndexHashes.getOrDefault(theOrder, new IndexChecksum(-1, -1)).getCount() >= 0)
            .findFirst();

        // Check that the indexes are valid. I.e., the quad count and order hashes are equal for each index
        mIndexValid = isIndexValid(theIndexHashes);

        // Set the best type of repair possible
        mRepairability = mIndexValid ? mDictComplete ? mDictConsistent ? Repairability.NOT_NEEDED : Repairability.FULL : Repairability.PARTIAL : mIndexOrder.isPresent() ? Repairability.PARTIAL : Repairability.NOT_POSSIBLE;
    }

    /**
     * Every entry must have the same non-negative count as the repair order; hashes are compared
     * only for ternary orders. For example, SPO and POS both count=10 hash=a7, plus a non-ternary
     * order with count=10 and any hash, is valid. With an empty map there is no repair order, so
     * the result is false.
     */
    private boolean isIndexValid(final Map<IndexOrder, IndexChecksum> theIndexHashes) {
        if (!mIndexOrder.isPresent()) {
            return false;
        }

        final IndexChecksum aChecksum = theIndexHashes.get(mIndexOrder.get());
        for (Map.Entry<IndexOrder, IndexChecksum> aEntry : theIndexHashes.entrySet()) {
            IndexOrder aOrder = aEntry.getKey();
            IndexChecksum aOrderChecksum = aEntry.getValue();
            if (aOrderChecksum.count < 0 ||
                aOrderChecksum.count != aChecksum.count ||
                (aOrder.isTernary() && aOrderChecksum.hash != aChecksum.hash)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return the non-null count and hash code for each index order
     */
    public Map<IndexOrder, IndexChecksum> getIndexHashes() {
        return mIndexHashes;
    }

    /**
     * Returns {@code true} if the indexes are internally consistent.
     */
    public boolean isIndexValid() {
        return mIndexValid;
    }

    /**
     * Returns {@code true} if the dictionary is consistent and complete.
     */
    public boolean isDictionaryValid() {
        return mDictConsistent && mDictComplete;
    }


    /**
     * Returns {@code true} if the dictionary terms are internally consistent.
     */
    public boolean isDictionaryConsistent() {
        return mDictConsistent;
    }

    /**
     * Returns {@code true} if dictionary is complete and includes entries for all terms referenced by quads
     * in any propagated ternary index.
     * 
     * Note that a dictionary is valid if it is complete but has extra entries for terms contained in quads
     * no longer referenced by any propagated index, also known as dangling entries.
     */
    public boolean isDictionaryComplete() {
        return mDictComplete;
    }

    /**
     * Returns {@code true} if the statistics are valid and consistent.
     */
    public boolean isStatisticsValid() {
        return mStatsValid;
    }

    /**
     * Statistics validity is not part of this result.
     */
    public boolean isValid() {
        return isIndexValid() && isDictionaryValid();
    }

    /**
     * Return the recommendation for repair.
     */
    public Repairability getRepairability() {
        return mRepairability;
    }

    /**
     * Return the recommended index to use for dictionary repair.
     */
    public Optional<IndexOrder> getRepairIndex() {
        return mIndexOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals: the name and the three flags. Hashes and repairability
        // are ignored.
        return Objects.hash(mName, mDictConsistent, mDictComplete, mStatsValid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object theObject) {
        if (theObject == null) {
            return false;
        }
        if (theObject == this) {
            return true;
        }
        if (theObject instanceof IndexVerifyResult) {
            final IndexVerifyResult aResult = (IndexVerifyResult) theObject;
            return mDictConsistent == aResult.mDictConsistent &&
                   mDictComplete == aResult.mDictComplete &&
                   mStatsValid == aResult.mStatsValid &&
                   mName.equals(aResult.mName);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("Database %s is%s valid%n", mName, isValid() ? "" : " not"));
        sb.append("Index: ");
        if (isIndexValid()) {
            // When valid, all counts agree and the ternary hashes match, so the first entry in
            // enum order stands for all of them.
            sb.append(formatChecksum(true, Iterables.getFirst(mIndexHashes.values(), null)));
            sb.append(System.lineSeparator());
        } else {
            sb.append(System.lineSeparator());
            for (Map.Entry<IndexOrder, IndexChecksum> aEntry : mIndexHashes.entrySet()) {
                IndexOrder aOrder = aEntry.getKey();
                IndexChecksum aOrderChecksum = aEntry.getValue();
                sb.append(String.format("%-7s: %s%n", aOrder, aOrderChecksum));
            }
        }

        // Complete and consistent gives Valid, complete only gives Inconsistent, consistent only
        // gives Incomplete, neither gives Invalid.
        final String aDictionaryState = isDictionaryComplete() ? isDictionaryConsistent() ? "Valid" : "Inconsistent":
                                        isDictionaryConsistent() ? "Incomplete" : "Invalid";

        sb.append(String.format("Dictionary: %s%n", aDictionaryState));

        // get() is only reached when the index is valid, and a valid index implies a repair order
        // is present.
        final String aRepairIndex = isIndexValid() ? "using the " + mIndexOrder.get() + " index order." : ". See the report above to choose an index order.";
        String aMsg = "";
        switch (getRepairability()) {
            case NOT_NEEDED:
                aMsg = "The database does not need to be repaired.";
                break;
            case FULL:
                aMsg = "The database can be repaired fully " + aRepairIndex;
                break;
            case PARTIAL:
                aMsg = "The database can be repaired partially " + aRepairIndex;
                break;
            case NOT_POSSIBLE:
                aMsg = "The database can not be repaired.";
                break;
            default:
                // Only reachable if a new Repairability constant is added without a case here.
                throw new AssertionError();
        }
        sb.append(aMsg);
        return sb.toString();
    }

    private String formatChecksum(final boolean valid, final IndexChecksum checksum) {
        return String.format("%s %s", BooleanUtils.toString(valid, "Valid","Invalid"), checksum);
    }

    /**
     * Checksum for each index
     */
    public static class IndexChecksum {

        /**
         * The number of entries in the index
         */
        private final long count;

        /**
         * A hash-code for the content of an index, used to determine if two indexes have identical content.
         */
        private final long hash;

        public IndexChecksum(final long count, final long hash) {
            this.count = count;
            this.hash = hash;
        }

        public long getCount() {
            return count;
        }

        public long getHash() {
            return hash;
        }

        @Override
        public String toString() {
            // The count is printed with grouping separators, e.g. 1234567 becomes 1,234,567. The
            // hash is printed as unsigned hex.
            return String.format("Count=%,d Hash=%s", count, Long.toHexString(hash));
        }
    }

}
