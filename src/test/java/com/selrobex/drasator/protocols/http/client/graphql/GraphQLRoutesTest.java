/*
 * Checks over real HTTP which routes the GraphQL client's requests reach. A router built from the
 * GraphQL service's routes sits inside an Undertow handler. For each request the handler asks the
 * router for a routing code, records it in a shared map keyed by method and path, and answers with
 * it as the status. The client connects to that server and runs an explain, then a query long
 * enough to go by POST. After each step the test removes the expected key from the map and expects
 * 200. The service is only asked for its routes, so its kernel and injected dependencies are
 * proxies that return null.
 */
package com.selrobex.drasator.protocols.http.client.graphql;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.graphql.GraphQLSchemaStore;
import com.selrobex.drasator.protocols.http.graphql.server.GraphQLHttpService;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.google.common.base.Strings;
import com.google.inject.Guice;
import com.google.inject.Provider;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Router;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.util.Headers;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The GraphQL client's explain and long (POST) queries reach the GraphQL service's routes: an in-process Undertow
 * routes each request with the server's router and records the routing code.
 */
public class GraphQLRoutesTest {

	@SuppressWarnings("unchecked")
	private static <T> T nothing(final Class<T> theClass) {
		// Builds a JDK dynamic proxy of the given interface whose every method returns null. Proxy
		// accepts only interfaces, and a call to a method with a primitive return type would throw
		// on the null.
		return (T) Proxy.newProxyInstance(theClass.getClassLoader(), new Class<?>[] { theClass }, (p, m, a) -> null);
	}

	@Test
	public void explainAndLongQueriesHitGraphQLRoutes() throws Exception {
		// Each get of this provider yields a new null-returning kernel proxy.
		final Provider<Kernel> aKernel = () -> nothing(Kernel.class);
		// The context carries the kernel provider and an injector under the keys the HTTP service
		// reads. Only the schema store and system info are bound, both as proxies.
		final HttpServiceLoader.ServerContext aContext = HttpServiceLoader.ServerContext.create()
		                                                                               .append(KernelHttpService.KEY_KERNEL, aKernel)
		                                                                               .append(KernelHttpService.KEY_INJECTOR, Guice.createInjector(b -> {
			                                                                               b.bind(GraphQLSchemaStore.class).toInstance(nothing(GraphQLSchemaStore.class));
			                                                                               b.bind(SystemInfo.class).toInstance(nothing(SystemInfo.class));
		                                                                               }));
		// The routes are mounted at the root path, so the router matches full request paths such
		// as /myDb/graphql/people.
		final Router aRouter = new Router(new GraphQLHttpService(aContext).routes(HttpPath.ROOT));

		// A concurrent map, because Undertow runs the handler on its own threads while the test
		// thread reads and removes entries.
		final Map<String, Integer> aSeen = new ConcurrentHashMap<>();
		final HttpHandler aHandler = theExchange -> {
			// Routing takes the method, the path, the request content type and the accepted type.
			// Only the code of the result is used; no GraphQL work is done.
			final int aCode = aRouter.route(theExchange.getRequestMethod(), theExchange.getRequestPath(),
			                                theExchange.getRequestHeaders().getFirst(Headers.CONTENT_TYPE), "application/json").code();
			// The key is the method and path joined by a space, for example GET
			// /myDb/graphql/people, which is exactly what the assertions remove.
			aSeen.put(theExchange.getRequestMethod() + " " + theExchange.getRequestPath(), aCode);
			// Every reply carries the routing code as its status and an empty JSON object as its
			// body.
			theExchange.setStatusCode(aCode).getResponseSender().send("{}");
		};
		// Port 0 lets the OS choose a free port, which is read back from the first listener once
		// the server has started.
		final Undertow aServer = Undertow.builder().addHttpListener(0, "localhost").setHandler(aHandler).build();
		aServer.start();
		try {
			final int aPort = ((InetSocketAddress) aServer.getListenerInfo().get(0).getAddress()).getPort();
			try (Connection aConn = ConnectionConfiguration.to("myDb").server("http://localhost:" + aPort).credentials("admin", "admin").connect()) {
				final GraphQLHttpSchemaManager aGraphQL = new GraphQLHttpSchemaManager(aConn);

				// An explain on the schema people must arrive as a GET on /myDb/graphql/people.
				// Removing the entry both checks the code and clears the map for the next step.
				aGraphQL.explain(aGraphQL.graphql("{ Person { name } }").schema("people"));
				assertEquals(Integer.valueOf(200), aSeen.remove("GET /myDb/graphql/people"));

				// A 20,000 character literal makes the query long. It must arrive as a POST on
				// /myDb/graphql, with no schema segment in the path.
				aGraphQL.execute(aGraphQL.graphql("{ Person(name: \"" + Strings.repeat("x", 20_000) + "\") { name } }"));
				assertEquals(Integer.valueOf(200), aSeen.remove("POST /myDb/graphql"));
			}
		}
		finally {
			// Stopped in finally, so a failing assertion still closes the listener.
			aServer.stop();
		}
	}
}
