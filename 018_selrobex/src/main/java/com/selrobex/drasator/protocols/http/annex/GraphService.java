/*
 * Exposes a REST interface over the database named by the "db" path segment and routes each
 * request to a GraphHandler. Every endpoint follows the same sequence: read path and query
 * parameters (and, for writes, buffer the request body), create a fresh handler with newHandler,
 * make one handler call, and write back the JSON string it returns. An AnnexException becomes an
 * HTTP status taken from the exception's type, with its message as a UTF-8 body. The finally block
 * shuts the handler down whether the call succeeded, failed with AnnexException or threw anything
 * else. No state is kept between requests.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexException;
import com.selrobex.annex.api.GraphHandler;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.google.common.base.Charsets;
import com.google.inject.Inject;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/annex/{db}/graph")
public final class GraphService extends AbstractAnnexHttpService<GraphHandler> {

    /**
     * Takes the kernel stored in the server context under KernelHttpService.KEY_KERNEL and passes
     * it to the base service along with GraphHandler.class, the handler type this service works
     * with.
     */
    @Inject
    public GraphService(HttpServiceLoader.ServerContext theContext) {
        super(theContext.get(KernelHttpService.KEY_KERNEL).get(), GraphHandler.class);
    }

    @Nonnull
    public String name() {
        return "Annex Graph Service";
    }

    /**
     * Reads one resource by identifier without naming a collection; the id path segment goes
     * through AnnexUtils.urlDecode first. Every value of the repeatable fields parameter is
     * collected into a list, and when the parameter is absent the list is empty rather than null.
     */
    @GET
    @Path("resource/{id}")
    @Produces("application/json")
    private void getGenericResource(HttpServerExchange theExchange) throws DrasatorException {
        // A new handler is created for each request and released in the finally block below.
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        String aId = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "id"));
        List<String> aFields = ProtocolUtils.parameters(theExchange, "fields").collect(Collectors.toList());
        try {
            String aJsonStr = aServiceHelper.getGenericResource(aId, aFields);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            // The status code comes from the exception's type, so each AnnexException type decides
            // its own HTTP status; the message is sent as the body without any JSON wrapping.
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            // Runs on every exit from the try, including the return in the catch and any exception
            // other than AnnexException, so each request's handler is shut down after its single
            // call.
            aServiceHelper.shutDown();
        }
    }

    /**
     * Creates a resource with a null collection, whereas createResource below passes the decoded
     * collection path segment; the request's Content-Type is forwarded to the handler as the input
     * format string.
     */
    @POST
    @Path("resource")
    @Produces("application/json")
    private void createGenericResource(HttpServerExchange theExchange) throws DrasatorException {
        // A request without a Content-Type header fails here because the Optional is read with
        // get(). That happens before a handler is created. The whole body is buffered as a string
        // and then re-encoded as UTF-8 bytes.
        String aInputFormat = HttpServerExchanges.Requests.contentType(theExchange).get().toString();
        String aJsonString = HttpServerExchanges.Requests.toString(theExchange);
        // The body string is encoded back to bytes as UTF-8 here, while the other write endpoints
        // use String.getBytes() with no charset argument.
        InputStream aInStream = new ByteArrayInputStream(aJsonString.getBytes(Charsets.UTF_8));
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        try {
            String aJsonStr = aServiceHelper.createResource(null, aInputFormat, aInStream);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }
    
    /**
     * Replaces the resource with the given id, again passing a null collection; the whole body is
     * buffered and handed to the handler as an in-memory stream together with the Content-Type
     * string.
     */
    @PUT
    @Path("resource/{id}")
    @Produces("application/json")
    private void updateGenericResource(HttpServerExchange theExchange) throws DrasatorException {
        String aInputFormat = HttpServerExchanges.Requests.contentType(theExchange).get().toString();
        String aJsonString = HttpServerExchanges.Requests.toString(theExchange);
        // getBytes() without an argument uses the JVM's default charset, so non-ASCII text reaches
        // the handler as UTF-8 bytes only when that default is UTF-8.
        InputStream aBody = new ByteArrayInputStream(aJsonString.getBytes());
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        String aId = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "id"));
        try {
            String aJsonStr = aServiceHelper.updateResource(null, aId, aInputFormat, aBody);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }
    
    /**
     * Deletes a resource by id alone; no body is read, and the handler's JSON reply becomes the
     * response.
     */
    @DELETE
    @Path("resource/{id}")
    @Produces("application/json")
    private void deleteGenericResource(HttpServerExchange theExchange) throws DrasatorException {
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        String aId = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "id"));
        try {
            String aJsonStr = aServiceHelper.deleteGenericResource(aId);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

    /**
     * Lists a collection. limit and offset each take only the first value of their parameter,
     * converted by AnnexUtils::toInt, and fall back to -1 when the parameter is absent:
     * "?limit=10&limit=20" yields 10, and no limit yields -1. order, fields and filter keep every
     * value as lists, which are empty when the parameter is missing.
     */
    @GET
    @Path("{collection}")
    @Produces("application/json")
    private void getCollection(HttpServerExchange theExchange) throws DrasatorException {
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        String aCollection = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "collection"));
        int aLimit = ProtocolUtils.parameters(theExchange, "limit").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);
        int aOffset = ProtocolUtils.parameters(theExchange, "offset").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);
        List<String> aOrder = ProtocolUtils.parameters(theExchange, "order").collect(Collectors.toList());
        List<String> aFields = ProtocolUtils.parameters(theExchange, "fields").collect(Collectors.toList());
        List<String> aFilter = ProtocolUtils.parameters(theExchange, "filter").collect(Collectors.toList());
               
        // The -1 fallbacks reach the handler unchanged, and all six arguments are positional:
        // collection, limit, offset, order, fields, filter.
        try {
            String aJsonStr = aServiceHelper.getCollection(aCollection, aLimit, aOffset, aOrder, aFields, aFilter);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

    /**
     * Lists resources through a property instead of a collection. The route template has no
     * property segment, so property is read through requiredParameter and then URL-decoded. Paging
     * and listing parameters are parsed exactly as in getCollection, with -1 for an absent limit
     * or offset.
     */
    @GET
    @Path("using/property")
    @Produces("application/json")
    private void getCollectionByProperty(HttpServerExchange theExchange) throws DrasatorException {
        String aProperty = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "property"));
        int aLimit = ProtocolUtils.parameters(theExchange, "limit").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);
        int aOffset = ProtocolUtils.parameters(theExchange, "offset").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);
        List<String> aOrder = ProtocolUtils.parameters(theExchange, "order").collect(Collectors.toList());
        List<String> aFields = ProtocolUtils.parameters(theExchange, "fields").collect(Collectors.toList());
        List<String> aFilter = ProtocolUtils.parameters(theExchange, "filter").collect(Collectors.toList());
        // Unlike getCollection, the handler is created only after every parameter has been parsed,
        // so a failure while parsing happens before any handler exists.
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        try {
            String aJsonStr = aServiceHelper.getCollectionUsing(aProperty, aLimit, aOffset, aOrder, aFields, aFilter);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

    /**
     * Reads one resource inside a collection; the handler call takes the id first, the fields
     * second and the collection last, not the collection/id order of the path.
     */
    @GET
    @Path("{collection}/{id}")
    @Produces("application/json")
    private void getResource(HttpServerExchange theExchange) throws DrasatorException {
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        String aCollection = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "collection"));
        String aId = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "id"));
        List<String> aFields = ProtocolUtils.parameters(theExchange, "fields").collect(Collectors.toList());
        try {
            String aJsonStr = aServiceHelper.getResource(aId, aFields, aCollection);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

    /**
     * Creates a resource in the collection named by the path; the body and Content-Type are
     * captured before the handler is created, so the body is consumed even if the later db or
     * collection lookup fails.
     */
    @POST
    @Path("{collection}")
    @Produces("application/json")
    private void createResource(HttpServerExchange theExchange) throws DrasatorException {
        String aInputFormat = HttpServerExchanges.Requests.contentType(theExchange).get().toString();
        String aJsonString = HttpServerExchanges.Requests.toString(theExchange);
        InputStream aInStream = new ByteArrayInputStream(aJsonString.getBytes());
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        String aCollection = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "collection"));
        
        try {
            String aJsonStr = aServiceHelper.createResource(aCollection, aInputFormat, aInStream);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

    /**
     * Full update of {collection}/{id}; the handler receives collection, id, input format and body
     * in that order.
     */
    @PUT
    @Path("{collection}/{id}")
    @Produces("application/json")
    private void updateResource(HttpServerExchange theExchange) throws DrasatorException {
        String aInputFormat = HttpServerExchanges.Requests.contentType(theExchange).get().toString();
        String aJsonString = HttpServerExchanges.Requests.toString(theExchange);
        InputStream aBody = new ByteArrayInputStream(aJsonString.getBytes());
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        String aCollection = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "collection"));
        String aId = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "id"));
        try {
            String aJsonStr = aServiceHelper.updateResource(aCollection, aId, aInputFormat, aBody);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

    /**
     * Same inputs and buffering as updateResource but calls patchResource; the two routes share
     * the path template and differ only in HTTP method.
     */
    @PATCH
    @Path("{collection}/{id}")
    @Produces("application/json")
    private void patchResource(HttpServerExchange theExchange) throws DrasatorException {
        String aInputFormat = HttpServerExchanges.Requests.contentType(theExchange).get().toString();
        String aJsonString = HttpServerExchanges.Requests.toString(theExchange);
        InputStream aBody = new ByteArrayInputStream(aJsonString.getBytes());
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        String aCollection = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "collection"));
        String aId = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "id"));
        try {
            String aJsonStr = aServiceHelper.patchResource(aCollection, aId, aInputFormat, aBody);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

    /**
     * Deletes a resource from a collection; no body is read, and the handler's JSON result is
     * returned as the response body.
     */
    @DELETE
    @Path("{collection}/{id}")
    @Produces("application/json")
    private void deleteResource(HttpServerExchange theExchange) throws DrasatorException {

        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));

        String aCollection = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "collection"));

        String aId = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "id"));

        try {
            String aJsonStr = aServiceHelper.deleteResource(aCollection, aId);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

    /**
     * Returns the database's namespaces as JSON; db is the only input.
     */
    @GET
    @Path("namespaces")
    @Produces("application/json")
    private void namespaces(HttpServerExchange theExchange) throws DrasatorException {
        GraphHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        try {
            String aJsonStr = aServiceHelper.getNamespaces();
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
            return;
        }
        finally {
            aServiceHelper.shutDown();
        }
    }
}
