/*
 * Turns an HTTP request for a SPEC route into the call object the server acts on: an ExportCall
 * for exports, a QueryRequest for queries and explains, or null for messages that carry no body.
 * _decode reads the matched route, the query or form parameters and the headers from the
 * connection context, checks the route's datatype with canDecode, then switches on that datatype.
 * Query decoding fills a QueryRequest builder step by step from plain parameters, "$"-prefixed
 * bindings and graph parameters, and may first copy the request body into the parameter map. Parse
 * and I/O failures surface as DecodingException.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.openrdf.query.ImmutableDataset;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFFormats;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.protocols.ExportCall;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.io.AbstractRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.io.HttpStreams;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.inject.Singleton;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * One shared instance is handed to routes through instance(); it keeps no per-request fields.
 */
@Singleton
public final class SPECBodyDecoder extends AbstractRequestBodyDecoder implements HTTPProtocolConsts {

    private static final SPECBodyDecoder INSTANCE = new SPECBodyDecoder();

    public static SPECBodyDecoder instance() {
        return INSTANCE;
    }

    @Override
    public boolean canDecode(Datatype theType, MediaType theContentType) {
        // Only the datatype decides; the content type is ignored, so any body type passes this
        // check.
        return SPECMessageTypes.contains(theType);
    }

