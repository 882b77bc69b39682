/*
 * Wraps a pooled Apache HttpClient bound to one server host and turns HTTP error responses into
 * typed Drasator exceptions. The constructor builds the connection pool from the options. The
 * static get, post, put and delete helpers build requests: each adds the protocol header and
 * appends the filtered options as query parameters. execute sends a request through executeRaw and
 * passes the response to checkResponseCode, wrapping any failure in ClientException. close shuts
 * down the pool once, and the copy constructor shares that same pool and host.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.AuthorizationException;
import com.selrobex.common.protocols.client.Client;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for the Drasator HTTP protocol Client implementations
 */
public class BaseHttpClient implements Client {

	private static final Logger LOGGER = LoggerFactory.getLogger(BaseHttpClient.class);

	/**
	 * Pooled client shared with any copy made by the copy constructor. Every request in execute
	 * goes through it, and close shuts down its connection manager.
	 */
	private final DefaultHttpClient mHttpClient;

	/**
	 * The host to talk to
	 */
	private final HttpHost mHost;

	/**
	 * Used only to report the server address through getURL; requests are routed by mHost.
	 */
	private final URL mURL;

	/** Whether or not this client has been closed? */
	private boolean mClosed = false;

	/**
	 * The options given at construction, returned unchanged by getOptions. They are not filtered
	 * here; only the per-request helpers filter.
	 */
	private final Options mOptions;

	/**
	 * Options that filter drops before options are written into a request's query string:
	 * credentials, database and server names, HTTP client settings, parser settings, the search
	 * and reasoning flags and the HTTP context. Filled once in the static block and read only by
	 * filter.
	 */
	private static final Set<Option<?>> OPTION_BLACK_LIST = Sets.newHashSet();
	static {
		OPTION_BLACK_LIST.add(Option.create("username"));
		OPTION_BLACK_LIST.add(Option.create("password"));
		OPTION_BLACK_LIST.add(Option.create("database"));
		OPTION_BLACK_LIST.add(Option.create("server"));
		OPTION_BLACK_LIST.add(HttpOptions.HTTP_MAX_CONNECTIONS);
		OPTION_BLACK_LIST.add(HttpOptions.HTTP_MAX_HTTP_GET_QUERY_LENGTH);
		OPTION_BLACK_LIST.add(ParserConfigs.STRICT_PARSING);
		OPTION_BLACK_LIST.add(ParserConfigs.PRESERVE_BNODE_IDS);
		OPTION_BLACK_LIST.add(Option.create("search.enabled"));
		OPTION_BLACK_LIST.add(Option.create("reasoning.enabled"));
		OPTION_BLACK_LIST.add(HttpOptions.HTTP_CONTEXT);
	}

