/*
 * Registers the Graph Store HTTP Protocol routes on the path "/{db}", mapping GET, PUT, POST,
 * DELETE and HEAD each to a GraphStoreMessageType. GET, DELETE and HEAD use
 * ResourceRequestBodyDecoder, which ignores the body and yields only the target graph name from
 * the optional "graph" parameter. PUT and POST declare the GraphStoreRDF datatype. For that
 * datatype the Guice-injected ResourceGraphListRequestBodyDecoder, found through the
 * RequestBodyDecoder multibinder, decodes the body into the graph name plus statement sources. The
 * decoded object becomes the message payload that GraphStoreAPIServerFunction handles.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.ResourceAndGraphList;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.io.AbstractRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.io.HttpStreams;
import com.selrobex.drasator.protocols.http.server.io.RequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.net.MediaType;
import com.google.inject.multibindings.Multibinder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.openrdf.model.Resource;

/**
 * A {@link RouteModule} for the Graph Store HTTP Protocol
 */
public final class GraphRoutes extends RouteModule implements HTTPProtocolConsts {

    /**
     * Marks PUT and POST payloads so that ResourceGraphListRequestBodyDecoder claims them through
     * canDecode; the only constant reports value 0.
     */
    public static enum GraphStoreDatatypes implements Datatype {
        GraphStoreRDF;

        public int value() {
            return 0;
        }
    }

    @Override
    protected Iterable<HttpRoute> routes() {
        // One stateless instance is shared by the GET, DELETE and HEAD routes.
        ResourceRequestBodyDecoder aResourceDecoder = new ResourceRequestBodyDecoder();
        // The graph-list decoder is added to the RequestBodyDecoder set rather than attached to a
        // route, so Guice can inject its executor and SystemInfo; it is chosen by datatype
        // instead.
        Multibinder.newSetBinder(binder(), RequestBodyDecoder.class)
                   .addBinding()
                   .to(ResourceGraphListRequestBodyDecoder.class);
        return ImmutableSet.<HttpRoute>builder()
                           .add(HttpRoute.get(path(var("db")))
                                         .message(GraphStoreMessageType.GetGraphStore)
                                         .type(PrimitiveTypes.None)
                                         .decoder(aResourceDecoder)
                                         .producesRDF()
                                         .build())
                           .add(HttpRoute.route(path(var("db")))
                                         .put()
                                         .message(GraphStoreMessageType.ModifyGraphStore)
                                         .type(GraphStoreDatatypes.GraphStoreRDF)
                                         .consumesRDF()
                                         .producesText()
                                         .build())
                           .add(HttpRoute.route(path(var("db")))
                                         .post()
                                         .message(GraphStoreMessageType.AppendGraphStore)
                                         .type(GraphStoreDatatypes.GraphStoreRDF)
                                         .consumes(ImmutableList.<MediaType>builder()
                                                                .add(MediaTypes.MULTIPART_FORM_DATA)
                                                                .addAll(RDFMediaTypes.RDF_TYPES)
                                                                .build())
                                         .producesText()
                                         .build())
                           .add(HttpRoute.route(path(var("db")))
                                         .delete()
                                         .message(GraphStoreMessageType.DeleteGraphStore)
                                         .type(PrimitiveTypes.None)
                                         .decoder(aResourceDecoder)
                                         .build())
                           .add(HttpRoute.route(path(var("db")))
                                         .head()
                                         .message(GraphStoreMessageType.HeadGraphStore)
                                         .type(PrimitiveTypes.None)
                                         .decoder(aResourceDecoder)
                                         .producesText()
                                         .build())
                           .build();
    }

    /**
     * Return an IRI if present or the default graph
     */
    private static Resource determineGraphName(SPECMessageContext theContext) throws DecodingException {
        // With no "graph" parameter the default graph is used; a supplied value is passed to
        // Values.iri unchanged.
        String aGraph = HTTPConnectionContext.optionalParameter(theContext, "graph", null);
        return aGraph != null ? Values.iri(aGraph) : Contexts.DEFAULT;
    }

    /**
     * Ignores the request body and returns only the target graph name.
     */
    private static class ResourceRequestBodyDecoder extends AbstractRequestBodyDecoder {
        @Override
        protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
            return determineGraphName(theContext);
        }
    }

    private static class ResourceGraphListRequestBodyDecoder extends AbstractRequestBodyDecoder {
        private final ExecutorService mExecutorService;
        private final SystemInfo mSystemInfo;

        @Inject
        public ResourceGraphListRequestBodyDecoder(ExecutorService theService, SystemInfo theSystemInfo) {
            mExecutorService = theService;
            mSystemInfo = theSystemInfo;
        }

        @Override
        public boolean canDecode(Datatype theType, MediaType theContentType) {
            // Claims the GraphStoreRDF datatype whatever the content type, leaving format handling
            // to HttpStreams.
            return theType == GraphStoreDatatypes.GraphStoreRDF;
        }

        @Override
        protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
            final List<StatementSource> aGraphList = Lists.newArrayList();

            // A multipart body becomes one stream per part, while any other body is one stream, so
            // the list has at least one entry for a non-multipart request.
            final List<HttpStream> aStreamList = theStream.isMultipart()
                                                 ? HttpStreams.multipartStreamToIndividualStreams(theStream)
                                                 : Arrays.asList(theStream);

            // All parts are loaded under the same graph name, resolved once for the request.
            final Resource aResource = determineGraphName(theContext);

            try {
                for (HttpStream aStream : aStreamList) {
                    // Each source is created with the graph name as its context, so added
                    // statements land in that graph.
                    final StatementSource aSource = HttpStreams.toStatementSource(aStream, theContext, aResource, SPECDecoders.getCreator(mExecutorService, mSystemInfo, theContext, null));
                    aGraphList.add(aSource);
                }
            } catch (IOException e) {
                // I/O failures while building sources surface as DecodingException, the only
                // checked exception this method declares.
                throw new DecodingException(e);
            }

            // The server function uses the first source for PUT and every source for POST.
            return new ResourceAndGraphList(aResource, aGraphList);
        }
    }
}
