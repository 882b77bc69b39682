/*
 * Implements the versioning client by wrapping another HTTP client and sending each operation to a
 * vcs/ path on the same server. The four write operations build a POST whose UTF-8 text body is
 * either the raw message or one CSV line made by body(). Each executes the POST through the
 * delegate, consumes the response and turns any failure into a DrasatorException. The three query
 * methods share one endpoint, vcs/query, and differ in the Accept header they send and in how the
 * response is read. The select and graph results keep the response stream open until the caller
 * closes them.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.query.IOBindingSetIterator;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.opencsv.CSVWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.ForwardingGraphQueryResult;
import com.drasator.stark.query.impl.ForwardingSelectQueryResult;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Default implementation of the HTTP version client API.</p>
 */
final class HttpVersioningClientImpl extends DelegatingHttpClient implements HttpVersioningClient {

    /**
     * Used only to report failures while closing a query response stream.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(HttpVersioningClientImpl.class);

    /**
     * The wrapped client supplies server URLs and executes requests; the query methods also cast
     * it to HttpClientImpl to build the request, so for them it must be one.
     */
    public HttpVersioningClientImpl(HttpClient theClient) {
        super(theClient);
    }

    @Override
    public void setCommitMessage(UUID theTx, String theMessage) throws DrasatorException {
        // A null transaction fails with IllegalArgumentException before any request is made;
        // otherwise the id is formatted into the path, e.g. vcs/<uuid>/commit_msg, and the message
        // goes unchanged as the body.
        Preconditions.checkArgument(theTx != null, "There must be a current transaction to set the commit message");

        HttpPost aPost = new HttpPost(URI.create(delegate().url(String.format("vcs/%s/commit_msg", theTx))));
        aPost.setEntity(ApacheHttp.Entities.create(theMessage, MediaTypes.TEXT.withCharset(StandardCharsets.UTF_8).toString()));

        try {
            ApacheHttp.HttpResponses.consume(delegate().execute(aPost));
        }
        catch (Exception e) {
            // A DrasatorException is rethrown as is; anything else is wrapped, so callers only ever
            // see DrasatorException.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void revert(IRI theFromVersion, IRI theToVersion, String theMsg) throws DrasatorException {
        HttpPost aPost = new HttpPost(delegate().url("vcs/revert"));
        // The body is one CSV record of from, to and message in that order, so a message
        // containing commas or quotes still stays in a single field.
        aPost.setEntity(ApacheHttp.Entities.create(body(theFromVersion.toString(), theToVersion.toString(), theMsg), MediaTypes.TEXT.withCharset(StandardCharsets.UTF_8).toString()));

        try {
            ApacheHttp.HttpResponses.consume(delegate().execute(aPost));
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }

    }

    @Override
    public void deleteTag(String theTag) throws DrasatorException {

        HttpPost aPost = new HttpPost(delegate().url("vcs/tags/delete"));
        aPost.setEntity(ApacheHttp.Entities.create(body(theTag), MediaTypes.TEXT.withCharset(StandardCharsets.UTF_8).toString()));

        try {
            ApacheHttp.HttpResponses.consume(delegate().execute(aPost));
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }

    }

    @Override
    public void createTag(IRI theVersion, String theTag) throws DrasatorException {

        HttpPost aPost = new HttpPost(URI.create(delegate().url("vcs/tags/create")));
        // Field order is version IRI, then tag name, as one CSV record.
        aPost.setEntity(ApacheHttp.Entities.create(body(theVersion.toString(), theTag), MediaTypes.TEXT.withCharset(StandardCharsets.UTF_8).toString()));

        try {
            ApacheHttp.HttpResponses.consume(delegate().execute(aPost));
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Writes the strings as one CSV record with opencsv defaults: each field in double quotes,
     * inner quotes doubled, fields joined by commas, ending in a newline; e.g. body("a", "say
     * \"hi\"") gives "a","say ""hi""" and a newline.
     */
    private String body(String... theStrings) {
        StringWriter aStringWriter = new StringWriter();
        CSVWriter aWriter = new CSVWriter(aStringWriter);
        aWriter.writeNext(theStrings);
        return aStringWriter.toString();
    }

    /**
     * Shared by all three query methods, so select, ask and graph requests reach the same endpoint
     * and differ only by their Accept header.
     */
    private URI queryURI() {
        return URI.create(delegate().url("vcs/query"));
    }

    @Override
    public SelectQueryResult selectVersions(final String theQuery,
                                             final String theBaseURI,
                                             final long theLimit,
                                             final long theOffset,
                                             final Map<String, Value> theBindings,
                                             final Dataset theDataset) throws DrasatorException {

        HttpRequestBase aGet = ((HttpClientImpl)delegate()).getQueryMethod(queryURI(), QueryRequest.newRequest(theQuery, theBaseURI).limit(theLimit).offset(theOffset).parameters(theBindings).dataset(theDataset).build());

        aGet.addHeader(ACCEPT_TUPLE_FORMAT_HEADER);

        // This call is outside the try, so whatever it throws reaches the caller unwrapped, and
        // there is no entity yet to release.
        HttpResponse aResponse = delegate().execute(aGet);
        HttpEntity entity = aResponse.getEntity();

        Header contentType = entity.getContentType();

        // Falls back to the preferred tuple format when the response has no Content-Type or
        // forMime finds no format for its value; otherwise the server's declared type decides how
        // the stream is parsed.
        final QueryResultFormat fmt = contentType == null ?
                                      PREFERRED_TUPLE_FORMAT :
                                      QueryResultFormats.forMime(contentType.getValue()).orElse(PREFERRED_TUPLE_FORMAT);

        try {
            final InputStream content = entity.getContent();

            IOBindingSetIterator i = new IOBindingSetIterator(content, fmt);

            // The result is ignored; running it here, inside the try, means an exception it throws
            // at this point is handled below, where the entity is released and the error wrapped.
            i.hasNext();

            // The returned result owns the response stream: close shuts the wrapped result first
            // and the stream second, in a finally so the stream closes even if the first close
            // throws; an IOException from the stream is only logged.
            return new ForwardingSelectQueryResult(new IteratorAsTupleQueryResult(i)) {
                @Override
                public void close() throws QueryExecutionFailure {
                    try {
                        super.close();
                    }
                    finally {
                        try {
                            content.close();
                        }
                        catch (IOException e) {
                            LOGGER.warn("There was an error closing the response from the server", e);
                        }
                    }
                }
            };
        }
        catch (Exception e) {
            // The entity is consumed quietly so the response is not left open, then a
            // DrasatorException passes through as is and any other exception is wrapped.
            EntityUtils.consumeQuietly(entity);
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public boolean askVersions(final String theQuery,
                                          final String theBaseURI,
                                          final long theLimit,
                                          final long theOffset,
                                          final Map<String, Value> theBindings,
                                          final Dataset theDataset) throws DrasatorException {
        HttpRequestBase aGet = ((HttpClientImpl)delegate()).getQueryMethod(queryURI(), QueryRequest.newRequest(theQuery, theBaseURI).limit(theLimit).offset(theOffset).parameters(theBindings).dataset(theDataset).build());

        // The boolean is read from the entity within this call, so unlike select and graph nothing
        // is left open for the caller to close.
        aGet.addHeader(ACCEPT_BOOLEAN_HEADER);

        HttpResponse aResponse = delegate().execute(aGet);

        try {
            return ApacheHttp.Entities.toBoolean(aResponse.getEntity());
        }
        catch (IOException e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public GraphQueryResult graphVersions(final String theQuery,
                                              final String theBaseURI,
                                              final long theLimit,
                                              final long theOffset,
                                              final Map<String, Value> theBindings,
                                              final Dataset theDataset) throws DrasatorException {

        HttpRequestBase aGet = ((HttpClientImpl)delegate()).getQueryMethod(queryURI(), QueryRequest.newRequest(theQuery, theBaseURI).limit(theLimit).offset(theOffset).parameters(theBindings).dataset(theDataset).build());

        aGet.addHeader(ACCEPT_TRIG_HEADER);

        HttpResponse aResponse = delegate().execute(aGet);

        HttpEntity entity = aResponse.getEntity();

        Header contentType = entity.getContentType();

        // Without a Content-Type, or with one that RDFFormats.forMime does not map, the stream is
        // parsed as TriG, matching the TriG Accept header sent above.
        final RDFFormat fmt = contentType == null ?
                              com.drasator.stark.io.RDFFormats.TRIG :
                              com.drasator.stark.io.RDFFormats.forMime(contentType.getValue()).orElse(RDFFormats.TRIG);

        try {
            final InputStream content = entity.getContent();

            // Statements are parsed from the open stream with strict parser settings and exposed
            // with the default namespaces; close releases the stream as in selectVersions.
            return new ForwardingGraphQueryResult(new IteratorAsGraphQueryResult(StatementIterators.create(content, fmt, ParserConfigs.strict()), Namespaces.DEFAULT)) {
                @Override
                public void close() throws QueryExecutionFailure {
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
        }
        catch (IOException e) {
            // The entity is released before the IOException is wrapped in a DrasatorException.
            EntityUtils.consumeQuietly(entity);
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }
}
