/*
 * Serves schema requests: the class tree, the property tree and the superclasses of one class.
 * handleMessage picks a handler method from the numeric message type value. Each handler opens a
 * SchemaHandler for the database named by the "kb" path variable, runs one query that returns JSON
 * text, and converts that text into the reply. An AnnexError becomes an error reply whose type is
 * derived from the error. The handler is shut down before the reply is written to the channel
 * under the request's id.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.SchemaHandler;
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

import java.util.Map;

/**
 * <p>Annex service handler for sending and receiving messages related to schema data like class and property trees.</p>
 */
public final class SchemaService
        extends AbstractAnnexServiceFunction<SchemaHandler>
        implements SchemaServicePacketTypes.Consts {
    @Inject
    SchemaService(final Provider<Kernel> theKernel) {
        super(theKernel, SchemaHandler.class);
    }

    @Override
    public Range<Integer> getMessageRange() {
        // The range and canHandle both defer to SchemaServicePacketTypes, so the set of accepted
        // types is decided there rather than in this class.
        return SchemaServicePacketTypes.VALUE_RANGE;
    }

    @Override
    public boolean canHandle(final MessageType theType) {
        return SchemaServicePacketTypes.contains(theType);
    }

    @Override
    public void handleMessage(final Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws DrasatorException {
        // Dispatch is on the raw int value, so each case must equal the value of the matching
        // SchemaServicePacketTypes constant; a type that canHandle accepts but no case matches
        // ends in the default branch.
        switch (theRequest.getMessageType().value()) {
            case 2100:
                classTree(theRequest, theChannel);
                break;
            case 2101:
                propertyTree(theRequest, theChannel);
                break;
            case 2102:
                superClasses(theRequest, theChannel);
                break;
            default:
                throw new DrasatorException("Unsuported message type: " + theRequest.getMessageType());
        }

    }

    /**
     * Retrieves the class tree (aka directed acyclic graph, aka classification) stored in this database.
     */
    private void classTree(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        // newHandler runs outside the try, so if it throws there is no handler to shut down and no
        // reply is sent.
        final SchemaHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        Object aResponseMessage;
        MessageType aResponseType;

        // Only AnnexError is turned into a reply; any other exception still triggers shutDown in
        // the finally block and then propagates, so nothing is written to the channel.
        try {
            String aJsonStr = aServiceHelper.getClassTreeInfo();
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = SchemaServicePacketTypes.ClassTree;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            // The error's own type string is mapped to an AnnexErrorTypes value, which becomes the
            // reply's message type in place of ClassTree.
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        // The request id is reused for the reply, and the second type argument stays ClassTree
        // whether or not an error occurred.
        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, SchemaServicePacketTypes.ClassTree, aContext, aResponseMessage));
    }

    /**
     * Retrieves the property tree (aka directed acyclic graph, aka classification) stored in this database.
     */
    private void propertyTree(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        // Same flow as classTree, differing only in the handler query and the packet type used.
        final SchemaHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            String aJsonStr = aServiceHelper.getPropertyTreeInfo();
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = SchemaServicePacketTypes.PropertyTree;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, SchemaServicePacketTypes.PropertyTree, aContext, aResponseMessage));
    }

    /**
     * Retrieves the super classes for the given class in the supplied DB.
     */
    private void superClasses(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        final SchemaHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        // The class id arrives URL-encoded in the path and is decoded before it is passed to the
        // handler.
        final String aTypeId = AnnexUtils.urlDecode(aPathParams.get("id"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            String aJsonStr = aServiceHelper.getSuperClasses(aTypeId);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = SchemaServicePacketTypes.SuperClasses;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        // As in the other handlers, shutDown has already run by the time the reply is written.
        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, SchemaServicePacketTypes.SuperClasses, aContext, aResponseMessage));
    }
}
