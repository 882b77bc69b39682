/*
 * Sends HTTP requests to one Drasator server through a pooled Apache HttpClient and turns error
 * replies into typed exceptions. The constructor builds the pool and an authentication context;
 * connect and resetContext later swap that context, and execute reads the current one on every
 * call. Each request helper resolves its path with url and then goes through execute, which adds
 * protocol, run-as, connection-type and token headers, sends to the fixed host and hands the
 * response to checkResponseCode. Successful responses come back open, so the caller must read and
 * release them, using the static parse helpers and, for streamed results, onResponseEnd to pick up
 * errors sent as trailers.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.ErrorCodes;
import com.selrobex.drasator.IndexErrorParser;
import com.selrobex.drasator.DrasatorErrorParser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.pack.replication.ClusterErrorParser;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityErrorParser;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.DatabaseErrorParser;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drasator.ErrorCode;
import com.drasator.stark.Statement;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.query.MalformedQuery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A Drasator HTTP client which allows sending arbitrary HTTP requests to an endpoint.  This client also supports
 * some utility methods for executing POST, GET, PUT, and DELETE requests.  If the response of the request is a JSON
 * object (e.g., from an API call) the utility methods may return a GSON object.</p>
 */
public class BaseHttpClient implements Client {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseHttpClient.class);

	/**
	 * Gson-to-String adapter used by convertToStringCollection; getAsString succeeds on elements
	 * such as string and number primitives.
	 */
	private static final Function<JsonElement, String> STRING_CONVERTER = theElement -> theElement.getAsString();

	/**
	 * Default Accept header for most helper requests, asking the server for JSON replies.
	 */
	private final Header acceptHeader = new BasicHeader("Accept", "application/json");

	/**
	 * Accept header used only by the LinkedHashMap multipart POST, which expects a multipart
	 * reply.
	 */
	private final Header acceptMultipartHeader = new BasicHeader("Accept", ContentType.MULTIPART_FORM_DATA.getMimeType());

	/**
	 * One pooled client shared by every request of this instance; close releases it along with its
	 * connections.
	 */
	private final CloseableHttpClient mHttpClient;

	/**
	 * Host, port and scheme taken from the base URL; every execute sends to it, and
	 * buildHttpContext scopes credentials and the Basic auth cache to it.
	 */
	private final HttpHost mHost;

	/**
	 * Base address that url prefixes to each relative path.
	 */
	private final URL mURL;

	/**
	 * Set by the first close so that later calls skip closing the client again.
	 */
	private boolean mClosed = false;

	/**
	 * Connection settings read when building the pool, when building each auth context, and by
	 * execute for the headers it adds.
	 */
	private final Options mOptions;

	/**
	 * The http context
	 */
	private HttpContext mContext;

	/**
	 * Builds the pool from the URL and options, then the auth context. When theCredentials is
	 * null, USERNAME and PASSWORD from the options become Basic credentials, or a bearer token if
	 * IS_TOKEN is set; otherwise the given credentials, such as Kerberos ones, are used as they
	 * are.
	 */
	public BaseHttpClient(final URL theURL, final Options theOptions, final Credentials theCredentials) {
		mURL = theURL;

		mHost = new HttpHost(theURL.getHost(), theURL.getPort(), theURL.getProtocol());
		SSLConnectionSocketFactory aFactory = SSLConnectionSocketFactory.getSocketFactory();
		// A custom SSL context is built only for https URLs when the JVM trust store or key store
		// system property is set; otherwise the library's default socket factory is kept. A
		// failure while building it surfaces from the constructor as a DrasatorException.
		if (theURL.getProtocol().equals("https") && (System.getProperty("javax.net.ssl.trustStore") != null || System.getProperty("javax.net.ssl.keyStore") != null)) {
			try {
				aFactory = new SSLConnectionSocketFactory(new ClientSSLEngineSupplier().getCxt());
			}
			catch (SSLException e) {
				throw new DrasatorException(e);
			}
		}
		// Shared by the retry handler's super call and by its own check, so both use the same
		// limit.
		final int retryCount = 3;
		// Pool size comes from HTTP_MAX_CONNECTIONS: with 200 the total is 200 and each route gets
		// max(10, 200/10) = 20; with 50 each route still gets 10. The false passed to the retry
		// handler keeps the default rules from resending requests that were already fully sent.
		mHttpClient = HttpClients.custom()
			                .setDefaultSocketConfig(SocketConfig.custom()
				                                        .setSoKeepAlive(true)
				                                        .setTcpNoDelay(true)
				                                        .build())
			                .setMaxConnPerRoute(Math.max(10, theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS) / 10))
			                .setMaxConnTotal(theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS))
			                .setSSLSocketFactory(aFactory)
			                .evictExpiredConnections()
			                .evictIdleConnections(1, TimeUnit.SECONDS)
			                .setRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, false) {
				                @Override
				                public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
					                // A NoHttpResponseException is retried while the attempt count
					                // is under 3, so a request gets at most three tries for it;
					                // any other IOException is left to the default handler's
					                // rules.
					                if (exception instanceof NoHttpResponseException && executionCount < retryCount) {
						                LOGGER.warn("No response from server, will retry (tries: " + executionCount + ")");
						                return true;
					                }
					                return super.retryRequest(exception, executionCount, context);
				                }
			                })
			                .useSystemProperties()
			                .build();

		// Must be set before buildHttpContext below, which reads IS_TOKEN and KRB5_REVERSE_DNS
		// from it.
		mOptions = theOptions;

		// username/password Authentication
		if (theCredentials == null) {
			mContext = buildHttpContext(mOptions.get(ConnectionConfiguration.USERNAME), mOptions.get(ConnectionConfiguration.PASSWORD).toCharArray());
		}
		// explicitly given credentials, e.g. kerberos
		else {
			mContext = buildHttpContext(theCredentials);
		}
	}

	public BaseHttpClient(final URL theURL, final Options theOptions) {
		this(theURL, theOptions, null);
	}

	/**
	 * Package-private access to the options this client was built with.
	 */
	Options getOptions() {
		return mOptions;
	}

	/**
	 * Hook run after connect swaps in new credentials; here it does nothing and returns empty
	 * options, and subclasses may override it to contact the server.
	 */
	protected Options connect() {
		return Options.empty();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Options connect(final String theUser, final char[] thePW) throws DrasatorException {		
		// Wraps the user and password as Basic credentials and delegates to connect(Credentials).
		final UsernamePasswordCredentials aCreds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));
		return connect(aCreds);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
    public Options connect(final Credentials theCredentials) throws DrasatorException {
    	// Replaces the shared context before calling the hook, so the hook and every later execute
    	// use the new credentials.
    	mContext = buildHttpContext(theCredentials);	    	
    	return connect();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpContext context() {
		return mContext;
	}

	/**
	 * The server every request of this client goes to.
	 */
	public HttpHost getHost() {
		return mHost;
	}

	@Override
	public String url(final String theRelativePath) {
		final String aExternalForm = mURL.toExternalForm();
		return aExternalForm + ((!aExternalForm.endsWith("/") && !theRelativePath.startsWith("/")) ? "/" : "") + theRelativePath;
	}

	/**
	 * Swaps in a new auth context without calling the connect hook.
	 */
	protected void resetContext(final String theUser, final char[] thePW) {
		final UsernamePasswordCredentials aCreds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));
		resetContext(aCreds);
	}

	protected void resetContext(final Credentials theCredentials) {
		mContext = buildHttpContext(theCredentials);
	}

	/**
	 * Only the constructor uses this, to turn the configured user and password into Basic
	 * credentials.
	 */
	private HttpContext buildHttpContext(final String theUser, final char[] thePW) {
		final UsernamePasswordCredentials aCreds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));
		return buildHttpContext(aCreds);
	}

	/**
	 * Builds a fresh context on each call, so auth state cached in the old context is dropped. The
	 * result takes one of three shapes: a token header only, preemptive Basic, or Kerberos
	 * Negotiate; the last two carry the credentials scoped to the host.
	 */
	protected HttpContext buildHttpContext(final Credentials theCredentials) {
		final HttpClientContext context = HttpClientContext.create();
		// a token (IS_TOKEN, the CLI's --token, given as the password) goes in the Authorization header that the
		// server's bearer mechanism reads ("bearer <token>"), added to each request from the context's "headers"
		if (mOptions.get(ConnectionConfiguration.IS_TOKEN) && theCredentials instanceof UsernamePasswordCredentials) {
			// Returns early, so a token context has no credentials provider or auth cache; execute
			// copies this list onto each request.
			context.setAttribute("headers", ImmutableList.of(new BasicHeader("Authorization", "bearer " + theCredentials.getPassword())));
			return context;
		}
		if (!(theCredentials instanceof KerberosCredentials)) {
			AuthCache authCache = new BasicAuthCache();
			AuthScheme aAuthScheme = new BasicScheme();
			// A BasicScheme in the auth cache for the host makes the client send Basic credentials
			// on the first request instead of waiting for a 401 challenge.
			authCache.put(mHost, aAuthScheme);

			context.setAuthCache(authCache);
		}
		else {
			// The Negotiate factory strips the port, and KRB5_REVERSE_DNS decides whether the host
			// name is canonicalised through reverse DNS before the Kerberos service name is
			// formed.
			boolean aAllowRDNS = mOptions.get(LoginConnectionConfiguration.KRB5_REVERSE_DNS);

			Lookup<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
		                                                       .register("Negotiate", new SPNegoSchemeFactory(true, aAllowRDNS))
		                                                       .build();

			context.setAuthSchemeRegistry(authSchemeRegistry);
		}

		// Credentials are offered only for this host and port.
		final AuthScope scope = new AuthScope(mHost.getHostName(), mHost.getPort());
		CredentialsProvider aCredsProvider = new BasicCredentialsProvider();
		aCredsProvider.setCredentials(scope, theCredentials);
		context.setCredentialsProvider(aCredsProvider);

		return context;
	}

	/**
	 * Adds the protocol version header; execute calls this on every request.
	 */
	public static void addProtocolHeaders(final HttpMessage theMessage) {
		theMessage.addHeader(HttpClient.PROTOCOL_VERSION_HEADER);
	}

	/**
	 * Copies options into the request's query string. Each non-null option is added under its
	 * toString() name unless the URI already has a parameter with that name, and an Iterable value
	 * becomes one repeated parameter per element. For example, with URI ?reasoning=true and
	 * options reasoning=false and schemas=[a, b], reasoning stays true and schemas=a&schemas=b is
	 * added. Messages that are not HttpRequestBase are left untouched.
	 */
	public static void addConnectionStringParams(final HttpMessage theMessage, final Options theOptions) {
		if (theMessage instanceof HttpRequestBase) {
			final URIBuilder aBuilder = new URIBuilder(((HttpRequestBase) theMessage).getURI());
			final List<NameValuePair> aQueryParams = aBuilder.getQueryParams();

			// Names already present in the query; options with these names are skipped, so values
			// set on the request win over the options.
			final List<String> aParams = Lists.newArrayListWithExpectedSize(aQueryParams.size());
			aQueryParams.stream().map(NameValuePair::getName).forEach(aParams::add);

			boolean aNewParam = false;

			for (final Option<?> anOption : theOptions) {
				final Object aValue = theOptions.get(anOption);
				if (aValue != null) {
					if (!aParams.contains(anOption.toString())) {
						if (aValue instanceof Iterable) {
							for (final Object aObj : ((Iterable<?>) aValue)) {
								aBuilder.addParameter(anOption.toString(), aObj.toString());
							}
						}
						else {
							aBuilder.addParameter(anOption.toString(), aValue.toString());
						}

						aNewParam = true;
					}
				}
			}

			// The URI is rebuilt only when something was added; if building fails, the error is
			// logged and the request keeps its old URI.
			if (aNewParam) {
				try {
					((HttpRequestBase) theMessage).setURI(aBuilder.build());
				}
				catch (URISyntaxException e) {
					LOGGER.error(e.getMessage());
				}
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized CloseableHttpResponse execute(final HttpRequest theRequest) {
		// Synchronized, so the send and status check of each request run one at a time per
		// instance, although the body is read after the lock is released. Headers are added to the
		// caller's request object, so sending the same object twice adds them twice.
		addProtocolHeaders(theRequest);
		// Run-as and connection-type headers are added only when those options are set.
		if (mOptions.get(ConnectionConfiguration.RUN_AS_USER) != null) {
			theRequest.addHeader("SD-Run-As", mOptions.get(ConnectionConfiguration.RUN_AS_USER));
		}
		if (mOptions.get(ConnectionConfiguration.CONNECTION_TYPE) != null) {
			theRequest.addHeader("SD-Connection-Type", mOptions.get(ConnectionConfiguration.CONNECTION_TYPE));
		}

		CloseableHttpResponse aResponse = null;
		try {
			/*
			 * The context may have some headers to add to the request;
			 * they are added at request time rather than at context creation time
			 */
			Object aRawHeader = mContext.getAttribute("headers");
			if (aRawHeader != null) {
				// The unchecked cast relies on buildHttpContext storing a List of Header under
				// "headers".
				List<Header> aHeaders = (List<Header>) aRawHeader;
				aHeaders.forEach(theRequest::addHeader);
			}

			// The shared context carries the auth cache or Negotiate registry and the credentials,
			// so authentication state is reused across requests.
			aResponse = mHttpClient.execute(mHost, theRequest, mContext);
			// Throws for status 400 and above after consuming the body; below that the response is
			// returned still open, and the caller must consume or close it.
			checkResponseCode(aResponse);

			return aResponse;
		}
		catch (Exception e) {
			// Releases the connection on any failure, including exceptions thrown by
			// checkResponseCode, before converting the error to a DrasatorException.
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
			throw Client.toDrasatorException(e);
		}
	}

	/**
	 * Execute this request without consuming/closing the response
	 * These requests must be cleaned up by the caller
	 *
	 * @throws IOException
	 */
	@Deprecated
	@VisibleForTesting
	public final CloseableHttpResponse executeRaw(final HttpRequest theRequest, final HttpContext theContext) throws IOException {
		// Uses the caller's context and skips the protocol, run-as and token headers as well as
		// the status check; the response is returned open and unchecked.
		return mHttpClient.execute(mHost, theRequest, theContext);
	}

	/**
	 * errorCodeToException throws codes in this set as the parser's own exception type; membership
	 * is tested by formatted string.
	 */
	private static final Set<String> PARSEABLE_ERROR_CODES = ImmutableSet.<String>builder()
		                                                        // Database errors
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.OPERATION_NOT_SUPPORTED.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.DATABASE_EXISTS.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.QUERY_EXISTS.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.QUERY_NOT_FOUND.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.TRANSACTION_UNKNOWN.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.INVALID_DATABASE_NAME.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.DATABASE_UNKNOWN.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.MALFORMED_QUERY.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.INVALID_DATABASE_STATE.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.INVALID_CONFIGURATION.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.FUNCTION_EXISTS.getFormattedString())
		                                                        .add(DatabaseErrorParser.DatabaseErrorCode.FUNCTION_NOT_FOUND.getFormattedString())
		                                                        // Write conflicts
		                                                        .add(IndexErrorParser.IndexErrorCode.WRITE_CONFLICT_EXCEPTION.getFormattedString())
		                                                        // Security errors
		                                                        .add(SecurityErrorParser.SecurityErrorCode.AUTHENTICATION_EXCEPTION.getFormattedString())
		                                                        .add(SecurityErrorParser.SecurityErrorCode.AUTHORIZATION_EXCEPTION.getFormattedString())
		                                                        .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_EXISTS.getFormattedString())
		                                                        .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_IN_USE.getFormattedString())
		                                                        .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_NOT_FOUND.getFormattedString())
		                                                        .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_TYPE_INVALID.getFormattedString())
		                                                        .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_NAME_INVALID.getFormattedString())
		                                                        .add(SecurityErrorParser.SecurityErrorCode.ILLEGAL_PASSWORD.getFormattedString())
		                                                        // Cluster errors
		                                                        .add(ClusterErrorParser.ClusterErrorCode.NOT_IN_CLUSTER.getFormattedString())
		                                                        // Shutting down
		                                                        .add(DrasatorErrorParser.GenericErrorCode.SHUTTING_DOWN.getFormattedString())
		                                                        .build();

	/**
	 * If the status code is 400 or above, throw a DrasatorException with information about the
	 * response/error
	 * 
	 * @param theResponse
	 * @throws Exception describing the error reported by the response
	 */
	public static void checkResponseCode(final HttpResponse theResponse) throws Exception {
		// Below 400 the method returns without touching the response.
		final int statusCode = theResponse.getStatusLine().getStatusCode();
		// The error text is chosen in rising precedence: the reason phrase, then a non-empty body,
		// then the JSON "message" field. After that comes the Drasator-Error-Message header, which
		// applies only when no JSON message was found. The body can be read only once, so it is
		// read here a single time and reused.
		if (statusCode >= 400) {
			try {
				String aMsg = theResponse.getStatusLine().getReasonPhrase();
				boolean isJsonErrorMessage = false;
				try {
					if (theResponse.getEntity() != null) {
						// The text is trimmed first, so a blank or whitespace-only body keeps the
						// reason phrase.
						final String aEntity = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8).trim();
						if (!Strings.isNullOrEmpty(aEntity)) {
							aMsg = aEntity;
						}
						// JSON parsing is tried only for an exact application/json Content-Type; a
						// value with parameters such as a charset does not match, and the body
						// text is kept.
						if (theResponse.getEntity().getContentType() != null && "application/json".equals(theResponse.getEntity().getContentType().getValue())) {
							try {
								JsonObject aObj = new JsonParser().parse(aEntity).getAsJsonObject();
								// If the object has no string "message", the exception is caught
								// and logged, aMsg keeps the raw body text and isJsonErrorMessage
								// stays false. An empty message also leaves it false, so the
								// header or the generic text can replace it.
								aMsg = aObj.get("message").getAsString();
								isJsonErrorMessage = !Strings.isNullOrEmpty(aMsg);
							}
							catch (Exception e) {
								LOGGER.error("Unexpected error while parsing JSON", e);
								assert false;
							}
						}
					}
				}
				catch (IOException e) {
				}

				final Header aMsgHeader = theResponse.getLastHeader("Drasator-Error-Message");
				if (!isJsonErrorMessage && aMsgHeader != null) {
					aMsg = aMsgHeader.getValue();
				}

				// Example: a 500 with an empty body, an empty reason phrase and no message header
				// ends with this generic text.
				if (Strings.isNullOrEmpty(aMsg)) {
					aMsg = "Unexpected server failure during execution.";
				}

				// An SD-Error-Code header that ErrorCodes cannot parse is ignored, so the status
				// code alone picks the exception.
				ErrorCode ec = null;
				try {
					final Header aHeader = theResponse.getLastHeader("SD-Error-Code");
					if (aHeader != null) {
						ec = ErrorCodes.parseCode(aHeader.getValue());
					}
				}
				catch (IllegalArgumentException e) {}

				Throwable cause = null;

				// A parsed error code takes precedence over every status-based case below.
				// Example: a 404 with JSON message "db not found" and no code header becomes
				// ResourceNotFoundException("db not found"); the same reply with a code header
				// goes through errorCodeToException instead.
				if (ec != null) {
					throw errorCodeToException(ec, aMsg, statusCode);	
				}
				else if (statusCode == 401) {
					throw new DrasatorAuthenticationException(aMsg, cause);
				}	
				else if (statusCode == 403) {
					throw new DrasatorAuthorizationException(aMsg, cause);
				}		
				else if (statusCode == 409) {
					throw new DatabaseExistsException(aMsg, cause);
				}
				else if (statusCode == 406) {
					throw new ResourceExistsException(aMsg, cause);
				}
				else if (statusCode == 404) {
					throw new ResourceNotFoundException(aMsg, cause);
				}
				// Any other status, such as 400 or 500, becomes an HttpClientException that keeps
				// the status for callers.
				throw new HttpClientException(aMsg, theResponse.getStatusLine().getStatusCode(), cause);
			}
			finally {
				// Every path in this block throws, and this returns the connection to the pool
				// before the exception leaves.
				ApacheHttp.HttpResponses.consume(theResponse);
			}
		}
	}
	
	/**
	 * Codes in PARSEABLE_ERROR_CODES return the parsed throwable itself, and checked throwables
	 * are wrapped in a DrasatorException. Parse and invalid-query-type codes become a wrapped
	 * MalformedQuery. Every other code becomes an HttpClientException that keeps the status.
	 */
	static RuntimeException errorCodeToException(final ErrorCode theCode, final String theMessage, final int theStatusCode) {
		// The parser's throwable is created for every code and becomes the cause of the wrapped
		// exception in the other two branches.
		final Throwable t = ErrorCodes.parseToThrowable(theCode, theMessage);
		if (PARSEABLE_ERROR_CODES.contains(theCode.getFormattedString())) {
			if (t instanceof RuntimeException) {
				return (RuntimeException) t;
			}
			else {
				return new DrasatorException(t);
			}
		}
		else if (theCode == DatabaseErrorParser.DatabaseErrorCode.PARSE_EXCEPTION ||
			         theCode == DatabaseErrorParser.DatabaseErrorCode.INVALID_QUERY_TYPE ||
			         theCode == DatabaseErrorParser.DatabaseErrorCode.QUERY_NOT_FOUND) {
			return new DrasatorException(new MalformedQuery(theMessage, t));
		} else {
			return new HttpClientException(theMessage, theStatusCode, t);
		}
	}

	/**
	 * Finishes a streamed response, then reports a server error that arrived only as trailers.
	 * Trailers follow the last chunk of the body, so the body is consumed before they are read;
	 * call this once the caller has finished reading the content.
	 */
	public static void onResponseEnd(final HttpResponse theResponse) {
		// Consume and close the response and the inputStream.
		ApacheHttp.HttpResponses.consumeQuietly(theResponse);

		final RuntimeException errFromServer = httpTrailersToException(ApacheHttp.HttpResponses.getHttpTrailers(theResponse));

		if (errFromServer != null) {
			// If an error occurred on the server side, throw that error.
			throw errFromServer;
		}
	}

	/**
	 * Scans the trailers for the error code and message; if a name repeats, the last value wins.
	 * Without SD-Error-Code it returns null even when a message is present. Otherwise it maps to
	 * errorCodeToException(code, message, 500), with the status fixed at 500.
	 */
	static RuntimeException httpTrailersToException(final Header[] headers) {
		ErrorCode ec = null;
		String msg = "Unexpected server failure during query execution, check the server log for details";
		for (final Header header : headers) {
			if (header.getName().equals("SD-Error-Code")) {
				ec = ErrorCodes.parseCode(header.getValue());
			} else if (header.getName().equals("Drasator-Error-Message")) {
				msg = header.getValue();
			}
		}
		if (ec == null) {
			// no error code in the trailers
			return null;
		}
		return errorCodeToException(ec, msg, 500);
	}

	/**
	 * @see BaseHttpClient#checkResponseCode(org.apache.http.HttpResponse)
	 */
	public static class HttpClientException extends DrasatorException {

		/**
		 * HTTP status of the failed reply, so callers can branch on it after the generic exception
		 * mapping.
		 */
		private final int mStatusCode;

		public HttpClientException(final String theMessage, final int theStatusCode, final Throwable cause) {
			super(theMessage, cause);
			mStatusCode = theStatusCode;
		}

		public int getStatusCode() {
			return mStatusCode;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void close() {
		// Only the first call closes the client; later calls do nothing.
		if (!mClosed) {
			mClosed = true;
			try {
				mHttpClient.close();
			}
			catch (IOException e) {
				LOGGER.warn("There was an unexpected error closing the http client", e);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the pool if the object is collected without an explicit close.
		close();
		super.finalize();
	}

	public final boolean isClosed() {
		return mClosed;
	}


	/* Convenience methods to parse responses */

	public static JsonObject parseResponseAsJsonObject(final HttpResponse theResponse) throws DrasatorException {
		try {
			// Reads the whole body as UTF-8 text; a missing entity, invalid JSON or a non-object
			// result all end in a DrasatorException. The response object itself is not closed
			// here.
			final String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
			// Any JSON that is not an object fails the cast, and the failure is rethrown as a
			// DrasatorException.
			return (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aResult, JsonElement.class);
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	public static JsonArray parseResponseAsJsonArray(final HttpResponse theResponse) throws DrasatorException {
		try {
			// Works like parseResponseAsJsonObject, except that the top-level value must be an
			// array.
			final String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
			// Any JSON that is not an array fails the cast, and the failure is rethrown as a
			// DrasatorException.
			return (JsonArray) new GsonBuilder().disableHtmlEscaping().create().fromJson(aResult, JsonElement.class);
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Deserialises the body with Jackson into target. T is not checked against target, so the
	 * caller's assignment decides the cast.
	 */
	public static <T> T parseResponseAsObject(final HttpResponse theResponse, final Class<?> target) throws DrasatorException {
		try {
			final ObjectMapper objectMapper = new ObjectMapper();
			// With USE_LONG_FOR_INTS, integers bound to untyped targets such as Map or Object come
			// out as Long, so {"size": 5} read into a Map gives 5L rather than 5.
			objectMapper.enable(DeserializationFeature.USE_LONG_FOR_INTS);
			final String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
			return objectMapper.readValue(aResult, objectMapper.getTypeFactory().constructType(Class.forName(target.getName())));
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * GET with the JSON Accept header; execute throws on error replies.
	 */
	protected CloseableHttpResponse executeHttpGet(final String thePath) throws DrasatorException {
		return executeHttpGet(thePath, acceptHeader);
	}

	/**
	 * Adds only theHeader, so a non-JSON Accept can replace the default one.
	 */
	protected CloseableHttpResponse executeHttpGet(final String thePath, final Header theHeader) throws DrasatorException {
		final HttpGet aGet = new HttpGet(url(thePath));
		aGet.addHeader(theHeader);
		return execute(aGet);
	}

	/**
	 * Sends exactly the given headers; no Accept header is added here.
	 */
	protected CloseableHttpResponse executeHttpGet(final String thePath, List<Header> headers) throws DrasatorException {
		final HttpGet aGet = new HttpGet(url(thePath));
		for (Header aHeader: headers) {
		    aGet.addHeader(aHeader);
		}
		return execute(aGet);
	}

	/**
	 * PUT with no body and no Content-Type.
	 */
	protected CloseableHttpResponse executeHttpPut(final String thePath) throws DrasatorException {
		return executeHttpPut(thePath, null, null);
	}

	protected CloseableHttpResponse executeHttpPut(final String thePath, final JsonObject theJsonObj) throws DrasatorException {
		return executeHttpPut(thePath, theJsonObj.toString(), "application/json");
	}

	protected CloseableHttpResponse executeHttpPut(final String thePath, final String theEntity, final String theMimeType) throws DrasatorException {
		return executeHttpPut(thePath, theEntity, theMimeType, new ArrayList<>());
	}

	/**
	 * Caller headers are added first, then the JSON Accept header; when theEntity is null the
	 * request has no body and theMimeType is ignored.
	 */
	protected CloseableHttpResponse executeHttpPut(final String thePath, final String theEntity, final String theMimeType, List<Header> headers) throws DrasatorException {
		// Create the PUT object and add the headers and entity
		final HttpPut aPut = new HttpPut(url(thePath));
		for (Header h: headers) {
			aPut.addHeader(h);
		}
		aPut.addHeader(acceptHeader);
		if (theEntity != null) {
			aPut.addHeader(new BasicHeader("Content-Type", theMimeType));
			final StringEntity aEntity = new StringEntity(theEntity, Charsets.UTF_8);
			aPut.setEntity(aEntity);
		}
		return execute(aPut);
	}

	protected CloseableHttpResponse executeHttpPost(final String thePath) throws DrasatorException {
		return executeHttpPost(thePath, null, null);
	}

	protected CloseableHttpResponse executeHttpPost(final String thePath, final JsonObject theJsonObj) throws DrasatorException {
		return executeHttpPost(thePath, theJsonObj.toString(), "application/json");
	}

	/**
	 * Unlike the PUT overloads, this takes no extra headers. A null theEntity sends a bodiless
	 * POST with only the Accept header.
	 */
	protected CloseableHttpResponse executeHttpPost(final String thePath, final String theEntity, final String theMimeType) throws DrasatorException {
		// Create the POST object and add the entity
		final HttpPost aPost = new HttpPost(url(thePath));
		aPost.addHeader(acceptHeader);
		if (theEntity != null) {
			aPost.addHeader(new BasicHeader("Content-Type", theMimeType));
			final StringEntity aEntity = new StringEntity(theEntity, Charsets.UTF_8);
			aPost.setEntity(aEntity);
		}
		return execute(aPost);
	}

	protected CloseableHttpResponse executeHttpPostMultipart(final String thePath, final JsonObject theJsonObj, final File[] theFiles) throws DrasatorException {
		// Create the POST object and add the parts
		final HttpPost aPost = new HttpPost(url(thePath));
		aPost.addHeader(acceptHeader);

		// The multipart body is built only when both the JSON and the files are given; if either
		// is null, the POST goes out with no body.
		if (theJsonObj != null && theFiles != null) {
			MultipartEntityBuilder aBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The JSON goes first as a part named root, then one part per file named by its file
			// name, so two files with the same name give two parts with one name.
			aBuilder.addPart("root", new StringBody(theJsonObj.toString(), ContentType.APPLICATION_JSON));
			for (File aFile: theFiles) {
			    if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("File: " + aFile.getName() + " [" + aFile.exists() + "]");
				}
				aBuilder.addPart(aFile.getName(), new FileBody(aFile));
			}
			aPost.setEntity(aBuilder.build());
		}
		return execute(aPost);
	}

	/**
	 * Sends the parts in the map's insertion order, each under its key as the part name, and asks
	 * for a multipart reply.
	 */
	protected CloseableHttpResponse executeHttpPostMultipart(final String thePath, final LinkedHashMap<String, ContentBody> theParts) throws DrasatorException {
		final HttpPost aPost = new HttpPost(url(thePath));
		aPost.addHeader(acceptMultipartHeader);

		MultipartEntityBuilder aBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		theParts.forEach(aBuilder::addPart);

		HttpEntity entity = aBuilder.build();
		aPost.setEntity(entity);

		return execute(aPost);
	}

	/**
	 * DELETE with the JSON Accept header and no body.
	 */
	protected CloseableHttpResponse executeHttpDelete(final String thePath) throws DrasatorException {
		// Create the DELETE object
		final HttpDelete aDel = new HttpDelete(url(thePath));
		aDel.addHeader(acceptHeader);
		return execute(aDel);
	}

	/**
	 * Releases a response the caller no longer needs and turns an IOException into a
	 * DrasatorException.
	 */
	protected static void consumeResponse(final HttpResponse theResponse) throws DrasatorException {
		try {
			ApacheHttp.HttpResponses.consume(theResponse);
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	protected static String returnStringResponseFromMessage(final HttpResponse theResponse) throws DrasatorException {
		try {
			final String aString = ApacheHttp.Entities.toString(theResponse.getEntity());
			final JsonObject aObj = (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aString, JsonElement.class);
			// The body must be a JSON object with a string "message" field. Anything else is
			// rethrown as a DrasatorException.
			return aObj.get("message").getAsString();
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Reads the body as text and hands it to JsonSerializableOptions with theClass; any failure,
	 * including one in that constructor, becomes a DrasatorException.
	 */
	public static <T extends JsonOptionsObject> JsonSerializableOptions<T> parseResponseAsJson(final HttpResponse theResponse, final Class<T> theClass) throws DrasatorException {
		try {
			final String aResult = ApacheHttp.Entities.toString(theResponse.getEntity());
			return new JsonSerializableOptions(aResult, theClass);
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Collects every parsed statement into theCollection and returns the same instance, so passing
	 * a new ArrayList gives it back filled.
	 */
	public static <T extends Collection<Statement>> T parseResponseAsRDF(final HttpResponse theResponse, final T theCollection) throws DrasatorException {
		parseResponseAsRDF(theResponse, new AbstractRDFHandler() {
			public void handle(@Nonnull final Statement theStmt) {
				theCollection.add(theStmt);
			}
		});

		return theCollection;
	}

	public static void parseResponseAsRDF(final HttpResponse theResponse, final RDFHandler theHandler) throws DrasatorException {
		HttpEntity entity = theResponse.getEntity();
		Header contentType = entity.getContentType();
		// The format comes from the Content-Type: no header, or a MIME type that RDFFormats does
		// not recognise, falls back to Turtle.
		RDFFormat fmt = contentType == null ? RDFFormats.TURTLE : RDFFormats.forMime(contentType.getValue()).orElse(RDFFormats.TURTLE);

		try (InputStream content = entity.getContent()) {
			// start and end bracket the parse; if parsing throws, end is not called. The try block
			// closes the content stream either way.
			theHandler.start();
			RDFStreams.forStream(content)
				.format(fmt)
				.parse(theHandler);
			theHandler.end();
		}
		catch (IOException e) {
			// On an IOException the rest of the response is released before the error is rethrown
			// as a DrasatorException.
			ApacheHttp.HttpResponses.consumeQuietly(theResponse);

			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Returns a new list in array order, with one string per element.
	 */
	protected static Collection<String> convertToStringCollection(final JsonArray theArray) {
		return Lists.newArrayList(Iterators.transform(theArray.iterator(), STRING_CONVERTER));
	}
}
