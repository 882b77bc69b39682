/*
 * Talks to a remote database over HTTP. The constructors derive every endpoint from one base URL
 * ending in a slash. Each operation builds an Apache HttpClient request and runs it through the
 * inherited execute, using the HttpContext stored in a SPECMessageContext. It then turns the
 * response into a boolean, number, string, streaming query result or new context. connect comes
 * first, because it creates that HttpContext from the user name and password, and httpContext
 * pulls it out of every later context. begin returns a context carrying a transaction id; add,
 * remove, removeAll and removeContext need that id in their path, queries and update use it only
 * when present, and commit or rollback clear it.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.openrdf.query.DelegatingGraphQueryResult;
import com.selrobex.common.openrdf.query.DelegatingTupleQueryResult;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.IOBindingSetIterator;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.http.FileReferenceOptions;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParserRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of {@link HttpClient} for querying and updating a remote database using Drasator's HTTP protocol
 *
 * @see   com.selrobex.drasator.api.ConnectionConfiguration
 */
public final class HttpClientImpl extends BaseHttpClient implements HttpClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientImpl.class);

    /**
     * The base URL, with a slash always at the end
     */
    private final String baseWithSlash;

    /**
     * endpoint for /authenticate
     */
    private final URI authURI;

    /**
     * endpoint for /size
     */
    private final URI sizeURI;

    /**
     * endpoint for /explain
     */
    private final URI explainURI;

    /**
     * endpoint for /update
     */
    private final URI updateURI;

    /**
     * endpoint for /transaction/begin
     */
    private final URI startTxURI;

    /**
     * endpoint for /transaction/commit/ (needs a transaction id appended)
     */
    private final String commitTxURIBase;

    /**
     * endpoint for /transaction/rollback/ (needs a transaction id appended)
     */
    private final String rollbackTxURIBase;

    /**
     * endpoint for /query, used when not in a transaction
     */
    private final String txlessQueryURIBase;

    /**
     * The default format used to send statements when they have to be iterated over for an add or remove
     */
    private final RDFFormat mDefaultFormat;

    /**
     * Normalises the URL so every endpoint is a plain concatenation. Fixed endpoints become URIs
     * once here. The commit, rollback and query bases stay strings because a transaction id is
     * appended per call.
     */
    public HttpClientImpl(final URL theURL, final Options theOptions) {
        super(theURL, theOptions);

        // Format used whenever statements must be re-serialised instead of sent as stored; read
        // once here and copied into clients made from relative URLs.
        mDefaultFormat = theOptions.get(HttpOptions.DEFAULT_RDF_FORMAT);
        String aURLStr = theURL.toString();
        // Example: a URL ending in /db becomes /db/, so sizeURI ends in /db/size; a URL already
        // ending in /db/ is kept as is, avoiding a double slash.
        baseWithSlash = aURLStr.endsWith("/") ? aURLStr : aURLStr + "/";

        sizeURI = URI.create(baseWithSlash + "size");
        explainURI = URI.create(baseWithSlash + "explain");
        updateURI = URI.create(baseWithSlash + "update");

        startTxURI = URI.create(baseWithSlash + "transaction" + "/" + "begin");
        authURI = URI.create(baseWithSlash + "authenticate");
        rollbackTxURIBase = baseWithSlash + "transaction" + "/" + "rollback" + "/";
        commitTxURIBase = baseWithSlash + "transaction" + "/" + "commit" + "/";
        txlessQueryURIBase = baseWithSlash + "query";
    }

    /**
     * Builds a child client rooted below this one, inheriting the parent's HTTP setup and default
     * format. The new base is the parent's slash-terminated base followed by theRelativeURL, with
     * no slash added. So theRelativeURL needs a trailing slash for endpoints such as base + "size"
     * to land in a separate path segment.
     */
    private HttpClientImpl(final HttpClientImpl theHttpClient, final String theRelativeURL) {
        super(theHttpClient);

        this.baseWithSlash = theHttpClient.getURL() + theRelativeURL;
        mDefaultFormat = theHttpClient.mDefaultFormat;

        sizeURI = URI.create(baseWithSlash + "size");
        explainURI = URI.create(baseWithSlash + "explain");
        updateURI = URI.create(baseWithSlash + "update");

        startTxURI = URI.create(baseWithSlash + "transaction" + "/" + "begin");
        authURI = URI.create(baseWithSlash + "authenticate");
        rollbackTxURIBase = baseWithSlash + "transaction" + "/" + "rollback" + "/";
        commitTxURIBase = baseWithSlash + "transaction" + "/" + "commit" + "/";
        txlessQueryURIBase = baseWithSlash + "query";
    }

    @Override
    public Options getOptions() {
        return super.getOptions();
    }

    /**
     * Message-based execution is not offered by this HTTP client; every call throws
     * UnsupportedOperationException.
     */
    @SuppressWarnings("unchecked")
    public <T> Message<SPECMessageContext, T> execute(final Message<SPECMessageContext, ?> thePacket) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public HttpClient newClientFromRelativeURL(final String theRelativeURL) {
        return new HttpClientImpl(this, theRelativeURL);
    }

    @Override
    public String getURL() {
        return baseWithSlash;
    }

    @Override
    public URI uri(final String theFragment) {
        // The fragment is appended as given, so a fragment that starts with a slash produces a
        // double slash after the base.
        return URI.create(baseWithSlash + theFragment);
    }

    @Override
    public HttpResponse execute(final SPECMessageContext theContext, final HttpRequest theMessage, final String theAction)
            throws ClientException {
        // Runs any prepared request with the HTTP context from theContext. httpContext throws
        // IllegalArgumentException if theContext holds none, as when it was not produced by
        // connect.
        return execute(theMessage, httpContext(theContext), theAction);
    }

    @Override
    public SPECMessageContext connect(final String theIndex, final String theUser, final char[] thePW, final Options theOptions) throws ClientException {
        // This context, built from the user name and password, is stored in the returned
        // SPECMessageContext and reused by every later call through httpContext.
        HttpContext aContext = buildHttpContext(theUser, thePW);
        HttpGet get = get(authURI, theOptions);

        get.addHeader(ACCEPT_JSON_HEADER);

        // Authentication is a GET to the authenticate endpoint asking for JSON; the JSON object
        // describes the server-side settings of the connection.
        HttpResponse response = execute(get, aContext, "connect");

        try {
            // Each top-level JSON entry becomes an option keyed by its name, so the returned
            // context carries the server's view of the connection.
            JsonObject aJSON = parseResponseAsJsonObject(response);

            Options aOpts = Options.create();
            for (Map.Entry<String, JsonElement> aEntry : aJSON.entrySet()) {
                // The reasoning entry is parsed from its string form with Boolean.parseBoolean, so
                // "true" in any case gives true and any other text gives false. It is stored under
                // the ConnectionConfiguration reasoning option rather than a name-derived one.
                if (aEntry.getKey().equals("reasoning")) {
                    aOpts.set(ConnectionConfiguration.REASONING_ENABLED, Boolean.parseBoolean(aEntry.getValue().getAsString()));
                }
                else if (aEntry.getValue().isJsonPrimitive()) {
                    JsonPrimitive aPrimitive = aEntry.getValue().getAsJsonPrimitive();
                    // Primitives keep their JSON type: booleans as Boolean, numbers through
                    // getAsLong, so 3 becomes 3L, and strings as String.
                    if (aPrimitive.isBoolean()) {
                        aOpts.set(Option.create(aEntry.getKey()), aPrimitive.getAsBoolean());
                    }
                    else if (aPrimitive.isNumber()) {
                        aOpts.set(Option.create(aEntry.getKey()), aPrimitive.getAsLong());
                    }
                    else {
                        aOpts.set(Option.create(aEntry.getKey()), aEntry.getValue().getAsString());
                    }
                }
                else {
                    // Non-primitive values go through getAsString; any exception raised while
                    // building the options is caught below and wrapped.
                    aOpts.set(Option.create(aEntry.getKey()), aEntry.getValue().getAsString());
                }
            }

            // Builder calls run in order: database name and credentials, then the server options,
            // then reasoning from the caller's theOptions, and last the HTTP context that later
            // calls need.
            return SPECMessageContext.newBuilder()
                                     .database(theIndex)
                                     .auth(AuthToken.create(theUser, thePW))
                                     .setAll(aOpts)
                                     .reasoning(theOptions.get(SPECMessageContext.REASONING_ENABLED))
                                     .set(HttpOptions.HTTP_CONTEXT, aContext)
                                     .build();
        }
        catch (Exception e) {
            // A ClientException is rethrown unchanged; any other failure, such as malformed JSON,
            // is wrapped in one.
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
        finally {
            // Consuming in finally releases the response whether parsing succeeded or failed.
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public boolean ask(final SPECMessageContext theHttpContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
        // The target depends on the context: without a transaction it is the plain query endpoint,
        // otherwise a transaction-scoped one built by queryURI.
        final HttpRequestBase get = getQueryMethod(queryURI(theHttpContext.getTx()), theQuery, theBaseURI, theLimit, theOffset, theTimeout, theBindings, theDataset, theHttpContext.getOptions(), getOptions());

        // Connection options that pass filter are added to the request on top of the query
        // parameters set by getQueryMethod.
        addConnectionStringParams(get, filter(theHttpContext.getOptions()));

        get.addHeader(ACCEPT_BOOLEAN_HEADER);

        final HttpResponse response = execute(get, httpContext(theHttpContext), "ask query");
        try {
            // The response body is read as the boolean answer; an IOException while reading is
            // wrapped in a ClientException.
            return ApacheHttp.Entities.toBoolean(response.getEntity());
        } catch (IOException e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public TupleQueryResult select(final SPECMessageContext theHttpContext, final String theQuery, final String theBaseURI,
                                   final long theLimit, final long theOffset, final long theTimeout,
                                   final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
        final HttpRequestBase get = getQueryMethod(queryURI(theHttpContext.getTx()), theQuery, theBaseURI, theLimit, theOffset, theTimeout, theBindings, theDataset, theHttpContext.getOptions(), getOptions());

        addConnectionStringParams(get, filter(theHttpContext.getOptions()));

        get.addHeader(ACCEPT_TUPLE_FORMAT_HEADER);

        // The request is the same in both branches. Only the action label passed to execute
        // changes, chosen by whether the query text contains one specific property IRI.
        final HttpResponse response = (theQuery.contains("http://jena.hpl.hp.com/ARQ/property#textMatch"))
                                      ?execute(get, httpContext(theHttpContext), "search query")
                                      :execute(get, httpContext(theHttpContext), "select query");
        final HttpEntity entity = response.getEntity();
        Header contentType = entity.getContentType();
        // Parses with the format named by the response Content-Type and falls back to
        // PREFERRED_TUPLE_FORMAT. The fallback applies both when the header is missing and when
        // its MIME type is not a known tuple format.
        final TupleQueryResultFormat fmt = contentType == null
                                           ? PREFERRED_TUPLE_FORMAT
                                           : TupleQueryResultFormat.forMIMEType(contentType.getValue(),
                                                                                PREFERRED_TUPLE_FORMAT);
        try {
            final InputStream content = entity.getContent();
            IOBindingSetIterator i = new IOBindingSetIterator(content, fmt);

            // Asking for the first result reads the start of the response now, so a failure there
            // is caught by this try and the entity is released, instead of surfacing later in the
            // caller.
            i.hasNext(); // see if there are any results

            // The returned result owns the response stream and reads it lazily. The caller must
            // close the result; close then shuts the iterator first and the content stream second,
            // even if the first step throws.
            return new DelegatingTupleQueryResult(new IteratorAsTupleQueryResult(i)) {
                @Override
                public void close() throws QueryEvaluationException {
                    try {
                        super.close();
                    }
                    finally {
                        try {
                            content.close();
                        }
                        catch (IOException ex) {
                            LOGGER.warn("There was an error closing the response from the server", ex);
                        }
                    }
                }
            };
        }
        catch (Exception ex) {
            // On failure the result is never handed out, so the entity is consumed here to free
            // the connection before the error is rethrown.
            EntityUtils.consumeQuietly(entity);

            Throwables.propagateIfInstanceOf(ex, ClientException.class);
            throw new ClientException(ex);
        }
    }

    @Override
    public Boolean update(final SPECMessageContext theHttpContext, final String theQuery, final String theBaseURI, Map<String, Value> theBindings, Dataset theDataset) throws ClientException {
        // Parameters go into a form-encoded POST body rather than the URI, so long updates need no
        // GET/POST length switch.
        ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

        aBuilder.parameter("update", theQuery);

        if (theBaseURI != null) {
            aBuilder.parameter("baseURI", theBaseURI);
        }

        // Datasets.NO_DATASET is compared by identity and means "no dataset". Default, named,
        // remove and insert graphs map to their own update parameters, and the insert graph is
        // sent only when set.
        if (theDataset != null && theDataset != Datasets.NO_DATASET) {
            for (IRI aURI : theDataset.getDefaultGraphs()) {
                aBuilder.parameter("using-graph-uri", aURI.stringValue());
            }

            for (IRI aURI : theDataset.getNamedGraphs()) {
                aBuilder.parameter("using-named-graph-uri", aURI.stringValue());
            }

            for (IRI aURI : theDataset.getDefaultRemoveGraphs()) {
                aBuilder.parameter("remove-graph-uri", aURI.stringValue());
            }

            if (theDataset.getDefaultInsertGraph() != null) {
                aBuilder.parameter("insert-graph-uri", theDataset.getDefaultInsertGraph().stringValue());
            }
        }

        // Outside a transaction the fixed update endpoint is used; inside one the path becomes
        // base + transaction id + "/update".
        HttpPost aPostRequest = post(theHttpContext.getTx() == null
                                     ?updateURI
                                     :URI.create(baseWithSlash + theHttpContext.getTx().toString() + "/" + "update"), theHttpContext.getOptions());
        aPostRequest.setEntity(aBuilder.postBody());
        aPostRequest.addHeader(ACCEPT_BOOLEAN_HEADER);

        // Bindings are added after the body is set, as Turtle-encoded URI parameters, so they
        // travel in the URI of this POST.
        maybeAssertBindings(aPostRequest, theBindings);

        HttpResponse response = execute(aPostRequest, httpContext(theHttpContext), "update query");
        try {
            // Success means status exactly 200, so another 2xx code such as 204 yields false
            // rather than an exception.
            return response.getStatusLine().getStatusCode() == 200;
        }
        finally {
            // Both the response and the request body are released in finally, whatever the status
            // code.
            ApacheHttp.HttpResponses.consumeQuietly(response);
            EntityUtils.consumeQuietly(aPostRequest.getEntity());
        }
    }

    @Override
    public GraphQueryResult graph(final SPECMessageContext theHttpContext, final String theQuery, final String theBaseURI,
                                  final long theLimit, final long theOffset, final long theTimeout,
                                  final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
        final HttpRequestBase get = getQueryMethod(queryURI(theHttpContext.getTx()), theQuery, theBaseURI, theLimit, theOffset, theTimeout, theBindings, theDataset, theHttpContext.getOptions(), getOptions());

        addConnectionStringParams(get, filter(theHttpContext.getOptions()));

        // TriG can carry named graphs, so requesting it loses no context information.
        get.addHeader(ACCEPT_TRIG_HEADER); // maximally expressive.

        final HttpResponse aResponse = execute(get, httpContext(theHttpContext), "graph query");
        final HttpEntity entity = aResponse.getEntity();
        final Header contentType = entity.getContentType();
        // The response Content-Type picks the parser through the Rio registry; a missing header or
        // an unregistered MIME type falls back to TriG.
        final RDFFormat fmt = contentType == null
                              ? RDFFormat.TRIG
                              : RDFParserRegistry.getInstance().getFileFormatForMIMEType(contentType.getValue(), RDFFormat.TRIG);
        try {
            final InputStream content = entity.getContent();
            // Statements are parsed lazily from the response with a strict parser config and the
            // default namespaces. As with select, the caller must close the result to close the
            // stream.
            return new DelegatingGraphQueryResult(new IteratorAsGraphQueryResult(StatementIterators.create(content,
                                                                                                            fmt,
                                                                                                            ParserConfigs.strict()),
                                                                                 Namespaces.DEFAULT)) {
                @Override
                public void close() throws QueryEvaluationException {
                    try {
                        super.close();
                    }
                    finally {
                        try {
                            content.close();
                        }
                        catch (IOException e) {
                            LOGGER.warn("There was an error while closing the response from the server", e);
                        }
                    }
                }
            };
        } catch (IOException e) {
            // The entity is consumed only on failure; on success the returned result takes over
            // the stream.
            EntityUtils.consumeQuietly(entity);

            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public boolean add(final SPECMessageContext theHttpContext, final StatementSource theStmtsToAdd) throws ClientException {
        // The add path needs a transaction: a context without one fails with a
        // NullPointerException from getTx().toString() before any request is sent.
        URI uri = URI.create(baseWithSlash + theHttpContext.getTx().toString() + "/" + "add");

        HttpPost post = post(uri, Options.empty());

        try {
            // Sets the request body according to the kind of source; see appendSourceToRequest.
            appendSourceToRequest(post, theStmtsToAdd);

            // The response body is not used; consuming it frees the connection, and a non-success
            // reply is reported by execute.
            ApacheHttp.HttpResponses.consume(execute(post, httpContext(theHttpContext), "adding data"));

            return true;
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        } finally {
            // Releasing the request entity in finally closes any file or statement stream that
            // appendSourceToRequest opened, including on failure.
            EntityUtils.consumeQuietly(post.getEntity());
        }
    }

    @Override
    public boolean remove(final SPECMessageContext theHttpContext, final StatementSource theStmtsToAdd) throws ClientException {
        // Same flow as add but to the transaction's remove endpoint; theStmtsToAdd here holds the
        // statements to remove.
        URI uri = URI.create(baseWithSlash + theHttpContext.getTx().toString() + "/" + "remove");

        HttpPost post = post(uri, Options.empty());

        try {
            appendSourceToRequest(post, theStmtsToAdd);

            ApacheHttp.HttpResponses.consume(execute(post, httpContext(theHttpContext), "removing data"));

            return true;
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        } finally {
            EntityUtils.consumeQuietly(post.getEntity());
        }
    }

    @Override
    public boolean removeAll(final SPECMessageContext theHttpContext) throws ClientException {
        // Clears everything in the transaction by posting to its clear endpoint with no graph
        // parameter, unlike removeContext.
        URI uri = URI.create(baseWithSlash + theHttpContext.getTx().toString() + "/" + "clear");

        try {
            ApacheHttp.HttpResponses.consume(execute(post(uri, Options.empty()), httpContext(theHttpContext), "clear database"));

            return true;
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public boolean removeContext(final SPECMessageContext theHttpContext, final Resource theContextToRemove) throws ClientException {
        // A null context maps to the literal graph-uri value DEFAULT, so removeContext(ctx, null)
        // clears only the default graph, not the whole database.
        URI uri = ApacheHttp.URIs.uri(baseWithSlash + theHttpContext.getTx().toString() + "/" + "clear",
                      ImmutableList.of(new BasicNameValuePair("graph-uri", theContextToRemove == null ? "DEFAULT" : theContextToRemove.stringValue())));

        try {
            ApacheHttp.HttpResponses.consume(execute(post(uri, Options.empty()), httpContext(theHttpContext), "clear context"));

            return true;
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public SPECMessageContext begin(final SPECMessageContext theHttpContext) throws ClientException {
        // Posts to the begin endpoint with the context's own options; the server replies with the
        // new transaction id.
        HttpResponse response = execute(post(startTxURI, theHttpContext.getOptions()), httpContext(theHttpContext), "transaction start");

        try {
            // The response body is parsed as a UUID and put into a copy of the context built by
            // toBuilder. Later calls must use the returned context to act inside the transaction.
            return theHttpContext.toBuilder().tx(ApacheHttp.Entities.toUUID(response.getEntity())).build();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public SPECMessageContext commit(final SPECMessageContext theHttpContext) throws ClientException {
        // Fails fast when the context has no transaction, before getTx() is dereferenced below.
        SPECClientUtil.assertInTx(theHttpContext);

        URI aCommitURI = URI.create(commitTxURIBase + theHttpContext.getTx().toString());

        HttpPost post = post(aCommitURI, Options.empty());

        try {
            ApacheHttp.HttpResponses.consume(execute(post, httpContext(theHttpContext), "transaction commit of '" + theHttpContext.getTx().toString() + "'"));

            // On success the returned context has its transaction id cleared, so later queries go
            // back to the transaction-less endpoint.
            return theHttpContext.toBuilder().tx(null).build();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public String explain(final SPECMessageContext theContext, final String theQuery, final String theBaseURI,
                          final long theLimit, final long theOffset, final Map<String, Value> theBindings,
                          final Dataset theDataset) throws ClientException {
        try {

            // Timeout is passed as -1, so getQueryMethod sends no timeout parameter. The explain
            // endpoint is never transaction-scoped, and no connection-string parameters are added
            // here, unlike in select.
            HttpResponse aResponse = execute(getQueryMethod(explainURI, theQuery, theBaseURI, theLimit, theOffset, -1, theBindings, theDataset, theContext.getOptions(), getOptions()), httpContext(theContext), "explain query");

            return ApacheHttp.Entities.toString(aResponse.getEntity());
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public SPECMessageContext rollback(final SPECMessageContext theHttpContext) throws ClientException {
        SPECClientUtil.assertInTx(theHttpContext);

        // Rollback mirrors commit: it posts to the rollback base plus the transaction id and
        // returns the context with the id cleared.
        URI rollbackURI = URI.create(rollbackTxURIBase + theHttpContext.getTx().toString());

        HttpPost post = post(rollbackURI, Options.empty());

        try {
            ApacheHttp.HttpResponses.consume(execute(post, httpContext(theHttpContext), "transaction rollback of '" + theHttpContext.getTx().toString() + "'"));

            return theHttpContext.toBuilder().tx(null).build();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public long size(final SPECMessageContext theHttpContext) throws ClientException {
        // Size always targets the fixed size endpoint with the client's own options, so it is not
        // scoped to the context's transaction.
        HttpGet get = get(sizeURI, getOptions());

        try {
            return ApacheHttp.Entities.toLong(execute(get, httpContext(theHttpContext), "size").getEntity());
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public void export(final SPECMessageContext theHttpContext, final Collection<Resource> theContexts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput, final File theObfConfig) throws ClientException {
        ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

        // Each requested graph becomes a graph-uri parameter; an empty collection sends none.
        for (Resource aURI : theContexts) {
            aBuilder.parameter("graph-uri", aURI.toString());
        }

        if (theObfConfig != null) {
            if (theObfConfig == Exporter.DEFAULT_OBFUSCATION) {
                aBuilder.parameter("obf", "DEFAULT");
            }
            else {
                aBuilder.parameter("obf", theObfConfig.toString());
            }
        }

        HttpGet get = get(aBuilder.uri(baseWithSlash + "export"), Options.empty());
        // The Accept header asks the server for theFormat's default MIME type, so the bytes
        // written are already in that format.
        ApacheHttp.HttpRequests.accept(get, theFormat.getDefaultMIMEType());

        HttpResponse aResponse = execute(get, httpContext(theHttpContext), "export");

        Closer aCloser = Closer.create();

        try {
            InputStream aStream = aResponse.getEntity().getContent();

            // The Closer closes both streams in finally. This method therefore closes the caller's
            // theOutput on success and on failure, and the caller must not expect it to stay open.
            aCloser.register(theOutput);
            aCloser.register(aStream);

            // The response body is copied byte for byte, with no parsing, into theOutput.
            ByteStreams.copy(aStream, theOutput);
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        } finally {
            closeQuietly(aCloser);
        }
    }

    @Override
    public String serverExport(final SPECMessageContext theHttpContext, final Collection<Resource> theContexts, final RDFFormat theFormat, final File theObfConfig) throws ClientException {
        ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

        for (Resource aURI : theContexts) {
            aBuilder.parameter("graph-uri", aURI.toString());
        }

        // The server-side parameter is sent with no value; together with the format it asks the
        // server to export into its own storage instead of streaming the data back.
        aBuilder.parameter("server-side", null).parameter("format", theFormat.getDefaultMIMEType());

        // For a compressed variant of a format, the compression name is added so the server
        // compresses the export the same way.
        final RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.getCompression(theFormat);
        if (aCompression != null) {
            aBuilder.parameter("compression", aCompression.name());
        }

        if (theObfConfig != null) {
            if (theObfConfig == Exporter.DEFAULT_OBFUSCATION) {
                aBuilder.parameter("obf", "DEFAULT");
            }
            else {
                aBuilder.parameter("obf", theObfConfig.toString());
            }
        }

        HttpGet get = get(aBuilder.uri(baseWithSlash + "export"), Options.empty());

        try {
            // The body of the reply is returned as a string, the server's answer describing the
            // export it wrote.
            return ApacheHttp.Entities.toString(execute(get, httpContext(theHttpContext), "server side export").getEntity());
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    public static HttpRequestBase getQueryMethod(final URI theHttpURI, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings, final Dataset theDataset, final Options theOptions, final Options theConnectionOptions) {
        // Builds one parameter list and uses it either in the URI of a GET or in the body of a
        // POST. Every parameter except the query and baseURI is optional.
        ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

        aBuilder.parameter("query", theQuery);

        if (theBaseURI != null) {
            aBuilder.parameter("baseURI", theBaseURI);
        }

        // -1 is the "not set" value for limit, offset and timeout. Only values other than -1 are
        // sent, so limit 10 and offset -1 send only limit=10.
        if (theLimit != -1) {
            aBuilder.parameter("limit", String.valueOf(theLimit));
        }

        if (theOffset != -1) {
            aBuilder.parameter("offset", String.valueOf(theOffset));
        }

        if (theTimeout != -1) {
            aBuilder.parameter("timeout", String.valueOf(theTimeout));
        }

        // Unlike update, queries map the dataset to default-graph-uri and named-graph-uri only;
        // remove and insert graphs are ignored here.
        if (theDataset != null && theDataset != Datasets.NO_DATASET) {
            for (IRI aURI : theDataset.getDefaultGraphs()) {
                aBuilder.parameter("default-graph-uri", aURI.stringValue());
            }

            for (IRI aURI : theDataset.getNamedGraphs()) {
                aBuilder.parameter("named-graph-uri", aURI.stringValue());
            }
        }

        final HttpRequest aRequest;

        // Long queries switch to POST: if the full GET URI is at least the connection's
        // HTTP_MAX_HTTP_GET_QUERY_LENGTH, it is not used. For example, a limit of 1000 and a
        // 1200-character URI give a POST.
        URI aReqURI = aBuilder.uri(theHttpURI);

        // long queries are sent in the body of a POST instead of the URI of a GET
        if (aReqURI.toString().length() < theConnectionOptions.get(HttpOptions.HTTP_MAX_HTTP_GET_QUERY_LENGTH)) {
            aRequest = get(aReqURI, theOptions);
        }
        else {
            // The POST goes to the bare endpoint, with every parameter in a form-encoded body.
            HttpPost post = post(theHttpURI, theOptions);
            post.setEntity(aBuilder.postBody());

            aRequest = post;
        }

        // Bindings are added to the request URI in both branches, so even a POST carries them as
        // URI parameters.
        maybeAssertBindings((HttpRequestBase) aRequest, theBindings);

        return ((HttpRequestBase) aRequest);
    }

    private URI queryURI(UUID txId) {
        // Without a transaction this gives the plain query endpoint; with one it gives base + id +
        // "/query". The transaction id is a path segment directly under the base.
        return URI.create(txId == null ? txlessQueryURIBase : (baseWithSlash + txId.toString() + "/" + "query"));
    }

    private void closeQuietly(final Closer theCloser) {
        try {
            // Failures while closing only get logged, so a close error never replaces the outcome
            // of the export.
            theCloser.close();
        } catch (IOException e) {
            LOGGER.error("There was an error closing the streams", e);
        }
    }

    static HttpContext httpContext(final SPECMessageContext theContext) {
        // Every operation after connect uses this lookup; the HTTP context is what ties later
        // requests to the credentials given to connect.
        HttpContext aHttpContext = theContext.get(HttpOptions.HTTP_CONTEXT);
        if (aHttpContext == null) {
            throw new IllegalArgumentException("SPEC Context missing HTTP context information");
        }
        return aHttpContext;
    }

    /**
     * If the specified map is non-null and not empty, print the contents of the map as Turtle
     * into the request as query parameters
     *
     * @param  theRequest   the request to include the query bindings in
     * @param  theBindings  the bindings to include in the request
     */
    private static void maybeAssertBindings(HttpRequestBase theRequest, Map<String, Value> theBindings) {
        // Null or empty maps leave the request untouched.
        if (theBindings != null && !theBindings.isEmpty()) {
            // One writer serialises all values as Turtle, with the extended namespace set
            // available for abbreviating IRIs.
            TurtleValueWriter tvw = new TurtleValueWriter(Namespaces.EXTENDED);

            URIBuilder aBuilder = new URIBuilder(theRequest.getURI());

            for (Map.Entry<String, Value> aEntry : theBindings.entrySet()) {
                // Entries with a null value are skipped rather than sent.
                if (aEntry.getValue() != null) {
                    // A binding named x becomes the URI parameter $x, whose value is the Turtle
                    // form of the bound value.
                    aBuilder.addParameter("$" + aEntry.getKey(), tvw.write(aEntry.getValue()));
                }
            }

            try {
                // If the rebuilt URI is invalid, the error is only logged and the request keeps
                // its earlier URI without the bindings.
                theRequest.setURI(aBuilder.build());
            }
            catch (URISyntaxException e) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * Chooses the request body by source type. A file reference is sent as JSON, a file supplier
     * as its raw stream where possible, and any other source as statements re-serialised in
     * mDefaultFormat.
     */
    private void appendSourceToRequest(final HttpEntityEnclosingRequestBase theBase, final StatementSource theSource) throws DrasatorException {
        HttpEntity aEntity;

        if (theSource instanceof RDFFileReference) {
            // A file reference is not uploaded; only its description is sent as a UTF-8 JSON body.
            FileReferenceOptions aOpts = new FileReferenceOptions((RDFFileReference) theSource);
            
            StringEntity entity = new StringEntity(aOpts.toJsonString(), Charsets.UTF_8);
            entity.setContentType("application/json");
            aEntity = entity;
        }
        else if (theSource instanceof RDFFileSupplier) {
            RDFFileSupplier aRDFFileSupplier = (RDFFileSupplier) theSource;
            RDFFormat aFormat = aRDFFileSupplier.getFormat();

            // Formats such as Turtle cannot name graphs inside the data, so the source's graph is
            // passed as a graph-uri URI parameter instead. Formats with contexts carry graphs in
            // the data itself.
            if (!aFormat.supportsContexts() && theSource.getContext() != null) {
                // if the format does not support contexts we must explicitly name the graph the statements are added to
                ApacheHttp.HttpRequests.appendURIParameter(theBase, "graph-uri", theSource.getContext().stringValue());
            }

            try {
                // A null file means the supplier has no file on disk, so the stream from
                // openStream is sent.
                File aFile = aRDFFileSupplier.get();

                if (aFile == null) {
                    // not a file on disk, e.g. an rdf file on the classpath or in a jar, so send its stream
                    boolean aGzip = RDFCompressedFormat.getCompression(aFormat) == RDFCompressedFormat.Compression.GZIP;
                    BasicHttpEntity entity = new BasicHttpEntity();
                    entity.setContent(aRDFFileSupplier.openStream());


                    if (aGzip) {
                        entity.setContentEncoding("gzip");
                    }

                    // The content type is the format's MIME type, and gzip appears only as
                    // Content-Encoding, so the receiver can unzip before parsing.
                    entity.setContentType(aFormat.getDefaultMIMEType());

                    aEntity = entity;
                }
                else if (aFile.getName().endsWith(".zip") || aFile.getName().endsWith(".bz2")) {
                    // these can't be sent as a plain content encoding, so iterate over the statements
                    // and send them in the default format
                    BasicHttpEntity entity = new BasicHttpEntity();
                    // Zip and bz2 files are parsed through the source and streamed as
                    // mDefaultFormat, so the server receives plain RDF instead of the archive.
                    entity.setContent(new StatementIterationInputStream(statements(theSource), mDefaultFormat));
                    entity.setContentType(mDefaultFormat.getDefaultMIMEType());

                    aEntity = entity;
                }
                else {
                    // Here gzip is detected only from a .gz file name; any other file is sent
                    // unchanged, typed by its format's MIME type.
                    boolean aGzip = aFile.getName().endsWith(".gz");

                    String aEncoding = aGzip
                                       ? "gzip"
                                       : null;

                    BasicHttpEntity entity = new BasicHttpEntity();
                    entity.setContent(aRDFFileSupplier.openStream());

                    if (aEncoding != null) {
                        entity.setContentEncoding(aEncoding);
                    }

                    entity.setContentType(aFormat.getDefaultMIMEType());

                    aEntity = entity;
                }
            }
            catch (IOException e) {
                // I/O errors while opening the file are wrapped in a DrasatorException for the
                // callers, which wrap it in turn.
                throw new DrasatorException(e);
            }
        }
        else {
            BasicHttpEntity entity = new BasicHttpEntity();
            // Any other source is streamed as mDefaultFormat, with statements pulled from the
            // source while the request body is read.
            entity.setContent(new StatementIterationInputStream(statements(theSource), mDefaultFormat));
            entity.setContentType(mDefaultFormat.getDefaultMIMEType());
            aEntity = entity;
        }

        // The entity is set only after every branch has succeeded, so a failure leaves the request
        // without a body.
        theBase.setEntity(aEntity);
    }

    /**
     * Wraps anything other than a DrasatorException, so callers only see that type.
     */
    private StatementIterator statements(final StatementSource theSource) throws DrasatorException {
        try {
            // An existing DrasatorException passes through unchanged; any other exception from the
            // source is wrapped once.
            return theSource.statements();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

}
