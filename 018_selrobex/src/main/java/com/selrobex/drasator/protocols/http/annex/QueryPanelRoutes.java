/*
 * Registers GET and POST routes at /annex/<db>/sparql/query for the query panel message, both
 * producing query results and both using QueryPanelDecoder. The decoder reads the query and its
 * options from the request parameters. It then builds a new message context that carries a query
 * request type and hands that context, with the request stream, to the shared SPEC body decoder.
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
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * <p> The annex query panel (i.e the query endpoint) routes</p>
 */
public final class QueryPanelRoutes extends AbstractAnnexRouteModule {

	@Override
	protected String thisInterface() {
		// Also used as the third path segment of both routes below.
		return "sparql";
	}

	@Override
	protected Iterable<HttpRoute> routes() {
		return ImmutableList.<HttpRoute>builder()
		                     .add(
			                     HttpRoute
					                     .get(path("annex", var("db"), thisInterface(), "query"))
			                     .message(QueryPanelEndpoint.Type.QueryPanel)
			                     .type(PrimitiveTypes.None)
			                     .produces(RDFMediaTypes.QUERY_RESULTS)
					                     .decoder(new QueryPanelDecoder())
							.build())
				.add(
					HttpRoute
						.post(path("annex", var("db"), thisInterface(), "query"))
						.message(QueryPanelEndpoint.Type.QueryPanel)
						.type(PrimitiveTypes.None)
						.produces(RDFMediaTypes.QUERY_RESULTS)
								.decoder(new QueryPanelDecoder())
								.build()).build();
	}

	private final class QueryPanelDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			// This route is built only to be placed in the new context, so that the context
			// carries the QueryRequest type instead of the None type of the panel routes.
			final HttpRoute aQueryRoute = HttpRoute.route("")
									.get()
									.message(QueryPanelEndpoint.Type.QueryPanel)
									.type(SPECMessageTypes.QueryRequest)
									.build();

			final Map<String, List<String>> aParams = theContext.get(HTTPConnectionContext.PARAMETERS);
			// The query parameter is required, and only its first value is used.
			if (!aParams.containsKey("query")) {
				throw new DecodingException("Unable to find query parameter to decode");
			}

			String aQueryStr = aParams.get("query").get(0);
			final List<String> aAttachment = AnnexUtils.grabParamIfExists("attachment", aParams);

			final ImmutableMap.Builder<String, List<String>> aParamsBuilder = ImmutableMap.builder();
			// The query is URL-decoded as UTF-8 only when an attachment parameter is present;
			// without one, the value is used as received.
			if (aAttachment != null) {
				aParamsBuilder.put("attachment", aAttachment);
				try {
					aQueryStr = URLDecoder.decode(aQueryStr, Charsets.UTF_8.toString());
				} catch (UnsupportedEncodingException e) {
					throw new DecodingException("Unable to URL decode query.", e);
				}
			}
			// The rebuilt parameter map holds only query and, if present, attachment, so no other
			// request parameters are passed on.
			aParamsBuilder.put("query", ImmutableList.<String>builder().add(aQueryStr).build());

			final List<String> aReasoningOpts = AnnexUtils.grabParamIfExists("reasoning", aParams);
			// Takes the first reasoning value, or null when the parameter is absent or has no
			// values. Boolean.parseBoolean then yields true only for "true" in any letter case, so
			// null, "yes" or "1" all give false.
			final String aReasoningValue = aReasoningOpts != null ? Iterables.getFirst(aReasoningOpts, null) : null;
			final Optional<Boolean> aReasoningEnabled = Optional.of(Boolean.parseBoolean(aReasoningValue));

			if (!aReasoningEnabled.isPresent()) {
				throw new DecodingException(InvalidConnectionConfigurationException.invalidPropertyValue("reasoning",
				                                                                                         aReasoningValue, Boolean.TRUE + ", " + Boolean.FALSE));
			}

			// The new context copies auth, database, route matches, return type, content type and
			// headers from the incoming context. It replaces the route, the parameters and the
			// reasoning flag.
			final SPECMessageContext aQueryContext = SPECMessageContext.newBuilder()
																								 .auth(theContext.getAuth())
																								 .reasoning(aReasoningEnabled.get())
																								 .database(theContext.getDatabase())
																								 .set(HTTPConnectionContext.ROUTE, aQueryRoute)
																								 .set(HTTPConnectionContext.MATCHES, theContext.get(HTTPConnectionContext.MATCHES))
																								 .set(HTTPConnectionContext.PARAMETERS, aParamsBuilder.build())
																								 .set(HTTPConnectionContext.RETURN_TYPE, theContext.get(HTTPConnectionContext.RETURN_TYPE))
																								 .set(HTTPConnectionContext.CONTENT_TYPE, theContext.get(HTTPConnectionContext.CONTENT_TYPE))
																								 .set(HTTPConnectionContext.HEADERS, theContext.get(HTTPConnectionContext.HEADERS))
																								 .build();
			// The stream is not read in this method, so the SPEC decoder receives the request body
			// as it arrived.
			return SPECBodyDecoder.instance().decode(aQueryContext, theStream);
		}
	}
}
