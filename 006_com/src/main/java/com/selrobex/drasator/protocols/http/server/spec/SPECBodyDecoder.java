/*
 * Builds the SPEC message payload from an HTTP request, choosing the shape by the route's datatype
 * rather than the content type. Export routes become an ExportCall from request parameters.
 * QueryRequest and ExplainQuery routes become a QueryRequest from parameters and, for SPARQL query
 * or update bodies, the body text. A fixed set of types (Size, ConnectionContext, AuthRequest,
 * RemoveAll, BeginTx, CommitTx, RollbackTx) carry no payload and decode to null; any other SPEC
 * type is rejected with a DecodingException.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.common.base.Predicates2;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.openrdf.query.ImmutableDataset;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.Values;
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

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * A body decoder for HTTP bodies that contain SPEC messages. 
 */
@Singleton
public final class SPECBodyDecoder extends AbstractRequestBodyDecoder implements HTTPProtocolConsts {

	private static final SPECBodyDecoder INSTANCE = new SPECBodyDecoder();

	public static SPECBodyDecoder instance() {
		return INSTANCE;
	}

	@Override
	public boolean canDecode(final Datatype theType, final MediaType theContentType) {
		// Accepts any SPEC datatype regardless of content type.
		return SPECMessageTypes.contains(theType);
	}
	
