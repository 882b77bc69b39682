/*
 * Converts Undertow HTTP requests into database work and streams the results back as responses.
 * Request parameters are read as IRIs, resources or graphs. The query text can come from the URL,
 * a form-encoded body, a raw SPARQL body or a stored query, and parseQuery then applies the base
 * IRI, limit, offset, timeout, dataset graphs, "$" bindings and hints to it. Request bodies become
 * statement sources chosen by content type: a JSON file reference, multipart parts or a single
 * buffered stream. Read queries choose a response media type from the routed Accept list before
 * they execute, while the update and commit helpers own the begin, commit and rollback steps
 * around the connection.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.PathsAsTupleQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.TextIO;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.RequiredParameterMissing;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.util.MultiPartParserDefinition;
import com.drasator.http.server.undertow.util.MultiPartStreamingParserDefinition;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.CompressedRDFFormat;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriters;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.QueryParameterUtils;
import io.undertow.util.StatusCodes;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.activation.MimetypesFileTypeMap;
import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the HTTP protocol handlers.
 * <p/>
 * Turtle results can be prettified by setting <code>prettify=true</code>.
 */
public final class ProtocolUtils implements HTTPProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolUtils.class);

    public static final MimetypesFileTypeMap FILE_TYPE_MAP = new MimetypesFileTypeMap();

    /**
     * Base IRI handed to the query factory by parseQuery when the request has no baseURI
     * parameter.
     */
    public static final IRI DEFAULT_BASE_IRI = Values.iri("tag:drasator:api:");

    public static final MediaType SPARQL_XML_TYPE = MediaType.valueOf("application/sparql-results+xml");

    public static final MediaType SPARQL_JSON_TYPE = MediaType.valueOf("application/sparql-results+json");

    public static final MediaType SPARQL_BINARY_TYPE = MediaType.valueOf("application/x-binary-rdf-results-table");

    public static final MediaType SPARQL_BOOLEAN_TYPE = MediaType.valueOf("text/boolean");

    public static final MediaType CSV_TYPE = MediaType.valueOf("text/csv");

    public static final MediaType TSV_TYPE = MediaType.valueOf("text/tsv");

    public static final MediaType TSV2_TYPE = MediaType.valueOf("text/tab-separated-values");

    public static final MediaType SPARQL_QUERY_TYPE = MediaType.valueOf("application/sparql-query");

    public static final MediaType SPARQL_UPDATE_TYPE = MediaType.valueOf("application/sparql-update");

    /**
     * Body media type for plan requests; getQueryString reads a body of this type as raw query
     * text, the same way it reads query and update bodies.
     */
    public static final MediaType SPARQL_PLAN_TYPE = MediaType.valueOf("application/drasator-sparql-plan");

    public static final MediaType TURTLE_TYPE = MediaType.valueOf("text/turtle");

    public static final MediaType TURTLE_DEPRECATED_TYPE = MediaType.valueOf("application/x-turtle");

    public static final MediaType RDFXML_TYPE = MediaType.valueOf("application/rdf+xml");

    public static final MediaType NTRIPLES_TYPE = MediaType.valueOf("application/n-triples");

    /**
     * text/plain is mapped to N-Triples by getRDFFormat, so a plain-text upload is parsed as
     * N-Triples.
     */
    public static final MediaType NTRIPLES_DEPRECATED_TYPE = MediaType.valueOf("text/plain");

    public static final MediaType JSONLD_TYPE = MediaType.valueOf("application/ld+json");

    public static final MediaType N3_TYPE = MediaType.valueOf("text/n3");

    public static final MediaType TRIG_TYPE = MediaType.valueOf("application/trig");

    public static final MediaType TRIG_DEPRECATED_TYPE = MediaType.valueOf("application/x-trig");

    public static final MediaType TRIX_TYPE = MediaType.valueOf("application/trix");

    public static final MediaType NQUADS_TYPE = MediaType.valueOf("application/n-quads");

    public static final MediaType NQUADS_DEPRECATED_TYPE = MediaType.valueOf("text/x-nquads");

    public static final MediaType BINARY_TYPE = MediaType.valueOf("application/x-binary-rdf");

    /**
     * Media types allowed for select, path, ask, update and plan results; selectResultType returns
     * the first Accept entry that is in this set, so the client's order wins over the order here.
     */
    public static final ImmutableSet<MediaType> SPARQL_TYPES = ImmutableSet.<MediaType>builder()
                                                                    .add(SPARQL_XML_TYPE,
                                                                         SPARQL_JSON_TYPE,
                                                                         SPARQL_BINARY_TYPE,
                                                                         SPARQL_BOOLEAN_TYPE,
                                                                         CSV_TYPE,
                                                                         TSV_TYPE,
                                                                         TSV2_TYPE)
                                                                    .build();

    /**
     * Media types allowed for graph and describe results; a type must appear here exactly,
     * parameters included, to be chosen by selectResultType.
     */
    public static final ImmutableSet<MediaType> RDF_TYPES = ImmutableSet.<MediaType>builder()
                                                                .add(TURTLE_TYPE,
                                                                     TURTLE_DEPRECATED_TYPE,
                                                                     RDFXML_TYPE,
                                                                     NTRIPLES_TYPE,
                                                                     NTRIPLES_DEPRECATED_TYPE,
                                                                     JSONLD_TYPE,
                                                                     N3_TYPE,
                                                                     TRIG_TYPE,
                                                                     TRIG_DEPRECATED_TYPE,
                                                                     TRIX_TYPE,
                                                                     NQUADS_TYPE,
                                                                     NQUADS_DEPRECATED_TYPE,
                                                                     BINARY_TYPE)
                                                                .build();


    /**
     * <p>Private constructor, no public instances of this class should be created.</p>
     */
    private ProtocolUtils() {
        // Throwing here, rather than leaving the body empty, also stops instances made through
        // reflection.
        throw new AssertionError();
    }

    /**
     * A missing parameter gives an empty Optional; a present value is passed straight to
     * Values.iri, with no "_:" blank-node handling and no namespace expansion.
     */
    static Optional<Resource> parameterAsIRI(@Nonnull final HttpServerExchange theExchange, @Nonnull final String theParam) {
        return HttpServerExchanges.Requests.parameter(theExchange, theParam).map(Values::iri);
    }

    static Optional<Resource> parameterAsResource(@Nonnull final HttpServerExchange theExchange, @Nonnull final String theParam) {
        // Each present value goes through stringToResource, so "_:" values become blank nodes and
        // every other value becomes an IRI.
        return HttpServerExchanges.Requests.parameter(theExchange, theParam).map(ProtocolUtils::stringToResource);
    }

    /**
     * A "_:" prefix is stripped and the rest becomes the blank node id, so "_:b1" yields a blank
     * node with id "b1"; any other value is passed to Values.iri unchanged.
     */
    static Resource stringToResource(final String theValue) {
        return isBNode(theValue)
               ? Values.bnode(theValue.substring(2))
               : Values.iri(theValue);
    }

    private static boolean isBNode(final String theValue) {
        return theValue.startsWith("_:");
    }

    /**
     * "default" in any letter case, such as "DEFAULT", maps to Contexts.DEFAULT; any other value
     * goes through readIRI, so a prefixed name can be expanded through theNamespaces, which must
     * therefore be non-null for those values.
     */
    public static Optional<Resource> parameterAsGraph(@Nonnull final HttpServerExchange theExchange,
                                                      @Nonnull final String theParam,
                                                      final Namespaces theNamespaces) {
        return HttpServerExchanges.Requests.parameter(theExchange, theParam)
                .map(theValue -> "default".equalsIgnoreCase(theValue)
                                 ? Contexts.DEFAULT
                                 : readIRI(theValue, theNamespaces));
    }

    /**
     * Returns null instead of an empty Optional when the parameter is absent, for callers that
     * test with null.
     */
    public static String optionalParameter(@Nonnull final HttpServerExchange theExchange, @Nonnull final String theParam) {
        return HttpServerExchanges.Requests.parameter(theExchange, theParam).orElse(null);
    }

    /**
     * An absent parameter raises RequiredParameterMissing carrying the parameter's name, so the
     * caller never receives null.
     */
    public static String requiredParameter(@Nonnull final HttpServerExchange theExchange, @Nonnull final String theParam) {
        return HttpServerExchanges.Requests.parameter(theExchange, theParam).orElseThrow(() -> RequiredParameterMissing.create(theParam));
    }

    public static String requiredDecodedParameter(@Nonnull final HttpServerExchange theExchange, @Nonnull final String theParam) {
        final String aParam = ProtocolUtils.requiredParameter(theExchange, theParam);
        // The required value is passed through UrlUtil.decodeUrl before it is returned.
        return UrlUtil.decodeUrl(aParam);
    }

    /**
     * Content-Type is parsed into a MediaType and mapped by getRDFFormat; a type that getRDFFormat
     * does not know returns null, and Optional.map turns that into an empty result.
     */
    public static Optional<RDFFormat> formatFromHeaders(@Nonnull HeaderMap theHeaders) {
        Optional<RDFFormat> aFormat = HttpServerExchanges.HeaderMaps
                .get(theHeaders, Headers.CONTENT_TYPE_STRING)
                .map(MediaType::valueOf)
                .map(ProtocolUtils::getRDFFormat);

        // An empty result is returned before Content-Encoding is read, so a compression header
        // alone never produces a format.
        if (!aFormat.isPresent()) {
            return aFormat;
        }

        final Optional<String> aCompression = HttpServerExchanges.HeaderMaps.get(theHeaders, "Content-Encoding");

        // With a Content-Encoding value, the base format is wrapped in a CompressedRDFFormat for
        // that compression, for example Turtle plus the header value "gzip"; without one the plain
        // format is returned.
        return aCompression.map(theCompression -> Optional.<RDFFormat>of(new CompressedRDFFormat(aFormat.get(), FileFormat.Compression.of(theCompression))))
                           .orElse(aFormat);
    }

    public static RDFFormat outputFormat(final HttpServerExchange theExchange) {
        // Turtle is the fallback used when the Accept list yields no known RDF format.
        return outputFormat(theExchange, RDFFormats.TURTLE);
    }

    public static RDFFormat outputFormat(final HttpServerExchange theExchange, final RDFFormat theDefaultFormat) {
        final Iterable<MediaType> acceptList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);

        RDFFormat aFormat = RDFFormats.forMime(Iterables.getFirst(acceptList, theDefaultFormat).toString())
                                   .orElse(theDefaultFormat);

        // Only the first Accept entry is passed on; later entries are never tried, even if they
        // name a known format, and an empty list passes null, which selects the default.
        return outputFormat(theExchange, theDefaultFormat, Iterables.getFirst(acceptList, null));
    }

    /**
     * A null media type, or a mime that RDFFormats does not know, yields theDefaultFormat; that
     * default may itself be null, and executeReadQuery relies on this to detect unknown types.
     */
    public static RDFFormat outputFormat(final HttpServerExchange theExchange, final RDFFormat theDefaultFormat, final MediaType theMediaType) {
        RDFFormat aFormat = theMediaType == null
                            ? theDefaultFormat
                            : RDFFormats.forMime(theMediaType.toString())
                                   .orElse(theDefaultFormat);

        // prettify only upgrades plain Turtle, so prettify=true with N-Triples has no effect;
        // Boolean.parseBoolean treats any value other than "true", in any letter case, as false.
        if (RDFFormats.TURTLE.equals(aFormat) && HttpServerExchanges.Requests.parameter(theExchange, "prettify").map(Boolean::parseBoolean).orElse(false)) {
            aFormat = RDFFormats.PRETTY_TURTLE;
        }

        return aFormat;
    }

    /**
     * Returns the request body as statement sources, with the mode chosen by Content-Type. A JSON
     * body names a server-side file, a multipart body yields one source per part, and any other
     * body becomes one buffered source. All sources come from one reusable creator whose fallback
     * format is N-Quads and whose parser configuration is built from theParserOptions. The
     * multipart sources are created lazily, only while the caller consumes the stream.
     */
    static Stream<StatementSource> parseBody(final HttpServerExchange theExchange, final Resource theNamedGraph, final Options theParserOptions) throws IOException {

        // One creator serves every entry, so each part of a multipart body is parsed with the same
        // configuration.
        final StreamStatementSources.StatementSourceCreator aCreator = StreamStatementSources.reusable(RDFFormats.NQUADS, ParserConfigs.create(theParserOptions));

        // a JSON body names a file to load along with its format, compression and context
        if (MediaType.APPLICATION_JSON_TYPE.isCompatible(HttpServerExchanges.Requests.contentType(theExchange).orElse(null))) {
            // The whole body is read into a string before JSON parsing, so the JSON document must
            // fit in memory.
            final String body = HttpServerExchanges.Requests.toString(theExchange);
            final JsonElement aElement = JSON.parse(body);
            if (aElement.isJsonObject()) {
                final JsonObject aObj = (JsonObject) aElement;
                // "filename" is required and is resolved against the local file system of the
                // server process; the file content is not in the request.
                final Path aPath = Paths.get(aObj.get("filename").getAsString());
                // "format" is looked up first as a mime type and then as a name. If that fails,
                // the lambda returns null, Optional.map turns it into an empty Optional and the
                // compression step is skipped, so an unknown "format" falls back to detecting the
                // format from the filename, the same as a missing "format". "compression" is
                // applied only to a format that was resolved from "format".
                final RDFFormat aFormat = Optional.ofNullable(aObj.get("format"))
                        .map(JsonElement::getAsString)
                        .map(fmt -> RDFFormats.forMime(fmt).orElseGet(() -> RDFFormats.forName(fmt).orElse(null)))
                        .map(theFormat -> theFormat != null && aObj.has("compression") ? RDFFormats.compressedForName(theFormat, aObj.get("compression").getAsString()) : theFormat)
                        .orElse(RDFFormats.forFile(Paths.get(aObj.get("filename").getAsString())).orElse(null));

                // "context" is optional; a "_:" value becomes a blank node, any other value
                // becomes an IRI, and an absent context gives null. theNamedGraph is not used in
                // this mode.
                final Resource aContext = Optional.ofNullable(aObj.get("context"))
                        .map(JsonElement::getAsString)
                        .map(ProtocolUtils::stringToResource)
                        .orElse(null);

                try {
                    // This mode always yields a stream with exactly one source, built from the
                    // named file.
                    return Stream.of(aCreator.createRef(aFormat, aPath.toFile(), aContext));
                } catch (IOException e) {
                    throw new AssertionError();
                }
            }
            else {
                // Any JSON value other than an object, such as an array or a primitive, is
                // rejected with a JsonSyntaxException.
                throw new JsonSyntaxException("JSON object expected, array found.");
            }
        }
        else if (MediaType.MULTIPART_FORM_DATA_TYPE.isCompatible(HttpServerExchanges.Requests.contentType(theExchange).orElse(null))){
            // builder(false) leaves out Undertow's default form parsers, so only the multipart
            // definition can handle the request.
            final MultiPartParserDefinition aMultiPartParserDefinition = new MultiPartParserDefinition();
            final FormDataParser aParser = FormParserFactory
                                                              .builder(false)
                                                              .addParser(aMultiPartParserDefinition)
                                                              .build()
                                                              .createParser(theExchange);

            try {
                // createParser returns null when the request is not one this definition handles;
                // that case falls through to the empty stream below.
                if (aParser != null){
                    // parseBlocking reads the whole body on the calling thread, and Undertow
                    // requires blocking mode to be started first.
                    theExchange.startBlocking();
                    final FormData aData = aParser.parseBlocking();

                    // A form field name can carry several values; all values of all fields are
                    // flattened, so each uploaded part becomes one statement source.
                    return Streams.stream(aData.iterator())
                                  .map(aData::get)
                                  .flatMap(d -> {return Streams.stream(d.iterator());})
                                  .map(aEntry -> {
                                      // A part's own Content-Type and Content-Encoding take
                                      // priority. Without them, the format comes from the part's
                                      // filename, or from the "name" in its Content-Disposition
                                      // header when it has no filename, and the result can be
                                      // null.
                                      final RDFFormat entryFormat = formatFromHeaders(aEntry.getHeaders())
                                                  .orElse(RDFFormats.forFile(aEntry.getFileName() != null
                                                                       ? aEntry.getFileName()
                                                                       : Headers.extractQuotedValueFromHeader(aEntry.getHeaders().get(Headers.CONTENT_DISPOSITION).getFirst(), "name"),
                                                                             null));

                                      try {
                                          // File parts were written to disk by the parser and are
                                          // read from that path; other parts are held in memory as
                                          // strings.
                                          if (aEntry.isFile()){
                                              final Path entryPath = aEntry.getPath();
                                              return aCreator.create(entryFormat, entryPath.toFile(), theNamedGraph, true);
                                          }
                                          else {
                                              // In-memory parts are turned back into bytes with
                                              // the format's charset, so this branch needs
                                              // entryFormat to be resolved.
                                              return aCreator.create(entryFormat, ByteSource.wrap(aEntry.getValue().getBytes(entryFormat.charset())), theNamedGraph);
                                          }
                                      } catch (IOException ioe){
                                          // The lambda cannot throw a checked IOException, so it
                                          // is wrapped unchecked; it surfaces when the caller
                                          // consumes the stream, not inside this try block.
                                          throw new UncheckedIOException(ioe);
                                      }
                                  });
                }
            } catch (Exception e){
                // A failure while the form is parsed closes the parser and is rethrown unchecked
                // through Throwables.propagate.
                aParser.close();
                throw Throwables.propagate(e);
            }
            // Reached only when createParser returned null, so a multipart request the parser
            // cannot handle loads nothing.
            return Stream.empty();
        }
        else {
            // We will consider it a single entry if we don't expect it to be multi-part. In
            // this case, we don't care what kind of file it is, assume it is one of our supported
            // formats.
            final RDFFormat aFormat = formatFromHeaders(theExchange.getRequestHeaders()).orElse(RDFFormats.NQUADS);

            // Ensure the entirety of the input is read before parsing. Byte source output stream
            // automatically handles whether or not it needs the file system to buffer the data or if it
            // can keep it in memory
            final ByteSourceOutputStream aBytes = ByteSourceOutputStream.create(1048576L);
            // Blocking mode must be on before getInputStream is read synchronously below.
            theExchange.startBlocking();
            // The whole request body is copied before any parsing begins, so the client's upload
            // has finished by the time a source exists.
            ByteStreams.copy(theExchange.getInputStream(), aBytes);
            aBytes.flush();
            final StatementSource aSource;

            // When the buffer holds its data in a file, the source reads that file; otherwise the
            // in-memory bytes are wrapped as a ByteSource.
            if (aBytes.getFile() != null) {
                aSource = aCreator.create(aFormat, aBytes.getFile().toFile(), theNamedGraph, true);
                aBytes.close();
            } else {
                aSource = aCreator.create(aFormat, aBytes.asByteSource(), theNamedGraph);
            }

            return Stream.of(aSource);
        }
    }

    /**
     * Works only for a multipart request; any other content type raises the DrasatorException from
     * newFormDataParser.
     */
    public static FormDataParser multiPartParserFor(HttpServerExchange theExchange) {
        return newFormDataParser(theExchange, new MultiPartParserDefinition());
    }

    /**
     * theFinalPartName is given to the streaming definition; the cast assumes that the parser
     * created from this definition is its upload handler type.
     */
    public static MultiPartStreamingParserDefinition.MultiPartStreamingUploadHandler multiPartStreamingParserFor(HttpServerExchange theExchange, String theFinalPartName) {
        final MultiPartStreamingParserDefinition aMultiPartParserDefinition = new MultiPartStreamingParserDefinition(theFinalPartName);
        return (MultiPartStreamingParserDefinition.MultiPartStreamingUploadHandler) newFormDataParser(theExchange, aMultiPartParserDefinition);
    }

    /**
     * The factory is built without default parsers, so a null parser means the request's content
     * type is not handled by the given definition; that is reported as an error naming the
     * required multipart Content-Type.
     */
    private static FormDataParser newFormDataParser(HttpServerExchange theExchange, MultiPartParserDefinition aMultiPartParserDefinition) {
        final FormDataParser aParser = FormParserFactory
                                               .builder(false)
                                               .addParser(aMultiPartParserDefinition)
                                               .build()
                                               .createParser(theExchange);

        if (aParser == null) {
            throw new DrasatorException("Requires " + Headers.CONTENT_TYPE + ":" + MediaType.MULTIPART_FORM_DATA);
        }

        return aParser;
    }

    /**
     * Reads the exchange's query-parameter map, which also holds form fields that getQueryString
     * added; an absent key gives an empty stream, and a repeated key yields each value in deque
     * order.
     */
    public static Stream<String> parameters(HttpServerExchange theExchange, String theKey) {
        final Map<String, Deque<String>> aParameters = theExchange.getQueryParameters();
        Deque<String> aValues = aParameters.get(theKey);
        if (aValues == null) {
            return Stream.empty();
        }
        return aValues.stream();
    }

    /**
     * Read a value as an IRI
     *
     * @param theInput the value from which an IRI will be constructed
     * @return a {@link IRI} constructed from the {@code theInput}
     * @throws DrasatorException if there is a problem, most likely invalid IRI syntax in {@code theInput}
     */
    public static IRI readIRI(String theInput, Namespaces theNamespaces) {
        // The namespaces first try to expand a prefixed name; if they have no mapping, the input
        // is used unchanged. Any failure, including invalid IRI syntax, becomes a
        // DrasatorException that quotes the input.
        try {
            return Values.iri(theNamespaces.map(theInput).orElse(theInput));
        } catch (Exception e) {
            throw new DrasatorException("Invalid IRI: " + theInput + "\n" + e.getMessage());
        }
    }

    /**
     * Get value of schema parameter for the query. If the parameter is not present, returns {@link Schemas#NULL} unless reasoning
     * is enabled.
     */
    public static String schema(final HttpServerExchange theExchange) {
        // An explicit schema parameter always wins. Without one, reasoning=true (in any letter
        // case) gives "default", and anything else gives Schemas.NULL.
        return HttpServerExchanges.Requests.parameter(theExchange, "schema").orElse(isReasoningSet(theExchange) ? "default" : Schemas.NULL);
    }

    private static boolean isReasoningSet(final HttpServerExchange theExchange) {
        // filter keeps only values that parse as true, so reasoning=false and reasoning=yes both
        // count as unset.
        return HttpServerExchanges.Requests.parameter(theExchange, "reasoning").filter(Boolean::parseBoolean).isPresent();
    }

    /**
     * With a routed Accept list, returns the first entry contained in the set for this query type.
     * contains uses equals, so wildcards and media types with parameters never match, and an empty
     * result tells the caller to send 406. With no list attached, the query type's default is
     * returned.
     */
    public static Optional<MediaType> selectResultType(HttpServerExchange theExchange, final SPARQLUtil.QueryType aType) {
        final Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);

        if (aProducesList != null) {
            final ImmutableSet<MediaType> aTypes;

            switch (aType) {
                case GRAPH:
                case DESCRIBE:
                    aTypes = RDF_TYPES;
                    break;
                case SELECT:
                case PATH:
                case ASK:
                case UPDATE:
                case PLAN:
                    aTypes = SPARQL_TYPES;
                    break;

                default:
                    // Query types not listed here fail at once instead of choosing a media type.
                    throw new AssertionError();
            }

            return Streams.stream(aProducesList).filter(aTypes::contains).findFirst();
        } else {
            MediaType aContentType = getDefaultType(aType);
            return Optional.ofNullable(aContentType);
        }
    }

    /**
     * Turtle for graph and describe queries; SPARQL XML results for every other type handled here.
     */
    public static MediaType getDefaultType(final SPARQLUtil.QueryType theType) {
        switch (theType) {
            case GRAPH:
            case DESCRIBE:
                return TURTLE_TYPE;
            case SELECT:
            case PATH:
            case PLAN:
                return SPARQL_XML_TYPE;
            case ASK:
                return SPARQL_XML_TYPE;
            case UPDATE:
                return SPARQL_XML_TYPE;
            default:
                throw new AssertionError();
        }
    }

    public static void executeReadQuery(final HttpServerExchange theExchange, final Query theQuery) {
        executeReadQuery(theExchange, theQuery, null);
    }

    /**
     * The query type is chosen from the query's flags in a fixed order: select, graph, path, then
     * plan. ASK is used when none of them is set. Content negotiation runs before execute, so a
     * request whose Accept list does not fit the query type gets 406 without running the query.
     */
    public static void executeReadQuery(final HttpServerExchange theExchange, final Query theQuery, final Namespaces theNamespaces) {
        // The cast means that only read queries are accepted; any other Query raises
        // ClassCastException.
        final ReadQuery aQuery = (ReadQuery) theQuery;

        SPARQLUtil.QueryType aType = SPARQLUtil.QueryType.ASK;

        if (aQuery.isSelect()) {
            aType = SPARQLUtil.QueryType.SELECT;
        }
        else if (aQuery.isGraph()) {
            aType = SPARQLUtil.QueryType.GRAPH;
        }
        else if (aQuery.isPath()) {
            aType = SPARQLUtil.QueryType.PATH;
        }

        else if (aQuery.isPlan()) {
            aType = SPARQLUtil.QueryType.PLAN;
        }

        final Optional<MediaType> aResultType = selectResultType(theExchange, aType);

        if (!aResultType.isPresent()) {
            HttpServerExchanges.Responses.sendNotAcceptable(theExchange, "Unsupported Accept for query type: " + aType.name());
            return;
        }

        // try-with-resources closes the result after the writing overload returns, whether it
        // returned normally or threw.
        try (QueryResult aQueryResult = (QueryResult) aQuery.execute()) {
            ExecutionMonitor aQueryMonitor = aQuery.getMonitor();
            // The query id header is set only when the monitor is a QueryInfo; the overload below
            // then lists that header in Access-Control-Expose-Headers.
            if (aQueryMonitor instanceof QueryInfo) {
                HttpServerExchanges.Responses.addHeader(theExchange, HttpString.tryFromString("SD-Query-Id"), ((QueryInfo) aQueryMonitor).getID());
            }

            executeReadQuery(theExchange, aType, aResultType.get(), aQueryResult, theNamespaces);
        }
    }

    public static void executeReadQuery(final HttpServerExchange theExchange,
                                        final SPARQLUtil.QueryType theQueryType,
                                        final MediaType theMediaType,
                                        final QueryResult theResult) {
        executeReadQuery(theExchange, theQueryType, theMediaType, theResult, null);
    }

    /**
     * Streams one query result as the response, using a chunked response because its length is
     * unknown in advance. When flushResponseHeaders is true, the output stream is flushed as soon
     * as the status and Content-Type are set, before the first result is written. IOExceptions are
     * logged and the exchange is ended; the early returns after sendNotAcceptable skip endExchange
     * in this method.
     */
    public static void executeReadQuery(final HttpServerExchange theExchange,
                                        final SPARQLUtil.QueryType theQueryType,
                                        final MediaType theMediaType,
                                        final QueryResult theResult,
                                        final Namespaces theNamespaces) {

        // Boolean.parseBoolean maps any value other than "true" to false; an absent parameter is
        // false.
        final Boolean flushResponseHeaders = HttpServerExchanges.Requests.parameter(theExchange, "flushResponseHeaders").map(Boolean::parseBoolean).orElse(false);

        // Result writers write to getOutputStream synchronously, which needs blocking mode.
        theExchange.startBlocking();
        // Lists the query id header so that cross-origin browser clients are allowed to read it.
        exposeResponseHeaders(theExchange, ImmutableList.of("SD-Query-Id"));
        HttpServerExchanges.Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());

        try {
            switch (theQueryType) {
                case GRAPH:
                case DESCRIBE: {

                    // The default format passed here is null, so a mime type with no RDF writer
                    // yields null and a 406 instead of a fallback; prettify=true still upgrades
                    // Turtle here.
                    final RDFFormat aFormat = outputFormat(theExchange, null, theMediaType);

                    if (aFormat == null) {
                        HttpServerExchanges.Responses.sendNotAcceptable(theExchange, String.format("%s is not a known mime type for the results of a query", theMediaType));
                        return;
                    }
                    theExchange.setStatusCode(StatusCodes.OK);
                    // Content-Type echoes the negotiated media type exactly as the client asked
                    // for it.
                    theExchange.getResponseHeaders().add(Headers.CONTENT_TYPE, theMediaType.toString());
                    final OutputStream theOutputStream = theExchange.getOutputStream();

                    if (flushResponseHeaders) {
                        theOutputStream.flush();
                    }

                    final RDFWriter writer = RDFWriters.to(theOutputStream, aFormat).get();

                    try {
                        try (GraphQueryResult aResult = (GraphQueryResult) theResult) {
                            // Namespaces supplied by the caller are combined with the result's own
                            // namespaces; without them only the result's namespaces go to the
                            // writer.
                            final Iterable<Namespace> namespaces =
                                    theNamespaces == null
                                            ? aResult.namespaces()
                                            : ImmutableNamespaces.of(theNamespaces, aResult.namespaces());
                            RDFWriters.write(writer, () -> aResult, namespaces);
                        }
                    }
                    catch (final RDFHandlerException handlerError) {
                        // A write failure wrapped by the RDF handler is unwrapped, so the outer
                        // catch logs it like any other IO error; other handler errors propagate.
                        if (handlerError.getCause() instanceof IOException) {
                            throw (IOException) handlerError.getCause();
                        }
                        throw handlerError;
                    }
                    break;
                }
                case SELECT:
                case PLAN:
                    final SelectQueryResult selectQueryResult = (SelectQueryResult) theResult;
                    writeTupleResponse(theExchange, theMediaType, flushResponseHeaders, selectQueryResult);
                    break;
                case PATH:
                    final PathQueryResult pathResult = (PathQueryResult) theResult;
                    // Path results are adapted into tuple rows, so path and select results share
                    // the same tuple writers.
                    writeTupleResponse(theExchange, theMediaType, flushResponseHeaders, new PathsAsTupleQueryResult(pathResult));
                    break;
                case ASK: {

                    // ASK uses the boolean-format lookup, so a type such as text/boolean from
                    // SPARQL_TYPES can be written here but not for select results.
                    QueryResultFormat aFormat = QueryResultFormats.forMimeBoolean(theMediaType.toString()).orElse(null);

                    if (aFormat == null) {
                        HttpServerExchanges.Responses.sendNotAcceptable(theExchange, String.format("%s is not a known mime type for the results of a query", theMediaType));
                        return;
                    }
                    theExchange.setStatusCode(StatusCodes.OK);
                    theExchange.getResponseHeaders().add(Headers.CONTENT_TYPE, theMediaType.toString());
                    try (BooleanQueryResult aResult = (BooleanQueryResult) theResult) {
                        QueryResultWriters.write(aResult, theExchange.getOutputStream(), aFormat);
                    }
                    break;
                }
                default:
                    throw new AssertionError("Should not get here");
            }
        }
        catch (final IOException ex) {
            // Write errors are logged, not rethrown, and control continues to endExchange below.
            LOGGER.error("There was an error writing the response.", ex);
        }

        theExchange.endExchange();
    }

    /**
     * Looks up a tuple writer for the media type; an unknown type sends 406 before any status or
     * body is written. The status and Content-Type are set before the stream is taken, so the
     * optional flush sends them to the client first.
     */
    private static void writeTupleResponse(HttpServerExchange theExchange, MediaType theMediaType, Boolean flushResponseHeaders, SelectQueryResult theResult) throws IOException {
        QueryResultFormat aFormat = QueryResultFormats.selectFormats().forMime(theMediaType.toString()).orElse(null);

        if (aFormat == null) {
            HttpServerExchanges.Responses.sendNotAcceptable(theExchange, String.format("%s is not a known mime type for the results of a query", theMediaType));
            return;
        }

        theExchange.setStatusCode(StatusCodes.OK);
        theExchange.getResponseHeaders().add(Headers.CONTENT_TYPE, theMediaType.toString());

        final OutputStream theOutputStream = theExchange.getOutputStream();
        if (flushResponseHeaders) {
            theOutputStream.flush();
        }

        QueryResultWriters.write(theResult, theOutputStream, aFormat);
    }

    /**
     * Runs an update inside its own transaction only when none is active. Inside a caller's
     * transaction nothing is committed or rolled back here, and the caller keeps ownership. The
     * 200 response is sent only after the update and its automatic commit have both succeeded.
     */
    public static void executeUpdateQuery(final HttpServerExchange theExchange, final DatabaseConnection theConn, final UpdateQuery theQuery) {

        final boolean aAutoTx = !theConn.isTransactionActive();

        if (aAutoTx) {
            theConn.begin();
        }

        exposeResponseHeaders(theExchange, ImmutableList.of("SD-Query-Id"));

        try {
            theQuery.execute();

            if (aAutoTx) {
                theConn.commit();
            }

            HttpServerExchanges.Responses.sendOk(theExchange);
        }
        catch (final Exception e) {
            if (aAutoTx) {
                rollbackQuietly(theConn);
            }

            // The caught exception can be rethrown without a throws clause because the try block
            // throws no checked exceptions, which Java's precise rethrow permits.
            throw e;
        }
    }

    /**
     * Never throws. A rollback whose root cause is UnknownTransactionException is ignored without
     * logging; any other failure is logged at error level.
     */
    public static void rollbackQuietly(DatabaseConnection theConnection) {
        try {
            theConnection.rollback();
        } catch (Exception e) {
            if (!(Throwables.getRootCause(e) instanceof UnknownTransactionException)) {
                LOGGER.error("There was an unexpected error while rolling back the connection", e);
            }
        }
    }

    public static void executeCommit(final HttpServerExchange theExchange, final DatabaseConnection theConn) {
        final CommitResult aResult;
        try {
            aResult = theConn.commit();
        } catch (Exception e) {
            rollbackQuietly(theConn);
            throw e;
        }

        Iterable<MediaType> aAcceptsList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);
        final boolean acceptsJson = Iterables.any(aAcceptsList, MediaType.APPLICATION_JSON_TYPE::isCompatible);
        if (acceptsJson) {
            HttpServerExchanges.Responses.writeJSON(theExchange, JSON.GSON.toJson(aResult));
        }
        else {
            HttpServerExchanges.Responses.sendOk(theExchange);
        }
    }

    /**
     * Holds the query text, schema and database for one request; a null query means the request
     * carried none, and getQuery reports that only when the text is actually needed.
     */
    public static class QueryRequest {
        private final String query;
        private final String schema;
        private final String db;

        public QueryRequest(String theQuery, String theSchema, String theDb) {
            this.query = theQuery;
            this.schema = theSchema;
            this.db = theDb;
        }

        /**
         * False only when no query text was found, for example when getQueryRequest found neither
         * a body nor a query or update parameter.
         */
        public boolean isPresent() {
            return query != null;
        }

        public String getQuery() {
            if (!isPresent()) {
                throw RequiredParameterMissing.create("query");
            }
            return query;
        }

        public String getDatabase() {
            return db;
        }

        public String getSchema(){
            return schema;
        }
    }

    /**
     * db is required and checked first, so a missing db fails even when a query is present.
     * Without query text, the request gets schema "default" instead of going through schema().
     */
    public static QueryRequest getQueryRequest(HttpServerExchange theExchange, Kernel theKernel) {
        final String aDb = com.selrobex.drasator.protocols.http.server.ProtocolUtils.requiredParameter(theExchange, "db");
        final Optional<String> aOptQueryStr = getQueryString(theExchange);
        if (!aOptQueryStr.isPresent()) {
            return new QueryRequest(null, "default", aDb);
        }

        return getQueryRequest(theExchange, theKernel, aDb, aOptQueryStr.get());
    }

    /**
     * If the text is a valid stored-query name, it is replaced by that query's text. A stored
     * database of "*" lets it run on any database; any other value must equal theDb, so a query
     * stored for database a and run on b throws IllegalArgumentException. A non-null stored schema
     * overrides the request's schema.
     */
    public static QueryRequest getQueryRequest(HttpServerExchange theExchange, Kernel theKernel, String theDb, String theQueryStr) {
        String aQueryStr = theQueryStr;
        String aSchema = schema(theExchange);

        if (StoredQuery.isValidName(aQueryStr)) {
            final StoredQuery aStoredQuery = theKernel.getStoredQueries().get(aQueryStr);
            final String aDb = aStoredQuery.getDatabase();
            if (!aDb.equals("*") && !aDb.equals(theDb)) {
                throw new IllegalArgumentException("The stored query can only be executed over the database: " + aDb);
            }
            aQueryStr = aStoredQuery.getQuery();

            if (aStoredQuery.getSchema() != null) {
                aSchema = aStoredQuery.getSchema();
            }
        }

        return new QueryRequest(aQueryStr, aSchema, theDb);
    }

    /**
     * Returns the query text, or empty if none. A raw SPARQL query, update or plan body is used
     * verbatim; otherwise the "query" parameter is tried, then "update". A form-encoded body is
     * parsed first and its fields are added to the exchange's query parameters, so later lookups,
     * including "$" bindings, hints and graph parameters, also see body fields.
     */
    public static Optional<String> getQueryString(HttpServerExchange theExchange) {
        // get the media type from content type
        final MediaType aMediaType = HttpServerExchanges.Requests.header(theExchange, Headers.CONTENT_TYPE_STRING).map(MediaType::valueOf).orElse(null);

        // a form-encoded body carries parameters of its own, so add them to the query parameters of the request
        if (aMediaType != null && aMediaType.isCompatible(MediaType.APPLICATION_FORM_URLENCODED_TYPE)) {
            final String aPostBody = HttpServerExchanges.Requests.toString(theExchange);
            // The body is decoded with the exchange's query-parameter encoding, and every value of
            // a repeated key is added as its own parameter.
            QueryParameterUtils.parseQueryString(aPostBody, QueryParameterUtils.getQueryParamEncoding(theExchange))
                               .entrySet()
                               .stream()
                               .flatMap(theEntry -> {
                                   final Stream.Builder<Map.Entry<String, String>> aBuilder = Stream.builder();
                                   theEntry.getValue().forEach(theValue -> aBuilder.add(new AbstractMap.SimpleEntry<>(theEntry.getKey(), theValue)));
                                   return aBuilder.build();
                               })
                               .forEach(theEntry -> theExchange.addQueryParam(theEntry.getKey(), theEntry.getValue()));
        }

        final String aQueryStr;

        // if this is a sparql query or update, then just use the content directly.
        if (aMediaType != null && (aMediaType.isCompatible(SPARQL_QUERY_TYPE) || aMediaType.isCompatible(SPARQL_UPDATE_TYPE) || aMediaType.isCompatible(SPARQL_PLAN_TYPE))) {
            aQueryStr = HttpServerExchanges.Requests.toString(theExchange);
        }
        else {
            // check if they provided the query
            aQueryStr = HttpServerExchanges.Requests.parameter(theExchange, "query")
                                                    .orElseGet(() -> HttpServerExchanges.Requests.parameter(theExchange, "update").orElse(null));
        }

        return Optional.ofNullable(aQueryStr);
    }

    /**
     * The connection acts as the query factory; the cast to Q is unchecked, so a mismatched Q
     * fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    public static <Q extends Query<T>, T> Q parseQuery(HttpServerExchange theExchange, final DatabaseConnection theConn, final String theQueryStr) {
        return parseQuery(theExchange, (theQuery, theBase) -> (Q) theConn.createQuery(theQuery, theBase), theQueryStr);
    }

    public static <Q extends Query<T>, T> Q parseQuery(HttpServerExchange theExchange, final BiFunction<String, String, Q> theQueryFactory) {
        // No query text anywhere in the request raises a DrasatorException before any query object
        // is built.
        final String aQueryStr = ProtocolUtils.getQueryString(theExchange).orElseThrow(() -> new DrasatorException("No query string provided"));
        return parseQuery(theExchange, theQueryFactory, aQueryStr);
    }

    /**
     * Builds the query with the base IRI from baseURI, or DEFAULT_BASE_IRI if absent, then applies
     * the request's settings to it. limit and offset apply only to read queries, while timeout
     * applies to any query. Dataset parameters, "$" bindings and hints follow, and each of these
     * changes the returned query object in place.
     */
    public static <Q extends Query<T>, T> Q parseQuery(HttpServerExchange theExchange, final BiFunction<String, String, Q> theQueryFactory, final String theQueryStr) {
        final IRI aBase = HttpServerExchanges.Requests.parameter(theExchange, "baseURI").map(Values::iri).orElse(ProtocolUtils.DEFAULT_BASE_IRI);

        final Q aQuery = theQueryFactory.apply(theQueryStr, aBase.toString());

        // -1 stands for "not given", so limit=10 calls limit(10) while an explicit limit=-1 is
        // ignored like an absent one; a non-numeric value throws NumberFormatException.
        final long aLimit = HttpServerExchanges.Requests.parameter(theExchange, "limit").map(Long::parseLong).orElse(-1L);
        final long aOffset = HttpServerExchanges.Requests.parameter(theExchange, "offset").map(Long::parseLong).orElse(-1L);
        final long aTimeout = HttpServerExchanges.Requests.parameter(theExchange, "timeout").map(Long::parseLong).orElse(-1L);

        if (aLimit != -1 && aQuery instanceof ReadQuery) {
            ((ReadQuery) aQuery).limit(aLimit);
        }
        if (aOffset != -1 && aQuery instanceof ReadQuery) {
            ((ReadQuery) aQuery).offset(aOffset);
        }
        if (aTimeout != -1) {
            aQuery.timeout(aTimeout);
        }

        final Datasets.DatasetImpl.Builder aDatasetBuilder = Datasets.builder();

        // graph-uri, using-graph-uri and default-graph-uri all add default graphs, each value
        // converted by Values.resource.
        Streams.concat(
                parameters(theExchange, "graph-uri"),
                parameters(theExchange, "using-graph-uri"),
                parameters(theExchange, "default-graph-uri"))
                .map(Values::resource).forEach(aDatasetBuilder::defaultGraphs);

        Stream.concat(
                parameters(theExchange, "using-named-graph-uri"),
                parameters(theExchange, "named-graph-uri"))
                .map(Values::resource).forEach(aDatasetBuilder::namedGraphs);

        // Only the first insert-graph-uri value is used, while every remove-graph-uri and exclude
        // value is applied.
        parameters(theExchange, "insert-graph-uri").map(Values::resource).findFirst().ifPresent(aDatasetBuilder::defaultInsertGraph);
        parameters(theExchange, "remove-graph-uri").map(Values::resource).forEach(aDatasetBuilder::defaultRemoveGraphs);
        parameters(theExchange, HTTPProtocolConsts.EXCLUDE_GRAPH_URI).map(Values::resource).forEach(aDatasetBuilder::excludeGraphs);

        final Dataset aDataset = aDatasetBuilder.build();
        // The dataset is set only when some graph parameter was given, so without them the query's
        // own dataset is left unchanged.
        if (!aDataset.isEmpty()){
            aQuery.dataset(aDataset);
        }

        // The value parser knows the extended namespace set, so a binding can use those prefixes
        // as well as full Turtle terms; for example, $age=42 binds variable age to the Turtle
        // value 42.
        final TurtleValueParser tvp = new TurtleValueParser(Namespaces.EXTENDED);
        // Get all parameters of the form "$FOO" and parse them as values and bind them to the given variable.
        theExchange.getQueryParameters().entrySet().stream()
                .flatMap(theEntry -> {
                    // Each value of a repeated key becomes its own binding, and empty values are
                    // dropped by the filter below.
                    final Stream.Builder<Map.Entry<String, String>> aBuilder = Stream.builder();
                    theEntry.getValue().forEach(theValue -> aBuilder.add(new AbstractMap.SimpleEntry<>(theEntry.getKey(), theValue)));
                    return aBuilder.build();
                })
                .filter(theEntry -> theEntry.getKey().startsWith("$"))
                .filter(theEntry -> !Strings.isNullOrEmpty(theEntry.getValue()))
                .forEach(theEntry -> aQuery.parameter(theEntry.getKey().substring("$".length()), parseValue(theEntry.getValue(), tvp)));

        // query hints come as "pragma.NAME=VALUE" parameters
        theExchange.getQueryParameters().forEach((theKey, theValues) -> {
            // A hint with several values uses the last one in the deque, and keys with no values
            // are skipped.
            if (theKey.startsWith(HTTPProtocolConsts.HINT_PREFIX) && !theValues.isEmpty()) {
                aQuery.hint(theKey.substring(HTTPProtocolConsts.HINT_PREFIX.length()), theValues.getLast());
            }
        });

        return aQuery;
    }

    /**
     * Only InvalidRDF is turned into an IllegalArgumentException quoting the raw binding; other
     * exceptions pass through unchanged.
     */
    private static Value parseValue(final String theValue, final TurtleValueParser tvp) {
        try {
            return tvp.parse(theValue);
        } catch (InvalidRDF e) {
            throw new IllegalArgumentException(String.format("The query binding '%s' is a malformed Turtle value", theValue));
        }
    }

    public static RDFFormat getRDFFormat(final MediaType theFormat) {
        if (theFormat == null) {
            return null;
        }

        if (theFormat.isCompatible(TURTLE_TYPE) || theFormat.isCompatible(TURTLE_DEPRECATED_TYPE)) {
            return RDFFormats.TURTLE;
        }

        if (theFormat.isCompatible(RDFXML_TYPE)) {
            return RDFFormats.RDFXML;
        }

        if (theFormat.isCompatible(NTRIPLES_TYPE) || theFormat.isCompatible(NTRIPLES_DEPRECATED_TYPE)) {
            return RDFFormats.NTRIPLES;
        }

        if (theFormat.isCompatible(NQUADS_TYPE) || theFormat.isCompatible(NQUADS_DEPRECATED_TYPE)) {
            return RDFFormats.NQUADS;
        }

        if (theFormat.isCompatible(N3_TYPE)) {
            return RDFFormats.N3;
        }

        if (theFormat.isCompatible(TRIG_TYPE) || theFormat.isCompatible(TRIG_DEPRECATED_TYPE)) {
            return RDFFormats.TRIG;
        }

        if (theFormat.isCompatible(JSONLD_TYPE)) {
            return RDFFormats.JSONLD;
        }

        if (theFormat.isCompatible(NTRIPLES_TYPE)) {
            return RDFFormats.NTRIPLES;
        }

        if (theFormat.isCompatible(BINARY_TYPE)) {
            return RDFFormats.BINARY;
        }

        // The full media type string, including any parameters, is tried as a format name and then
        // as a mime type.
        return getRDFFormat(theFormat.toString());
    }

    /**
     * Looks up the string as a format name, then as a mime type; as a last step, a string that
     * RDFMediaTypes recognises as Turtle yields Turtle. If none of these match, the result is
     * null.
     */
    public static RDFFormat getRDFFormat(final String theFormat) {
        RDFFormat aFormat = RDFFormats.forName(theFormat).or(() -> RDFFormats.forMime(theFormat)).orElse(null);

        if (aFormat == null && RDFMediaTypes.isTurtle(MediaTypes.parseMime(theFormat))) {
            aFormat = RDFFormats.TURTLE;
        }
        return aFormat;
    }

    public static RDFFormat getRDFFormat(final HttpServerExchange theExchange) {
        // A request without Content-Type is read as N-Quads.
        return getRDFFormat(HttpServerExchanges.Requests.contentType(theExchange).orElse(NQUADS_TYPE));
    }

    /**
     * Copies the database's parser options into a new Options object; a DrasatorException while
     * reading them is logged at debug level and the empty options are returned, so parsing falls
     * back to defaults.
     */
    public static Options parserOptions(Kernel theKernel, String theDb) {
        final Options aParserOptions = Options.create();

        try {
            final Metadata aMetadata = theKernel.getAllOptions(theDb);
            DatabaseOptions.copyParserOptions(aMetadata, aParserOptions);
        } catch (DrasatorException e) {
            LOGGER.debug("Unexpected error", e);
        }
        return aParserOptions;
    }

    public static Set<Statement> readGraph(final HttpServerExchange theExchange) throws IOException {
        // Uses ParserOptions.defaults() in place of options from a database.
        return readGraph(theExchange, ParserOptions.defaults());
    }

    /**
     * BOMInputStream drops a leading UTF-8 byte-order mark before the parser sees it; the format
     * comes from Content-Type, with N-Quads when it is absent, and the whole graph is collected
     * into one Set in memory.
     */
    public static Set<Statement> readGraph(HttpServerExchange theExchange, Options theOptions) throws IOException {
        return RDFParsers.read(new BOMInputStream(theExchange.getInputStream()),
                               getRDFFormat(theExchange), theOptions);
    }

    /**
     * The request parameter is named after the option. An absent parameter leaves theOptions
     * unchanged, and errors thrown by theOptionParser propagate to the caller.
     */
    public static <T> void parseOption(@Nonnull final HttpServerExchange theExchange,
                                       @Nonnull final Option<T> theOption,
                                       @Nonnull final TextIO<T> theOptionParser,
                                       @Nonnull final Options theOptions) {
        HttpServerExchanges.Requests.parameter(theExchange, theOption.getName())
                                    .map(theValue -> theOptionParser.read(theValue))
                                    .ifPresent(theValue -> theOptions.set(theOption, theValue));
    }

    /**
     * Joins the names with commas into one Access-Control-Expose-Headers value so that browser
     * scripts can read those headers; a null or empty list adds nothing.
     */
    public static void exposeResponseHeaders(HttpServerExchange theExchange, List<String> theResponseHeaders) {
        if (theResponseHeaders == null || theResponseHeaders.isEmpty()) {
            return;
        }
        HttpServerExchanges.Responses.addHeader(theExchange,
                                                HttpString.tryFromString("Access-Control-Expose-Headers"),
                                                String.join(",", theResponseHeaders));
    }

}
