package com.drasator.stark.query.io;

/**
 * Writes the answer of an ASK query.
 */
public interface BooleanQueryResultWriter extends QueryResultWriter {

    void handle(boolean theValue) throws ResultWritingFailed;
}
