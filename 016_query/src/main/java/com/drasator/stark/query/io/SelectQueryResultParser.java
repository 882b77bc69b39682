package com.drasator.stark.query.io;

import com.drasator.stark.query.SelectQueryResultHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Reads SELECT results of a format, handing them to a {@link SelectQueryResultHandler}.
 */
public interface SelectQueryResultParser {

    @Nonnull
    QueryResultFormat format();

    void parse(@Nonnull InputStream theInput, @Nonnull SelectQueryResultHandler theHandler) throws IOException, QueryResultHandlerException;
}
