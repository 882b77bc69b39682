package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;

import io.netty.channel.Channel;

import java.util.UUID;

import org.apache.shiro.SecurityUtils;

/**
 * Base for server functions. Each helper writes one reply and flushes it at once, reusing the
 * request id so the client can match the reply to its request.
 */
public abstract class AbstractServerFunction<C extends MessageContext> implements ServerFunction<C> {

    /**
     * @throws com.selrobex.common.protocols.AuthenticationException if the current subject in the session cannot be authenticated
     */
    protected void assertAuthenticated() throws AuthenticationException {
        // Reads the Shiro subject bound to the calling thread; a call from a thread without that
        // binding sees a different subject.
        if (!SecurityUtils.getSubject().isAuthenticated()) {
            throw new AuthenticationException("The current subject is not authenticated");
        }
    }

    /**
     * Sends the given string as a response to the query message.
     *
     * @param theId request id of the message which was being responded to
     */
    protected void sendStringResponse(final Channel theChannel, final UUID theId, final MessageContext theCxt, final String theResponse) {
        // Both the message type and the payload type are String here.
        theChannel.writeAndFlush(Message.create(theId, PrimitiveTypes.String, PrimitiveTypes.String, theCxt, theResponse));
    }

    /**
     * Sends an acknowledge message;
     *
     * @param theId             request id of the message which was being responded to
     * @param theChannel        the channel to write the response to
     * @param theMessageType    the type of message
     */
    protected void sendAck(final UUID theId, final Channel theChannel, final MessageContext theCxt, final MessageType theMessageType) {
        // An ack carries no payload, hence PrimitiveTypes.None as the payload type.
        theChannel.writeAndFlush(Message.create(theId, theMessageType, PrimitiveTypes.None, theCxt));
    }

    /**
     * Sends the given string as a response to the message.
     *
     * @param theId             request id of the message which was being responded to
     * @param theChannel        the channel to write the response to
     * @param theMessageType    the type of message
     */
    protected void sendStringResponse(final Channel theChannel, final UUID theId, final MessageContext theCxt, final MessageType theMessageType, final String theResponse) {
        theChannel.writeAndFlush(Message.create(theId, theMessageType, PrimitiveTypes.String, theCxt, theResponse));
    }


    /**
     * Sends the given boolean as a response to the query message.
     *
     * @param theId request id of the message which was being responded to
     */
    protected void sendBoolResponse(final UUID theId, final Channel theChannel, final MessageContext theCxt, final boolean theResponse) {
        // Uses Boolean as the message type, as the plain string variant uses String. Unlike
        // sendStringResponse, the id comes before the channel.
        sendBoolResponse(theId, theChannel, theCxt, PrimitiveTypes.Boolean, theResponse);
    }

    /**
     * Sends the given boolean as a response to the message.
     *
     * @param theId             request id of the message which was being responded to
     * @param theChannel        the channel to write the response to
     * @param theMessageType    the type of message
     */
    protected void sendBoolResponse(final UUID theId, final Channel theChannel, final MessageContext theCxt, final MessageType theMessageType, final boolean theResponse) {
        // The payload type is always Boolean; only the message type varies.
        theChannel.writeAndFlush(Message.create(theId, theMessageType, PrimitiveTypes.Boolean, theCxt, theResponse));
    }
}
