/*
 * Exposes a database's document store over HTTP: counting, clearing and reindexing it, uploading
 * documents from multipart forms, and fetching or deleting one document by name. Each handler
 * first requires a READ or WRITE permission on the database named by the db path parameter. It
 * then opens a DatabaseConnection, gets its ConnectableBitesConnection view and binds that view
 * back to the connection with setConnection before any store call. Handlers that change data wrap
 * the store call in begin, commit and rollback on the database connection, while the two read
 * handlers start no transaction. Uploaded file names and requested names both pass through URL
 * decoding, so the two match.
 */
package com.selrobex.drasator.docs.protocols.http.server;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.UnknownDocumentException;
import com.selrobex.drasator.docs.db.ConnectableBitesConnection;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.ErrorHandling;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.util.MultiPartParserDefinition;
import com.drasator.stark.IRI;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.Headers;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Handlers are matched relative to /{db}/docs: the bare path takes POST and DELETE, size and
 * reindex are fixed sub-paths, and {name} addresses one document for GET and DELETE.
 */
@Path("/{db}/docs")
@Tag(name = "BITES",
     description = "Operations for BITES, the unstructured data service",
     extensions = @Extension(
             name = "x-tagGroup",
             properties = @ExtensionProperty(
                     name = "name",
                     value = "Data Unification"
             )
     )
)
public final class BitesHttpService extends KernelHttpService {

    @Inject
    public BitesHttpService(HttpServiceLoader.ServerContext theContext) {
        super(theContext);
        // Any UnknownDocumentException that escapes a handler is answered through sendNotFound
        // with the exception's message.
        ErrorHandling.add(UnknownDocumentException.class, (e, ex) -> HttpServerExchanges.Responses.sendNotFound(ex, e.getMessage()));
    }

    @Override
    @Nonnull
    public String name() {
        return "BITES Service";
    }

    @GET
    @Path("size")
    @Produces("text/plain")
    @Operation(
            summary = "Get size of document store",
            responses = @ApiResponse(
                    responseCode = "200",
                    description = "Size of document store",
                    content = @Content(
                            mediaType = "text/plain",
                            examples = @ExampleObject(
                                    name = "PLAINTEXT_INT",
                                    ref = "PLAINTEXT_INT"
                            )
                    )
            )
    )
    private void getDocStoreSize(HttpServerExchange theExchange) throws Exception {
        // Permission check
        ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, HttpServerExchanges.Requests.requiredParameter(theExchange, "db"));

