/*
 * Callbacks for walking JSON with a caller-chosen state: object and array callbacks return the
 * child state and handler for the nested level; defaults return null, ignore values and do nothing
 * on finish.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public interface JsonHandler<StateT> {
    default Pair<StateT, JsonHandler<StateT>> handleObject(StateT state, String fieldName) {
        return null;
    }

    default Pair<StateT, JsonHandler<StateT>> handleArray(StateT state, String fieldName) {
        return null;
    }

    default void handleValue(StateT state, String fieldName, JsonToken t, JsonParser parser) {
    }

    default void finish(StateT state) {}
}
