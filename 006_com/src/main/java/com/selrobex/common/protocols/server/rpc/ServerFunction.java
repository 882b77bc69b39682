package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import io.netty.channel.Channel;

/**
 * <p>A single function which the server can handle.</p>
 *
 */
public interface ServerFunction<C extends MessageContext> {

    /**
     * Returns the range of valid message id's which this function can handle.
     *
     * @return this function's valid range of message id values
     */
    Range<Integer> getMessageRange();

    /**
     * Returns true if this function is capable of handling the given message type.
     *
     * @param theMessageType the type of the message
     *
     * @return true if this function can handle messages of the given type.
     */
    boolean canHandle(MessageType theMessageType);

    /**
     * Handle the message.
     *
     * @param theMessage the message to handle.
     */
    void handleMessage(Message<C, ?> theMessage, Channel theChannel) throws Exception;
}
