/*
 * Decodes an HTTP request body into one of four RDF values, chosen by the route's datatype: an
 * in-memory Graph, a streaming StatementSource, a graph Resource, or a StatementSource over a
 * server-side file named in a JSON body. _decode checks canDecode first, then reads the graph-uri
 * and baseURI request parameters, then dispatches on the datatype. A JSON content type overrides
 * the route's datatype with FileReference. Streaming sources come from getCreator, which settles
 * strict parsing and blank-node-id preservation and runs parsing on the injected executor.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.base.Pair;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.netty.codec.http.HttpRequests;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECProtocol;
import com.selrobex.drasator.protocols.http.FileReferenceOptions;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;

import io.netty.handler.codec.http.HttpConstants;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * A {@link RequestBodyDecoder} for serialized RDF data
 *
 */
public final class RDFBodyDecoder extends AbstractRequestBodyDecoder implements HTTPProtocolConsts {

    /**
     * Compared with equals, so only a bare application/json type matches; for example,
     * application/json with a charset parameter does not equal it.
     */
    private final MediaType JSON = MediaType.create("application", "json");

    /**
     * The executor used for populating the statement sources
     */
    private final ExecutorService mExecutorService;

    /**
     * Consulted only when the message options do not set a parser flag, to read that flag from the
     * target database's options.
     */
    private final SystemInfo mSystemInfo;

    /**
     * Both arguments come from injection; the executor is passed to every statement source this
     * decoder builds.
     */
    @Inject
    public RDFBodyDecoder(ExecutorService theExecutorService, SystemInfo theSystemInfo) {
        mExecutorService = theExecutorService;
        mSystemInfo = theSystemInfo;
    }

    /**
     * Passes an empty base URI, which the two-argument overload replaces with the default tag
     * base.
     */
    private StreamStatementSources.StatementSourceCreator getCreator(MessageContext theContext) {
        return getCreator(theContext, "");
    }

