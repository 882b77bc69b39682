package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.AuthorizationException;
import com.selrobex.common.protocols.client.Client;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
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
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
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
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Base HTTPClient class that should be extended by service-related client classes. Encapsulates wire-level functions
 * such as assembling HTTP requests and parsing standard response formats.
 * </p>
 * 
 */
public class BaseHttpClient implements Client {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseHttpClient.class);

    /**
     * Converter from {@link JsonElement} to {@link String}
     *
     * @see #convertToStringCollection(com.google.gson.JsonArray)
     */
    private static final Function<JsonElement, String> STRING_CONVERTER = new Function<JsonElement, String>() {
        @Override
        public String apply(JsonElement theElement) {
            return theElement.getAsString();
        }
    };

    /**
     * Default Accept header for controlling results format
     */
    private final Header acceptHeader = new BasicHeader("Accept", "application/json");

    /**
     * The backing http client
     */
    private final DefaultHttpClient mHttpClient;

    /**
     * The host used for the client
     */
    private final HttpHost mHost;

    /**
     * The url used for the client
     */
    private final URL mURL;

    /**
     * Whether the client connection has been closed
     */
    private boolean mClosed = false;

    /**
     * Stashed options from setup of client
     */
    private final Options mOptions;

    /**
     * Restrict which connection options we pass along to the service
     */
    private static final Set<Option<?>> OPTION_WHITE_LIST = Sets.newHashSet();
    static {
        // query options
        OPTION_WHITE_LIST.add(Option.create("reasoning"));
        // Only these explanation settings and reasoning are forwarded as query parameters by get,
        // post, put and delete. Any other connection option stays client-side.
        OPTION_WHITE_LIST.add(Option.create("explanations.limit.time"));
        OPTION_WHITE_LIST.add(Option.create("explanations.limit.count"));
        OPTION_WHITE_LIST.add(Option.create("explanations.active.named.graphs"));
        OPTION_WHITE_LIST.add(Option.create("explanations.compute.named.graphs"));
        OPTION_WHITE_LIST.add(Option.create("explanations.merge"));
    }

    /**
     * Create the client for the provided url
     *
     * @param theURL the url of the admin service
     * @param theOptions the client options
     */
    public BaseHttpClient(final URL theURL, final Options theOptions) {
        mURL = theURL;
        // URL.getPort returns -1 when the URL names no port. The scheme defaults registered below
        // then supply 80 or 443.
        mHost = new HttpHost(theURL.getHost(), theURL.getPort(), theURL.getProtocol());

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
        cm.setMaxTotal(theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS));
        // Other routes get a tenth of the total, but never fewer than 10. For example, 100 max
        // connections gives 10 per route, 300 gives 30, and 50 gives 10.
        cm.setDefaultMaxPerRoute(Math.max(10, theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS) / 10));
        // The configured host's own route may use the whole pool.
        cm.setMaxPerRoute(new HttpRoute(mHost), theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS));

        mHttpClient = new DefaultHttpClient(cm);

        mOptions = theOptions;
    }

    /**
     * Shares the connection pool and client of theHttpClient rather than building new ones, so
     * close() on either instance shuts down the pool for both. mClosed starts false here whatever
     * the source's state.
     */
    public BaseHttpClient(BaseHttpClient theHttpClient) {
        mURL = theHttpClient.mURL;
        mHost = theHttpClient.mHost;
        mHttpClient = theHttpClient.mHttpClient;
        mOptions = theHttpClient.mOptions;
    }

    /**
     * Create a copy of {@code theOptions} containing the supplied options that appear in the
     * whitelist.
     * 
     * @param theOptions the options to filter
     * @return a new Options object only containing all the whitelisted options from theOptions
     */
    static Options filter(final Options theOptions) {
        Options aOpts = Options.create();
        // Membership depends on Option equality with the instances created in the static block.
        // Anything not listed there is dropped.
        for (Option anOption : theOptions) {
            if (OPTION_WHITE_LIST.contains(anOption)) {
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
     * <p>Create a URI suitable for access to the HTTP admin endpoint</p>
     *
     * @param thePath the path to append to the root URI
     * @return the URI for {@code thePath}
     */
    public URI uri(final String thePath) {
        try {
            return new URI(new StringBuilder().append(getURL()).append("/")
                                              .append("admin").append("/")
                                              .append(thePath).toString());
        }
        catch (URISyntaxException e) {
            // A path with characters that are illegal in a URI, such as a space, surfaces as an
            // unchecked AssertionError rather than a ClientException.
            throw new AssertionError(e);
        }
    }

    /**
     * <p>Creates a basic {@link org.apache.http.protocol.HttpContext} that can be used for a series of
     * requests</p>
     * 
     * @param theUser the username for the server
     * @param thePW the password for the server
     * @return a new {@link org.apache.http.protocol.HttpContext} for {@code theUser} and
     *         {@code thePW}
     * @see org.apache.http.client.HttpClient#execute(org.apache.http.HttpHost,
     *      org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
     */
    public final HttpContext buildHttpContext(final String theUser, final char[] thePW) {
        final HttpContext context = new BasicHttpContext();

        // The credentials are offered only to this host and port. When the URL has no explicit
        // port, getPort is -1, which AuthScope treats as any port.
        final AuthScope scope = new AuthScope(mHost.getHostName(), mHost.getPort());
        // thePW must not be null, because String.valueOf(char[]) dereferences the array.
        final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(scope, creds);
        // Credentials live in the per-call context rather than on the shared client, so requests
        // using different contexts can authenticate as different users over the same pool.
        context.setAttribute("http.auth.credentials-provider", credsProvider);
        context.setAttribute("http.protocol.handle-authentication", true);

        return context;
    }

    /**
     * <p>Add the protocol version header to {@code theMessage}</p>
     * 
     * @param theMessage the message
     */
    public static void addProtocolHeaders(final HttpMessage theMessage) {
        // addHeader appends rather than replaces any existing version header.
        theMessage.addHeader(HttpClient.PROTOCOL_VERSION_HEADER);
    }

    /**
     * <p>Add the url parameters for each set value in {@code theOptions} that is not already
     * present in {@code theMessage}</p>
     *
     * @param theMessage the message to add to
     * @param theOptions the parameters
     */
    public static void addConnectionStringParams(final HttpMessage theMessage, final Options theOptions) {
        // Only request objects carry a URI that can be rewritten. Other messages are left
        // unchanged.
        if (!(theMessage instanceof HttpRequestBase)) {
            return;
        }
        URIBuilder aBuilder = new URIBuilder(((HttpRequestBase) theMessage).getURI());
        List<NameValuePair> aQueryParams = aBuilder.getQueryParams();
        List<String> aParams = Lists.newArrayListWithExpectedSize(aQueryParams.size());
        for (NameValuePair aPair : aQueryParams) {
            aParams.add(aPair.getName());
        }
        boolean aNewParam = false;
        for (Option anOption : theOptions) {
            Object aValue = theOptions.get(anOption);
            // An option whose name already appears in the request URI's query is skipped, so an
            // explicit URI parameter wins. For example, a URI with reasoning=false keeps false
            // even when the options say true. Null values are never sent.
            if (aValue != null && !aParams.contains(anOption.toString())) {
                // An Iterable value becomes one repeated parameter per element. An empty Iterable
                // adds nothing but still triggers the URI rebuild.
                if (aValue instanceof Iterable) {
                    for (Object aObj : ((Iterable) aValue)) {
                        aBuilder.addParameter(anOption.toString(), aObj.toString());
                    }
                } else {
                    aBuilder.addParameter(anOption.toString(), aValue.toString());
                }
                aNewParam = true;
            }
        }
        // The URI is rebuilt only when something was added. If the rebuild fails, the error is
        // logged and the request keeps its original URI without the options.
        if (aNewParam) {
            try {
                ((HttpRequestBase) theMessage).setURI(aBuilder.build());
            } catch (URISyntaxException e) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * <p>Execute an http message and parse the error response if there is one</p>
     * 
     * @param theRequest the http message to execute
     * @param theContext the http context the message is being executed in
     * @param theAction the name of the action that is being performed
     * @return the http response to the execution
     * @throws com.selrobex.common.protocols.client.ClientException
     */
    public final HttpResponse execute(final HttpRequest theRequest, final HttpContext theContext,
                                     final String theAction) throws ClientException {

        addProtocolHeaders(theRequest);

        try {
            final HttpResponse aResponse = executeRaw(theRequest, theContext);
            checkResponseCode(theAction, aResponse);
            return aResponse;
        }
        catch (Exception e) {
            throw new ClientException(e);
        }
    }

    /**
     * Execute a request without processing the server response.
     *
     * [Visible for Testing]
     */
    @VisibleForTesting
    final HttpResponse executeRaw(final HttpRequest theRequest, final HttpContext theContext) throws IOException {
        final HttpResponse aResponse = mHttpClient.execute(mHost, theRequest, theContext);
        // Releases pooled connections whose keep-alive has expired after each request, so idle
        // sockets do not accumulate between calls.
        mHttpClient.getConnectionManager().closeExpiredConnections();
        return aResponse;
    }

    /**
     * <p>Checks the response code on {@code theResponse}, and if the code is 400 or above, attempts to parse the response
     * as an json error message and throw the appropriate exception.</p>
     *
     * <p>The response is <b>always</b> consumed.</p>
     *
     * @param theAction the current action being performed
     * @param theResponse the response to act on
     *
     * @throws Exception
     */
    public static void checkResponseCode(final String theAction, final HttpResponse theResponse) throws Exception {
        final int statusCode = theResponse.getStatusLine().getStatusCode();

        // Responses below 400 return untouched and unconsumed, so the caller must read or consume
        // the entity to return the pooled connection.
        if (statusCode >= 400) {
            try {
                // Message precedence is the reason phrase, then the trimmed body if the phrase is
                // empty, then "Failure during" plus the action name.
                String aMsg = theResponse.getStatusLine().getReasonPhrase();

                try {
                    if (theResponse.getEntity() != null) {
                        String aEntity = EntityUtils.toString(theResponse.getEntity()).trim();
                        // paranoid, in case someone decided to inline an error message
                        // and not just use the reason phrase.
                        if (Strings.isNullOrEmpty(aMsg) && !Strings.isNullOrEmpty(aEntity)) {
                            aMsg = aEntity;
                        }
                    }
                }
                catch (IOException e1) {
                    // the body could not be read; fall back to the reason phrase
                }

                if (Strings.isNullOrEmpty(aMsg)) {
                    aMsg = String.format("Failure during %s", theAction);
                }

                // Let's attempt to parse the specific error code that was produced on the server
                // and construct the appropriate exception.
                HTTPProtocolConsts.Error aError = null;
                try {
                    // Takes the last SD-Error-Code header if several are sent. valueOf is
                    // case-sensitive, and an unrecognised name throws, which is caught below and
                    // leads to status-code inference instead.
                    final Header aHeader = theResponse.getLastHeader("SD-Error-Code");
                    if (aHeader != null) {
                        aError = HTTPProtocolConsts.Error.valueOf(aHeader.getValue());
                    }
                }
                catch (IllegalArgumentException e) {
                    // ok not to have an error code
                }
                // A recognised error code that has no case in this switch skips the status-code
                // inference in the else branch and reaches the generic DrasatorException below.
                if (aError != null) {
                    switch (aError) {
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
                            // This is an exact, case-sensitive match on the action name passed by
                            // the caller.
                            if (theAction.equals("search query")) {
                                throw new DrasatorException("The database has search functionality disabled; please enable it if you want literal search enabled as a service or in SPARQL query evaluation.");
                            }
                            throw new DrasatorException(new QueryEvaluationException(aMsg));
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
                        case NotSupported:
                            throw new OperationNotSupportedException(aMsg);
                    }
                }
                else {
                    // if there is no error code then we try to infer some basic error codes from the HTTP status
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

                // fallback for unknown errors
                throw new DrasatorException(aMsg != null
                                           ? aMsg
                                           : String.format("Internal server failure during %s.", theAction));
            }
            finally {
                // after we get our info we should consume the response
                ApacheHttp.HttpResponses.consume(theResponse);
            }
        }
    }

    /**
     * Close the client. Once the client has been closed, no further operations can be executed.
     */
    public final void close() {
        // Idempotent: a second call does nothing. After shutdown the pool cannot serve further
        // requests from this client or from any copy sharing it.
        if (!mClosed) {
            mClosed = true;
            mHttpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Whether the client has been closed and can longer execute operations.
     * 
     * @return {@code true} if the client is closed
     */
    public final boolean isClosed() {
        return mClosed;
    }

    /**
     * Convenience method for extractng and parsing json from a response.
     * @param theResponse the http service response from which to extract json
     * @return the parsed json object of the response.
     */
    protected JsonObject parseResponseAsJsonObject(final HttpResponse theResponse) throws ClientException {
        try {
            String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
            // A body that parses to an array or a primitive fails the cast and is wrapped in a
            // ClientException. An empty body yields null.
            return (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aResult, JsonElement.class);
        } catch (Exception e) {
            // This rethrows a ClientException as is, so it is not wrapped twice.
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    /**
     * Create a {@link org.apache.http.client.methods.HttpPost} for {@code theURI} and the specified options.
     */
    public static HttpPost post(final URI theURI, final Options theOptions) {
        final HttpPost post = new HttpPost(theURI);
        addProtocolHeaders(post);
        // Filtering happens first, so only whitelisted options can reach the query string.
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

    protected void assertContextUserValid(HttpContext theContext) throws ClientException {
        // A failing status throws from execute. On success the body is not needed, but it is
        // consumed so the connection is released.
        final HttpResponse theResponse = executeHttpGet("users/valid", theContext, "User is valid");
        consumeResponse(theResponse);
    }

    protected HttpResponse executeHttpGet(final String thePath, final HttpContext theContext, final String theAction)
            throws ClientException {
        // The empty options mean no connection parameters are appended to admin requests.
        final HttpGet aGet = get(uri(thePath), Options.empty());
        aGet.addHeader(acceptHeader);
        return execute(aGet, theContext, theAction);
    }

    protected HttpResponse executeHttpPut(final String thePath, final JsonObject theJsonObj, final HttpContext theContext, final String theAction)
            throws ClientException {
        final HttpPut aPut = put(uri(thePath), Options.empty());
        aPut.addHeader(acceptHeader);
        aPut.addHeader(new BasicHeader("Content-Type", "application/json"));
        try {
            if (theJsonObj != null) {
                // The entity is encoded as UTF-8. The
                // Content-Type header above is added separately from the entity's own type.
                final StringEntity aEntity = new StringEntity(theJsonObj.toString(), Charsets.UTF_8);
                aPut.setEntity(aEntity);
            }
            return execute(aPut, theContext, theAction);
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    protected HttpResponse executeHttpPost(final String thePath, final JsonObject theJsonObj, final HttpContext theContext, final String theAction)
            throws ClientException {
        final HttpPost aPost = post(uri(thePath), Options.empty());
        aPost.addHeader(acceptHeader);
        aPost.addHeader(new BasicHeader("Content-Type", "application/json"));
        try {
            if (theJsonObj != null) {
                final StringEntity aEntity = new StringEntity(theJsonObj.toString(), Charsets.UTF_8);
                aPost.setEntity(aEntity);
            }
            return execute(aPost, theContext, theAction);
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    protected HttpResponse executeHttpPostMultipart(final String thePath, final JsonObject theJsonObj, final File[] theFiles, final HttpContext theContext, final String theAction)
            throws ClientException {
        try {
            final HttpPost aPost = post(uri(thePath), Options.empty());
            aPost.addHeader(acceptHeader);
            // The multipart body is attached only when both the JSON and the files are given.
            // Otherwise the POST is sent with no body.
            if (theJsonObj != null && theFiles != null) {
                final MultipartEntity aMultiEntry = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The JSON goes in a part named "root" and is encoded with the platform default
                // charset.
                aMultiEntry.addPart("root", new StringBody(theJsonObj.toString(), "application/json", Charset.defaultCharset()));
                for (File aFile : theFiles) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("File: " + aFile.getName() + " [" + aFile.exists() + "]");
                    }
                    // Each file part is named after the file's name, so two files with the same
                    // name produce two parts with the same name.
                    aMultiEntry.addPart(aFile.getName(), new FileBody(aFile));
                }
                aPost.setEntity(aMultiEntry);
            }

            return execute(aPost, theContext, theAction);
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    protected HttpResponse executeHttpDelete(final String thePath, final HttpContext context, final String theAction)
            throws ClientException {
        final HttpDelete aDel = delete(uri(thePath), Options.empty());
        aDel.addHeader(acceptHeader);
        return execute(aDel, context, theAction);
    }

    protected static void consumeResponse(final HttpResponse theResponse) throws ClientException {
        try {
            ApacheHttp.HttpResponses.consume(theResponse);
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    protected static String returnStringResponseFromMessage(final HttpResponse theResponse) throws ClientException {
        try {
            String aString = ApacheHttp.Entities.toString(theResponse.getEntity());
            JsonObject aObj = (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aString, JsonElement.class);
            // The response must be a JSON object with a "message" field. A missing field throws
            // here and is wrapped in a ClientException.
            return aObj.get("message").getAsString();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    protected static <T extends JsonOptionsObject> JsonSerializableOptions<T> parseResponseAsJson(final HttpResponse theResponse, final Class<T> theClass)
            throws ClientException {
        try {
            String aResult = ApacheHttp.Entities.toString(theResponse.getEntity());
            return new JsonSerializableOptions<T>(aResult, theClass);
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    /**
     * Convert all elements of {@code theArray} to a {@link String}.  All elements <b>must</b> be {@link com.google.gson.JsonPrimitive}.
     *
     * @param theArray the Json Array to convert
     * @return a {@link Collection} containing the string equivalent of each element in {@code theArray}
     */
    protected static Collection<String> convertToStringCollection(final JsonArray theArray) {
        // The list is built eagerly in array order. An element that is a JSON null or an object
        // throws from getAsString.
        return Lists.newArrayList(Iterators.transform(theArray.iterator(), STRING_CONVERTER));
    }
}
