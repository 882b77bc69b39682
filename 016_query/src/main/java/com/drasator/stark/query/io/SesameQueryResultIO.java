/*
 * Bridges this library's SPARQL result formats to Sesame's query result IO.
 * toSesame(QueryResultFormat) maps each supported format to a Sesame tuple or boolean format, or
 * to null. The writer, parser and parseBoolean factories cast that mapping, so each must be given
 * a format of the matching kind. Solutions cross the edge through the two binding-set converters,
 * which convert each value with SesameValues. Sesame's checked handler exceptions come back as
 * this library's unchecked ones: through wrap for writers, and in catch blocks for parsing.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.Value;
import com.drasator.stark.io.SesameValues;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.impl.MapBindingSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nonnull;

import org.openrdf.query.QueryResultHandler;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.QueryResultParseException;

/**
 * Reading and writing of the SPARQL result formats handed on to Sesame's query result IO, with values converted at
 * the edge.
 */
final class SesameQueryResultIO {

    /**
     * Throws even when reached by reflection, so no instance exists and every member is used
     * statically.
     */
    private SesameQueryResultIO() {
        throw new AssertionError();
    }

    /**
     * Matches by identity against the QueryResultFormats constants, so a format object that is not
     * one of them maps to null. QueryResultWriters reads null as not writable. SELECT formats map
     * to Sesame tuple formats and ASK formats to boolean formats.
     */
    static org.openrdf.query.resultio.QueryResultFormat toSesame(final QueryResultFormat theFormat) {
        if (theFormat == QueryResultFormats.XML) {
            return org.openrdf.query.resultio.TupleQueryResultFormat.SPARQL;
        }
        if (theFormat == QueryResultFormats.JSON) {
            return org.openrdf.query.resultio.TupleQueryResultFormat.JSON;
        }
        if (theFormat == QueryResultFormats.CSV) {
            return org.openrdf.query.resultio.TupleQueryResultFormat.CSV;
        }
        if (theFormat == QueryResultFormats.TSV) {
            return org.openrdf.query.resultio.TupleQueryResultFormat.TSV;
        }
        if (theFormat == QueryResultFormats.BINARY) {
            return org.openrdf.query.resultio.TupleQueryResultFormat.BINARY;
        }
        if (theFormat == QueryResultFormats.XML_BOOLEAN) {
            return org.openrdf.query.resultio.BooleanQueryResultFormat.SPARQL;
        }
        if (theFormat == QueryResultFormats.JSON_BOOLEAN) {
            return org.openrdf.query.resultio.BooleanQueryResultFormat.JSON;
        }
        if (theFormat == QueryResultFormats.TEXT_BOOLEAN) {
            return org.openrdf.query.resultio.BooleanQueryResultFormat.TEXT;
        }
        return null;
    }

    /**
     * Copies each binding into a Sesame map binding set sized to the binding count, converting
     * only the value and keeping the name.
     */
    static org.openrdf.query.BindingSet toSesame(final BindingSet theBindings) {
        final org.openrdf.query.impl.MapBindingSet aResult = new org.openrdf.query.impl.MapBindingSet(theBindings.size());
        for (Binding aBinding : theBindings) {
            aResult.addBinding(aBinding.name(), SesameValues.toSesame(aBinding.value()));
        }
        return aResult;
    }

    /**
     * Bindings whose value SesameValues turns into null are left out, so a Sesame set of three
     * bindings with one such value gives a set of two.
     */
    static BindingSet fromSesame(final org.openrdf.query.BindingSet theBindings) {
        final MapBindingSet aResult = new MapBindingSet(theBindings.size());
        for (org.openrdf.query.Binding aBinding : theBindings) {
            final Value aValue = SesameValues.fromSesame(aBinding.getValue());
            if (aValue != null) {
                aResult.add(aBinding.getName(), aValue);
            }
        }
        return aResult;
    }

