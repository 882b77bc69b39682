/*
 * Declares the HTTP routes of the SPEC protocol and a JSON encoder for connection-context
 * responses. Each route binds a path pattern, built from literal segments and variables such as db
 * and tid, to a message type, a datatype, its allowed methods and the media types it consumes and
 * produces; some routes also name SPECBodyDecoder and a response encoder. AuthResponseEncoder
 * writes the options of a ConnectionContext message as one flat JSON object, leaving out the
 * options in its blacklist.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.common.base.Option;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Supplies the SPEC route table to the RouteModule machinery through routes().
 */
public final class SPECRoutes extends RouteModule implements HTTPProtocolConsts {

    @Override
    protected Iterable<HttpRoute> routes() {
        // Order: authenticate, size, export, query, update and explain under a database; query and
        // update again with a tid segment; transaction begin, commit and rollback; then tid-scoped
        // add, remove and clear. Only export and the database-level query route name
        // SPECBodyDecoder and an encoder. Explain sends ExplainQuery but declares QueryRequest as
        // its type, which is what SPECBodyDecoder switches on. Update routes accept form data or a
        // raw SPARQL update; add and remove accept JSON or any RDF media type, with toArray
        // fitting the list to the varargs parameter. ImmutableSet drops a route equal to one
        // already added.
        return ImmutableSet.<HttpRoute>builder()


                .add(HttpRoute.get(path(var("db"), "authenticate")).message(SPECMessageTypes.AuthRequest).type(PrimitiveTypes.None).producesJSON().build())
               
                .add(HttpRoute.get(path(var("db"), "size"))
                             .message(SPECMessageTypes.Size)
                             .type(PrimitiveTypes.None)
                             .producesText()
                             .build())
                .add(HttpRoute.get(path(var("db"), "export"))
                             .message(SPECMessageTypes.Export)
                             .type(SPECMessageTypes.Export)
                             .decoder(SPECBodyDecoder.instance())
                             .encoder(ResponseBodyEncoders.EXPORT)
                             .producesRDF()
                             .build())

                .add(HttpRoute.route(path(var("db"), "query"))
                             .get()
                             .post()
                             .message(SPECMessageTypes.QueryRequest)
                             .type(SPECMessageTypes.QueryRequest)
                             .decoder(SPECBodyDecoder.instance())
                             .encoder(ResponseBodyEncoders.QUERY_RESULTS)
                             .produces(RDFMediaTypes.QUERY_RESULTS)
                             .build())
                .add(HttpRoute.route(path(var("db"), "update"))
                             .get()
                             .post()
                             .message(SPECMessageTypes.QueryRequest)
                             .type(SPECMessageTypes.QueryRequest)
                             .consumes(MediaType.FORM_DATA, RDFMediaTypes.SPARQL_UPDATE)
                             .produces(RDFMediaTypes.SPARQL_BOOLEAN)
                             .build())
                .add(HttpRoute.route(path(var("db"), var("tid"), "query"))
                             .get()
                             .post()
                             .message(SPECMessageTypes.QueryRequest)
                             .type(SPECMessageTypes.QueryRequest)
                             .produces(RDFMediaTypes.QUERY_RESULTS)
                             .build())
                .add(HttpRoute.route(path(var("db"), var("tid"), "update"))
                             .get()
                             .post()
                             .message(SPECMessageTypes.QueryRequest)
                             .type(SPECMessageTypes.QueryRequest)
                             .consumes(MediaType.FORM_DATA, RDFMediaTypes.SPARQL_UPDATE)
                             .produces(RDFMediaTypes.SPARQL_BOOLEAN)
                             .build())
                .add(HttpRoute.route(path(var("db"), "explain"))
                             .get()
                             .post()
                             .message(SPECMessageTypes.ExplainQuery)
                             .type(SPECMessageTypes.QueryRequest)
                             .producesText()
                             .build())


                /*
                ################### transactions ###################
                */

                .add(HttpRoute.route(path(var("db"), "transaction", "begin"))
                             .post()
                             .message(SPECMessageTypes.BeginTx)
                             .type(PrimitiveTypes.None)
                             .producesText()
                             .build())
                .add(HttpRoute.route(path(var("db"), "transaction", "commit", var("tid")))
                             .post()
                             .message(SPECMessageTypes.CommitTx)
                             .type(PrimitiveTypes.None)
                             .producesText()
                             .build())
                .add(HttpRoute.route(path(var("db"), "transaction", "rollback", var("tid")))
                             .post()
                             .message(SPECMessageTypes.RollbackTx)
                             .type(PrimitiveTypes.None)
                             .producesText()
                             .build())

                /*
                ################### add ###################
                */

                .add(HttpRoute.route(path(var("db"), var("tid"), "add"))
                             .post()
                             .message(SPECMessageTypes.Add)
                             .type(RDFTypes.GraphStream)
                             .consumes(MediaType.JSON_UTF_8, RDFMediaTypes.RDF_TYPES.toArray(new MediaType[0]))
                             .producesText()
                             .build())



                /*
                ################### remove ###################
                */

                .add(HttpRoute.route(path(var("db"), var("tid"), "remove"))
                             .post()
                             .message(SPECMessageTypes.Remove)
                             .type(RDFTypes.GraphStream)
                             .consumes(MediaType.JSON_UTF_8, RDFMediaTypes.RDF_TYPES.toArray(new MediaType[0]))
                             .producesText()
                             .build())

                /*
                ################### clear ###################
                */
                .add(HttpRoute.route(path(var("db"), var("tid"), "clear"))
                             .post()
                             .message(SPECMessageTypes.RemoveContext)
                             .type(RDFTypes.Resource)
                             .producesText()
                             .build())
                .build();

    }

