/*
 * Serves GraphQL over HTTP beneath a database path. Query endpoints run a query against a database
 * connection, and schema endpoints list, add, fetch and delete named GraphQL schemas held in a
 * schema store. Schema lookups go through getSchemaManager, which first checks that the database
 * exists in system info. Query handlers read the query and variables from GET parameters or a POST
 * JSON body, and take the schema from the {schema} path segment or from an '@schema' variable.
 * They then call executeGraphQL, which strips the '@reasoning' and '@explain' control variables,
 * runs or explains the query, writes the JSON result and releases the kernel memory context's
 * local blocks.
 */
package com.selrobex.drasator.protocols.http.graphql.server;

import com.selrobex.common.base.Strings2;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.graphql.GraphQL;
import com.selrobex.drasator.graphql.GraphQLOptions;
import com.selrobex.drasator.graphql.GraphQLSchemaManager;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.graphql.GraphQLSchemaStore;
import com.selrobex.drasator.graphql.GraphQLSchemas;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.protocols.http.graphql.shared.JsonUtil;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.inject.Injector;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpServiceLoader;

import graphql.ExecutionResult;
import graphql.schema.GraphQLSchema;

import io.undertow.server.HttpServerExchange;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.json.JSONObject;

/**
 * Every route below is relative to the {db} segment, so each request carries the database name
 * that getSchemaManager and the connection rely on.
 */
@Path("{db}")
public final class GraphQLHttpService extends KernelHttpService {

    /**
     * Any schema names must adhere to this pattern
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_-]*");

    /**
     * Holds the named schemas per database; reached only through getSchemaManager, so a database
     * check always comes first.
     */
    private final GraphQLSchemaStore mSchemaStore;

    /**
     * Supplies the existence check for databases and, per database, the options that hold the
     * default GraphQL result limit.
     */
    private final SystemInfo mSysteminfo;

    public GraphQLHttpService(final HttpServiceLoader.ServerContext theContext) {
        super(theContext);

        // Both collaborators come from the Guice injector stored in the server context rather than
        // from constructor parameters.
        Injector aInjector = theContext.get(KEY_INJECTOR).get();
        mSchemaStore = aInjector.getInstance(GraphQLSchemaStore.class);
        mSysteminfo = aInjector.getInstance(SystemInfo.class);
    }

    private GraphQLSchemaManager getSchemaManager(HttpServerExchange theExchange) {
        // A missing {db} parameter is rejected by requiredParameter before system info is
        // consulted.
        String db = ProtocolUtils.requiredParameter(theExchange, "db");
        // the store keeps schemas under any name: a database that does not exist has none
        if (mSysteminfo.getInfo(db) == null) {
            throw UnknownDatabaseException.create(db);
        }
        return mSchemaStore.getSchemaManager(db);
    }

