package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.virtual.vega.ParsedFileToRdfStream;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.drasator.stark.io.RDFHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a JSON source into RDF statements through a single JSON datasource mapping.
 */
public class JsonToStatementSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonToStatementSource.class);

    /**
     * Return a statement source that produces data from the given JSON source and parse using the provided mappings.
     * @param mappings the mappings to use to parse the source
     * @param filePath the path to a JSON file
     * @return a statement source produced the data from the JSON source
     * @see QueryParserImpl#parseDatasourceMappings(String, String)
     */
    public static StatementSource from(String mappings, Path filePath) {
        // The parser is built through a supplier. An IOException is rethrown unchecked as
        // DrasatorException.
        return from(parseMappings(mappings),
                    () -> {
                        try {
                            return JacksonConfig.JSON_FACTORY.createParser(filePath.toFile());
                        } catch (IOException e) {
                            throw new DrasatorException(e);
                        }
                    });
    }

    /**
     * Return a statement source that produces data from the given JSON source and parse using the provided mappings.
     * @param mappings the mappings to use to parse the source
     * @param data the input stream containing the JSON data
     * @return a statement source produced the data from the JSON source
     * @see QueryParserImpl#parseDatasourceMappings(String, String)
     */
    public static StatementSource from(String mappings, InputStream data) {
        return from(parseMappings(mappings),
                    () -> {
                        try {
                            return JacksonConfig.JSON_FACTORY.createParser(data);
                        } catch (IOException e) {
                            throw new DrasatorException(e);
                        }
                    });
    }

    /**
     * Parse the given mapping string and return the mapping. We expect exactly one mapping, or an exception will
     * be thrown. This constraint exists merely to simplify import operations.
     * @param mappings the mapping string
     * @return the parsed mapping
     */
    @VisibleForTesting
    static DatasourceMapping parseMappings(String mappings) {
        QueryParserImpl parser = new QueryParserImpl();
        List<DatasourceMapping> datasourceMappings = parser.parseDatasourceMappings(mappings, "tag:drasator:api:")
                .second();
        // Zero mappings fail this check as well, not only several.
        Preconditions.checkArgument(datasourceMappings.size() == 1, "Multiple mappings prohibited for import");
        DatasourceMapping m = datasourceMappings.get(0);
        // A mapping with any other source model fails with IllegalStateException, not
        // IllegalArgumentException.
        Preconditions.checkState(m.getSourceModel() == DatasourceMapping.Model.JSON, "JSON data model required for JSON import");
        // The guard skips sorting and string building when debug output is off.
        if (LOGGER.isDebugEnabled()) {
            m.getVarInfo()
             .getAllVars()
             .stream()
             .sorted()
             .forEach(v -> LOGGER.debug("" + v + " -> " + m.getVarInfo().getName(v)));
        }
        return m;
    }


    public static StatementSource from(DatasourceMapping m, Supplier<JsonParser> parserSupplier) {
        // The supplier is called right away, so the file or stream is opened here, not when
        // statements are first read.
        JsonParser parser = parserSupplier.get();

        // Closes the parser if it is still open
        Closeable closeable = () -> {
            // The guard lets the source close a parser that the traversal has already closed.
            if (!parser.isClosed()) {
                parser.close();
            }
        };

        return new StatementSources.RDFStreamStatementSource(new JsonToRdfStream(parser, JsonDataMapping.from(m)), closeable);
    }

    private static class JsonToRdfStream extends ParsedFileToRdfStream {
        private final JsonParser mJsonParser;

        private JsonToRdfStream(JsonParser jsonParser, JsonDataMapping mapping) {
            super(parseAndEmit(jsonParser, mapping));
            mJsonParser = jsonParser;
        }

        /**
         * Each top-level JSON object gets a new handler and a new generator. The generator uses
         * its own copy() of the dependency graph and an empty root BindingsNode, so no bindings
         * carry over from one object to the next.
         */
        private static Consumer<RDFHandler> parseAndEmit(JsonParser jsonParser, JsonDataMapping mapping) {
            return handler -> {
                // The supplier arguments are evaluated left to right. The state is taken before
                // the handler for each root object.
                JsonTraversal.visitObjectSequence(
                        jsonParser,
                        // Produces handlers for individual Json objects
                        () -> new BindingJsonHandler(),
                        () -> {
                            // Visitor that compiles binding data and emits triples
                            PathBindingStatementGenerator pathBinder = new PathBindingStatementGenerator(
                                    mapping.getPathBindingSpec(),
                                    mapping.getVarDepGraph().copy(),
                                    new BindingsNode(null, null),
                                    handler::handle);
                            // Will be root level bindings for each object
                            pathBinder.satisfyNoArgExprs(mapping.getPathBindingSpec().getBoundVars());
                            return pathBinder;
                        });
            };
        }

        @Override
        public String getName() {
            return "JSON";
        }

        @Override
        public long bytesRead() {
            // Progress is reported as the parser's byte offset in the input.
            return mJsonParser.getCurrentLocation().getByteOffset();
        }

        @Override
        public void close() throws IOException {
            mJsonParser.close();
        }

    }
}