    /**
     * The Sesame writer is made here, on the stream, when the wrapper is made, and the cast holds
     * only for SELECT formats.
     */
    static SelectQueryResultWriter selectWriter(final QueryResultFormat theFormat, final OutputStream theStream) {
        final org.openrdf.query.resultio.TupleQueryResultWriter aWriter = QueryResultIO.createTupleWriter((org.openrdf.query.resultio.TupleQueryResultFormat) toSesame(theFormat), theStream);
        return new SelectQueryResultWriter() {
            // Tells end whether Sesame's result was already started with a variable list.
            private boolean mStarted = false;

            @Nonnull
            @Override
            public QueryResultFormat format() {
                return theFormat;
            }

            // Empty because Sesame's result begins with the variable list, which arrives later
            // through variables.
            @Override
            public void start() {
            }

            @Override
            public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
                wrap(() -> aWriter.handleNamespace(thePrefix, theIRI));
            }

            @Override
            public void links(@Nonnull final List<String> theLinks) {
                wrap(() -> aWriter.handleLinks(theLinks));
            }

            @Override
            public void variables(@Nonnull final List<String> theVariables) {
                // Set before the Sesame call, so even if that call fails end will not write a
                // second header.
                mStarted = true;
                wrap(() -> aWriter.startQueryResult(theVariables));
            }

            @Override
            public void handle(@Nonnull final BindingSet theBindings) {
                wrap(() -> aWriter.handleSolution(toSesame(theBindings)));
            }

            @Override
            public void end() {
                // A result that never called variables still gets an empty variable list, so
                // Sesame sees a start before every end.
                if (!mStarted) {
                    variables(java.util.Collections.emptyList());
                }
                wrap(aWriter::endQueryResult);
            }
        };
    }

    static BooleanQueryResultWriter booleanWriter(final QueryResultFormat theFormat, final OutputStream theStream) {
        // Made eagerly like the SELECT writer; the cast holds only for ASK formats.
        final org.openrdf.query.resultio.BooleanQueryResultWriter aWriter = QueryResultIO.createBooleanWriter((org.openrdf.query.resultio.BooleanQueryResultFormat) toSesame(theFormat), theStream);
        return new BooleanQueryResultWriter() {
            @Nonnull
            @Override
            public QueryResultFormat format() {
                return theFormat;
            }

            // Empty, like end, because Sesame writes the whole answer in the single handleBoolean
            // call.
            @Override
            public void start() {
            }

            @Override
            public void end() {
            }

            @Override
            public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
                wrap(() -> aWriter.handleNamespace(thePrefix, theIRI));
            }

            @Override
            public void handle(final boolean theValue) {
                wrap(() -> aWriter.handleBoolean(theValue));
            }
        };
    }

    static SelectQueryResultParser selectParser(final QueryResultFormat theFormat) {
        return new SelectQueryResultParser() {
            @Nonnull
            @Override
            public QueryResultFormat format() {
                return theFormat;
            }

            @Override
            public void parse(@Nonnull final InputStream theInput, @Nonnull final SelectQueryResultHandler theHandler) throws IOException {
                // A new Sesame parser is made for each parse call, with a handler that forwards
                // every event to theHandler.
                final org.openrdf.query.resultio.TupleQueryResultParser aParser = QueryResultIO.createTupleParser((org.openrdf.query.resultio.TupleQueryResultFormat) toSesame(theFormat));
                aParser.setQueryResultHandler(new QueryResultHandler() {
                    @Override
                    public void handleBoolean(final boolean theValue) {
                        // A boolean in the input means it held ASK results; if Sesame carries this
                        // exception out as the cause, the catch blocks below rethrow it unchanged.
                        throw new QueryResultHandlerException("Expected SELECT results, found a boolean");
                    }

                    @Override
                    public void handleLinks(final List<String> theLinks) {
                        theHandler.links(theLinks);
                    }

                    @Override
                    public void startQueryResult(final List<String> theVariables) {
                        // Sesame has no separate start event, so start and then variables are sent
                        // together when the variable list arrives.
                        theHandler.start();
                        theHandler.variables(theVariables);
                    }

                    @Override
                    public void endQueryResult() {
                        theHandler.end();
                    }

                    @Override
                    public void handleSolution(final org.openrdf.query.BindingSet theBindings) {
                        theHandler.handle(fromSesame(theBindings));
                    }
                });
                try {
                    aParser.parseQueryResult(theInput);
                }
                catch (QueryResultParseException e) {
                    // Malformed input becomes this library's handler exception, keeping Sesame's
                    // message.
                    throw new QueryResultHandlerException(e.getMessage(), e);
                }
                catch (TupleQueryResultHandlerException e) {
                    // A runtime exception thrown by theHandler and carried as the cause is
                    // rethrown as it is; any other cause is wrapped.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new QueryResultHandlerException(e);
                }
                catch (org.openrdf.query.QueryResultHandlerException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new QueryResultHandlerException(e);
                }
            }
        };
    }

    /**
     * Reads the whole ASK answer in one Sesame call. The format must map to a Sesame boolean
     * format. Parse errors become this library's handler exception, while IO failures pass
     * through.
     */
    static boolean parseBoolean(final InputStream theInput, final QueryResultFormat theFormat) throws IOException {
        try {
            return QueryResultIO.parseBoolean(theInput, (org.openrdf.query.resultio.BooleanQueryResultFormat) toSesame(theFormat));
        }
        catch (QueryResultParseException e) {
            throw new QueryResultHandlerException(e.getMessage(), e);
        }
    }

    /**
     * Like Runnable, but it may throw Sesame's checked handler exception, so the writer methods
     * can pass Sesame calls as lambdas.
     */
    private interface SesameCall {
        void run() throws org.openrdf.query.QueryResultHandlerException;
    }

    /**
     * Runs one Sesame call and rethrows its handler exception as ResultWritingFailed, keeping
     * message and cause. That exception is thrown without a throws clause, so it is unchecked.
     */
    private static void wrap(final SesameCall theCall) {
        try {
            theCall.run();
        }
        catch (org.openrdf.query.QueryResultHandlerException e) {
            throw new ResultWritingFailed(e.getMessage(), e);
        }
    }
}
