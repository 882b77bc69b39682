package com.drasator.stark.query.io;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.impl.SelectQueryResultImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Parsers of query result formats, and reading of query results. The SPARQL result formats are read through Sesame's
 * query result IO; parsers of other formats can be {@link #register registered}.
 */
public final class QueryResultParsers {

    private static final Map<QueryResultFormat, SelectQueryResultParser> PARSERS = new ConcurrentHashMap<>();

    private QueryResultParsers() {
        throw new AssertionError();
    }

    public static void register(@Nonnull final SelectQueryResultParser theParser) {
        PARSERS.put(theParser.format(), theParser);
    }

    /**
     * The parser of the SELECT results format, if it can be read.
     */
    @Nonnull
    public static Optional<SelectQueryResultParser> forSelectFormat(@Nonnull final QueryResultFormat theFormat) {
        final SelectQueryResultParser aParser = PARSERS.get(theFormat);
        if (aParser != null) {
            return Optional.of(aParser);
        }
        if (theFormat.isSelect() && SesameQueryResultIO.toSesame(theFormat) != null) {
            return Optional.of(SesameQueryResultIO.selectParser(theFormat));
        }
        return Optional.empty();
    }

    @Nonnull
    public static Optional<SelectQueryResultParser> forFormat(@Nonnull final QueryResultFormat theFormat) {
        return forSelectFormat(theFormat);
    }

    /**
     * Read all the solutions of the input.
     */
    @Nonnull
    public static SelectQueryResult readSelect(@Nonnull final InputStream theInput, @Nonnull final QueryResultFormat theFormat) throws IOException {
        final SelectQueryResultParser aParser = forSelectFormat(theFormat)
                                                        .orElseThrow(() -> new IllegalArgumentException("No parser for " + theFormat));
        final List<String> aVariables = new ArrayList<>();
        final List<BindingSet> aSolutions = new ArrayList<>();
        aParser.parse(theInput, new SelectQueryResultHandler() {
            @Override
            public void variables(@Nonnull final List<String> theVariables) {
                aVariables.addAll(theVariables);
            }

            @Override
            public void handle(@Nonnull final BindingSet theBindings) {
                aSolutions.add(theBindings);
            }
        });
        return new SelectQueryResultImpl(aVariables, aSolutions);
    }

    /**
     * Read all the solutions of the file, in the format its name gives.
     */
    @Nonnull
    public static SelectQueryResult readSelect(@Nonnull final Path theFile) throws IOException {
        final QueryResultFormat aFormat = QueryResultFormats.selectFormats().forFile(theFile)
                                                            .orElseThrow(() -> new IllegalArgumentException("Unknown results format of " + theFile));
        try (InputStream aInput = Files.newInputStream(theFile)) {
            return readSelect(aInput, aFormat);
        }
    }

    /**
     * Read the answer of an ASK query.
     */
    public static boolean readBoolean(@Nonnull final InputStream theInput, @Nonnull final QueryResultFormat theFormat) throws IOException {
        if (SesameQueryResultIO.toSesame(theFormat) == null || theFormat.isSelect()) {
            throw new IllegalArgumentException("No parser for " + theFormat);
        }
        return SesameQueryResultIO.parseBoolean(theInput, theFormat);
    }
}
