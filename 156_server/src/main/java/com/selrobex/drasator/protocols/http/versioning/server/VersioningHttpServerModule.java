/*
 * Wires the versioning HTTP endpoints into the server: it installs the versioning routes and adds
 * one response encoder to the shared set of message body encoders. The encoder accepts only
 * versioning messages carrying a Boolean, picks the HTTP status from the message type and sends an
 * empty body.
 */
package com.selrobex.drasator.protocols.http.versioning.server;

import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.google.inject.multibindings.Multibinder;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

public final class VersioningHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {

    protected void configure() {
        install(new VersioningHttpRoutes());

        // A set binder lets other modules contribute encoders to the same set instead of replacing
        // it.
        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class)
                   .addBinding()
                   .toInstance(ENCODER);
    }


    private static final MessageResponseBodyEncoder ENCODER = new MessageResponseBodyEncoder() {
        @Override
        public boolean canEncode(Message theObject) {
            return VersioningPacketType.contains(theObject.getMessageType())
                   && PrimitiveTypes.Boolean == theObject.getDatatype();
        }

        @Override
        public HttpResponseStatus status(Message theObject) {
            // The cast relies on canEncode having already confirmed a versioning type; any other
            // message type would throw here.
            switch ((VersioningPacketType) theObject.getMessageType()) {
                case CreateTag:
                    return HttpResponseStatus.CREATED;
                case Revert:
                case DeleteTag:
                    return HttpResponseStatus.NO_CONTENT;
                // Any other versioning type, such as Query or CommitMsg, falls through to 200 OK.
                default:
                    break;
            }

            return HttpResponseStatus.OK;
        }

        @Override
        public void encode(Message theObj, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
            // Nothing is written to the output stream, so the length is declared as zero for every
            // status.
            theHeaders.set("Content-Length", Collections.singletonList("0"));
        }
    };
}