	@Override
	protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
		try {
			final HttpRoute aRoute = theContext.get(HTTPConnectionContext.ROUTE);
			final Map<String, List<String>> aParams = theContext.get(HTTPConnectionContext.PARAMETERS);
			final HttpHeaders aHeaders = theContext.get(HTTPConnectionContext.HEADERS);

			// Rejects non-SPEC datatypes before the cast below, which would otherwise throw
			// ClassCastException.
			if (!canDecode(aRoute.getDatatype(), theStream.contentType())) {
				throw new DecodingException("Cannot decode, unsupported data or content type");
			}

			final SPECMessageTypes aTypes = (SPECMessageTypes) aRoute.getDatatype();

			final Object aObject;
			switch (aTypes) {
				case Export: {
					// Export reads the obf parameter here, the export format from the `file`
					// parameter, and a server-side flag that counts only by its presence.
					boolean aObf = false;
					File aObfConfig = null;

					if (aParams.containsKey("obf")) {
						aObf = true;
						// An empty value list yields "DEFAULT". Then `obf=cfg.ttl` sets aObf with
						// File("cfg.ttl"), while `obf=`, `obf=DEFAULT` or a bare `obf` set aObf
						// with no config file.
						String aStr = Iterables.getFirst(aParams.get("obf"), "DEFAULT");
						if (aStr != null && !"DEFAULT".equals(aStr) && !"".equals(aStr)) {
							aObfConfig = new File(aStr);
						}
						else {
							aObfConfig = null;
						}
					}

					// with no graph-uri the default graph is exported
					aObject = new ExportCall(aParams.get("graph-uri") == null
											 ? ImmutableList.<Resource>of(Contexts.DEFAULT)
											 : Collections2.transform(aParams.get("graph-uri"), Values.TO_URI),
											 RDFFormat.valueOf(HTTPConnectionContext.optionalParameter(theContext, "file", null)),
											 aParams.containsKey("server-side"), aObf, aObfConfig);
					break;
				}
				case QueryRequest:
				case ExplainQuery: {

					MediaType aMediaType = HTTPConnectionContext.contentType(theContext);

					// For SPARQL query or update bodies the body text is stored as the "query"
					// parameter, replacing any query parameter. The check below then picks it up,
					// even for an update.
					if (aMediaType != null && (aMediaType.is(RDFMediaTypes.SPARQL_QUERY) || aMediaType.is(RDFMediaTypes.SPARQL_UPDATE))) {
						aParams.put("query", ImmutableList.of(HttpStreams.readString(theStream)));
					}


					final QueryRequest.QueryRequestBuilder aBuilder = QueryRequest.newBuilder();

	                // "query" wins over "update"; with neither, the builder gets no query string.
	                if (aParams.containsKey("query")) {
		                aBuilder.query(aParams.get("query").get(0));
	                }
	                else if (aParams.containsKey("update")) {
						aBuilder.query(aParams.get("update").get(0));
					}

	                if (aParams.containsKey("baseURI")) {
		                aBuilder.base(aParams.get("baseURI").get(0));
	                }

					// Both values are parsed as long, for example `limit=10` gives 10; a
					// non-numeric value such as `limit=ten` fails with "Invalid limit or offset".
					try {
						if (aParams.containsKey("limit")) {
							aBuilder.limit(Long.parseLong(aParams.get("limit").get(0)));                   
						}

	                    if (aParams.containsKey("offset")) {
		                    aBuilder.offset(Long.parseLong(aParams.get("offset").get(0)));
	                    }
					} catch (NumberFormatException e) {
						throw new DecodingException("Invalid limit or offset");
					}

					final Map<String, List<String>> aBindingsMap = Maps.filterKeys(aParams, Predicates2.Strings.startsWith("$"));

					final TurtleValueParser tvp = new TurtleValueParser(Namespaces.EXTENDED);
					for (Map.Entry<String, List<String>> aEntry : aBindingsMap.entrySet()) {
						for (String aValue : aEntry.getValue()) {
							try {
								// Empty values are skipped, so `$x=` adds no binding rather than
								// failing.
								if (!Strings.isNullOrEmpty(aValue)) {
									aBuilder.addBinding(aEntry.getKey().substring("$".length()), tvp.parse(aValue));
								}
							} catch (RDFParseException e) {
								throw new DecodingException(String.format("The query binding '%s' is a malformed Turtle value", aValue));
							}
						}
					}

					// Sets collapse graph URIs repeated across parameters.
					final Set<URI> aDefaultGraphs = Sets.newHashSet();
					final Set<URI> aNamedGraphs = Sets.newHashSet();

					// we support both of these
					if (aParams.containsKey("graph-uri")) {
						// graph-uri takes precedence and using-graph-uri is read only without it;
						// default-graph-uri is then added on top of either.
						Iterables.addAll(aDefaultGraphs, Iterables.transform(aParams.get("graph-uri"), Values.TO_URI));
					}
					else if (aParams.containsKey("using-graph-uri")) {
						Iterables.addAll(aDefaultGraphs, Iterables.transform(aParams.get("using-graph-uri"), Values.TO_URI));
					}

					if (aParams.containsKey("default-graph-uri")) {
						Iterables.addAll(aDefaultGraphs, Iterables.transform(aParams.get("default-graph-uri"), Values.TO_URI));
					}

					if (aParams.containsKey("named-graph-uri")) {
						// named-graph-uri likewise takes precedence over using-named-graph-uri.
						Iterables.addAll(aNamedGraphs, Iterables.transform(aParams.get("named-graph-uri"), Values.TO_URI));
					}
					else if (aParams.containsKey("using-named-graph-uri")) {
						Iterables.addAll(aNamedGraphs, Iterables.transform(aParams.get("using-named-graph-uri"), Values.TO_URI));
					}

					// A dataset is attached only when at least one default or named graph was
					// given; otherwise the request carries none.
					if (!aDefaultGraphs.isEmpty() || !aNamedGraphs.isEmpty()) {
						aBuilder.dataset(ImmutableDataset.builder()
														.defaultGraphs(aDefaultGraphs)
														.namedGraphs(aNamedGraphs)
														.build());
					}

					aObject = aBuilder.build();
					break;
				}
				case Size:
				case ConnectionContext:
				case AuthRequest:
				case RemoveAll:
				case BeginTx:
				case CommitTx:
				case RollbackTx:
					// These message types need no body, so their payload is null.
					aObject = null;
					break;
				default:
					throw new DecodingException("Unsupported or unknown SPEC datatype");
			}

			return aObject;
		}
		catch (IOException e) {
			// Wraps body-reading failures so callers see only DecodingException.
			throw new DecodingException(e);
		}
	}
}
