/*
 * Claims only messages whose type is listed in AnnexErrorTypes and turns each one into a custom
 * status whose code is the message type's value.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Encodes Annex error messages as HTTP response statuses; the response body is left empty.
 * </p>
 */
public class AnnexErrorEncoder implements MessageResponseBodyEncoder {

    @Override
    public boolean canEncode(Message theObject) {
        return AnnexErrorTypes.contains(theObject.getMessageType());
    }

    @Override
    public HttpResponseStatus status(Message theMessage) {
        // A String payload becomes the reason phrase; any other payload falls back to the message
        // type's name.
        String aErrorMessage = (theMessage.getObject() instanceof String) 
                ? (String) theMessage.getObject() 
                : theMessage.getMessageType().name();
        // Netty's HttpResponseStatus constructor rejects a reason phrase containing a carriage
        // return or line feed with IllegalArgumentException.
        return new HttpResponseStatus(theMessage.getMessageType().value(), aErrorMessage);
    }

    @Override
    public void encode(Message theObj, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {}
}