    /**
     * Encodes only ConnectionContext messages; keys are each option's toString and the body is
     * pretty-printed UTF-8 JSON.
     */
    public static class AuthResponseEncoder implements MessageResponseBodyEncoder
    {

        /**
         * Options left out of the JSON; filled once in the static block below. contains relies on
         * Option equality, so a context option is skipped when it equals one created here.
         */
        private final static Set<Option<?>> OPTION_BLACK_LIST = Sets.newHashSet();

        static {
            OPTION_BLACK_LIST.add(Option.create("route"));
            OPTION_BLACK_LIST.add(Option.create("headers"));
            OPTION_BLACK_LIST.add(Option.create("database"));
            OPTION_BLACK_LIST.add(Option.create("content_type"));
            OPTION_BLACK_LIST.add(Option.create("parameters"));
            OPTION_BLACK_LIST.add(Option.create("matches"));
            OPTION_BLACK_LIST.add(Option.create("return_type"));
        }

        @Override
        public boolean canEncode(Message theObject) {
            // Compared by identity against the enum constant.
            return theObject.getMessageType() == SPECMessageTypes.ConnectionContext;
        }

        @Override
        public void encode(Message theObj, HttpOutputStream theOutput) throws EncodingException, IOException {

            // encode repeats the check so a direct call with another message type fails before
            // anything is written.
            if (!canEncode((theObj))) {
                throw new EncodingException("Unsupported encoding, cannot encode auth response");
            }

            Gson aGson = new GsonBuilder()
                    .setPrettyPrinting()
                    .disableHtmlEscaping()
                    .create();

            JsonObject aJsonElement = new JsonObject();

            MessageContext aMessageContext = theObj.getContext();

            // The raw Option type makes get return Object; each option that survives the filters
            // becomes one JSON property.
            for (Option aOpt : aMessageContext.getOptions()) {
                if (OPTION_BLACK_LIST.contains(aOpt)) {
                    continue;
                }
                Object aVal = aMessageContext.get(aOpt);
                // Null values are dropped, so the key is absent rather than written as JSON null.
                if(aVal == null) {
                    continue;
                }
                else if(aVal instanceof Number) {
                    // Numbers and booleans keep their JSON types; anything else is written via
                    // toString, e.g. a value 5 becomes "name": 5 while an IRI becomes a quoted
                    // string.
                    aJsonElement.addProperty(aOpt.toString(), (Number)aVal);
                }
                else if(aVal instanceof  Boolean) {
                    aJsonElement.addProperty(aOpt.toString(),(Boolean)aVal);
                }
                else {
                    aJsonElement.addProperty(aOpt.toString(),aVal.toString());
                }
            }

            String aJSONStr = aGson.toJson(aJsonElement);

            // Encoded once so the length header counts bytes, not chars; "é" is one char but two
            // bytes in UTF-8.
            byte[] aResult = aJSONStr.getBytes(Charsets.UTF_8);

            // Both headers are set before the body is written.
            theOutput.getHeaders().set("Content-Length", Collections.singletonList(String.valueOf(aResult.length)));
            theOutput.getHeaders().set("Content-Type", Collections.singletonList(MediaTypes.JSON.withCharset(Charsets.UTF_8)));
            theOutput.write(aResult);
        }
    }


}
