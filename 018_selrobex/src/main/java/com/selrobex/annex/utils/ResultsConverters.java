/*
 * Converts HTTP response bodies between serialization formats. Tuple converters read SPARQL XML
 * query results and stream them out as SPARQL JSON, CSV or TSV, while RDF converters read an
 * RDF/XML graph and rewrite it as JSON-LD, Turtle, N-Triples, TriG, TriX or N-Quads. Each public
 * converter is an anonymous AbstractConverter that calls one of the two helpers with a fixed
 * target format, and CONVERTERS finds them by ExportFormat name. CompatibleConversions records
 * which targets each source can reach, and IncompatibleConversion describes a pair that cannot be
 * converted.
 */
package com.selrobex.annex.utils;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.collect.ImmutableMap;

import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.openrdf.model.Model;
import org.openrdf.query.TupleQueryResultHandler;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

public final class ResultsConverters {

    private ResultsConverters() {
        throw new AssertionError();
    }

    /**
     * Tuple converters expect SPARQL XML query results as input, matching the FROM_SPARQL_XML row
     * below.
     */
    public static final Converter TO_SPARQL_JSON = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertTupleResults(TupleQueryResultFormat.JSON, theInput, theOut);
        }
    };

    public static final Converter TO_CSV = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertTupleResults(TupleQueryResultFormat.CSV, theInput, theOut);
        }
    };

    public static final Converter TO_TSV = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertTupleResults(TupleQueryResultFormat.TSV, theInput, theOut);
        }
    };

    /**
     * RDF converters expect RDF/XML as input, matching the FROM_RDF_XML row below.
     */
    public static final Converter TO_JSON_LD = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.JSONLD, theInput, theOut);
        }
    };

    public static final Converter TO_TURTLE = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.TURTLE, theInput, theOut);
        }
    };

    public static final Converter TO_NTRIPLES = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.NTRIPLES, theInput, theOut);
        }
    };

    public static final Converter TO_TRIG = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.TRIG, theInput, theOut);
        }
    };

    public static final Converter TO_TRIX = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.TRIX, theInput, theOut);
        }
    };

    public static final Converter TO_NQUADS = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.NQUADS, theInput, theOut);
        }
    };

    /**
     * Keyed by ExportFormat.toString(), so CONVERTERS.get("ttl") returns TO_TURTLE. The source
     * formats "rdf-xml" and "sparql-xml" have no entry, so get returns null for them.
     */
    public static final Map<String, Converter> CONVERTERS =
            ImmutableMap.<String, Converter>builder()
                        .put(ExportFormat.SPARQL_JSON.toString(), TO_SPARQL_JSON)
                        .put(ExportFormat.SPARQL_CSV.toString(), TO_CSV)
                        .put(ExportFormat.SPARQL_TSV.toString(), TO_TSV)
                        .put(ExportFormat.JSON_LD.toString(), TO_JSON_LD)
                        .put(ExportFormat.TURTLE.toString(), TO_TURTLE)
                        .put(ExportFormat.NTRIPLE.toString(), TO_NTRIPLES)
                        .put(ExportFormat.TRIG.toString(), TO_TRIG)
                        .put(ExportFormat.TRIX.toString(), TO_TRIX)
                        .put(ExportFormat.NQUADS.toString(), TO_NQUADS)
                        .build();

    /**
     * Shared base that gives each anonymous converter its two parsing helpers; neither helper
     * closes the entity stream or the output stream.
     */
    private static abstract class AbstractConverter implements Converter {

        /**
         * Parses a tuple result (ie SPARQL Query results) into various formats.
         *
         * @param theFormat
         * @param theInput
         * @param theOut
         * @throws Exception
         */
        protected void convertTupleResults(TupleQueryResultFormat theFormat,
                                           HttpEntity theInput,
                                           OutputStream theOut) throws Exception {
            // The writer is a result handler: parseTuple pushes each solution into it as it is
            // read, so rows stream from input to output without being collected first.
            TupleQueryResultHandler aWriter = QueryResultIO.createTupleWriter(theFormat, theOut);

            QueryResultIO.parseTuple(Http.getUnzippedStream(theInput), TupleQueryResultFormat.SPARQL,
                                     aWriter, DrasatorValueFactory.instance());
        }

        /**
         * Given an RDF/XML serialized RDF store, converts it to various formats.
         *
         * @param theFormat a RDFFormat to convert to.
         * @param theInput  a HttpEntity that is an RDF/XML serilized RDF store.
         * @param theOut    an OutputStream to write to.
         * @throws Exception
         */
        protected void convertRdf(RDFFormat theFormat, HttpEntity theInput, OutputStream theOut) throws Exception {
            // Unlike the tuple path, the whole graph is parsed into an in-memory Model before any
            // output is written; the base IRI passed is the empty string.
            Model aModel = Rio.parse(Http.getUnzippedStream(theInput), "", RDFFormat.RDFXML);
            Rio.write(aModel, theOut, theFormat);
        }
    }

    /**
     * Each constant names its source format first and then the targets it converts to. The source
     * is stored in the same set, so FROM_RDF_XML.isCompatible(RDF_XML) is true.
     */
    public enum CompatibleConversions {
        FROM_RDF_XML(ExportFormat.RDF_XML, ExportFormat.JSON_LD, ExportFormat.TURTLE, ExportFormat.NTRIPLE,
                     ExportFormat.NQUADS, ExportFormat.TRIG, ExportFormat.TRIX),
        FROM_SPARQL_XML(ExportFormat.SPARQL_XML, ExportFormat.SPARQL_JSON, ExportFormat.SPARQL_CSV,
                        ExportFormat.SPARQL_TSV);

        public final EnumSet<ExportFormat> COMPATIBLE_FORMATS;
        /**
         * EnumSet.of(first, rest) needs at least one element, and the separate first parameter
         * guarantees that.
         */
        CompatibleConversions(ExportFormat theFirst, ExportFormat... theRest) {
            COMPATIBLE_FORMATS = EnumSet.of(theFirst, theRest);
        }

        public boolean isCompatible(ExportFormat theFormat) {
            return COMPATIBLE_FORMATS.contains(theFormat);
        }
    }

    /**
     * The message uses each format's name, e.g. "Cannot convert from rdf-xml to sparql-csv".
     */
    public static class IncompatibleConversion extends Exception {
        public IncompatibleConversion(ExportFormat from, ExportFormat to) {
            super(String.format("Cannot convert from %s to %s", from, to));
        }
    }

    /**
     * Each implementation shown reads the entity through Http.getUnzippedStream and writes the
     * converted form; it declares Exception, so parse and write failures pass straight to the
     * caller.
     */
    public interface Converter {
        /**
         * Reads the content of the given entity and writes it, converted to this converter's
         * format, to the output stream.
         *
         * @param upstream a {@link HttpEntity} whose content is converted.
         * @param theOut   an {@link java.io.OutputStream} to write the converted content to.
         * @throws Exception
         */
        void convert(final HttpEntity upstream, OutputStream theOut) throws Exception;
    }
}
