package com.selrobex.drasator.index;

/**
 * Utility class to contain base {@link IndexUpdateFunction}'s
 */
public class IndexUpdateFunctions {
    /**
     * Function that just keeps the original object, only inserting if nothing is there.
     */
    private static final IndexUpdateFunction<Object> INSERT_FUNCTION = new IndexUpdateFunction<Object>() {
        @Override
        public final Object apply(Object theOld, Object theNew) {
            // An existing non-null value always wins, even if the new one differs.
            return theOld == null ? theNew : theOld;
        }
    };
    /**
     * Updates which don't have a meaningful object corresponding to the new element we are merging into the index are often
     * called deletions.  This function returns null so it never shows up in the index.
     */
    private static final IndexUpdateFunction<Object> DELETE_FUNCTION = new IndexUpdateFunction<Object>() {
        @Override
        public final Object apply(Object theOld, Object theNew) {
            // Both arguments are ignored. A null result removes the entry, and an absent entry
            // stays absent.
            return null;
        }
    };
    /**
     * Function that replaces existing values with new ones, without adding absent values.
     */
    private static final IndexUpdateFunction<Object> REPLACE_FUNCTION = new IndexUpdateFunction<Object>() {
        @Override
        public final Object apply(Object theOld, Object theNew) {
            // Absent values stay absent, since null old gives null.
            return theOld == null ? null : theNew;
        }
    };
    /**
     * Function that can adjust the context counts.
     */
    private static final IndexUpdateFunction<ContextCount> CONTEXT_UPDATE_FUNC = new IndexUpdateFunction<ContextCount>() {
        @Override
        public ContextCount apply(ContextCount theOldCount, ContextCount theNewCount) {
            // The first count is stored as given. Later counts are deltas added to it.
            if (theOldCount == null) {
                return theNewCount;
            }

            long aNewCount = theOldCount.getCount() + theNewCount.getCount();
            // A sum of exactly 0 removes the entry, e.g. 5 + (-5). Negative sums are kept. The
            // context always comes from the old count.
            return aNewCount == 0 ? null : ContextCounts.create(aNewCount, theOldCount.getContext());
        }
    };
    /**
     * Function that can adjust the pair counts.
     */
    private static final IndexUpdateFunction<BinaryCount> BINARY_UPDATE_FUNC = new IndexUpdateFunction<BinaryCount>() {
        @Override
        public BinaryCount apply(BinaryCount theOldCount, BinaryCount theNewCount) {
            if (theOldCount == null) {
                return theNewCount;
            }

            long aNewCount = theOldCount.getCount() + theNewCount.getCount();
            // X, Y and context come from the old count. The new count contributes only its number,
            // and a sum of 0 removes the entry.
            return aNewCount == 0 ? null : BinaryCounts.create(theOldCount.getX(), theOldCount.getY(), aNewCount, theOldCount.getContext());
        }
    };
    /**
     * Function that can adjust unary counts.
     */
    private static final IndexUpdateFunction<UnaryCount> UNARY_UPDATE_FUNC = new IndexUpdateFunction<UnaryCount>() {
        @Override
        public UnaryCount apply(UnaryCount theOldCount, UnaryCount theNewCount) {
            if (theOldCount == null) {
                return theNewCount;
            }

            long aNewCount = theOldCount.getCount() + theNewCount.getCount();
            // X and context come from the old count. A sum of 0 removes the entry.
            return aNewCount == 0 ? null : UnaryCounts.create(theOldCount.getX(), aNewCount, theOldCount.getContext());
        }
    };

    /**
     * Get the insertion function, which does not overwrite an existing value.  Use with {@code @IndexUpdateOptions#create(IndexUpdateFunction<?>)}.
     *
     * @param <T> the type of the values in the index
     * @return a function for inserting values in to an index
     */
    public static <T> IndexUpdateFunction<T> insert() {
        // The unchecked cast holds because this function never inspects its elements.
        return (IndexUpdateFunction<T>) INSERT_FUNCTION;
    }

    /**
     * Get the deletion function, which removes an existing value. Use with {@code @IndexUpdateOptions#create(IndexUpdateFunction<?>)}.
     *
     * @param <T> the type of the values in the index
     * @return a function for deleting values in to an index
     */
    public static <T> IndexUpdateFunction<T> delete() {
        return (IndexUpdateFunction<T>) DELETE_FUNCTION;
    }

    /**
     * Get the replacement function which overwrites an existing value, but does not add a non-existent value.
     *
     * @param <T> the type of the values in the index
     * @return a function for replacing values in to an index
     */
    public static <T> IndexUpdateFunction<T> replace() {
        return (IndexUpdateFunction<T>) REPLACE_FUNCTION;
    }

    /**
     * Get the function for updating context counts in an index.
     * @return an update function for updating context counts
     */
    public static IndexUpdateFunction<ContextCount> contextUpdate() {
        return CONTEXT_UPDATE_FUNC;
    }

    /**
     * Get the function for updating pair counts in an index.
     *
     * @return an update function for updating pair counts
     */
    public static IndexUpdateFunction<BinaryCount> binaryUpdate() {
        return BINARY_UPDATE_FUNC;
    }

    /**
     * Get the function for updating unary counts in an index.
     *
     * @return an update function for updating unary counts
     */
    public static IndexUpdateFunction<UnaryCount> unaryUpdate() {
        return UNARY_UPDATE_FUNC;
    }
}
