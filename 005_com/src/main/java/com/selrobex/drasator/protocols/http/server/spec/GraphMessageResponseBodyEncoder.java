/*
 * Turns graph store reply messages into HTTP responses that have no body. canEncode accepts the
 * modify, append, delete and head message types. encode picks the status from the reply object,
 * adds a Location header when a graph was newly created, and always sets a zero content length.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.google.common.collect.ImmutableList;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;

/**
 * A {@link com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder}
 *
 * An encoder for writing out the graph store API responses
 */
public final class GraphMessageResponseBodyEncoder implements MessageResponseBodyEncoder {
    @Override
    public boolean canEncode(Message theMessage) {
        final MessageType aMessageType = theMessage.getMessageType();
        return aMessageType == GraphStoreMessageType.ModifyGraphStore
               || aMessageType == GraphStoreMessageType.AppendGraphStore
               || aMessageType == GraphStoreMessageType.DeleteGraphStore
               || aMessageType == GraphStoreMessageType.HeadGraphStore;
    }

    @Override
    public void encode(Message theMessage, HttpOutputStream theOutput) throws EncodingException, IOException {
        // A Boolean reply means the target graph existed (200) or not (404); any other object,
        // such as the graph name String sent after a PUT creates a graph, yields 201 Created.
        if (theMessage.getObject() instanceof Boolean) {
            theOutput.setStatus((Boolean) theMessage.getObject() ? HttpResponseStatus.OK : HttpResponseStatus.NOT_FOUND);
        }
        else {
            theOutput.setStatus(HttpResponseStatus.CREATED);
        }

        // The String is the new graph's IRI, sent by the PUT handler only when the graph did not
        // exist before.
        if (theMessage.getMessageType() == GraphStoreMessageType.ModifyGraphStore
                && theMessage.getObject() instanceof String) {
            theOutput.getHeaders().set("Location", ImmutableList.of(theMessage.getObject()));
        }

        // No body is ever written, so the length is fixed at zero.
        theOutput.getHeaders().set("Content-Length", ImmutableList.of("0"));
    }

}
