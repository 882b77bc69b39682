/*
 * Tests the Router against a fixed set of routes whose handlers do nothing, so only the route
 * selection is checked. Each call to route takes a method, a path, an unused null and the Accept
 * header. It returns a RoutingResult with the status code, the chosen route, the path variable
 * bindings and the accepted media types. The tests cover variable binding, constant segments
 * winning over variables, choosing by method, the 404, 405 and 406 codes, and the printout of
 * TreeRouteSelector.main.
 */
package com.drasator.http.server.undertow;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.undertow.server.HttpHandler;
import io.undertow.util.Methods;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Routing of requests to the server's routes, by path, method and media types.
 */
public class RouterTest {

    /**
     * The handler is never run by these tests, since routing only picks the route.
     */
    private static final HttpHandler NOTHING = theExchange -> {};

    private final Route mQuery = Route.builder("/{db}/query").GET().POST().handler(NOTHING).build();

    private final Route mListDatabases = Route.builder("/admin/databases").GET().handler(NOTHING).build();

    /**
     * This has the same path as the listing route and differs only in its method, so the method
     * alone decides between them.
     */
    private final Route mCreateDatabase = Route.builder("/admin/databases").POST().handler(NOTHING).build();

    private final Route mDropDatabase = Route.builder("/admin/databases/{db}").DELETE().handler(NOTHING).build();

    /**
     * Only this route declares the media types it produces, which makes it the one used for
     * content negotiation.
     */
    private final Route mExport = Route.builder("/{db}/export").GET()
                                       .produces(new MediaType("text", "turtle"))
                                       .produces(new MediaType("application", "n-triples"))
                                       .handler(NOTHING).build();

    /**
     * This path has the same shape as the admin status path below, with a variable first segment
     * in place of a constant.
     */
    private final Route mDatabaseStatus = Route.builder("/{db}/status").GET().handler(NOTHING).build();

    private final Route mServerStatus = Route.builder("/admin/status").GET().handler(NOTHING).build();

    // the variable route comes first, so the order of the routes doesn't decide the conflict
    private final Router mRouter = new Router(ImmutableList.of(mQuery, mListDatabases, mCreateDatabase, mDropDatabase, mExport,
                                                               mDatabaseStatus, mServerStatus));

    @Test
    public void routesByPathBindingVariables() {
        // The last two arguments are null, so no media types narrow the choice.
        Router.RoutingResult aResult = mRouter.route(Methods.GET, "/myDb/query", null, null);

        assertEquals(200, aResult.code());
        assertSame(mQuery, aResult.route());
        assertEquals(ImmutableMap.of("db", "myDb"), aResult.bindings());

        // The trailing slash still matches the route, and the segment after it is bound to db.
        aResult = mRouter.route(Methods.DELETE, "/admin/databases/myDb/", null, null);
        assertSame(mDropDatabase, aResult.route());
        assertEquals(ImmutableMap.of("db", "myDb"), aResult.bindings());
    }

    @Test
    public void constantSegmentsWinOverVariables() {
        // "/admin/status" fits both routes: the one with the constant segment is chosen
        assertSame(mServerStatus, mRouter.route(Methods.GET, "/admin/status", null, null).route());
        // A path whose first segment is not constant still falls back to the variable route.
        assertSame(mDatabaseStatus, mRouter.route(Methods.GET, "/myDb/status", null, null).route());
    }

    @Test
    public void routesByMethod() {
        assertSame(mListDatabases, mRouter.route(Methods.GET, "/admin/databases", null, null).route());
        assertSame(mCreateDatabase, mRouter.route(Methods.POST, "/admin/databases", null, null).route());
        // a GET route answers HEAD
        assertSame(mListDatabases, mRouter.route(Methods.HEAD, "/admin/databases", null, null).route());
    }

    @Test
    public void unknownPathIs404AndUnansweredMethodIs405() {
        assertEquals(404, mRouter.route(Methods.GET, "/admin/nothing/here", null, null).code());
        // The path exists, but no route on it answers PUT, so the code is 405 and not 404.
        assertEquals(405, mRouter.route(Methods.PUT, "/admin/databases", null, null).code());
    }

    @Test
    public void acceptedMediaTypesPickTheResponseType() {
        // text/plain is not produced and turtle is not accepted, so n-triples is the only type
        // left.
        Router.RoutingResult aResult = mRouter.route(Methods.GET, "/myDb/export", null, "text/plain;q=0.5, application/n-triples");

        assertSame(mExport, aResult.route());
        assertEquals(ImmutableList.of(new MediaType("application", "n-triples")), aResult.accepts());

        // None of the route's produced types is accepted, so the code is 406.
        assertEquals(406, mRouter.route(Methods.GET, "/myDb/export", null, "application/json").code());
    }

    /**
     * TreeRouteSelector's main prints the routes of the server's services, their tree and its sample selections.
     */
    @Test
    public void treeRouteSelectorMainPrintsTheRoutes() {
        // main prints to standard error, so the stream is captured for the check and put back
        // afterwards.
        final PrintStream aErr = System.err;
        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        System.setErr(new PrintStream(aOut, true));
        try {
            TreeRouteSelector.main(new String[0]);
        }
        finally {
            // This is in a finally block, so the original stream comes back even if main throws.
            System.setErr(aErr);
        }
        final String aPrinted = aOut.toString();
        // The printed text is the assertion message, so a failure shows what main printed.
        assertTrue(aPrinted, aPrinted.contains("Routes:") && aPrinted.contains("[[GET] /{db}/query {db=aDb}, [POST] /{db}/query {db=aDb}]"));
    }
}
