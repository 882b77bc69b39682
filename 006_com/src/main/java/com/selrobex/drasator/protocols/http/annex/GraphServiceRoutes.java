/*
 * Registers the HTTP routes of the graph interface. Each route maps a method and an annexPath
 * pattern to a GraphServicePacketTypes message that GraphService then handles. Reads and deletes
 * carry no body (PrimitiveTypes.None). POST, PUT and PATCH declare their own packet type as the
 * body type and use SimpleJsonDecoder, which reads the whole request body into a String that
 * GraphService casts back.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.server.io.AbstractRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.io.HttpStreams;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;

import java.io.IOException;

public final class GraphServiceRoutes extends AbstractAnnexRouteModule {

    @Override
    protected Iterable<HttpRoute> routes() {
        // Patterns ending in {id:.*} let the id span slashes, and POST lets the collection do so
        // as well, while the last route limits the collection to one segment with [^/]+?. The
        // literal resource, using and namespaces paths are listed before the {collection} patterns
        // that would also match them.
        return ImmutableList.<HttpRoute>builder()
                            .add(HttpRoute.get(annexPath("resource", "{id:.*}")).message(GraphServicePacketTypes.GetGenericResource).type(PrimitiveTypes.None).producesJSON().build())
                            .add(HttpRoute.delete(annexPath("resource", "{id:.*}")).message(GraphServicePacketTypes.DeleteGenericResource).type(PrimitiveTypes.None).producesJSON().build())
                            .add(HttpRoute.get(annexPath("using", "{property:.*}")).message(GraphServicePacketTypes.GetCollectionByProperty).type(PrimitiveTypes.None).producesJSON().build())
                            .add(HttpRoute.get(annexPath("{collection}", "{id:.*}")).message(GraphServicePacketTypes.GetResource).type(PrimitiveTypes.None).producesJSON().build())
                            .add(HttpRoute.post(annexPath("{collection:.*}")).message(GraphServicePacketTypes.CreateResource).type(GraphServicePacketTypes.CreateResource).decoder(new SimpleJsonDecoder()).producesJSON().build())
                            .add(HttpRoute.put(annexPath("{collection}", "{id:.*}")).message(GraphServicePacketTypes.UpdateResource).type(GraphServicePacketTypes.UpdateResource).decoder(new SimpleJsonDecoder()).consumesJSON().producesJSON().build())
                            .add(HttpRoute.patch(annexPath("{collection}", "{id:.*}")).message(GraphServicePacketTypes.PatchResource).type(GraphServicePacketTypes.PatchResource).decoder(new SimpleJsonDecoder()).build())
                            .add(HttpRoute.delete(annexPath("{collection}", "{id:.*}")).message(GraphServicePacketTypes.DeleteResource).type(PrimitiveTypes.None).producesJSON().build())
                            .add(HttpRoute.get(annexPath("namespaces")).message(GraphServicePacketTypes.Namespaces).type(PrimitiveTypes.None).producesJSON().build())
                            .add(HttpRoute.get(annexPath("{collection:[^/]+?}")).message(GraphServicePacketTypes.GetCollection).type(PrimitiveTypes.None).producesJSON().build())
                            .build();
    }

    @Override
    protected String thisInterface() {
        return "graph";
    }

    /**
     * Accepts only the three body-carrying packet types, compared by identity, and ignores the
     * content type.
     */
    private static class SimpleJsonDecoder extends AbstractRequestBodyDecoder {
        @Override
        public boolean canDecode(final Datatype theType, final MediaType theContentType) {
            return theType == GraphServicePacketTypes.CreateResource
                   || theType == GraphServicePacketTypes.UpdateResource
                   || theType == GraphServicePacketTypes.PatchResource;
        }

        /**
         * Reads the whole stream as one String; an IOException is wrapped in DecodingException so
         * callers deal with a single failure type.
         */
        @Override
        protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
            try {
                return HttpStreams.readString(theStream);
            }
            catch (IOException e) {
                throw new DecodingException(e);
            }
        }
    }
}
