/*
 * Gives an HTTP connection the document-store operations by turning each call into a request to
 * the server's docs routes, made through the client of the wrapped HttpConnection. Uploads go as a
 * multipart POST. Reads, deletes and the count use GET or DELETE on docs paths, and reindex is a
 * POST with query parameters. Except for getDocument, each method passes its response to
 * consumeQuietly in a finally block and wraps any exception through Client.toDrasatorException.
 * The only state is the delegate connection held by the superclass.
 */
package com.selrobex.drasator.protocols.http.docs.client;

import com.selrobex.common.base.Streams;
import com.drasator.stark.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.docs.BitesConnection;
import com.selrobex.drasator.docs.Docs;
import com.selrobex.drasator.docs.StardocsConnection;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import com.drasator.stark.IRI;

/**
 * @see Docs
 */
public class HttpStardocsConnection extends DelegatingConnection implements BitesConnection {

    public HttpStardocsConnection(final HttpConnection theHttpConnection) {
        super(theHttpConnection);
    }

    /**
     * The cast holds as long as the delegate is the HttpConnection given to the constructor.
     */
    @Override
    protected HttpConnection getConnection() {
        return (HttpConnection) super.getConnection();
    }
    
    /**
     * Joins the names with commas and no spaces, so ["a","b"] becomes "a,b" and an empty iterable
     * becomes "". Callers skip this call when a list is null.
     */
    private static String extractorListToCsv(final Iterable<String> theExtractorNames) {
        return Streams.stream(theExtractorNames).collect(Collectors.joining(","));
    }

    @Override
    public IRI putDocument(final String theDocName, final InputStream theDocContents, final Iterable<String> theRDFExtractorNames, final Iterable<String> theTextExtractorNames, final boolean theFlag) {
        HttpResponse aResp = null;
        try {
            // The returned IRI is built locally from name() and the document name before any
            // request is sent, not read from the response.
            final IRI aDocIri = Values.iri(Docs.docIriString(name(), theDocName));
            final HttpPost aPost = new HttpPost(getConnection().getClient().url("docs"));
            // The file name is form-encoded, so "my doc.pdf" is sent as "my+doc.pdf".
            final MultipartEntityBuilder aEntityBuilder = MultipartEntityBuilder.create()
                    .addBinaryBody("upload", theDocContents, ContentType.APPLICATION_OCTET_STREAM,
                            URLEncoder.encode(theDocName,"UTF-8"));
            // A null list leaves the part out of the request.
            if (theRDFExtractorNames != null) {
                aEntityBuilder.addTextBody("rdfExtractors", extractorListToCsv(theRDFExtractorNames));
            }
            if (theTextExtractorNames != null) {
                aEntityBuilder.addTextBody("textExtractors", extractorListToCsv(theTextExtractorNames));
            }
            // the server passes the flag on as its keepAssertions
            aEntityBuilder.addTextBody("keepAssertions", String.valueOf(theFlag));
            final HttpEntity aEntity = aEntityBuilder.build();
            aPost.setEntity(aEntity);
            // The response is kept in aResp so the finally block can release it, even though its
            // body is never read.
            aResp = getConnection().getClient().execute(aPost);
            return aDocIri;
        }
        catch(Exception ex) {
            throw Client.toDrasatorException(ex);
        }
        finally {
            if (aResp != null) {
                ApacheHttp.HttpResponses.consumeQuietly(aResp);
            }
        }
    }

    @Override
    public IRI putDocument(final String theDocName, final InputStream theDocContents) {
        // Calls the four-argument overload with both extractor lists null.
        return putDocument(theDocName, theDocContents, null, null);
    }

    @Override
    public IRI putDocument(Path file) {
        // The upload is named by the last path element only, and try-with-resources closes the
        // stream after the request, whether it succeeds or fails.
        try (InputStream aContents = Files.newInputStream(file)) {
            return putDocument(file.getFileName().toString(), aContents);
        }
        catch (IOException ex) {
            throw Client.toDrasatorException(ex);
        }
    }

