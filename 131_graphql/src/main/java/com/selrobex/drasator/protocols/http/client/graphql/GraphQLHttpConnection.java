/*
 * Sends GraphQL queries and schema-management calls over HTTP through a wrapped HttpConnection,
 * and turns the JSON replies into graphql-java results and schemas. Queries made by graphql() are
 * bound to this object as their executor, so execute and explain both end in executeQuery.
 * executeQuery builds the request parameters, picks GET or POST, and passes them down the
 * executeRequest overloads: method and path first, then an Apache request, then sending it and
 * handing the body to a transformer function. The schema manager uses the same helpers, and every
 * request first takes the client from the wrapped connection, which must still be open.
 */
package com.selrobex.drasator.protocols.http.client.graphql;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.graphql.GraphQLConnection;
import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.api.impl.GraphQLExecutor;
import com.selrobex.drasator.api.impl.GraphQLQueryImpl;
import com.selrobex.drasator.graphql.GraphQLGenericError;
import com.selrobex.drasator.graphql.GraphQLSchemaManager;
import com.selrobex.drasator.graphql.GraphQLSchemas;
import com.selrobex.drasator.graphql.GraphQLUtil;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.protocols.http.client.HttpOptions;
import com.selrobex.drasator.protocols.http.graphql.shared.JsonUtil;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import graphql.ErrorType;
import graphql.ExecutionResult;
import graphql.ExecutionResultImpl;
import graphql.GraphQLError;
import graphql.language.SourceLocation;
import graphql.schema.GraphQLSchema;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class GraphQLHttpConnection extends DelegatingConnection implements GraphQLConnection, GraphQLExecutor {

    /**
     * Transformer marking that the response body is discarded
     */
    private static final Function<String, Void> NO_RESULT = null;

    /**
     * Any Connection is accepted here, but getConnection and getOpenConnection cast it to
     * HttpConnection, so a connection of another type fails with ClassCastException on first use,
     * not at construction.
     */
    public GraphQLHttpConnection(Connection theConnection) {

        super(theConnection);
    }

    @Override
    protected HttpConnection getConnection() {

        return (HttpConnection) super.getConnection();
    }

    protected HttpConnection getOpenConnection() throws DrasatorException {

        final HttpConnection aConn = (HttpConnection) super.getConnection();
        // Fails with IllegalStateException rather than DrasatorException when the connection is
        // closed.
        Preconditions.checkState(aConn.isOpen(), "Connection is closed");
        return aConn;
    }

    @Override
    public GraphQLQuery graphql(String theQuery) throws DrasatorException {

        return new GraphQLQueryImpl(this, theQuery);
    }

    @Override
    public GraphQLSchemaManager schemas() {

        // A new manager is created on each call; it keeps no state of its own and sends each call
        // straight to the server through this connection.
        return new GraphQLSchemaManager() {

            @Override
            public GraphQLSchema getSchema(String name) throws DrasatorException {

                final String aPath = "graphql/schemas/" + name;
                return executeRequest(HttpMethod.GET, aPath, GraphQLSchemas::read);
            }

            @Override
            public Iterable<String> getSchemas() throws DrasatorException {

                final String aPath = "graphql/schemas";
                // The reply is a JSON object whose "schemas" entry holds the list of names; that
                // list is returned as it was parsed.
                final Map aMap = executeRequest(HttpMethod.GET, aPath, JsonUtil::fromJson);
                return (List<String>) aMap.get("schemas");
            }

            @Override
            public void addSchema(String name, GraphQLSchema schema) throws DrasatorException {

                final String aPath = "graphql/schemas/" + name;
                // This builds its own PUT instead of going through the method-and-path overload,
                // because that overload's PUT branch takes its body from a parameter list rather
                // than from serialized schema text.
                final HttpClient aClient = getOpenConnection().getClient();
                final String aURL = aClient.url(aPath);
                // the server adds a schema on PUT graphql/schemas/{schema}
                final HttpPut aPut = new HttpPut(aURL);
                aPut.setEntity(new StringEntity(GraphQLSchemas.write(schema), Charsets.UTF_8));
                executeRequest(aClient, aPut, NO_RESULT);
            }

            @Override
            public void updateSchema(String name, GraphQLSchema schema) throws DrasatorException {

                // the server's PUT adds a schema and refuses a name in use: the old one is removed first, as the
                // schema store's own update does
                removeSchema(name);
                // The remove and the add are separate requests, so if the add fails, the name is
                // left with no schema.
                addSchema(name, schema);
            }

            @Override
            public void removeSchema(String name) throws DrasatorException {

                final String aPath = "graphql/schemas/" + name;
                executeRequest(HttpMethod.DELETE, aPath, NO_RESULT);
            }

            @Override
            public void clearSchemas() throws DrasatorException {

                final String aPath = "graphql/schemas";
                executeRequest(HttpMethod.DELETE, aPath, NO_RESULT);
            }
        };
    }

    @Override
    public ExecutionResult execute(GraphQLQuery theQuery) throws DrasatorException {

        return executeQuery(false, theQuery);
    }

    @Override
    public String explain(GraphQLQuery theQuery) {

        // Explain runs the same request path as execute, with the @explain flag added to the
        // variables, and GraphQLUtil then formats the ExecutionResult as text.
        final ExecutionResult aResult = executeQuery(true, theQuery);
        return GraphQLUtil.formatExplainResult(aResult);
    }

    private ExecutionResult executeQuery(boolean isExplain, GraphQLQuery theQuery) {

        final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        aBuilder.parameter("query", theQuery.queryString());
        // The variables are copied into a new HashMap, so the @explain and @reasoning flags added
        // below do not change the query's own variable map.
        final Map<String, Object> aVariables = Maps.newHashMap(theQuery.variables());
        if (isExplain) {
            aVariables.put("@explain", true);
        }
        if (isReasoningEnabled()) {
            aVariables.put("@reasoning", true);
        }
        // The variables parameter is sent only when there is at least one entry, whether from the
        // query or from the two flags.
        if (!aVariables.isEmpty()) {
            aBuilder.parameter("variables", JsonUtil.toJson(aVariables));
        }
        // A timeout of -1 means none was set, so no timeout parameter is sent and the server's own
        // limit applies.
        if (theQuery.timeout() != -1) {
            aBuilder.parameter("timeout", String.valueOf(theQuery.timeout()));
        }
        // Only the query text's length counts, checked against the option's default value: a query
        // shorter than that limit goes as GET, and one as long as the limit or longer goes as POST
        // with the parameters in the body.
        final boolean isGet = theQuery.queryString().length() < HttpOptions.HTTP_MAX_HTTP_GET_QUERY_LENGTH.getDefaultValue().intValue();

        final HttpMethod aMethod = isGet ? HttpMethod.GET : HttpMethod.POST;
        String aPath = "graphql";
        // With no schema named, the path is just "graphql"; naming schema "s" gives "graphql/s".
        if (theQuery.schema() != null) {
            aPath += "/" + theQuery.schema();
        }

        final Map<String, Object> aMap = executeRequest(aMethod, aPath, aBuilder, JsonUtil::fromJson);
        final Object aData = aMap.get("data");
        // The data is passed on as parsed, even when errors are present, so a result can carry
        // partial data along with its errors.
        final List<GraphQLError> aErrors = parseErrors(aMap.get("errors"));
        return new ExecutionResultImpl(aData, aErrors);
    }

    private <T> T executeRequest(HttpMethod theMethod, String theRelativePath, Function<String, T> theTransformer) {

        return executeRequest(theMethod, theRelativePath, ApacheHttp.Parameters.builder(), theTransformer);
    }

    private <T> T executeRequest(HttpMethod theMethod, String theRelativePath, ApacheHttp.Parameters.ParameterListBuilder theParams, Function<String, T> theTransformer) {

        final HttpClient aClient = getOpenConnection().getClient();

        final String aURL = aClient.url(theRelativePath);
        // GET and DELETE carry the parameters in the URI built by the builder, while POST and PUT
        // use the bare URL and put their data in the entity.
        final URI aReqURI = theParams.uri(aURL);
        final HttpRequest aRequest;
        switch (theMethod) {
            case GET:
                aRequest = new HttpGet(aReqURI);
                break;
            case DELETE:
                aRequest = new HttpDelete(aReqURI);
                break;
            case POST:
                final HttpPost aPost = new HttpPost(aURL);
                aPost.setEntity(theParams.postBody());
                aRequest = aPost;
                break;
            case PUT:
                final HttpPut aPut = new HttpPut(aURL);
                // The PUT body is the raw value of the first built parameter, sent as UTF-8, so at
                // least one parameter must have been added or get(0) throws.
                aPut.setEntity(new StringEntity(theParams.build().get(0).getValue(), Charsets.UTF_8));
                aRequest = aPut;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return executeRequest(aClient, aRequest, theTransformer);
    }

    private <T> T executeRequest(HttpClient theClient, HttpRequest theRequest, Function<String, T> theTransformer) {

        // The send happens outside the try, so failures thrown by execute itself are not wrapped
        // by the catch below.
        final HttpResponse aResponse = theClient.execute(theRequest);
        HttpEntity aEntity = null;
        try {
            aEntity = aResponse.getEntity();
            if (theTransformer == null) {
                EntityUtils.consumeQuietly(aEntity);
                return null;
            }
            else {
                // The whole body is read into a UTF-8 string before the transformer parses it into
                // a result.
                return theTransformer.apply(EntityUtils.toString(aEntity, Charsets.UTF_8));
            }
        }
        catch (Exception e) {
            // DrasatorExceptions pass through unchanged; anything else, including transformer
            // failures, is wrapped in one.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            // Releasing the entity in finally frees the response stream on every path, including
            // after a transformer failure.
            if (aEntity != null) {
                EntityUtils.consumeQuietly(aEntity);
            }
        }
    }

    private enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    private List<GraphQLError> parseErrors(Object theObject) {

        final List<GraphQLError> aErrors = Lists.newArrayList();
        if (theObject != null) {
            try {
                // The server's "errors" value is expected to be a list of JSON objects; for
                // example
                // {"message":"m","locations":[{"line":1,"column":5}],"extensions":{"classification":"ValidationError"}}
                // becomes one error with message m, location 1:5 and type ValidationError.
                final List<Map> aList = (List<Map>) theObject;
                for (Map aEntry : aList) {
                    final String aMsg = (String) aEntry.get("message");
                    // A missing "locations" entry gives an empty location list instead of failing
                    // the parse.
                    final List<SourceLocation> aLocations = ((List<Map>) aEntry.getOrDefault("locations", ImmutableList.of()))
                            .stream()
                            .map(aLocation -> new SourceLocation((Integer) aLocation.get("line"), (Integer) aLocation.get("column")))
                            .collect(Collectors.toList());
                    // InvalidSyntax is the type used when there is no extensions map, the map has
                    // no classification, or the classification is not a graphql-java ErrorType
                    // name.
                    ErrorType aErrorType = ErrorType.InvalidSyntax;
                    final Object aExtensions = aEntry.get("extensions");
                    if (aExtensions != null && aExtensions instanceof Map) {
                        final String aError = ((Map<String, String>) aExtensions).getOrDefault("classification", ErrorType.InvalidSyntax.name());
                        try {
                            aErrorType = ErrorType.valueOf(aError);
                        }
                        catch (IllegalArgumentException e) {
                            // unknown classification, keep the default
                        }
                    }
                    aErrors.add(GraphQLGenericError.create(aMsg, aLocations, aErrorType));
                }
            }
            catch (Exception e) {
                // A wrong shape anywhere, such as a non-list value or a non-string message, adds
                // one error holding the exception and the raw value; errors already parsed from
                // earlier entries stay in the list.
                aErrors.add(GraphQLGenericError.create("Cannot translate error message: " + e + "\n" + theObject));
            }

        }
        return aErrors;
    }
}
