/*
 * Guice configuration that registers the HTTP protocol along with its route modules, message and
 * plain response encoders, exception encoder, request body decoders, a server function, two HTTP
 * options and the admin module. Each Multibinder.newSetBinder call for the same type and qualifier
 * adds to one shared set. Other modules can contribute elements of their own, and injection points
 * receive the union.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Option;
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
import com.google.inject.name.Names;

/**
 * Bind the needed classes for providing the HTTP <code>ServerProtocol</code>.
 */
public final class HttpServerModule extends AbstractDrasatorModule implements DrasatorModule {

    /**
     * Bindings made with toInstance share one fixed object, while to(Class) lets Guice construct
     * the class and inject its dependencies.
     */
    @Override
    protected void configure() {
        // Register the HTTP protocol
        Multibinder.newSetBinder(binder(), Protocol.class).addBinding().to(HTTPServerProtocol.class);

        // SPECRoutes and GraphRoutes are installed as modules in their own right; SPECRoutes also
        // supplies the AuthResponseEncoder bound below.
        install(new SPECRoutes());
        install(new GraphRoutes());

        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class).addBinding().to(GraphMessageResponseBodyEncoder.class);
        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class).addBinding().to(SPECRoutes.AuthResponseEncoder.class);

        // Bind the default encoders
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.TEXT);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.HTML);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.JSON);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.JSON_API);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.TQR);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.GQR);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.GRAPH);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.GRAPH_STORE_SET);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.BQR);
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.OPTIONS_AS_JSON);
        // Each ResponseBodyEncoders constant is added as a shared instance to the same
        // ResponseBodyEncoder set.
        Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class).addBinding().toInstance(ResponseBodyEncoders.STMT_SOURCE);

        // Bind the exception encoder(s)
        Multibinder.newSetBinder(binder(), ThrowableHttpEncoder.class).addBinding().to(DefaultThrowableHttpEncoder.class);

        // Bind the default decoders
        Multibinder.newSetBinder(binder(), RequestBodyDecoder.class).addBinding().toInstance(DefaultRequestBodyDecoder.instance());
        Multibinder.newSetBinder(binder(), RequestBodyDecoder.class).addBinding().toInstance(SPECBodyDecoder.instance());
        // RDFBodyDecoder is bound by class, unlike the two instances above, so Guice builds it
        // with injection.
        Multibinder.newSetBinder(binder(), RequestBodyDecoder.class).addBinding().to(RDFBodyDecoder.class);

        // GraphStoreAPIServerFunction joins the ServerFunction set alongside the HTTP protocol
        // registered above.
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(GraphStoreAPIServerFunction.class);

        // Bind http server options
        Multibinder.newSetBinder(binder(), Option.class, Names.named("server.options")).addBinding().toInstance(HttpServerOptions.MAX_REQUEST_PARAMETERS);
        // Only the two size limits join the Option set named server.options; WEB_CONSOLE and
        // CORS_ENABLED are not added here.
        Multibinder.newSetBinder(binder(), Option.class, Names.named("server.options")).addBinding().toInstance(HttpServerOptions.MAX_LINE_LENGTH);

        // The admin HTTP module is installed into the same binder, after all bindings above.
        install(new AdminHttpServerModule());
    }
}
