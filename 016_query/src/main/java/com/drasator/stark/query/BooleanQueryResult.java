package com.drasator.stark.query;

/**
 * The answer of an ASK query: a single boolean.
 */
public interface BooleanQueryResult extends QueryResult<Boolean> {
}
