/*
 * Serializes the responses to query-panel messages. A format is taken from the "format" request
 * parameter when it names a key of MEDIA_TYPES; otherwise the connection's return type is used.
 * status and encode both resolve the format this way and then test the payload against the shared
 * query-result encoder and the graph-as-SPARQL case. When the "attachment" parameter is present,
 * encode requires an explicit known format and adds a Content-Disposition header naming the
 * download. Graph results requested in a SPARQL result format are wrapped so that the tuple-result
 * encoder can write them as s, p, o rows.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.ListBindingSet;

/**
 * Handles serialization of messages resulting from queries performed from the query panel.
 */
public final class QueryPanelEncoder
        implements
            MessageResponseBodyEncoder {

    /**
     * The available formats in which results can be returned.
     */
    private static final Map<String, MediaType> MEDIA_TYPES = ImmutableMap.<String, MediaType>builder()
            .put("json-ld", RDFMediaTypes.JSONLD).put("rdf-xml", RDFMediaTypes.RDFXML)
            .put("ttl", RDFMediaTypes.TURTLE).put("nt", RDFMediaTypes.NTRIPLES)
            .put("trig", RDFMediaTypes.TRIG).put("trix", RDFMediaTypes.TRIX)
            .put("nq", RDFMediaTypes.NQUADS).put("sparql-tsv", RDFMediaTypes.TSV)
            .put("sparql-csv", RDFMediaTypes.CSV).put("sparql-json", RDFMediaTypes.SPARQL_JSON)
            .put("sparql-xml", RDFMediaTypes.SPARQL_XML).build();

    /**
     * Maps media types to file extensions.
     */
    private static final Map<MediaType, String> FILE_EXT = ImmutableMap.<MediaType, String>builder()
            .put(RDFMediaTypes.JSONLD, "json").put(RDFMediaTypes.RDFXML, "rdf")
            .put(RDFMediaTypes.TURTLE, "ttl").put(RDFMediaTypes.NTRIPLES, "nt")
            .put(RDFMediaTypes.TRIG, "trig").put(RDFMediaTypes.TRIX, "trix")
            .put(RDFMediaTypes.NQUADS, "nq").put(RDFMediaTypes.SPARQL_JSON, "json")
            .put(RDFMediaTypes.SPARQL_XML, "xml").put(RDFMediaTypes.CSV, "csv")
            .put(RDFMediaTypes.TSV, "tsv").build();

    /**
     * Accepts only messages whose type is QueryPanelEndpoint.Type.QueryPanel; every other message
     * is left for other encoders.
     */
    @Override
    public boolean canEncode(Message theObject) {
        boolean isQueryPanelMessage = theObject.getMessageType() == QueryPanelEndpoint.Type.QueryPanel;
        if (isQueryPanelMessage) {
            return true;
        }
        return false;
    }

    /**
     * Decides the status before any body is written: OK when either of the two encode paths
     * accepts the payload in the resolved type, NOT_ACCEPTABLE otherwise. It does not look at the
     * attachment parameter.
     */
    @Override
    public HttpResponseStatus status(Message theObject) {
        List<String> aFormatList = AnnexUtils.grabParamIfExists("format", HTTPConnectionContext.parameters(theObject.getContext()));
        String aFormat = AnnexUtils.getFirstOrNull(aFormatList);

        MediaType aType;
        // An unknown value such as format=xyz is treated like no format and falls back to the
        // negotiated return type rather than being rejected.
        if (aFormat != null && MEDIA_TYPES.containsKey(aFormat)) {
            aType = MEDIA_TYPES.get(aFormat);
        }
        else {
            aType = HTTPConnectionContext.returnType(theObject.getContext());
        }

        Object aPayload = theObject.getObject();

        // The second test covers a GraphQueryResult requested in a SPARQL result type, which
        // encode converts before writing.
        if (ResponseBodyEncoders.QUERY_RESULTS.canEncode(aPayload, aType) || isQueryResult(aPayload, aType)) {
            return HttpResponseStatus.OK;
        }

        return HttpResponseStatus.NOT_ACCEPTABLE;
    }

    @Override
    public void encode(Message theObj, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
        // The attachment flag depends only on the parameter lookup returning non-null, whatever
        // value the parameter has.
        boolean isAttachment = AnnexUtils.grabParamIfExists("attachment", HTTPConnectionContext.parameters(theObj.getContext())) != null;

        List<String> aFormatList = AnnexUtils.grabParamIfExists("format", HTTPConnectionContext.parameters(theObj.getContext()));
        String aFormat = AnnexUtils.getFirstOrNull(aFormatList);

        MediaType aType;
        if (aFormat != null && MEDIA_TYPES.containsKey(aFormat)) {
            aType = MEDIA_TYPES.get(aFormat);
        }
        else {
            // An attachment needs a file extension from FILE_EXT, so the negotiated return type is
            // not accepted as a fallback here; only the names in MEDIA_TYPES are.
            if (isAttachment) {
                throw new EncodingException("No compatible format was specified!");
            }
            aType = HTTPConnectionContext.returnType(theObj.getContext());
        }

        if (isAttachment) {
            // When isAttachment holds, aType can only come from MEDIA_TYPES, and FILE_EXT has an
            // entry for each of those eleven types, so this lookup never yields null; for example
            // format=ttl gives export.ttl and format=sparql-json gives export.json.
            theHeaders.set("Content-Disposition", String.format("attachment; filename=\"export.%s\"", FILE_EXT.get(aType)));
        }

        Object aPayload = theObj.getObject();

        // The shared query-result encoder is tried first, so a payload it accepts never takes the
        // graph-to-tuple path.
        if (ResponseBodyEncoders.QUERY_RESULTS.canEncode(aPayload, aType)) {
            ResponseBodyEncoders.QUERY_RESULTS.encode(aPayload, aType, theHeaders, theOutput);
        } else if (isQueryResult(aPayload, aType)) {
            // graph results requested in a SPARQL result format are written out as tuple results
            ResponseBodyEncoders.TQR.encode(new GraphQueryResultAsTupleQueryResult((GraphQueryResult) aPayload), aType, theHeaders, theOutput);
        }
    }

    /**
     * Determines if the payload is a graph query result requested in a SPARQL result format.
     */
    private boolean isQueryResult(Object thePayload, MediaType theMediaType) {
        // The cast to GraphQueryResult in encode depends on this instanceof check having passed.
        return (thePayload instanceof GraphQueryResult && RDFMediaTypes.SPARQL_TYPES.contains(theMediaType));
    }

    /**
     * Adapts a graph result to the TupleQueryResult interface, turning each statement into one row
     * bound to the names s, p and o; a statement's context is not carried over. Iteration and
     * removal act on the wrapped result, so the adapter and the wrapped result share one cursor.
     */
    private static final class GraphQueryResultAsTupleQueryResult implements TupleQueryResult {

        private final GraphQueryResult mGraphQueryResult;

        private static final String S = "s";
        private static final String P = "p";
        private static final String O = "o";

        private static final List<String> BINDING_NAMES = Arrays.asList(S, P, O);

        public GraphQueryResultAsTupleQueryResult(GraphQueryResult theGraphResult) {
            mGraphQueryResult = theGraphResult;
        }

        @Override
        public List<String> getBindingNames() throws QueryEvaluationException {
            return BINDING_NAMES;
        }

        @Override
        public void close() throws QueryEvaluationException {
            // Closing the adapter closes the wrapped graph result.
            mGraphQueryResult.close();
        }

        @Override
        public boolean hasNext() throws QueryEvaluationException {
            return mGraphQueryResult.hasNext();
        }

        @Override
        public BindingSet next() throws QueryEvaluationException {
            Statement aStmt = mGraphQueryResult.next();
            // The values are passed in the same order as BINDING_NAMES, so the subject binds to s,
            // the predicate to p and the object to o.
            return new ListBindingSet(BINDING_NAMES, aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject());
        }

        @Override
        public void remove() throws QueryEvaluationException {
            mGraphQueryResult.remove();
        }


    }


}
