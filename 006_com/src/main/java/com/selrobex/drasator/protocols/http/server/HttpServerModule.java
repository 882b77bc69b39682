/*
 * Registers the HTTP server's parts with Guice: the HTTP protocol, the route modules, the encoders
 * that turn results and errors into response bodies, the decoders that turn request bodies into
 * values, and the graph store server function. Each Multibinder.newSetBinder call for a type adds
 * one member to the single injected set for that type. Any class asking for a Set of these
 * encoders or decoders therefore receives every entry bound here, together with any entries added
 * by the installed modules. configure runs once while the injector is built; nothing here is
 * looked up per request.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.io.DefaultRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.DefaultThrowableHttpEncoder;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.RDFBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.RequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.http.server.io.ThrowableHttpEncoder;
import com.selrobex.drasator.protocols.http.server.spec.GraphMessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.spec.GraphRoutes;
import com.selrobex.drasator.protocols.http.server.spec.GraphStoreAPIServerFunction;
import com.selrobex.drasator.protocols.http.server.spec.SPECBodyDecoder;
import com.selrobex.drasator.protocols.http.server.spec.SPECRoutes;
import com.selrobex.drasator.protocols.http.server.spec.admin.AdminHttpServerModule;
import com.google.inject.multibindings.Multibinder;

public final class HttpServerModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {
        // Adds the HTTP protocol to the set of Protocol implementations. Guice builds it from its
        // class rather than taking a ready instance.
        Multibinder.newSetBinder(binder(), Protocol.class).addBinding().to(HTTPServerProtocol.class);

        // The route modules are installed before the encoders below. SPECRoutes also supplies the
        // nested AuthResponseEncoder that is bound a few lines down.
        install(new SPECRoutes());
        install(new GraphRoutes());

        // Message encoders decide how a whole reply message is written. Both entries here are
        // constructed by Guice.
        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class).addBinding().to(GraphMessageResponseBodyEncoder.class);
        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class).addBinding().to(SPECRoutes.AuthResponseEncoder.class);


        // The shared constants from ResponseBodyEncoders are bound as instances, so every injected
        // set holds these same objects rather than new copies.
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.TEXT);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.HTML);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.JSON);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.JSON_API);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.TQR);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.GQR);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.GRAPH);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.GRAPH_STORE_SET);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.BQR);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.STMT_SOURCE);

        // Maps exceptions to HTTP status codes and error headers through
        // DefaultThrowableHttpEncoder's fixed table.
        Multibinder.newSetBinder(binder(), ThrowableHttpEncoder.class).addBinding().to(DefaultThrowableHttpEncoder.class);

        // The default decoder is bound through its static instance(), so the injected set and
        // direct callers share one object. The RDF decoder, by contrast, is created by Guice.
        Multibinder.newSetBinder(binder(), RequestBodyDecoder.class).addBinding().toInstance(DefaultRequestBodyDecoder.instance());
        Multibinder.newSetBinder(binder(), RequestBodyDecoder.class).addBinding().toInstance(SPECBodyDecoder.instance());
        Multibinder.newSetBinder(binder(), RequestBodyDecoder.class).addBinding().to(RDFBodyDecoder.class);

        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(GraphStoreAPIServerFunction.class);

        // Admin routes and their bindings come from their own module, installed last.
        install(new AdminHttpServerModule());

    }
}
