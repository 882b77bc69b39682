/*
 * Guice module that wires the admin HTTP service into the server. Its configure method installs
 * the admin routes and adds one server function and two body encoders to set bindings, so other
 * modules can add to the same sets. The message encoder handles admin protocol replies. The nested
 * encoder turns plain string results into a JSON object with a single message field.
 */
package com.selrobex.drasator.protocols.http.server.spec.admin;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoder;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.inject.multibindings.Multibinder;

import io.netty.handler.codec.http.HttpConstants;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;

public final class AdminHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {

        install(new SPECAdminRoutes());

        // register handlers for the admin service
        Multibinder.newSetBinder(binder(), ServerFunction.class)
                .addBinding()
                .to(SPECHttpOnlyServerFunction.class);

        // Set bindings rather than plain bindings, so this encoder joins any other
        // MessageResponseBodyEncoder implementations that are registered instead of replacing
        // them.
        Multibinder<MessageResponseBodyEncoder> aEncoders = Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class);
        aEncoders.addBinding()
                .to(AdminMessageResponseEncoder.class);

        Multibinder<ResponseBodyEncoder> aEncoders2 = Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class);
        aEncoders2.addBinding()
                .to(AdminStringToJSONBodyEncoder.class);
    }

    @Deprecated
    private static final class AdminStringToJSONBodyEncoder implements ResponseBodyEncoder {

        /**
         * Shared across calls. Pretty printing adds newlines and indentation to the output, and
         * with HTML escaping off, characters such as < and & are written as they are rather than
         * as unicode escapes.
         */
        private static final Gson mGson = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();

        @Override
        public boolean canEncode(Object theObject,
                                 MediaType theType) {
            // Only String results for a JSON-compatible type qualify. The null check matters
            // because encode reads the charset from the type.
            return theObject instanceof String &&
                    theType != null && MediaTypes.isCompatibleWith(theType, MediaTypes.JSON);
        }

        @Override
        public void encode(Object theObj,
                           MediaType theType,
                           HttpOutputStream theOutput)
                throws EncodingException, IOException {
            if (!canEncode(theObj, theType)) {
                throw new EncodingException("Cannot encode");
            }

            JsonObject aObject = new JsonObject();
            aObject.addProperty("message", theObj.toString());
            String aResult = mGson.toJson(aObject);
            // Falls back to Netty's default charset, UTF-8, when the media type names none.
            byte[] aBytes = aResult.getBytes((Charset) theType.charset().or(HttpConstants.DEFAULT_CHARSET));
            // Content-Length is the byte count, not the string length: with UTF-8 an é adds two
            // bytes.
            theOutput.getHeaders().set("Content-Length", Collections.singletonList(aBytes.length));
            theOutput.getHeaders().set("Content-Type", Collections.singletonList(MediaTypes.JSON));
            theOutput.write(aBytes);
        }
    }
}