    @Override
    protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
        try {
            // aParams is written to further down, so the map taken from the context has to accept
            // puts.
            HttpRoute aRoute = theContext.get(HTTPConnectionContext.ROUTE);
            Map<String, List<String>> aParams = theContext.get(HTTPConnectionContext.PARAMETERS);
            HttpHeaders aHeaders = theContext.get(HTTPConnectionContext.HEADERS);
            // The check and the switch use the route's datatype, not its message type, so a route
            // whose message is ExplainQuery but whose type is QueryRequest is decoded by the
            // QueryRequest case.
            if (!canDecode(aRoute.getDatatype(), theStream.contentType())) {
                throw new DecodingException("Cannot decode, unsupported data or content type");
            }
            // The cast relies on the check above having accepted the datatype as a
            // SPECMessageTypes value.
            SPECMessageTypes aTypes = (SPECMessageTypes) aRoute.getDatatype();
            switch (aTypes) {
                case Export:

                    boolean aObf = false;
                    File aObfConfig = null;
                    // The presence of "obf" turns the flag on whatever its value; the first value,
                    // unless null, empty or "DEFAULT", is taken as a config file path, e.g.
                    // obf=/tmp/x.cfg gives that File while obf= gives none. An empty value list
                    // makes getFirst return "DEFAULT".
                    if (aParams.containsKey("obf")) {
                        aObf = true;
                        String aStr = Iterables.getFirst(aParams.get("obf"),"DEFAULT");
                        if(aStr == null || "DEFAULT".equals(aStr) || "".equals(aStr))
                            aObfConfig = null;
                        else
                            aObfConfig = new File(aStr);
                    }
                    List<String> aGraphs = aParams.get("graph-uri");
                    List<Resource> aGraphURIs;
                    // Each graph-uri value becomes an IRI, e.g. graph-uri=urn:a&graph-uri=urn:b
                    // gives two graphs; copyOf materialises the lazy transformed view once.
                    // Without the parameter the export covers only Contexts.DEFAULT.
                    if(aGraphs != null && !aGraphs.isEmpty()) {
                        aGraphURIs = ImmutableList.copyOf(Collections2.transform(aGraphs, aUri -> Values.iri(aUri)));
                    }
                    else {
                        aGraphURIs = ImmutableList.of(Contexts.DEFAULT);
                    }
                    // A missing format passes null to RDFFormats.of; a compression value, when
                    // given, wraps the chosen format in the named compression scheme.
                    RDFFormat f = RDFFormats.of(HTTPConnectionContext.optionalParameter(theContext, "format", null));
                    String aCompression = HTTPConnectionContext.optionalParameter(theContext, "compression", null);
                    if(aCompression != null) {
                        f = new RDFCompressedFormat(f, RDFCompressedFormat.Compression.of(aCompression));
                    }

                    // server-side is a flag by presence only; its value is never read.
                    return new ExportCall(aGraphURIs, f, aParams.containsKey("server-side"), aObf, aObfConfig);
                case QueryRequest:
                case ExplainQuery:
                    // For a raw SPARQL query or update body the whole body is read as text and
                    // stored as "query", replacing any query parameter; an update body therefore
                    // also lands under "query". Every later step reads only the parameter map, so
                    // this put must come first.
                    MediaType aMediaType = HTTPConnectionContext.contentType(theContext);
                    if (aMediaType != null &&
                        (aMediaType.is(RDFMediaTypes.SPARQL_QUERY) || aMediaType.is(RDFMediaTypes.SPARQL_UPDATE))) {

                        // the request body is the query text itself
                        aParams.put("query", ImmutableList.of(HttpStreams.readString(theStream)));
                    }
                    QueryRequest.QueryRequestBuilder aBuilder = QueryRequest.newBuilder();
                    // query takes precedence over update and both fill the same builder field;
                    // only the first value of each is used.
                    if (aParams.containsKey("query")) {
                        aBuilder.query(aParams.get("query").get(0));
                    }
                    else if (aParams.containsKey("update")) {
                        aBuilder.query(aParams.get("update").get(0));
                    }
                    if (aParams.containsKey("baseURI")) {
                        aBuilder.base(aParams.get("baseURI").get(0));
                    }
                    // Each value is parsed with Long.parseLong, e.g. limit=10 sets 10 while
                    // limit=ten throws; the partly filled builder is then discarded with the
                    // exception.
                    try {
                        if (aParams.containsKey("limit")) {
                            aBuilder.limit(Long.parseLong(aParams.get("limit").get(0)));
                        }
                        if (aParams.containsKey("offset")) {
                            aBuilder.offset(Long.parseLong(aParams.get("offset").get(0)));
                        }
                        if (aParams.containsKey("timeout")) {
                            aBuilder.timeout(Long.parseLong(aParams.get("timeout").get(0)));
                        }
                    }
                    catch (NumberFormatException e) {
                        throw new DecodingException("Invalid limit or offset");
                    }
                    // Bindings are the parameters whose names start with "$"; filterKeys gives a
                    // live view over aParams rather than a copy.
                    Map<String, List<String>> aBindingsMap = Maps.filterKeys(aParams, aKey -> aKey.startsWith("$"));

                    // One parser, with the extended namespace prefixes, serves every binding
                    // value.
                    TurtleValueParser tvp = new TurtleValueParser(Namespaces.EXTENDED);

                    for (Map.Entry<String, List<String>> aEntry : aBindingsMap.entrySet()) {
                        for (String aValue : aEntry.getValue()) {
                            try {
                                if (!Strings.isNullOrEmpty(aValue)) {
                                    // The "$" is stripped to get the variable name, e.g.
                                    // $x=<urn:a> binds x to the IRI urn:a; null or empty values
                                    // are skipped and each remaining value of a key is added.
                                    aBuilder.addBinding(aEntry.getKey().substring("$".length()), tvp.parse(aValue));
                                }
                            } catch (RDFParseException e) {
                                // A single malformed value fails the whole request.
                                throw new DecodingException(String.format("The query binding '%s' is a malformed Turtle value", aValue));
                            }
                        }
                    }
                    // Sets drop duplicate graph IRIs, so repeating a graph parameter adds nothing.
                    Set<IRI> aDefaultGraphs = Sets.newHashSet();
                    Set<IRI> aNamedGraphs = Sets.newHashSet();
                    IRI aInsertGraph = null;
                    Set<IRI> aRemoveGraphs = Sets.newHashSet();

                    // graph-uri shadows using-graph-uri entirely; default-graph-uri is added on
                    // top either way, e.g. graph-uri=urn:a&default-graph-uri=urn:b gives defaults
                    // {urn:a, urn:b}.
                    if (aParams.containsKey("graph-uri")) {
                        Iterables.addAll(aDefaultGraphs, Iterables.transform(aParams.get("graph-uri"), aUri -> Values.iri(aUri)));
                    }
                    else {
                        if (aParams.containsKey("using-graph-uri")) {
                            Iterables.addAll(aDefaultGraphs, Iterables.transform(aParams.get("using-graph-uri"), aUri -> Values.iri(aUri)));
                        }
                    }
                    if (aParams.containsKey("default-graph-uri")) {
                        Iterables.addAll(aDefaultGraphs, Iterables.transform(aParams.get("default-graph-uri"), aUri -> Values.iri(aUri)));
                    }

                    // named-graph-uri likewise shadows using-named-graph-uri.
                    if(aParams.containsKey("named-graph-uri")) {
                        Iterables.addAll(aNamedGraphs, Iterables.transform(aParams.get("named-graph-uri"), aUri -> Values.iri(aUri)));
                    }
                    else {
                        if (aParams.containsKey("using-named-graph-uri")) {
                            Iterables.addAll(aNamedGraphs, Iterables.transform(aParams.get("using-named-graph-uri"), aUri -> Values.iri(aUri)));
                        }
                    }

                    if(aParams.containsKey("insert-graph-uri")) {
                        // Only the first insert graph is kept; further values are ignored.
                        aInsertGraph = Iterables.getFirst(Iterables.transform(aParams.get("insert-graph-uri"), aUri -> Values.iri(aUri)), null);
                    }

                    if(aParams.containsKey("remove-graph-uri")) {
                        Iterables.addAll(aRemoveGraphs, Iterables.transform(aParams.get("remove-graph-uri"), aUri -> Values.iri(aUri)));
                    }

                    // A dataset is attached only when at least one graph was given; otherwise the
                    // builder is left without one.
                    if(!aDefaultGraphs.isEmpty() || !aNamedGraphs.isEmpty() || aInsertGraph !=null || !aRemoveGraphs.isEmpty()) {
                        aBuilder.dataset(ImmutableDataset.builder()
                                .defaultGraphs(aDefaultGraphs)
                                .namedGraphs(aNamedGraphs)
                                .insertGraph(aInsertGraph)
                                .removeGraphs(aRemoveGraphs)
                                .build());
                    }

                    return aBuilder.build();

                // These messages take no request body, so decoding yields null.
                case AuthRequest:
                case BeginTx:
                case CommitTx:
                case RollbackTx:
                case Size:
                case RemoveAll:
                case ConnectionContext:
                    return null;
                default:
                    break;
            }
            // Reached by datatypes with no case above, such as Add, Remove and RemoveContext.
            throw new DecodingException("Unsupported or unknown SPEC datatype");
        }
        catch (IOException e) {
            // Read failures from the body are wrapped so callers handle only DecodingException.
            throw new DecodingException(e);
        }
    }
}