	public BaseHttpClient(final URL theURL, final Options theOptions) {
		mURL = theURL;
		// The URL's port is passed through as is. When the URL has none it is -1, and the scheme
		// registry below supplies 80 for http or 443 for https.
		mHost = new HttpHost(theURL.getHost(), theURL.getPort(), theURL.getProtocol());

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		// Create an HttpClient backed by a pooling connection manager.
		PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
		cm.setMaxTotal(theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS));
		// Other routes get a tenth of the total, but never fewer than 10: a total of 500 gives 50
		// per route, and a total of 50 gives 10.
		cm.setDefaultMaxPerRoute(Math.max(10, theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS)/10));
		// The route to this client's own host may use the whole pool. The third argument marks the
		// route as secure when the scheme is https.
		cm.setMaxPerRoute(new HttpRoute(mHost, null, "https".equalsIgnoreCase(mHost.getSchemeName())), theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS));

		mHttpClient = new DefaultHttpClient(cm);
		mOptions = theOptions;
	}

	public BaseHttpClient(final BaseHttpClient theHttpClient) {
		mURL = theHttpClient.mURL;
		mHost = theHttpClient.mHost;
		// Copies share the host, the options and the pooled client itself, so closing either one
		// shuts down the connection manager used by both.
		mHttpClient = theHttpClient.mHttpClient;
		mOptions = theHttpClient.mOptions;
	}

	/**
	 * Builds a new Options holding every entry of theOptions except those equal to an entry of
	 * OPTION_BLACK_LIST. The input is only read, not changed.
	 */
	static Options filter(Options theOptions) {
		Options aOpts = Options.create();

		for (Option anOption : theOptions) {
			if (!OPTION_BLACK_LIST.contains(anOption)) {
				aOpts.set(anOption, theOptions.get(anOption));
			}
		}

		return aOpts;
	}

	Options getOptions() {
		return mOptions;
	}

	public String getURL() {
		return mURL.toExternalForm();
	}

	/**
	 * Builds a fresh context that offers the given user and password for this client's host and
	 * port only, and turns on authentication handling. The context is meant to be passed to
	 * execute.
	 */
	public final HttpContext buildHttpContext(final String theUser, final char[] thePW) {
		final HttpContext context = new BasicHttpContext();

		AuthScope scope = new AuthScope(mHost.getHostName(), mHost.getPort());
		// The password chars are turned into a String because the credentials class takes a
		// String.
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));

		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(scope, creds);

		context.setAttribute("http.auth.credentials-provider", credsProvider);
		context.setAttribute("http.protocol.handle-authentication", true);

		return context;
	}

	public static void addProtocolHeaders(final HttpMessage theMessage) {
		theMessage.addHeader(HttpClient.PROTOCOL_VERSION_HEADER);
	}

	/**
	 * Appends each non-null option as a query parameter unless the request URI already has a
	 * parameter of that name, so values already in the URI win. An Iterable value adds one
	 * parameter per element under the same name; other values use toString. Messages that are not
	 * HttpRequestBase have no URI to change and are left alone.
	 */
	public static void addConnectionStringParams(final HttpMessage theMessage, final Options theOptions) {
		if (!(theMessage instanceof HttpRequestBase)) {
			return;
		}

		URIBuilder aBuilder = new URIBuilder(((HttpRequestBase) theMessage).getURI());

		List<NameValuePair> aQueryParams = aBuilder.getQueryParams();

		// Names of the parameters already in the URI, checked before each option is added.
		List<String> aParams = Lists.newArrayListWithExpectedSize(aQueryParams.size());
		for (NameValuePair aPair : aQueryParams) {
			aParams.add(aPair.getName());
		}

		// Set only when something was appended, so the URI is rebuilt only in that case.
		boolean aNewParam = false;

		for (Option anOption : theOptions) {
			Object aValue = theOptions.get(anOption);
			if (aValue != null && !aParams.contains(anOption.toString())) {
				if (aValue instanceof Iterable<?>) {
					for (Object aObj : (Iterable<?>) aValue) {
						// Example: an option x with the list value [a, b] adds x=a&x=b.
						aBuilder.addParameter(anOption.toString(), aObj.toString());
					}
				}
				else {
					aBuilder.addParameter(anOption.toString(), aValue.toString());
				}
				aNewParam = true;
			}
		}

		if (aNewParam) {
			try {
				((HttpRequestBase)theMessage).setURI(aBuilder.build());
			} catch (URISyntaxException e) {
				// If the new URI cannot be built, the error is logged and the request keeps its
				// old URI without the new parameters.
				LOGGER.error(e.getMessage());
			}
		}
	}

	/**
	 * Execute the request
	 *
	 * @param theRequest the request
	 * @param theContext the context
	 * @param theAction the action that the user is invoking to give context for exceptions
	 * @return the {@link HttpResponse}
	 * @throws ClientException
	 */
	public final HttpResponse execute(final HttpRequest theRequest, final HttpContext theContext, final String theAction) throws ClientException {
		// The header is added before sending. Any exception from sending or from
		// checkResponseCode, including the typed Drasator exceptions, comes out wrapped in a
		// ClientException.
		addProtocolHeaders(theRequest);

		try {
			final HttpResponse aResponse = executeRaw(theRequest, theContext);
			checkResponseCode(theAction, aResponse);
			return aResponse;
		} catch (Exception e) {
			throw new ClientException(e);
		}
	}

	@VisibleForTesting
	final HttpResponse executeRaw(final HttpRequest theRequest, final HttpContext theContext) throws IOException {
		// Sends to mHost and uses the caller's context for credentials.
		final HttpResponse aResponse = mHttpClient.execute(mHost, theRequest, theContext);
		// After each request, pooled connections whose keep-alive time has passed are closed.
		mHttpClient
			.getConnectionManager()
			.closeExpiredConnections();
		return aResponse;
	}

	/**
	 * Does nothing for statuses below 400. Otherwise it always throws: it picks the exception type
	 * first from the SD-Error-Code header and then from the status code, and consumes the response
	 * on the way out.
	 */
	public static void checkResponseCode(final String theAction, final HttpResponse theResponse) throws Exception {
		final int statusCode = theResponse.getStatusLine().getStatusCode();
		if (statusCode >= 400) {

			try {
				// The reason phrase is preferred. The body text is used only when the phrase is
				// empty, and a body that cannot be read is ignored.
				String aMsg = theResponse.getStatusLine().getReasonPhrase();
				try {
					if (theResponse.getEntity() != null) {
						final String aEntity = EntityUtils.toString(theResponse.getEntity()).trim();
						if (Strings.isNullOrEmpty(aMsg) && !Strings.isNullOrEmpty(aEntity)) {
							aMsg = aEntity;
						}
					}
				} catch (IOException e) {
					// ignore
				}

				if (Strings.isNullOrEmpty(aMsg)) {
					// Example: a 500 with no phrase and an empty body during the action "commit"
					// gives "Failure during commit".
					aMsg = String.format("Failure during %s", theAction);
				}

				HTTPProtocolConsts.Error aError = null;
				try {
					// The header value must exactly match a constant name of
					// HTTPProtocolConsts.Error, and with several such headers the last one wins.
					// An unknown name leaves aError null, so the status code decides.
					Header aHeader = theResponse.getLastHeader("SD-Error-Code");
					if (aHeader != null) {
						aError = HTTPProtocolConsts.Error.valueOf(aHeader.getValue());
					}
				}
				catch (IllegalArgumentException e) {
					// ignore
				}

				if (aError != null) {
					// A recognised header decides the type whatever the status is: a 404 carrying
					// UnknownDatabase gives UnknownDatabaseException, not
					// ResourceNotFoundException.
					switch (aError) {
						case NotSupported:
							throw new OperationNotSupportedException(aMsg);
						case Authentication:
							throw new DrasatorAuthenticationException(aMsg);
						case Authorization:
							throw new DrasatorAuthorizationException(aMsg);
						case DatabaseExists:
							throw new DatabaseExistsException(aMsg);
						case UnknownTx:
							throw new UnknownTransactionException(aMsg);
						case InvalidDatabaseName:
							throw new InvalidDatabaseNameException(aMsg);
						case UnknownDatabase:
							throw new UnknownDatabaseException(aMsg);
						case QueryEval:
							// For the search query action, the server's message is replaced by a
							// fixed hint about search being disabled.
							if (theAction.equals("search query")) {
								throw new DrasatorException(
								                           "The database has search functionality disabled; please enable it if you want literal search enabled as a service or in SPARQL query evaluation.");
							} else {
								throw new DrasatorException(new QueryEvaluationException(aMsg));
							}
						case MalformedQuery:
							throw new DrasatorException(new MalformedQueryException(aMsg));
						case InvalidDatabaseState:
							throw new InvalidDatabaseStateException(aMsg);
						case ResourceExists:
							throw new ResourceExistsException(aMsg);
						case ResourceInUse:
							throw new ResourceInUseException(aMsg);
						case ResourceNotFound:
							throw new ResourceNotFoundException(aMsg);
						case InvalidConnectionConfiguration:
							throw new InvalidConnectionConfigurationException(aMsg);
						case InvalidPassword:
							throw new IllegalPasswordException(aMsg);
						// default is handled below
					}
				}
				else {
					// Without a recognised header, only these statuses map to typed exceptions.
					// Any other status, like an unlisted error value above, ends as a plain
					// DrasatorException.
					if (statusCode == 401) {
						throw new AuthenticationException(aMsg);
					}
					else if (statusCode == 403) {
						throw new AuthorizationException(aMsg);
					}
					else if (statusCode == 409) {
						throw new DatabaseExistsException(aMsg);
					}
					else if (statusCode == 406) {
						throw new ResourceExistsException(aMsg);
					}
					else if (statusCode == 404) {
						throw new ResourceNotFoundException(aMsg);
					}
				}

				throw new DrasatorException(aMsg != null ? aMsg
				                : String.format("Internal server failure during %s.", theAction));
			}
			finally {
				// Runs on every exit from the error path, after the exception is chosen, so the
				// response is still handed to consume when the exception propagates.
				ApacheHttp.HttpResponses.consume(theResponse);
			}
		}
	}

	@Override
	public final void close() {
		// The flag turns repeated close calls into no-ops. The first call shuts down the
		// connection manager and its pooled connections.
		if (!mClosed) {
			// we only want to close this once
			mClosed = true;
			mHttpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public final boolean isClosed() {
		return mClosed;
	}

	protected JsonObject parseResponseAsJsonObject(final HttpResponse theResponse) throws ClientException {
		try {
			// Reads the whole body, using UTF-8 when the entity names no charset.
			String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);

			// Parses with HTML escaping turned off. A body that parses to anything other than a
			// JSON object fails the cast, and that, like any parse or read error, comes out as a
			// ClientException.
			return (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aResult, JsonElement.class);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Each of the four request builders below does the same steps: create the request for the URI,
	 * add the protocol header, then append the options left after filter as query parameters.
	 */
	public static HttpPost post(final URI theURI, final Options theOptions) {
		final HttpPost post = new HttpPost(theURI);
		addProtocolHeaders(post);
		// Because of filter, credentials, the database name and client settings never appear in
		// the query string.
		addConnectionStringParams(post, filter(theOptions));
		return post;
	}

	public static HttpPut put(final URI theURI, final Options theOptions) {
		final HttpPut aPut = new HttpPut(theURI);
		addProtocolHeaders(aPut);
		addConnectionStringParams(aPut, filter(theOptions));
		return aPut;
	}

	public static HttpDelete delete(final URI theURI, final Options theOptions) {
		final HttpDelete aDelete = new HttpDelete(theURI);
		addProtocolHeaders(aDelete);
		addConnectionStringParams(aDelete, filter(theOptions));
		return aDelete;
	}

	public static HttpGet get(final URI theURI, final Options theOptions) {
		final HttpGet get = new HttpGet(theURI);
		addProtocolHeaders(get);
		addConnectionStringParams(get, filter(theOptions));
		return get;
	}
}