    @Override
    public InputStream getDocument(final String theDocName) {
        try {
            // The name is form-encoded into the path segment, so a "/" inside a name becomes "%2F"
            // and does not add a level to the route.
            final HttpGet aGet = new HttpGet(getConnection().getClient().url("docs/" + URLEncoder.encode(theDocName, StandardCharsets.UTF_8.name())));
            final HttpResponse aResp = getConnection().getClient().execute(aGet);
            // The entity stream is returned unread and the response is not consumed, so the caller
            // must close it. Failures here are wrapped in a new DrasatorException, not passed
            // through Client.toDrasatorException.
            return aResp.getEntity().getContent();
        }
        catch(Exception ex) {
            throw new DrasatorException(ex);
        }
    }

    @Override
    public void deleteDocument(final String theDocName) {
        HttpResponse aResp = null;
        try {
            // Encodes the name the same way as getDocument, so both address the same docs/{name}
            // resource.
            final HttpDelete aDelete = new HttpDelete(getConnection().getClient().url("docs/" + URLEncoder.encode(theDocName, StandardCharsets.UTF_8.name())));
            aResp = getConnection().getClient().execute(aDelete);
        }
        catch(Exception ex) {
            throw Client.toDrasatorException(ex);
        }
        finally {
            if (aResp != null) {
                ApacheHttp.HttpResponses.consumeQuietly(aResp);
            }
        }
    }

    @Override
    public long documentCount() {
        // The request is built before the try, so anything url() throws is not wrapped by
        // Client.toDrasatorException.
        final HttpGet aGet = new HttpGet(getConnection().getClient().url("docs/size"));
        HttpResponse aResp = null;
        try {
            aResp = getConnection().getClient().execute(aGet);
            // The count is parsed from the response body by ApacheHttp.Entities.toLong, before
            // finally releases the response.
            return ApacheHttp.Entities.toLong(aResp.getEntity());
        }
        catch(Exception ex) {
            throw Client.toDrasatorException(ex);
        }
        finally {
            if (aResp != null) {
                ApacheHttp.HttpResponses.consumeQuietly(aResp);
            }
        }
    }

    @Override
    public void clear() {
        // A DELETE on the collection route docs, rather than on docs/{name}, targets every
        // document.
        final HttpDelete aDelete = new HttpDelete(getConnection().getClient().url("docs"));
        HttpResponse aResp = null;
        try {
            aResp = getConnection().getClient().execute(aDelete);
        }
        catch(Exception ex) {
            throw Client.toDrasatorException(ex);
        }
        finally {
            if (aResp != null) {
                ApacheHttp.HttpResponses.consumeQuietly(aResp);
            }
        }
    }

    /**
     * Asks the server to reindex the documents (its {@code docs/reindex} route); a null extractor list keeps the
     * server's default extractors, and the flag is passed on as the server's {@code keepAssertions}.
     */
    @Override
    public void reindex(final Iterable<String> theRDFExtractorNames, final Iterable<String> theTextExtractorNames, final boolean theFlag) {
        final ApacheHttp.Parameters.ParameterListBuilder aParams = ApacheHttp.Parameters.builder();
        if (theRDFExtractorNames != null) {
            aParams.parameter("rdfExtractors", extractorListToCsv(theRDFExtractorNames));
        }
        if (theTextExtractorNames != null) {
            aParams.parameter("textExtractors", extractorListToCsv(theTextExtractorNames));
        }
        aParams.parameter("keepAssertions", String.valueOf(theFlag));

        // Unlike putDocument, which sends the extractor lists as multipart text parts, this sends
        // them in the query string of an otherwise empty POST.
        final HttpPost aPost = new HttpPost(ApacheHttp.URIs.uri(getConnection().getClient().url("docs/reindex"), aParams.build()));
        HttpResponse aResp = null;
        try {
            aResp = getConnection().getClient().execute(aPost);
        }
        catch(Exception ex) {
            throw Client.toDrasatorException(ex);
        }
        finally {
            if (aResp != null) {
                ApacheHttp.HttpResponses.consumeQuietly(aResp);
            }
        }
    }
}
