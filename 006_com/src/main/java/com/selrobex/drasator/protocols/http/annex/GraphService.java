/*
 * Serves graph requests for a knowledge base that arrive as RPC messages from the HTTP routes.
 * handleMessage switches on the message type's integer value and calls one private method per
 * operation. Each of those methods reads path matches and query parameters from the request
 * context, creates a GraphHandler through newHandler using the "kb" path value, makes one handler
 * call and turns the returned string into JSON with AnnexUtils.toJson. An AnnexError becomes an
 * AnnexErrorTypes reply whose payload is the error text. The handler is shut down in a finally
 * block, and then the reply is written and flushed to the channel.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.GraphHandler;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementing GraphServicePacketTypes.Consts brings its constants into scope; the constructor
 * hands the injected Kernel provider and the GraphHandler class to the base class.
 */
public final class GraphService extends AbstractAnnexServiceFunction<GraphHandler> implements GraphServicePacketTypes.Consts {
    @Inject
    GraphService(final Provider<Kernel> theKernel) {
        super(theKernel, GraphHandler.class);
    }

    /**
     * Declares the block of message values this service owns; canHandle checks membership through
     * GraphServicePacketTypes.contains, not through this range.
     */
    @Override
    public Range<Integer> getMessageRange() {
        return GraphServicePacketTypes.VALUE_RANGE;
    }

    @Override
    public boolean canHandle(final MessageType theType) {
        return GraphServicePacketTypes.contains(theType);
    }

    @Override
    public void handleMessage(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        // Each case calls the method for one operation; a value with no case throws
        // DrasatorException before any handler is created or any reply is written.
        switch (theRequest.getMessageType().value()) {
            case 2000:
                getGenericResource(theRequest, theChannel);
                break;
            case 2001:
                deleteGenericResource(theRequest, theChannel);
                break;
            case 2002:
                getCollection(theRequest, theChannel);
                break;
            case 2003:
                getCollectionByProperty(theRequest, theChannel);
                break;
            case 2004:
                getResource(theRequest, theChannel);
                break;
            case 2005:
                createResource(theRequest, theChannel);
                break;
            case 2006:
                updateResource(theRequest, theChannel);
                break;
            case 2007:
                deleteResource(theRequest, theChannel);
                break;
            case 2008:
                namespaces(theRequest, theChannel);
                break;
            case 2009:
                patchResource(theRequest, theChannel);
                break;
            default:
                throw new DrasatorException("Unsupported message type: " + theRequest.getMessageType());
        }
    }

    /**
     * Fetches one resource by id alone, with no collection; the id path match is URL-decoded
     * before it reaches the handler.
     */
    private void getGenericResource(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);

        // The handler is created before the try, so a failure here or in the decoding below leaves
        // nothing to shut down; once the try is entered, every path reaches shutDown.
        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        final String aId = AnnexUtils.urlDecode(aPathParams.get("id"));

