/*
 * Registers one GET route under the "sparql" interface for the query panel and decodes its request
 * into a SPEC query request. The decoder reads the query, the optional attachment flag and the
 * reasoning level from the request parameters. It builds a new message context with a fresh
 * parameter map and an internal route typed as QueryRequest, then passes that context with the
 * original stream to the SPEC body decoder. Authentication, database, path matches, return and
 * content types and headers are copied from the incoming context.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.io.AbstractRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.spec.SPECBodyDecoder;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * Registers the REST API for the query panel endpoint.
 */
public final class QueryPanelRoutes extends AbstractAnnexRouteModule {

    @Override
    protected String thisInterface() {
        return "sparql";
    }

    @Override
    protected Iterable<HttpRoute> routes() {
        // Only GET is routed, so the query is read from the request parameters rather than a body;
        // the declared output is the set of query-result media types.
        return ImmutableList.of(HttpRoute.get(path("annex", var("db"), thisInterface(), "query"))
                .message(QueryPanelEndpoint.Type.QueryPanel)
                .type(PrimitiveTypes.None)
                .produces(RDFMediaTypes.QUERY_RESULTS)
                .decoder(new QueryPanelDecoder())
                .build());
    }


    /**
     * Decodes the incoming message as a SPEC query request.
     */
    private final class QueryPanelDecoder extends AbstractRequestBodyDecoder {

        @Override
        protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
            // The internal route has an empty path and carries the QueryRequest type, so the SPEC
            // decoder sees a query request while the message type stays QueryPanel.
            HttpRoute aQueryRoute = HttpRoute.route("").get()
                    .message(QueryPanelEndpoint.Type.QueryPanel)
                    .type(SPECMessageTypes.QueryRequest)
                    .build();

            Map<String, List<String>> aParams = theContext.get(HTTPConnectionContext.PARAMETERS);
            // The "query" parameter is required: only its first value is used, and a request
            // without it fails here before any decoding.
            String aQueryStr = aParams.get("query").get(0);
            List<String> aAttachment = AnnexUtils.grabParamIfExists("attachment", aParams);
            // The new parameter map holds only "query" and, when present, "attachment"; other
            // incoming parameters are not passed on. Each key is put once, because the builder
            // rejects duplicate keys when build is called.
            ImmutableMap.Builder<String, List<String>> aParamsBuilder = ImmutableMap.builder();

            // in attachment mode query string is encoded, so decode it
            if (aAttachment != null) {
                aParamsBuilder.put("attachment", aAttachment);
                try {
                    // Example: with attachment set, a query received as SELECT%20%3Fs becomes
                    // SELECT ?s before it is passed on.
                    aQueryStr = URLDecoder.decode(aQueryStr, Charsets.UTF_8.toString());
                }
                catch (UnsupportedEncodingException e) {
                    throw new DecodingException("Unable to URL decode query.", e);
                }
            }

            // put decoded query string
            aParamsBuilder.put("query", ImmutableList.<String>builder().add(aQueryStr).build());

            List<String> aReasoningOpts = AnnexUtils.grabParamIfExists("reasoning", aParams);
            // Only the first reasoning value counts; with no reasoning parameter, the lookup
            // receives null.
            String aReasoningValue = (aReasoningOpts != null) ? Iterables.getFirst(aReasoningOpts, null) : null;
            Optional<ReasoningType> aType = ReasoningType.getReasoningType(aReasoningValue);
            if (!aType.isPresent()) {
                // An unrecognized value ends decoding with an error that names the parameter, the
                // given value and the accepted labels.
                throw new DecodingException(InvalidConnectionConfigurationException.invalidPropertyValue("reasoning", aReasoningValue, ReasoningType.labels()));
            }

            // build the SPEC message context for the query request

            SPECMessageContext aQueryContext = SPECMessageContext.newBuilder()
                    .auth(theContext.getAuth())                                               // preserve user auth
                    .reasoning(aType.get())                                                   // use the specified reasoning
                    .database(theContext.getDatabase())                                       // preserve database
                    .set(HTTPConnectionContext.ROUTE, aQueryRoute)                            // set custom route
                    .set(HTTPConnectionContext.MATCHES, theContext.get(HTTPConnectionContext.MATCHES))         // preserve URI matches
                    .set(HTTPConnectionContext.PARAMETERS, aParamsBuilder.build())            // set custom params
                    .set(HTTPConnectionContext.RETURN_TYPE, theContext.get(HTTPConnectionContext.RETURN_TYPE)) // preserve return type
                    .set(HTTPConnectionContext.CONTENT_TYPE, theContext.get(HTTPConnectionContext.CONTENT_TYPE)) // preserve content type
                    .set(HTTPConnectionContext.HEADERS, theContext.get(HTTPConnectionContext.HEADERS))       // preserve request headers
                    .build();

            // decode the request
            return SPECBodyDecoder.instance().decode(aQueryContext, theStream);
        }
    }
}
