package com.selrobex.drasator.index;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;

public class IndexUpdateOptions {

    /**
     * The function used to update the index
     */
    public static final Option<IndexUpdateFunction<?>> FUNCTION = Option.create("FUNCTION");

    /**
     * If this is true then the values sent for the update must be sorted otherwise some optimizations can't be carried through.
     */
    public static final Option<Boolean> SORT = Option.create("SORT", false);

    public static final Option<Integer> ESTIMATED_SIZE = Option.create("ESTIMATED_SIZE", 256);

    public static final Option<Integer> BATCH_FLUSH_SIZE = Option.create("BATCH_FLUSH_SIZE", 1024);

    public static final Option<Integer> BATCH_CONCURRENCY = Option.create("BATCH_CONCURRENCY", 0);

    public static final Option<Boolean> SYNC_WAL_WRITES = Option.create("SYNC_WAL_WRITES", true);

    public static final Option<ProgressMonitor> MONITOR = Option.create("MONITOR");

    /**
     * Hint about which operations an update contains. MIXED, the default, is the only value that
     * assumes nothing.
     */
    public enum UpdateType {
        /**
         * there will only be insert operations for every element
         */
        INSERT_ONLY,
        /**
         * there will be a mix of delete/insert or only insert operations
         */
        NO_DELETE,
        /**
         * No assumption is made about the type of operations
         */
        MIXED
    }

    /**
     * A three-state hint to distinguish the type of update operations.
     */
    public static final Option<UpdateType> UPDATE_TYPE = Option.create("UPDATE_TYPE", UpdateType.MIXED);

    /**
     * Get the given function from the given options object.
     *
     * @param theOptions the options object
     * @param <T>        the element type
     * @return the update function
     */
    public static <T> IndexUpdateFunction<T> function(Options theOptions) {
        // Unchecked cast: T must match the element type of the stored function.
        return (IndexUpdateFunction<T>) theOptions.get(FUNCTION);
    }

    /**
     * Create a new options instance using the given function.
     *
     * @param theFunction the update function
     * @return a new option object
     */
    public static Options create(IndexUpdateFunction<?> theFunction) {
        // Only FUNCTION is set. Other options are left unset in the returned object.
        return Options.of(FUNCTION, theFunction);
    }

    /**
     * Create a new option object with the insertion function
     *
     * @return the options object
     * @see IndexUpdateFunctions#insert()
     */
    public static Options insert() {
        return create(IndexUpdateFunctions.insert());
    }

    /**
     * Create a new option object with the deletion function
     *
     * @return the options object
     * @see IndexUpdateFunctions#delete()
     */
    public static Options delete() {
        return create(IndexUpdateFunctions.delete());
    }
}
