/*
 * Builds the client's explain request, with hints, profiling and a dataset that excludes one
 * graph, as an HTTP request that is never sent. The request is then replayed on the server side.
 * The SPARQL protocol's router must match its method and path, and ProtocolUtils must rebuild the
 * hints and dataset from its query parameters.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.protocols.http.server.SPARQLProtocol;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.Router;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.query.Datasets;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HttpString;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The HTTP client's explain request (hints, profile, excluded graphs) hits the explain route the SPARQL service
 * registers, and the server reads its hints and excluded graphs onto the kernel query.
 */
public class QueryRequestRoutingTest {

	/**
	 * Both graphs are given as default graphs; G2 is also the excluded one.
	 */
	private static final IRI G1 = Values.iri("urn:g1");

	private static final IRI G2 = Values.iri("urn:g2");

	@Test
	public void explainRequestReachesTheExplainRouteWithItsOptions() throws Exception {
		final QueryRequest aRequest = QueryRequest.newRequest("select * { ?s ?p ?o }", "tag:drasator:api:")
		                                          .hints(ImmutableMap.of("join.choice.strategy", "streaming"))
		                                          .profile(true)
		                                          .dataset(Datasets.builder().defaultGraphs(G1, G2).excludeGraphs(G2).build())
		                                          .build();

		// getQueryMethod only builds the request, so nothing is sent over the network in this
		// test.
		final HttpRequestBase aHttp = new HttpClientImpl(new URL("http://localhost:5820/myDb"), Options.create()).getQueryMethod("explain", aRequest);
		final URI aURI = aHttp.getURI();

		// The routes are mounted under a db path variable, so the first path segment binds to db,
		// and the binding is checked to be myDb.
		final Router aRouter = new Router(new SPARQLProtocol(() -> null, ImmutableSet.of()).routes(HttpPath.ROOT.var("db")));
		// The client's method name is converted to Undertow's HttpString so the request is routed
		// the way the server would route it.
		final Router.RoutingResult aResult = aRouter.route(HttpString.tryFromString(aHttp.getMethod()), aURI.getPath(), null, "text/plain");
		assertEquals(200, aResult.code());
		assertEquals(ImmutableMap.of("db", "myDb"), aResult.bindings());

		// An exchange without a connection is enough to hold query parameters; the URI's
		// parameters are copied into it, decoded as UTF-8.
		final HttpServerExchange aExchange = new HttpServerExchange(null);
		URLEncodedUtils.parse(aURI, StandardCharsets.UTF_8).forEach(p -> aExchange.addQueryParam(p.getName(), p.getValue()));
		assertEquals("true", aExchange.getQueryParameters().get("profile").getFirst());

		// The query text is passed apart from the exchange; the hints and the dataset come only
		// from the copied parameters.
		final Query<?> aQuery = ProtocolUtils.parseQuery(aExchange, (q, b) -> new DefaultQueryFactory(null).createQuery(q, b), aRequest.query());
		assertEquals(ImmutableMap.of("join.choice.strategy", "streaming"), aQuery.getHints());
		// The default graphs still hold both graphs, and the excluded one is reported separately,
		// so the exclusion reaches the kernel query as its own field.
		assertEquals(ImmutableSet.of(G1, G2), aQuery.getDataset().defaultGraphs());
		assertEquals(ImmutableSet.of(G2), aQuery.getDataset().excludedGraphs());
	}
}
