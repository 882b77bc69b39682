package com.drasator.stark.query.io;

import com.drasator.stark.query.SelectQueryResultHandler;

/**
 * Writes the solutions of a SELECT query.
 */
public interface SelectQueryResultWriter extends QueryResultWriter, SelectQueryResultHandler {

    @Override
    void start() throws ResultWritingFailed;

    @Override
    void end() throws ResultWritingFailed;
}