    /**
     * Each parser flag is resolved the same way: an explicit value in the message options wins,
     * then the database's option, then the parser config default.
     */
    private StreamStatementSources.StatementSourceCreator getCreator(MessageContext theContext, String theBaseURI) {
        // These defaults stay in effect if the database lookup below throws, because the catch
        // blocks leave the variables untouched.
        boolean isStrict = ParserConfigs.STRICT_PARSING.getDefaultValue();
        boolean aPreserveBNodeIds = ParserConfigs.PRESERVE_BNODE_IDS.getDefaultValue();

        if (theContext.getOptions().contains(ParserConfigs.STRICT_PARSING)) {
            isStrict = theContext.get(ParserConfigs.STRICT_PARSING);
        }
        else {
            try {
                // Looks up the database named in the message context; a DrasatorException from the
                // lookup keeps the default rather than failing the request.
                isStrict = mSystemInfo.getInfo(theContext.get(SPECProtocol.DATABASE)).getOptions().is(DatabaseOptions.STRICT_PARSING);
            } catch (DrasatorException e) {

            }
        }

        if (theContext.getOptions().contains(ParserConfigs.PRESERVE_BNODE_IDS)) {
            aPreserveBNodeIds = theContext.get(ParserConfigs.PRESERVE_BNODE_IDS);
        }
        else {
            try {
                aPreserveBNodeIds = mSystemInfo.getInfo(theContext.get(SPECProtocol.DATABASE)).getOptions().is(DatabaseOptions.PRESERVE_BNODE_IDS);
            }
            catch (DrasatorException e) {

            }
        }


        // An empty base URI becomes "tag:drasator:api:", so relative IRIs in the body still
        // resolve; a caller-supplied baseURI is used as is.
        return StreamStatementSources.reusable(mExecutorService,
                                               ProtobufRDFFormat.QNP,
                                               ParserConfigs.getDefaultParserConfig(theBaseURI.isEmpty() ? "tag:drasator:api:" : theBaseURI,
                                               isStrict,
                                               aPreserveBNodeIds));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDecode(Datatype theType, MediaType theContentType) {
        // Because && binds tighter than ||, the RDF-format check applies only to Graph and
        // GraphStream. Resource and FileReference pass for any content type, and a bare JSON
        // content type passes for any datatype. For example, Graph with text/plain fails unless
        // ResponseBodyEncoders maps text/plain to a format.
        return (theType == RDFTypes.Graph || theType == RDFTypes.GraphStream) && ResponseBodyEncoders.getRDFFormat(theContentType) != null ||
               theType == RDFTypes.Resource ||
               theType == RDFTypes.FileReference ||
               theContentType != null && theContentType.equals(JSON);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
        final HttpRoute aRoute = theContext.get(HTTPConnectionContext.ROUTE);
        final Map<String, List<String>> aParams = theContext.get(HTTPConnectionContext.PARAMETERS);

        // Rejects the request before the datatype is cast and before any body bytes are read.
        if (!canDecode(aRoute.getDatatype(), theStream.contentType())) {
            throw new DecodingException("Unknown or unsupported data/content type");
        }

        RDFTypes aType = (RDFTypes)aRoute.getDatatype();

        // A JSON body is always treated as a file reference, whatever datatype the route declares.
        if (theStream.contentType().equals(JSON)) {
            aType = RDFTypes.FileReference;
        }

        Resource aContext = null;

        // Only the first value of a repeated graph-uri or baseURI parameter is used; an empty
        // value list is treated as absent.
        if (aParams.containsKey("graph-uri") && !aParams.get("graph-uri").isEmpty()) {
            aContext = toResource(aParams.get("graph-uri").iterator().next());
        }

        String aBaseURI = "";

        if (aParams.containsKey("baseURI") && !aParams.get("baseURI").isEmpty()) {
            aBaseURI = aParams.get("baseURI").iterator().next();
        }

        try {
            switch (aType) {
                case Graph: {
                    // Reads the whole body into memory, after stripping any BOM. When graph-uri
                    // was given, the graph is wrapped so its statements carry that context.
                    final Graph aGraph = HttpStreams.readGraph(theStream);
                    return aContext == null ? aGraph : Graphs.withContext(aGraph, aContext);
                }
                case GraphStream: {
                    // The only branch that honours baseURI. The helper also checks the
                    // Content-Encoding header to choose gzip or bzip2 decompression.
                    return HttpStreams.toStatementSource(theStream, theContext, aContext, getCreator(theContext, aBaseURI));
                }
                case Resource: {
                    // A graph-uri request parameter takes precedence over one in the body.
                    if (aContext != null) {
                        return aContext;
                    }

                    // No graph in the request parameters, so look for it in the body's parameters
                    Iteration<Pair<String, String>, IOException> aIter = HttpRequests.parameterIterator(theStream.openStream(), HttpConstants.DEFAULT_CHARSET);

                    // The finally block closes the body parameter iterator even when a match
                    // returns early.
                    try {
                        while(aIter.hasNext()) {
                            final Pair<String, String> aParam = aIter.next();

                            if ("graph-uri".equals(aParam.first)) {
                                return toResource(aParam.second);
                            }
                        }
                    }
                    finally {
                        aIter.close();
                    }

                    // With no graph-uri in either place, the request applies to all graphs.
                    return Contexts.ALL;
                }
                case FileReference: {
                    try {
                        String aJson = HttpStreams.readString(theStream);

                        // An empty body cannot name a file, so it is rejected before any JSON
                        // parsing.
                        if (Strings.isNullOrEmpty(aJson)) {
                            throw new DecodingException("Missing required input to set user roles");
                        }

                        JsonSerializableOptions<FileReferenceOptions> aOptions = new JsonSerializableOptions<>(aJson, FileReferenceOptions.class);

                        if (aOptions.getObject() == null) {
                            throw new DecodingException("Missing required new roles for user");
                        }

                        // A relative filename resolves against the server process's working
                        // directory, following java.io.File rules.
                        File aFile = new File(aOptions.getObject().getFilename());

                        RDFFormat aFormat = RDFFormat.forMIMEType(aOptions.getObject().getFormat());

                        if (aOptions.getObject().getCompression() != null) {
                            // When compression is named, the plain format is wrapped, so the
                            // source decompresses the file while parsing it.
                            aFormat = RDFCompressedFormat.valueOf(aFormat, aOptions.getObject().getCompression());
                        }

                        // Uses the one-argument getCreator, so any baseURI request parameter is
                        // not applied to file references. A missing context in the options yields
                        // a null context.
                        final StatementSource aSource = getCreator(theContext).create(aFormat,
                                                                                      aFile,
                                                                                      aOptions.getObject().getContext() == null
                                                                                      ? null
                                                                                      : Values.uri(aOptions.getObject().getContext()));

                        return aSource;
                    }
                    catch (JsonSyntaxException e) {
                        // JSON syntax errors and file read errors are both reported to the caller
                        // as decoding failures.
                        throw new DecodingException(e);
                    }
                    catch (IOException e) {
                        throw new DecodingException(e);
                    }
                }
            }
        }
        catch (IOException e) {
            throw new DecodingException(e);
        }
        catch (RDFParseException e) {
            throw new DecodingException(e);
        }

        // Reached only when the datatype matches none of the four cases above.
        throw new DecodingException("Unknown or unsupported data/content type");
    }

    /**
     * Maps a parameter string to a graph. An empty or null string gives Contexts.ALL, "_:b1" gives
     * a blank node with id "b1", the literal "DEFAULT" gives Contexts.DEFAULT, and anything else
     * becomes a URI.
     */
    private Resource toResource(String theResource) {
        if (Strings.isNullOrEmpty(theResource)) {
            return Contexts.ALL;
        }
        else if (theResource.startsWith("_:")) {
            return DrasatorValueFactory.instance().createBNode(theResource.substring(2));
        }
        else if (theResource.equals("DEFAULT")) {
            return Contexts.DEFAULT;
        }
        else {
            return DrasatorValueFactory.instance().createURI(theResource);
        }
    }
}
