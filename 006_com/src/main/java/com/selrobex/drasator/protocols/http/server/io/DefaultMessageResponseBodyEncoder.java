/*
 * Writes a reply message's payload by pairing it with the first response body encoder and media
 * type that fit, and every reply is sent as 200 OK. canEncode and encode run the same search over
 * the client's return types. A true result from canEncode therefore means encode will find an
 * encoder for the same message.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.base.Pair;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

public final class DefaultMessageResponseBodyEncoder implements MessageResponseBodyEncoder {

    private final Set<ResponseBodyEncoder> mEncoders;

    public DefaultMessageResponseBodyEncoder(Set<ResponseBodyEncoder> theEncoders) {
        mEncoders = theEncoders;
    }

    @Override
    public HttpResponseStatus status(Message theObject) {
        return HttpResponseStatus.OK;
    }

    @Override
    public boolean canEncode(Message theMessage) {
        return encoder(theMessage.getObject(), HTTPConnectionContext.returnTypes(theMessage.getContext())) != null;
    }

    /**
     * The client's acceptable return types form the outer loop and the encoders the inner one, so
     * the client's order outranks encoder order. With types [JSON, TEXT] and an object that both
     * the JSON and TEXT encoders accept, JSON is chosen. Returns null when no pair fits, including
     * when the type list is empty.
     */
    private Pair<ResponseBodyEncoder, MediaType> encoder(Object theObj, Iterable<MediaType> theContentTypes) {
        for (MediaType aType : theContentTypes) {
            ResponseBodyEncoder aEncoder = encoder(theObj, aType);
            if (aEncoder != null) {
                return Pair.create(aEncoder, aType);
            }
        }

        return null;
    }

    /**
     * Returns the first encoder, in the set's iteration order, that accepts this object and media
     * type, or null if none does.
     */
    private ResponseBodyEncoder encoder(Object theObj, MediaType theContentType) {
        for (ResponseBodyEncoder aEncoder : mEncoders) {
            if (aEncoder.canEncode(theObj, theContentType)) {
                return aEncoder;
            }
        }
        return null;
    }

    @Override
    public void encode(Message theMessage, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {

        Pair<ResponseBodyEncoder, MediaType> aEncoder = encoder(theMessage.getObject(), HTTPConnectionContext.returnTypes(theMessage.getContext()));

        if (aEncoder == null) {
            throw new EncodingException("The default encoder cannot be used to encode the provided message: " + theMessage);
        }

        // The matched media type is passed along so the encoder writes the format that was agreed
        // on.
        aEncoder.first.encode(theMessage.getObject(), aEncoder.second, theHeaders, theOutput);
    }
}