    @Nonnull
    @Override
    public String name() {
        return "GraphQL";
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getVariables(HttpServerExchange theExchange) {
        // An absent 'variables' parameter becomes an empty string, and any surrounding quotes are
        // stripped before the text is parsed as JSON.
        String aVarsStr = HttpServerExchanges.Requests.parameter(theExchange, "variables").orElse("");
        return JsonUtil.fromJson(Strings2.withoutQuotes(aVarsStr));
    }

    @GET
    @Produces("application/json")
    @Path("graphql")
    private void queryGet(HttpServerExchange theExchange) {
        String aQuery = ProtocolUtils.requiredParameter(theExchange, "query");
        Map<String, Object> aVars = getVariables(theExchange);
        GraphQLSchema aSchema = getSchemaFromVars(aVars, theExchange);

        executeGraphQL(theExchange, aQuery, aSchema, aVars);
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("graphql")
    private void queryPost(HttpServerExchange theExchange) {
        Map<String, Object> aInput = JsonUtil.fromJson(HttpServerExchanges.Requests.toString(theExchange));

        // The body must be a JSON object; a missing "variables" member falls back to an empty map.
        String aQuery = (String) aInput.get("query");
        Map<String, Object> aVars = (Map<String, Object>) aInput.getOrDefault("variables", Collections.emptyMap());
        GraphQLSchema aSchema = getSchemaFromVars(aVars, theExchange);

        executeGraphQL(theExchange, aQuery, aSchema, aVars);
    }

    @GET
    @Produces("application/json")
    @Path("graphql/{schema}")
    private void queryGetWithSchema(HttpServerExchange theExchange) {
        String aQuery = ProtocolUtils.requiredParameter(theExchange, "query");
        Map<String, Object> aVars = getVariables(theExchange);
        // The path segment wins here, so an '@schema' variable is left in the map and passed
        // through to the query.
        GraphQLSchema aSchema = getSchemaFromParams(theExchange);

        executeGraphQL(theExchange, aQuery, aSchema, aVars);
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("graphql/{schema}")
    private void queryPostWithSchema(HttpServerExchange theExchange) {
        Map<String, Object> aInput = JsonUtil.fromJson(HttpServerExchanges.Requests.toString(theExchange));

        String aQuery = (String) aInput.get("query");
        Map<String, Object> aVars = (Map<String, Object>) aInput.getOrDefault("variables", Collections.emptyMap());
        GraphQLSchema aSchema = getSchemaFromParams(theExchange);

        executeGraphQL(theExchange, aQuery, aSchema, aVars);
    }

    private boolean isSet(Map<String, Object> theVariables, String theVar) {
        // The flag is removed so it never reaches the query as a real variable; absent means
        // false, and a non-Boolean such as the string "true" raises IllegalArgumentException.
        Object aValue = theVariables.remove(theVar);
        if (aValue == null) {
            return false;
        }
        else {
            if (aValue instanceof Boolean) {
                return (Boolean) aValue;
            }
            else {
                throw new IllegalArgumentException("The variable " + theVar + "is not a valid boolean value");
            }
        }
    }

    private GraphQLSchema getSchemaFromVars(Map<String, Object> theVariables, HttpServerExchange theExchange) {
        if (theVariables != null) {
            // Removing '@schema' keeps it out of the query variables; when it is absent the
            // returned schema is null and no database check is made here.
            Object aValue = theVariables.remove("@schema");
            return aValue == null ? null : getSchemaManager(theExchange).getSchema(aValue.toString());
        }
        return null;
    }

    private GraphQLSchema getSchemaFromParams(HttpServerExchange theExchange) {
        // Unlike the variable form, a missing {schema} segment fails the request instead of
        // yielding null.
        String aSchemaName = ProtocolUtils.requiredParameter(theExchange, "schema");
        return getSchemaManager(theExchange).getSchema(aSchemaName);
    }


    private void executeGraphQL(HttpServerExchange theExchange, String theQuery, GraphQLSchema aSchema, Map<String, Object> theVars) {

        // A null map is replaced so that isSet below can be called without null checks.
        Map<String, Object> theVariables = theVars != null ? theVars : Collections.emptyMap();

        // Both flags are read, and removed, before the connection opens, so the query only ever
        // sees the caller's own variables.
        boolean isReasoning = isSet(theVariables, "@reasoning");
        boolean isExplain = isSet(theVariables, "@explain");

        try {
            // the request's "schema" parameter names the GraphQL schema ({db}/graphql/{schema}), not a reasoning schema
            final ConnectionOptions aOptions = readConnection(theExchange);
            // Any reasoning schema set on the connection options is cleared, so reasoning is on
            // only when '@reasoning' is true, in which case the default reasoning schema is used.
            aOptions.remove(ConnectionContext.REASONING_SCHEMA);
            if (isReasoning) {
                aOptions.set(ConnectionContext.REASONING_SCHEMA, Schemas.DEFAULT);
            }
            // try-with-resources closes the connection even when execution or writing the response
            // throws.
            try (DatabaseConnection aConn = aOptions.connect()) {

                // The row limit is a per-database option, looked up by the connection's database
                // name.
                long aLimit = mSysteminfo.getInfo(aConn.getName()).getOptions().get(GraphQLOptions.DEFAULT_LIMIT);

                ExecutionResult aResult;
                if (isExplain) {
                    aResult = GraphQL.explain(theQuery, theVariables, aConn, aSchema);
                }
                else {
                    // A missing 'timeout' parameter becomes -1; a non-numeric value throws
                    // NumberFormatException from Long.parseLong.
                    long aTimeout = HttpServerExchanges.Requests.parameter(theExchange, "timeout").map(Long::parseLong).orElse(-1L);
                    aResult = GraphQL.execute(theQuery, theVariables, aConn, aSchema, aLimit, aTimeout);
                }
                // Jackson keeps the order of the fields; the explain's plan is an org.json object
                HttpServerExchanges.Responses.writeJSON(theExchange, isExplain ? new JSONObject(aResult.toSpecification()).toString() : JsonUtil.toJson(aResult.toSpecification()));
            }
        }
        finally {
            // clean up our memory context
            MemoryContext aMemCxt = kernel().getMemoryContext();
            // The finally block runs on success and on failure, so the local blocks are released
            // after every query.
            if (aMemCxt != null) {
                aMemCxt.releaseLocalBlocks();
            }
        }
    }

    @GET
    @Path("graphql/schemas")
    @Produces("application/json")
    public void listSchemas(HttpServerExchange theExchange) {
        // The names are copied into a list and sent as a single object, for example
        // {"schemas":["people","orders"]}.
        List<String> aSchemas = Lists.newArrayList(getSchemaManager(theExchange).getSchemas());
        String aJson = JsonUtil.toJson(ImmutableMap.of("schemas", aSchemas));
        HttpServerExchanges.Responses.writeJSON(theExchange, aJson);
    }

    @PUT
    @Path("graphql/schemas/{schema}")
    @Produces("application/json")
    public void addSchema(HttpServerExchange theExchange) {
        String aSchemaName = ProtocolUtils.requiredParameter(theExchange, "schema");
        String aSchemaStr = HttpServerExchanges.Requests.toString(theExchange);
        // The body is parsed as schema text before the name is checked, so a malformed body fails
        // even when the name would be rejected.
        GraphQLSchema aSchema = GraphQLSchemas.read(aSchemaStr);

        // A name must start with one letter and continue with letters, digits, '_' or '-':
        // "people_v2" passes, "2people" gets a 400.
        if (!NAME_PATTERN.matcher(aSchemaName).matches()) {
            HttpServerExchanges.Responses.sendBadRequest(theExchange, "Schema name is not valid");
            return;
        }

        getSchemaManager(theExchange).addSchema(aSchemaName, aSchema);
        // Success returns 201 Created with no body.
        HttpServerExchanges.Responses.sendCreated(theExchange);
    }

    @GET
    @Path("graphql/schemas/{schema}")
    @Produces("application/graphql")
    public void getSchema(HttpServerExchange theExchange) {
        String aSchemaName = ProtocolUtils.requiredParameter(theExchange, "schema");
        GraphQLSchema aSchema = getSchemaManager(theExchange).getSchema(aSchemaName);
        // The stored schema is written back out as GraphQL schema text, which is why this route
        // produces application/graphql instead of JSON.
        String aSchemaStr = GraphQLSchemas.write(aSchema);
        HttpServerExchanges.Responses.contentType(theExchange, "application/graphql").getResponseSender().send(aSchemaStr);
    }

    @DELETE
    @Path("graphql/schemas/{schema}")
    public void removeSchema(HttpServerExchange theExchange) {
        String aSchemaName = ProtocolUtils.requiredParameter(theExchange, "schema");
        // Success returns 204 No Content.
        getSchemaManager(theExchange).removeSchema(aSchemaName);
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @DELETE
    @Path("graphql/schemas")
    public void clearSchemas(HttpServerExchange theExchange) {
        // Drops every schema for this database only, since the manager comes from the {db}
        // segment.
        getSchemaManager(theExchange).clearSchemas();
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }
}
