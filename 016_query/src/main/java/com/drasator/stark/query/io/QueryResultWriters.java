package com.drasator.stark.query.io;

import com.selrobex.common.base.Options;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Writers of query result formats, and writing of query results. SPARQL JSON results are written here, the other
 * SPARQL result formats (XML, CSV, TSV, binary) through Sesame's query result IO; other formats by the {@link QueryResultWriterFactory}s found
 * with {@link ServiceLoader} or {@link #register registered}.
 */
public final class QueryResultWriters {

    private static final Map<QueryResultFormat, QueryResultWriterFactory> FACTORIES = new ConcurrentHashMap<>();

    static {
        for (QueryResultWriterFactory aFactory : ServiceLoader.load(QueryResultWriterFactory.class)) {
            FACTORIES.put(aFactory.format(), aFactory);
        }
    }

    private QueryResultWriters() {
        throw new AssertionError();
    }

    public static void register(@Nonnull final QueryResultWriterFactory theFactory) {
        FACTORIES.put(theFactory.format(), theFactory);
    }

    /**
     * A writer of the format to the stream, if the format can be written. SELECT formats give a
     * {@link SelectQueryResultWriter}, ASK formats a {@link BooleanQueryResultWriter}.
     */
    @Nonnull
    public static <T extends QueryResultWriter> Optional<T> to(@Nonnull final OutputStream theStream, @Nonnull final QueryResultFormat theFormat) {
        return to(theStream, theFormat, WriterOptions.defaults());
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    public static <T extends QueryResultWriter> Optional<T> to(@Nonnull final OutputStream theStream, @Nonnull final QueryResultFormat theFormat,
                                                               @Nonnull final Options theOptions) {
        final QueryResultWriterFactory aFactory = FACTORIES.get(theFormat);
        if (aFactory != null) {
            return Optional.of((T) aFactory.create(theStream, theOptions));
        }
        if (theFormat == QueryResultFormats.JSON || theFormat == QueryResultFormats.JSON_BOOLEAN) {
            return Optional.of((T) new JSONQueryResultWriter(theStream, theFormat));
        }
        if (SesameQueryResultIO.toSesame(theFormat) == null) {
            return Optional.empty();
        }
        return Optional.of((T) (theFormat.isSelect()
                                ? SesameQueryResultIO.selectWriter(theFormat, theStream)
                                : SesameQueryResultIO.booleanWriter(theFormat, theStream)));
    }

    /**
     * Write the solutions to the stream in the format, and close the result.
     *
     * @throws IllegalArgumentException if the format cannot be written
     */
    public static void write(@Nonnull final SelectQueryResult theResult, @Nonnull final OutputStream theStream, @Nonnull final QueryResultFormat theFormat) {
        final QueryResultWriter aWriter = QueryResultWriters.<QueryResultWriter>to(theStream, theFormat)
                                                            .orElseThrow(() -> new IllegalArgumentException("No writer for " + theFormat));
        if (!(aWriter instanceof SelectQueryResultWriter)) {
            throw new IllegalArgumentException(theFormat + " is not a format of SELECT results");
        }
        try {
            QueryResults.report(theResult, (SelectQueryResultWriter) aWriter);
        }
        finally {
            theResult.close();
        }
    }

    /**
     * Write the answer to the stream in the format, and close the result.
     */
    public static void write(@Nonnull final BooleanQueryResult theResult, @Nonnull final OutputStream theStream, @Nonnull final QueryResultFormat theFormat) {
        final QueryResultWriter aWriter = QueryResultWriters.<QueryResultWriter>to(theStream, theFormat)
                                                            .orElseThrow(() -> new IllegalArgumentException("No writer for " + theFormat));
        if (!(aWriter instanceof BooleanQueryResultWriter)) {
            throw new IllegalArgumentException(theFormat + " is not a format of ASK results");
        }
        try {
            final boolean aValue = theResult.hasNext() && theResult.next();
            aWriter.start();
            ((BooleanQueryResultWriter) aWriter).handle(aValue);
            aWriter.end();
        }
        finally {
            theResult.close();
        }
    }

    /**
     * Write SELECT or ASK results to the stream in the format.
     */
    public static void write(@Nonnull final QueryResult<?> theResult, @Nonnull final OutputStream theStream, @Nonnull final QueryResultFormat theFormat) {
        if (theResult instanceof SelectQueryResult) {
            write((SelectQueryResult) theResult, theStream, theFormat);
        }
        else if (theResult instanceof BooleanQueryResult) {
            write((BooleanQueryResult) theResult, theStream, theFormat);
        }
        else {
            throw new IllegalArgumentException("Cannot write results of type " + theResult.getClass().getName() + " as " + theFormat);
        }
    }

    /**
     * Write the results to the file in the format.
     */
    public static void write(@Nonnull final QueryResult<?> theResult, @Nonnull final Path theFile, @Nonnull final QueryResultFormat theFormat)
            throws IOException {
        try (OutputStream aStream = Files.newOutputStream(theFile)) {
            write(theResult, aStream, theFormat);
        }
    }
}
