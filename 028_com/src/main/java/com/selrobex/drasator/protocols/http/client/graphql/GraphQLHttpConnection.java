/*
 * Gives an HTTP connection a GraphQL interface: queries, explain requests and schema management
 * become HTTP calls on paths under "graphql", and the JSON replies are parsed back. executeQuery
 * builds the parameters and picks GET or POST. The method-based executeRequest then builds the
 * Apache request, and the client-based executeRequest sends it, reads the body as UTF-8 and hands
 * it to a transformer. Every request first passes through getOpenConnection, so the wrapped
 * connection must be open. A null transformer (NO_RESULT) means the reply body is discarded and
 * null is returned.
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

/**
 * Everything not shown here is delegated to the wrapped connection, which must be an
 * HttpConnection because both accessors cast to it.
 */
public class GraphQLHttpConnection extends DelegatingConnection implements GraphQLConnection, GraphQLExecutor {

	public GraphQLHttpConnection(Connection theConnection) {
		super(theConnection);
	}

	@Override
	protected HttpConnection getConnection() {
		return (HttpConnection) super.getConnection();
	}

	protected HttpConnection getOpenConnection() throws DrasatorException {
		final HttpConnection aConn = (HttpConnection) super.getConnection();

		// When the connection is closed, checkState throws IllegalStateException rather than
		// DrasatorException, before any URL is built.
		Preconditions.checkState(aConn.isOpen(), "Connection is closed");

		return aConn;
	}

	public GraphQLQuery graphql(String theQuery) throws DrasatorException {
		return new GraphQLQueryImpl(this, theQuery);
	}

	@Override
	public GraphQLSchemaManager schemas() {
		// A new anonymous manager is returned on each call. It holds no state of its own and
		// reaches the server through this connection's executeRequest overloads, so each operation
		// needs the connection to be open.
		return new GraphQLSchemaManager() {
			@Override
			public GraphQLSchema getSchema(String name) throws DrasatorException {
				final String aPath = "graphql/schemas/" + name;
				// The reply body is handed to GraphQLSchemas.read to rebuild the schema object.
				return executeRequest(HttpMethod.GET, aPath, GraphQLSchemas::read);
			}

			@Override
			public Iterable<String> getSchemas() throws DrasatorException {
				final String aPath = "graphql/schemas";
				final Map<String, Object> aMap = executeRequest(HttpMethod.GET, aPath, JsonUtil::fromJson);
				// The reply must be a JSON object listing the names under "schemas"; if that key
				// is absent, null is returned.
				return (List<String>) aMap.get("schemas");
			}

			@Override
			public void addSchema(String name, GraphQLSchema schema) throws DrasatorException {
				final String aPath = "graphql/schemas/" + name;
				// POST and PUT requests that carry a schema body are built here directly, because
				// the method-based executeRequest builds its bodies from parameters instead.
				final HttpClient aClient = getOpenConnection().getClient();
				final String aURL = aClient.url(aPath);
				final HttpPost aPost = new HttpPost(aURL);

				// GraphQLSchemas.write turns the schema into text, which is sent as UTF-8.
				final StringEntity aEntity = new StringEntity(GraphQLSchemas.write(schema), Charsets.UTF_8);
				aPost.setEntity(aEntity);

				// NO_RESULT makes the reply body be consumed and dropped without parsing.
				executeRequest(aClient, aPost, NO_RESULT);
			}

			@Override
			public void updateSchema(String name, GraphQLSchema schema) throws DrasatorException {
				final String aPath = "graphql/schemas/" + name;
				final HttpClient aClient = getOpenConnection().getClient();
				final String aURL = aClient.url(aPath);
				final HttpPut aPut = new HttpPut(aURL);

				final StringEntity aEntity = new StringEntity(GraphQLSchemas.write(schema), Charsets.UTF_8);
				aPut.setEntity(aEntity);

				executeRequest(aClient, aPut, NO_RESULT);
			}

			@Override
			public void removeSchema(String name) throws DrasatorException {
				final String aPath = "graphql/schemas/" + name;
				executeRequest(HttpMethod.DELETE, aPath, NO_RESULT);
			}

			@Override
			public void clearSchemas() throws DrasatorException {
				final String aPath = "graphql/schemas";
				// Differs from removeSchema only in targeting the whole graphql/schemas collection
				// instead of one name.
				executeRequest(HttpMethod.DELETE, aPath, NO_RESULT);
			}
		};
	}

	/**
	 * Given a {@link com.selrobex.drasator.api.graphql.GraphQLQuery} execute the request and return
	 * a {@link graphql.ExecutionResult}; executes the request using HTTP as the protocol.
	 *
	 * @param theQuery the query to be executed
	 * @return the execution result of the query against a data source
	 */
	@Override
	public ExecutionResult execute(GraphQLQuery theQuery) throws DrasatorException {
		return executeQuery(false, theQuery);
	}

	/**
	 * Explains the execution plan that would be used in executing theQuery
	 * @param theQuery the query to explain
	 */
	@Override
	public String explain(GraphQLQuery theQuery) {
		// Sends the same request as execute but with the "@explain" variable set.
		// GraphQLUtil.formatExplainResult then turns the ExecutionResult into text.
		final ExecutionResult aResult = executeQuery(true, theQuery);

		return GraphQLUtil.formatExplainResult(aResult);
	}