        final Map<String, List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);
        // A request without a fields parameter passes an empty list; the other operations pass
        // Map.get's result unchanged, which is null when the key is absent.
        final List<String> aFields = aQueryParams.containsKey("fields") ? aQueryParams.get("fields") : Collections.<String>emptyList();
        Object aResponseMessage;
        MessageType aResponseType;
        try {
            final String aJsonStr = aServiceHelper.getGenericResource(aId, aFields);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = GraphServicePacketTypes.GetGenericResource;
        }
        catch (AnnexError annexError) {
            // On an AnnexError the payload is the plain error text, not JSON, and the response
            // type is looked up from the error's type, so the client sees an error type instead of
            // GetGenericResource.
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            // Runs on success, on AnnexError and on any other exception, so the handler is
            // released even when an exception escapes and no reply is written.
            aServiceHelper.shutDown();
        }

        // The reply reuses the request id and context; the third argument names the operation even
        // when the second one is an error type.
        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.GetGenericResource,
                                                aContext,
                                                aResponseMessage));

    }

    /**
     * Same flow as getGenericResource, but deletes by id and reads no query parameters; the
     * handler's returned string is still parsed as JSON and sent back.
     */
    private void deleteGenericResource(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);

        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        final String aId = AnnexUtils.urlDecode(aPathParams.get("id"));

        Object aResponseMessage;
        MessageType aResponseType;
        try {
            final String aJsonStr = aServiceHelper.deleteGenericResource(aId);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = GraphServicePacketTypes.DeleteGenericResource;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.DeleteGenericResource,
                                                aContext,
                                                aResponseMessage));

    }

    /**
     * Lists one collection, taking paging, ordering, field selection and filter values from the
     * query string and passing the lists on as given.
     */
    private void getCollection(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);

        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        final String aCollection = AnnexUtils.urlDecode(aPathParams.get("collection"));

        final Map<String, List<String>> aParameters = aContext.get(HTTPConnectionContext.PARAMETERS);
        // limit and offset arrive as the full value lists for those keys and are turned into ints
        // by AnnexUtils.toInt, which decides how an absent key or several values are treated.
        final int aLimit = AnnexUtils.toInt(aParameters.get("limit"));
        final int aOffset = AnnexUtils.toInt(aParameters.get("offset"));
        final List<String> aOrder = aParameters.get("order");
        final List<String> aFields = aParameters.get("fields");
        final List<String> aFilter = aParameters.get("filter");

        // Starts with the success type, so only the catch has to change it; the try either
        // overwrites the null payload or leaves through the catch or an exception.
        Object aResponseMessage = null;
        MessageType aResponseType = GraphServicePacketTypes.GetCollection;
        try {
            final String aJsonStr = aServiceHelper.getCollection(aCollection, aLimit, aOffset, aOrder, aFields, aFilter);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.GetCollection,
                                                aContext,
                                                aResponseMessage));
    }

    /**
     * Like getCollection, but the single path value is a URL-decoded property and the handler's
     * getCollectionUsing is called instead.
     */
    private void getCollectionByProperty(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException{

        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        final String aProperty = AnnexUtils.urlDecode(aPathParams.get("property"));

        final Map<String, List<String>> aParameters = aContext.get(HTTPConnectionContext.PARAMETERS);
        final int aLimit = AnnexUtils.toInt(aParameters.get("limit"));
        final int aOffset = AnnexUtils.toInt(aParameters.get("offset"));
        final List<String> aOrder = aParameters.get("order");
        final List<String> aFields = aParameters.get("fields");
        final List<String> aFilter = aParameters.get("filter");

        Object aResponseMessage;
        MessageType aResponseType;
        try {
            final String aJsonStr = aServiceHelper.getCollectionUsing(aProperty, aLimit, aOffset, aOrder, aFields, aFilter);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = GraphServicePacketTypes.GetCollectionByProperty;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.GetCollectionByProperty,
                                                aContext,
                                                aResponseMessage));
    }

    /**
     * Fetches one resource by collection and id; the handler takes the id first, then fields, then
     * the collection.
     */
    private void getResource(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);

        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        final String aCollection = AnnexUtils.urlDecode(aPathParams.get("collection"));
        final String aId = AnnexUtils.urlDecode(aPathParams.get("id"));
        final Map<String, List<String>> aParameters = aContext.get(HTTPConnectionContext.PARAMETERS);

        final List<String> aFields = aParameters.get("fields");
        Object aResponseMessage;
        MessageType aResponseType;
        try {
            final String aJsonStr = aServiceHelper.getResource(aId, aFields, aCollection);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = GraphServicePacketTypes.GetResource;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.GetResource,
                                                aContext,
                                                aResponseMessage));
    }

    /**
     * Creates a resource in the collection from the request body; the Content-Type header is
     * passed as the input format, so the handler learns from it how to read the body.
     */
    private void createResource(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {

        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        final HttpHeaders aHttpHeaders = aContext.get(HTTPConnectionContext.HEADERS);
        // Netty's HttpHeaders.get returns null when the header is missing, and that null is handed
        // on as the format.
        final String aInputFormat = aHttpHeaders.get(HttpHeaders.Names.CONTENT_TYPE);
        // The request object is cast to String, the form that SimpleJsonDecoder in
        // GraphServiceRoutes returns for this type; any other object fails with ClassCastException
        // before newHandler is called, so nothing needs shutting down.
        final String aJsonString = (String)theRequest.getObject();
        // getBytes() encodes the body with the platform default charset to feed the handler's
        // stream.
        final InputStream aInStream = new ByteArrayInputStream(aJsonString.getBytes());
        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        final String aCollection = AnnexUtils.urlDecode(aPathParams.get("collection"));

        Object aResponseMessage;
        MessageType aResponseType;
        try {
            final String aJsonStr = aServiceHelper.createResource(aCollection, aInputFormat, aInStream);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = GraphServicePacketTypes.CreateResource;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.CreateResource,
                                                aContext,
                                                aResponseMessage));
    }

    /**
     * Replaces the resource at collection and id with the request body; the handler receives
     * collection, id, format and body in that order.
     */
    private void updateResource(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        final HttpHeaders aHttpHeaders = aContext.get(HTTPConnectionContext.HEADERS);
        final String aInputFormat = aHttpHeaders.get(HttpHeaders.Names.CONTENT_TYPE);

        final String aJsonString = (String)theRequest.getObject();
        final InputStream aBody = new ByteArrayInputStream(aJsonString.getBytes());
        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        final String aCollection = AnnexUtils.urlDecode(aPathParams.get("collection"));
        final String aId = AnnexUtils.urlDecode(aPathParams.get("id"));

        Object aResponseMessage;
        MessageType aResponseType;
        try {
            final String aJsonStr = aServiceHelper.updateResource(aCollection, aId, aInputFormat, aBody);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = GraphServicePacketTypes.UpdateResource;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.UpdateResource,
                                                aContext,
                                                aResponseMessage));
    }

    /**
     * Same steps as updateResource, but calls the handler's patchResource with the same argument
     * order.
     */
    private void patchResource(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        final HttpHeaders aHttpHeaders = aContext.get(HTTPConnectionContext.HEADERS);
        final String aInputFormat = aHttpHeaders.get(HttpHeaders.Names.CONTENT_TYPE);

        final String aJsonString = (String) theRequest.getObject();
        final InputStream aBody = new ByteArrayInputStream(aJsonString.getBytes());
        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        final String aCollection = AnnexUtils.urlDecode(aPathParams.get("collection"));
        final String aId = AnnexUtils.urlDecode(aPathParams.get("id"));

        Object aResponseMessage;
        MessageType aResponseType;
        try {
            final String aJsonStr = aServiceHelper.patchResource(aCollection, aId, aInputFormat, aBody);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = GraphServicePacketTypes.PatchResource;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.PatchResource,
                                                aContext,
                                                aResponseMessage));
    }

    /**
     * Deletes by collection and id, unlike deleteGenericResource, which uses only the id; there is
     * no request body or query parameter.
     */
    private void deleteResource(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);

        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        final String aCollection = AnnexUtils.urlDecode(aPathParams.get("collection"));
        final String aId = AnnexUtils.urlDecode(aPathParams.get("id"));

        Object aResponseMessage;
        MessageType aResponseType;
        try {
            final String aJsonStr = aServiceHelper.deleteResource(aCollection, aId);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = GraphServicePacketTypes.DeleteResource;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.DeleteResource,
                                                aContext,
                                                aResponseMessage));
    }

    /**
     * Needs only the kb path value and returns the handler's namespace listing as JSON.
     */
    private void namespaces(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        final GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        Object aResponseMessage;
        MessageType aResponseType;
        try {
            final String aJsonStr = aServiceHelper.getNamespaces();
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = GraphServicePacketTypes.Namespaces;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                GraphServicePacketTypes.Namespaces,
                                                aContext,
                                                aResponseMessage));
    }
}
