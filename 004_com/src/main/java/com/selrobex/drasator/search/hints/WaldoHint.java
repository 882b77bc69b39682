/*
 * Defines three integer-valued query hints that tune how the optimizer orders a full-text search
 * pattern against the other patterns in a query. Each hint is a nested RegisteredHint.Abstract
 * subclass that passes its name and description to the superclass. Each create call turns a string
 * into a BaseHint carrying that name and the parsed integer. A single shared instance of each hint
 * is exposed through the static fields, so callers refer to these fields rather than constructing
 * new ones.
 */
package com.selrobex.drasator.search.hints;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;

public class WaldoHint {

    /**
     * Single shared instances, built once when the class loads, so each hint's name and
     * description are registered through one object.
     */
    public final static WaldoPushSelectiveThreshold WALDO_PUSH_THRESHOLD = new WaldoPushSelectiveThreshold();
    public final static WaldoCardinalityThreshold WALDO_CARDINALITY_THRESHOLD = new WaldoCardinalityThreshold();
    public final static WaldoMaxSubsetSize WALDO_MAX_SUBSET_SIZE = new WaldoMaxSubsetSize();

    public static final class WaldoPushSelectiveThreshold extends RegisteredHint.Abstract<Integer> {

        /**
         * Hint key that create copies into every BaseHint it builds, so parsed hints always carry
         * the same name as the registered hint.
         */
        public static final String NAME = "search.push.threshold";

        public WaldoPushSelectiveThreshold() {
            super(NAME, "Cardinality estimation threshold to detect a non-selective full-text search pattern so that more selective parts of the query can be evaluated first.");
        }

        @Override
        public Hint<Integer> create(String value) throws InvalidHintValue {
            // The inherited parseInteger receives the hint name with the raw string, and a value
            // it rejects surfaces as the declared InvalidHintValue rather than yielding a hint.
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }

    public static final class WaldoCardinalityThreshold extends RegisteredHint.Abstract<Integer> {

        public static final String NAME = "search.cardinality.threshold";

        public WaldoCardinalityThreshold() {
            super(NAME, "Threshold of maximum cardinality of patterns that can be selected by the optimizer to evaluate before a full-text search pattern");
        }

        @Override
        public Hint<Integer> create(String value) throws InvalidHintValue {
            // Same parsing path as the push threshold, differing only in the name attached.
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }

    public static final class WaldoMaxSubsetSize extends RegisteredHint.Abstract<Integer> {

        public static final String NAME = "search.max.subset.size";

        public WaldoMaxSubsetSize() {
            super(NAME, "Maximum number of patterns that can be selected by the optimizer to evaluate before a full-text search pattern");
        }

        @Override
        public Hint<Integer> create(String value) throws InvalidHintValue {
            // Same parsing path again; only the name distinguishes this hint's value.
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }
}