	private ExecutionResult executeQuery(boolean isExplain, GraphQLQuery theQuery) {
        // create query
        ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

        aBuilder.parameter("query", theQuery.queryString());

        // The query's variables are copied, so the reserved flags added below never reach the
        // caller's map. When there are no user variables and neither flag is set, no variables
        // parameter is sent at all.
        Map<String, Object> aVariables = Maps.newHashMap(theQuery.variables());
        if (isExplain) {
            aVariables.put("@explain", true);
        }
        if (isReasoningEnabled()) {
            aVariables.put("@reasoning", true);
        }
        if(!aVariables.isEmpty()) {
            aBuilder.parameter("variables", JsonUtil.toJson(aVariables));
        }


		// the timeout is sent as its own request parameter
		if (theQuery.timeout() != -1) {
			aBuilder.parameter("timeout", String.valueOf(theQuery.timeout()));
		}

        // Only the raw query text is measured, against the option's default value. A query whose
        // length equals or exceeds that limit goes as POST, and the variables and timeout are not
        // counted.
        final boolean isGet = theQuery.queryString().length() <
        (Integer)HttpOptions.HTTP_MAX_HTTP_GET_QUERY_LENGTH.getDefaultValue();
        final HttpMethod aMethod = isGet? HttpMethod.GET : HttpMethod.POST;

        final String aPath;
        // With no schema the path is "graphql"; with schema "people" it becomes "graphql/people".
        if(theQuery.schema() == null) {
            aPath = "graphql";
        } else {
            aPath = "graphql" + "/" + theQuery.schema();
        }
        // The reply must be a JSON object. Its "data" entry is passed through as is, and its
        // "errors" entry is converted by parseErrors.
        final Map<String, Object> aMap = executeRequest(aMethod, aPath, aBuilder, JsonUtil::fromJson);

        final Object aData = aMap.get("data");

        List<GraphQLError> aErrors = parseErrors(aMap.get("errors"));

        return new ExecutionResultImpl(aData, aErrors);
    }

	/**
	 * Marker transformer: passing it tells the client-based executeRequest to discard the body.
	 * The test is identity with null, so any null transformer behaves the same way.
	 */
	private static final Function<String, Void> NO_RESULT = null;
	private enum HttpMethod {
		GET, POST, PUT, DELETE;
	}

	/**
	 * Overload with an empty parameter list, used by the schema operations.
	 */
	private <T> T executeRequest(HttpMethod theMethod, String theRelativePath,
							 	 Function<String, T> theTransformer) {
		return executeRequest(theMethod, theRelativePath, ApacheHttp.Parameters.builder(), theTransformer);
	}

	private <T> T executeRequest(HttpMethod theMethod, String theRelativePath,
								 ApacheHttp.Parameters.ParameterListBuilder theParams,
								 Function<String, T> theTransformer) {

		final HttpClient aClient = getOpenConnection().getClient();
		final String aURL = aClient.url(theRelativePath);
		// GET and DELETE carry the parameters in the query string of this URI. POST and PUT use
		// the bare URL and put the data in the body.
		final URI aReqURI = theParams.uri(aURL);
		
		final HttpRequest aRequest ;
		switch (theMethod) {
			case GET:
				aRequest = new HttpGet(aReqURI);
				break;
			case DELETE:
				aRequest = new HttpDelete(aReqURI);
				break;
			case POST: {
				final HttpPost post = new HttpPost(aURL);
				// postBody supplies the parameters as the request entity.
				post.setEntity(theParams.postBody());
				aRequest = post;
				break;
			}
			case PUT: {
				final HttpPut put = new HttpPut(aURL);

				// the value of the first parameter is sent as the request body
				final StringEntity aEntity = new StringEntity(theParams.build().get(0).getValue(), Charsets.UTF_8);

				put.setEntity(aEntity);

				aRequest = put;
				break;
			}
			default:
				throw new IllegalArgumentException();
		}

		return executeRequest(aClient, aRequest, theTransformer);
	}

	/**
	 * Exceptions from theClient.execute are not wrapped here; inside the try, DrasatorException
	 * passes through unchanged and anything else is wrapped in one. The entity is always consumed
	 * in the finally block.
	 */
	private <T> T executeRequest(HttpClient theClient, HttpRequest theRequest, Function<String, T> theTransformer) {
		HttpResponse aResponse = theClient.execute(theRequest);

		HttpEntity aEntity = null;
		try {
			aEntity = aResponse.getEntity();

			if (theTransformer == NO_RESULT) {
				EntityUtils.consumeQuietly(aEntity);
				return null;
			}
			else {
				// The whole body is read into memory as UTF-8 before the transformer runs. A
				// transformer failure is wrapped in DrasatorException by the catch below.
				final String aContent = EntityUtils.toString(aEntity, Charsets.UTF_8);
				return theTransformer.apply(aContent);
			}
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			if (aEntity != null) {
				// Consuming the entity releases the underlying stream even when reading or
				// transforming failed. Calling it again after the NO_RESULT branch has no further
				// effect.
				EntityUtils.consumeQuietly(aEntity);
			}
		}
	}

	/**
	 * Converts the raw "errors" value into GraphQLError objects; a null value gives an empty list.
	 */
	private List<GraphQLError> parseErrors(Object theObject) {
		final List<GraphQLError> aErrors = Lists.newArrayList();
		if(theObject != null) {
			try {
				// Each entry is expected to be a map with a "message" and optional "locations",
				// each location holding Integer "line" and "column" values. A missing "locations"
				// key yields an empty list.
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
				// Entries converted before the failure stay in the list. One more generic error,
				// carrying the exception text and the raw errors value, is appended.
				aErrors.add(GraphQLGenericError.create("Cannot translate error message: " + e + "\n" + theObject));
			}
		}
		return aErrors;
	}
}
