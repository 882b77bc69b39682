package com.selrobex.drasator.cache;

import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;

/**
 * Defines caching hints.
 */
public class CacheHints {

    //
    // Instances
    //

    public static final CachedDatasetName CACHED_DATASET_NAME = new CachedDatasetName();

    /**
     * if present this query will not be used for cache, in the sense that results of this query are inhibited from
     * being used to answer any other queries.
     */
    public static final Hint<?> CACHED_DATASET_NONE = CACHED_DATASET_NAME.createNone();

    /**
     * Specifies name of the cached dataset to use
     */
    public static final class CachedDatasetName extends RegisteredHint.Abstract<String> {
        public static final String NAME = "cached.dataset.name";
        public static final String NONE = "none";

        public CachedDatasetName() {
            super(NAME, "Specifies name of the cached dataset to use");
        }

        @Override
        public Hint<String> create(final String value) {
            return new BaseHint<>(name(), value);
        }

        /**
         * Package-private. It builds the shared CACHED_DATASET_NONE instance, whose value is the
         * "none" sentinel.
         */
        Hint<String> createNone() {
            return new BaseHint<>(name(), NONE);
        }
    }

    /**
     * True only when the node's dataset-name hint equals "none" exactly. Any other dataset name
     * gives false, and so does a missing value, because equals is called on the constant.
     */
    public static boolean noCachedDatasetHintPresent(final HintNode node) {
        return CachedDatasetName.NONE.equals(Hints.getHintValue(node, CacheHints.CACHED_DATASET_NAME, null));
    }

}