        // Resources close in reverse order, so the document view closes before the database
        // connection it was bound to; no transaction is begun because the count is only read.
        try (DatabaseConnection aConn = openConnection(theExchange); ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
            aDocsConn.setConnection(aConn);
            long aSize = aDocsConn.documentCount();

            // The count is sent as decimal text, so a store holding 42 documents answers with the
            // body 42.
            HttpServerExchanges.Responses.contentType(theExchange, "text/plain").getResponseSender().send(String.valueOf(aSize));
        }
    }

    @DELETE
    @Operation(
            summary = "Clear document store",
            responses = {
                    @ApiResponse(
                            description = "Document store cleared",
                            responseCode = "204"
                    )
            }
    )
    private void clearDocStore(HttpServerExchange theExchange) throws Exception {
        // Permission check
        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, HttpServerExchanges.Requests.requiredParameter(theExchange, "db"));

        try (DatabaseConnection aConn = openConnection(theExchange); ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
            aDocsConn.setConnection(aConn);
            aConn.begin();
            try {
                aDocsConn.clear();
                aConn.commit();
            }
            catch (Exception ex) {
                // Rolling back before rethrowing keeps a failed clear from committing; the
                // exception still reaches the error handling, and 204 is sent only after a
                // successful commit.
                aConn.rollback();
                throw ex;
            }
            theExchange.setStatusCode(204).endExchange();
        }
    }

    @POST
    @Path("reindex")
    @Operation(
            summary = "Reindex document store",
            responses = {
                    @ApiResponse(
                            description = "Document store reindexed",
                            responseCode = "204"
                    )
            }
    )
    private void reindexDocStore(HttpServerExchange theExchange) throws Exception {
        // Permission check
        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, HttpServerExchanges.Requests.requiredParameter(theExchange, "db"));

        // Lists are split on commas without trimming, so "a, b" yields "a" and " b"; an empty one (the client's empty
        // list) names no extractor. An absent parameter becomes null and is passed through as is.
        List<String> aRDFExtractors = HttpServerExchanges.Requests.optionalParameter(theExchange, "rdfExtractors").map(aParam -> Splitter.on(',').omitEmptyStrings().splitToList(aParam)).orElse(null);
        List<String> aTextExtractors = HttpServerExchanges.Requests.optionalParameter(theExchange, "textExtractors").map(aParam -> Splitter.on(',').omitEmptyStrings().splitToList(aParam)).orElse(null);
        // keepAssertions is true only for a case-insensitive "true"; any other value, or none,
        // gives false.
        boolean aKeepAssertions = HttpServerExchanges.Requests.optionalParameter(theExchange, "keepAssertions").map(Boolean::valueOf).orElse(false);

        try (DatabaseConnection aConn = openConnection(theExchange); ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
            aDocsConn.setConnection(aConn);
            aConn.begin();
            try {
                // Null extractor lists are handed to reindex unchanged, so what null means is
                // decided by the store, not here.
                aDocsConn.reindex(aRDFExtractors, aTextExtractors, aKeepAssertions);
                aConn.commit();
            }
            catch (Exception ex) {
                aConn.rollback();
                throw ex;
            }

            theExchange.setStatusCode(204).endExchange();
        }
    }

    @POST
    @Operation(
            summary = "Add document(s) to document store",
            requestBody = @RequestBody(
                    description = "A multipart request with any number of documents",
                    content = @Content(
                            mediaType = "multipart/form-data",
                            schema = @Schema(ref = "BITES_POST_DOC")
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "201",
                            description = "Document(s) added",
                            headers = @Header(
                                    name = "Location",
                                    schema = @Schema(
                                            type = "string",
                                            format = "URI"
                                    )
                            )
                    )
            }
    )
    private void modifyDocument(HttpServerExchange theExchange) throws Exception {
        String aDb = HttpServerExchanges.Requests.requiredParameter(theExchange, "db");
        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, aDb);

        // Blocking mode must be entered before parseBlocking can read the request body on this
        // thread.
        theExchange.startBlocking();


        final MultiPartParserDefinition aMultiPartParserDefinition = new MultiPartParserDefinition();
        FormDataParser aParser = FormParserFactory.builder(false)
                                                  .addParser(aMultiPartParserDefinition)
                                                  .build()
                                                  .createParser(theExchange);

        // createParser yields null when the request's content type matches no registered parser,
        // as with a JSON body, so anything but a multipart request is refused with 415.
        if (aParser == null) {
            theExchange.setStatusCode(415).endExchange();
            return;
        }

        final FormData aData = aParser.parseBlocking();
        // Map of filename -> path
        Map<String, java.nio.file.Path> aDocInputs = Maps.newHashMap();
        // Map of multipart option parameter -> value
        Map<String, String> aOptions = Maps.newHashMap();

        Streams.stream(aData.iterator())
                .map(theName -> Pair.of(theName, aData.get(theName)))
                .flatMap(thePair -> {
                    final String aKey = thePair.getKey();
                    final Deque<FormData.FormValue> aValues = thePair.getValue();
                    return Streams.stream(aValues.iterator()).map(theValue -> Pair.of(aKey, theValue));
                })
                .forEach(thePair -> {
                    final String aKey = thePair.getKey();
                    final FormData.FormValue aValue = thePair.getValue();

                    if (aValue.isFile()) {
                        try {
                            // File parts are keyed by their URL-decoded file name, so "a+b.txt" is
                            // stored as "a b.txt"; two parts whose names decode alike keep only
                            // the later one, and the form field name of a file part is ignored.
                            aDocInputs.put(URLDecoder.decode(aValue.getFileName(), "UTF-8"), aValue.getPath());
                        }
                        catch (UnsupportedEncodingException theE) {
                            // Every Java platform must support UTF-8, so this exception cannot
                            // occur.
                            throw new AssertionError();
                        }
                    }
                    else {
                        // Non-file fields become options; a field sent more than once keeps the
                        // value seen last.
                        aOptions.put(aKey, aValue.getValue());
                    }
                });

        List<IRI> aSavedList = Lists.newArrayList();

        try (DatabaseConnection aConn = openConnection(theExchange); ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
            aDocsConn.setConnection(aConn);
            aConn.begin();
            try {
                // HashMap iteration order is unspecified, so documents are stored, and listed in
                // Location, in no guaranteed upload order; with no file parts the loop is skipped
                // and an empty transaction is committed.
                for (String aFileName : aDocInputs.keySet()) {
                    // The options are the same for every file, so each document gets identical
                    // extractor lists; "a,b" splits into [a, b], and an absent option gives null.
                    List<String> aRdfExtractors = aOptions.get("rdfExtractors") == null ? null : Arrays.asList(aOptions.get("rdfExtractors").split(","));
                    List<String> aTextExtractors = aOptions.get("textExtractors") == null ? null : Arrays.asList(aOptions.get("textExtractors").split(","));
                    boolean aKeepAssertions = Boolean.parseBoolean(aOptions.getOrDefault("keepAssertions", "false"));

                    aSavedList.add(aDocsConn.putDocument(aFileName, aDocInputs.get(aFileName), aRdfExtractors, aTextExtractors, aKeepAssertions));
                }
                aConn.commit();
            }
            catch (Exception ex) {
                aConn.rollback();
                throw ex;
            }

            theExchange.setStatusCode(201);
            // Location joins the local names of the returned IRIs with commas under the database's
            // docs path: for db mydb and local names a.txt and b.pdf it is /mydb/docs/a.txt,b.pdf,
            // and with no files it ends in /docs/.
            theExchange.getResponseHeaders().add(Headers.LOCATION, String.format("/%s/%s/%s", aDb, "docs", aSavedList.stream().map(IRI::localName).collect(Collectors.joining(","))));
            theExchange.endExchange();
        }
        finally {
            // The parser is closed after the connection block, whether storing succeeded or threw.
            aParser.close();
        }
    }

    /**
     * The {name} segment of the request path as the client sent it, not yet decoded.
     */
    private static String docName(HttpServerExchange theExchange) {
        // Everything after the last slash is taken, so /mydb/docs/a%20b.txt gives a%20b.txt; a
        // name with an encoded %2F stays one segment because the split happens before decoding.
        return theExchange.getRequestURI().substring(theExchange.getRequestURI().lastIndexOf('/') + 1);
    }

    @GET
    @Path("{name}")
    @Operation(
            summary = "Retrieve a document from the document store",
            parameters = @Parameter(ref = "name_doc"),
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The requested document, in its native format"),
                    @ApiResponse(responseCode = "404", ref = "NAME_DOC_404")
            }
    )
    private void getDocument(HttpServerExchange theExchange) throws Exception {
        ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, HttpServerExchanges.Requests.requiredParameter(theExchange, "db"));

        try (DatabaseConnection aConn = openConnection(theExchange); ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
            aDocsConn.setConnection(aConn);

            // The name is URL-decoded, matching how names were decoded when the document was
            // stored: from the path as sent (the route's variable is decoded already, and decoding it
            // again named "c d.txt" for "c%2Bd.txt" and failed on "100%25.txt").
            String aDocName = URLDecoder.decode(docName(theExchange), "UTF-8");

            // The size is fetched before content negotiation and before any status or header is
            // set, so a failing lookup surfaces before anything is written.
            long aDocumentSize = aDocsConn.getDocumentSize(aDocName);

            // The media type is guessed from the name's extension only, not from the stored bytes.
            MediaType aContentType = MediaType.valueOf(ProtocolUtils.FILE_TYPE_MAP.getContentType(aDocName));

            boolean aCompatible = Streams.stream(theExchange.getAttachment(Router.RoutingResult.ACCEPTS))
                    .filter(aType -> aType.isCompatible(aContentType)).findFirst().map(x -> true).orElse(false);

            if (!aCompatible) {
                theExchange.setStatusCode(406).endExchange();
                return;
            }

            // Content-Length is the stored size and is set before streaming, so the body goes out
            // with a fixed length.
            theExchange.getResponseHeaders()
                       .add(Headers.CONTENT_TYPE, aContentType.toString())
                       .add(Headers.CONTENT_LENGTH, aDocumentSize);

            // The stream is closed by try-with-resources once sending returns, while the
            // connection is still open.
            try (InputStream aDocument = aDocsConn.getDocument(aDocName)) {
                HttpServerExchanges.Senders.send(theExchange.getResponseSender(), aDocument);
            }
        }
    }

    @DELETE
    @Path("{name}")
    @Operation(
            summary = "Delete a document from the document store",
            parameters = @Parameter(ref = "name_doc"),
            responses = {
                    @ApiResponse(
                            description = "Document deleted",
                            responseCode = "204"
                    ),
                    @ApiResponse(responseCode = "404", ref = "NAME_DOC_404")
            }
    )
    private void removeDocument(HttpServerExchange theExchange) throws Exception {
        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, HttpServerExchanges.Requests.requiredParameter(theExchange, "db"));
        try (DatabaseConnection aConn = openConnection(theExchange); ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
            aDocsConn.setConnection(aConn);
            // The name is decoded the same way as in getDocument, so a document is deleted under
            // the same name it is fetched by.
            String aDocName = URLDecoder.decode(docName(theExchange), "UTF-8");

            aConn.begin();
            try {
                aDocsConn.removeDocument(aDocName);
                aConn.commit();
            }
            catch (Exception ex) {
                // Rolling back keeps a failed removal from committing; 204 follows only a
                // successful commit.
                aConn.rollback();
                throw ex;
            }
            theExchange.setStatusCode(204).endExchange();
        }
    }
}
