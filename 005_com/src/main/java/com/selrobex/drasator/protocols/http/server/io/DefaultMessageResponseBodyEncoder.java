/*
 * Picks a ResponseBodyEncoder and a media type for a message's object and writes the object to the
 * HTTP output. The candidate media types come from HTTPConnectionContext.returnTypes for the
 * message context. canEncode and encode run the same lookup, so a message that canEncode accepts
 * does not hit the EncodingException in encode; the chosen encoder itself can still fail.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.base.Pair;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.util.Set;

public final class DefaultMessageResponseBodyEncoder implements MessageResponseBodyEncoder {

    private final Set<ResponseBodyEncoder> mEncoders;

    public DefaultMessageResponseBodyEncoder(Set<ResponseBodyEncoder> theEncoders) {
        mEncoders = theEncoders;
    }

    @Override
    public boolean canEncode(Message theMessage) {
        return encoder(theMessage.getObject(), HTTPConnectionContext.returnTypes(theMessage.getContext())) != null;
    }

    /**
     * The media-type loop is the outer one, so the order of the types decides, not the order of
     * the encoders. With types [json, text] and one encoder for each, json is chosen. An empty
     * type list, or one with no match, yields null.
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

    private ResponseBodyEncoder encoder(Object theObj, MediaType theContentType) {
        for (ResponseBodyEncoder aEncoder : mEncoders) {
            if (aEncoder.canEncode(theObj, theContentType)) {
                return aEncoder;
            }
        }

        return null;
    }

    @Override
    public void encode(Message theMessage, HttpOutputStream theOutput) throws EncodingException, IOException {
        Pair<ResponseBodyEncoder, MediaType> aEncoder = encoder(theMessage.getObject(), HTTPConnectionContext.returnTypes(theMessage.getContext()));
        if (aEncoder == null) {
            throw new EncodingException("The default encoder cannot be used to encode the provided message: " + theMessage);
        }

        // The encoder is given the matched media type rather than a type taken from the message,
        // so it writes in the format that was selected by the lookup.
        aEncoder.first.encode(theMessage.getObject(), aEncoder.second, theOutput);
    }
}
