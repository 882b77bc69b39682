/*
 * Runs GraphQL queries and explain requests over HTTP against the "graphql" endpoint of a wrapped
 * HttpConnection; schemas returns null. execute and explain both take the open connection's
 * client, build the request through createRequest, send it, and consume the reply entity in
 * finally. execute parses the JSON reply into an ExecutionResult using parseErrors, while explain
 * returns the reply body text unchanged. Failures while reading the reply are wrapped in
 * DrasatorException unless they already are one. Failures from the client's execute call itself
 * propagate as thrown.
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
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.protocols.http.client.HttpOptions;
import com.selrobex.drasator.protocols.http.graphql.shared.JsonUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import graphql.ExecutionResult;
import graphql.ExecutionResultImpl;
import graphql.GraphQLError;
import graphql.language.SourceLocation;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * The casts in getConnection and getOpenConnection assume that the wrapped connection is an
 * HttpConnection.
 */
public final class GraphQLHttpSchemaManager extends DelegatingConnection implements GraphQLConnection, GraphQLExecutor {

    public GraphQLHttpSchemaManager(Connection theConnection) {
        super(theConnection);
    }
    @Override
    protected HttpConnection getConnection() {
        return (HttpConnection) super.getConnection();
    }

    protected HttpConnection getOpenConnection() throws DrasatorException {
        final HttpConnection aConn = (HttpConnection) super.getConnection();

        // A closed connection raises IllegalStateException before any request is built.
        Preconditions.checkState(aConn.isOpen(), "Connection is closed");

        return aConn;
    }

    @Override
    public GraphQLQuery graphql(String theQuery) throws DrasatorException {
        return new GraphQLQueryImpl(this, theQuery);
    }

    @Override
    public GraphQLSchemaManager schemas() {
        return null;
    }

    /**
     * Given a {@link GraphQLQuery} execute the request and return
     * a {@link graphql.ExecutionResult}; executes the request using HTTP as the protocol.
     *
     * @param theQuery the query to be executed
     * @return the execution result of the query against a data source
     */
    @Override
    public ExecutionResult execute(GraphQLQuery theQuery) throws DrasatorException {
        final HttpClient aAPI = getOpenConnection().getClient();
        final String aEndpoint = aAPI.url("graphql");
        // createRequest appends the query's schema, if any, to the endpoint and chooses between
        // GET and POST.
        final HttpRequestBase aRequest = createRequest(aEndpoint, theQuery);
        final HttpResponse aResponse = aAPI.execute(aRequest);
        HttpEntity aEntity = null;
        try {
            aEntity = aResponse.getEntity();

            // EntityUtils.toString is called here without a charset, so the entity's declared
            // charset, or the library's fallback, decides the decoding.
            final Map<String, Object> aMap = JsonUtil.fromJson(EntityUtils.toString(aEntity));

            final Object aData = aMap.get("data");
            // A missing "errors" entry gives an empty list.
            final List<GraphQLError> aErrors = parseErrors(aMap.get("errors"));

            return new ExecutionResultImpl(aData, aErrors);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if (aEntity != null) {
                EntityUtils.consumeQuietly(aEntity);
            }
        }
    }

    /**
     * Applies the same conversion rules as GraphQLHttpConnection: each entry needs a "message",
     * and its optional "locations" hold Integer "line" and "column" values.
     */
    private List<GraphQLError> parseErrors(Object theObject) {
        final List<GraphQLError> aErrors = Lists.newArrayList();
        if(theObject != null) {
            try {
                final List<Map> aList = (List<Map>)theObject;
                for(Map aEntry : aList) {
                    String aMsg = (String) aEntry.get("message");
                    List<SourceLocation> aLocations = ((List<Map>)aEntry.getOrDefault("locations", ImmutableList.of()))
                            .stream()
                            .map(aLocation -> new SourceLocation( (Integer)aLocation.get("line"),  (Integer)aLocation.get("column")))
                            .collect(Collectors.toList());
                    aErrors.add(GraphQLGenericError.create(aMsg, aLocations));
                }
            }
            catch(Exception e) {
                // Entries already converted are kept, and one generic error with the exception
                // text and the raw value is appended.
                aErrors.add(GraphQLGenericError.create("Cannot translate error message: " + e + "\n" + theObject));
            }
        }
        return aErrors;
    }

    /**
     * Explains the execution plan used in executing theQuery
     * @param theQuery the query to explain
     */
    @Override
    public String explain(GraphQLQuery theQuery) {
        final HttpClient aAPI = getOpenConnection().getClient();
        // the server explains a query sent with the "@explain" variable (for example to "graphql/people")
        final String aEndpoint = aAPI.url("graphql");
        final HttpRequestBase aRequest = createRequest(aEndpoint, theQuery, true);
        final HttpResponse aResponse = aAPI.execute(aRequest);
        HttpEntity aEntity = null;
        try {
            aEntity = aResponse.getEntity();

            // The body is returned as raw text, with no parsing or formatting.
            return EntityUtils.toString(aEntity);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if (aEntity != null) {
                EntityUtils.consumeQuietly(aEntity);
            }
        }
    }


    /**
     * Figure out what kind of request we need for this query
	 */
    public HttpRequestBase createRequest(String theHttpURI, GraphQLQuery theQuery) {
        // Public entry point that never adds the "@explain" variable.
        return createRequest(theHttpURI, theQuery, false);
    }

    private HttpRequestBase createRequest(String theHttpURI, GraphQLQuery theQuery, boolean theExplain) {
        // create query
        ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        aBuilder.parameter("query", theQuery.queryString());

        // the server reads reasoning and explain from the reserved variables "@reasoning" and "@explain"; the
        // query's own map is copied, not modified
        Map<String, Object> aVariables = new LinkedHashMap<>(theQuery.variables());
        if (isReasoningEnabled()) {
            aVariables.put("@reasoning", true);
        }
        if (theExplain) {
            aVariables.put("@explain", true);
        }
        if(!aVariables.isEmpty()) {
            aBuilder.parameter("variables", JsonUtil.toJson(aVariables));
        }

        final String aURI;
        if(theQuery.schema() == null) {
            // Example: an endpoint ending in "/graphql" with schema "people" becomes
            // ".../graphql/people".
            aURI = theHttpURI;
        } else {
            aURI = theHttpURI + "/" + theQuery.schema();
        }
        // uri appends the encoded query and variables parameters, which gives the candidate GET
        // target.
        final URI aReqURI  = aBuilder.uri(aURI);
        // The whole encoded URI length is compared with the option's default value, not just the
        // query text. A URI of exactly that length goes as POST. This class never sends a timeout
        // parameter.
        if (aReqURI.toString().length() <
		 	HttpOptions.HTTP_MAX_HTTP_GET_QUERY_LENGTH.getDefaultValue())
        {
			return new HttpGet(aReqURI);
		}
		else {
			// The POST target omits the query string; the query and variables go in a JSON body, which the
			// server's POST routes consume.
			HttpPost post = new HttpPost(aURI);
			// Unlike the GET form, the POST body always includes the variables map, even when it
			// is empty.
			post.setEntity(new StringEntity(JsonUtil.toJson(ImmutableMap.<String, Object>of("query", theQuery.queryString(), "variables", aVariables)),
			                                ContentType.APPLICATION_JSON));
			return post;
        }
    }
}
