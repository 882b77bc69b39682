/*
 * Declares the HTTP routes of the SPEC protocol and a JSON encoder for connection-context replies.
 * routes() hands the route module an immutable set of route definitions. Each route ties a path
 * under a "db" variable to HTTP methods, a message type, a payload type and the media types it
 * consumes and produces, and some also name a body decoder or a response encoder.
 * AuthResponseEncoder is a standalone MessageResponseBodyEncoder. It turns the options held in a
 * message's context into one flat JSON object, skipping a fixed set of option names.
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

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;

/**
 * <p>Defines the routes for the Drasator HTTP protocol (SPEC).</p>
 *
 */
public final class SPECRoutes extends RouteModule implements HTTPProtocolConsts {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Iterable<HttpRoute> routes() {
		// Each entry pairs .message, the message type dispatched, with .type, the payload type.
		// Only the export and db/query routes name SPECBodyDecoder, and only db/query names its
		// own response encoder (QUERY_RESULTS). The db/{tid}/query route differs from db/query by
		// its extra tid segment. The update route sends the same QueryRequest message as query but
		// accepts form data or SPARQL update input and produces a SPARQL boolean. The explain
		// route sends ExplainQuery while still typing its payload as a QueryRequest.
		return ImmutableSet.<HttpRoute>builder()
						   .add(HttpRoute.get(path(var("db"), "authenticate"))
						                 .message(SPECMessageTypes.AuthRequest)
										 .type(PrimitiveTypes.None)
						                 .producesJSON()
										 .build())

						   .add(HttpRoute.get(path(var("db"), "size"))
						                 .message(SPECMessageTypes.Size)
						                 .type(PrimitiveTypes.None)
						                 .producesText()
						                 .build())
						   .add(HttpRoute.get(path(var("db"), "export"))
						                 .message(SPECMessageTypes.Export)
						                 .type(SPECMessageTypes.Export)
						                 .decoder(SPECBodyDecoder.instance())
						                 .producesRDF()
						                 .build())
						   .add(HttpRoute.route(path(var("db"), "query"))
						                 .get().post()
						                 .message(SPECMessageTypes.QueryRequest)
						                 .type(SPECMessageTypes.QueryRequest)
						                 .decoder(SPECBodyDecoder.instance())
						                 .encoder(ResponseBodyEncoders.QUERY_RESULTS)
						                 .produces(RDFMediaTypes.QUERY_RESULTS)
						                 .build())
						   .add(HttpRoute.route(path(var("db"), "update"))
						                 .get().post()
						                 .message(SPECMessageTypes.QueryRequest)
						                 .type(SPECMessageTypes.QueryRequest)
										 .consumes(MediaType.FORM_DATA, RDFMediaTypes.SPARQL_UPDATE)
						                 .produces(RDFMediaTypes.SPARQL_BOOLEAN)
						                 .build())
						   .add(HttpRoute.route(path(var("db"), var("tid"), "query"))
						                 .get().post()
										 .message(SPECMessageTypes.QueryRequest)
										 .type(SPECMessageTypes.QueryRequest)
										 .produces(RDFMediaTypes.QUERY_RESULTS)
						                 .build())

						   .add(HttpRoute.route(path(var("db"), "explain"))
						                 .get().post()
						                 .message(SPECMessageTypes.ExplainQuery)
						                 .type(SPECMessageTypes.QueryRequest)
						                 .producesText()
						                 .build())

						   // Transactions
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

							// Additional transaction handling
						   .add(HttpRoute.route(path(var("db"), var("tid"), "add"))
						                 .post()
						                 .message(SPECMessageTypes.Add)
						                 .type(RDFTypes.GraphStream)
										 .consumes(MediaType.JSON_UTF_8, RDFMediaTypes.RDF_TYPES.toArray(new MediaType[0]))
						                 .producesText()
						                 .build())
						   .add(HttpRoute.route(path(var("db"), var("tid"), "remove"))
						                 .post()
						                 .message(SPECMessageTypes.Remove)
						                 .type(RDFTypes.GraphStream)
						                 .consumesRDF()
						                 .producesText()
						                 .build())
						   .add(HttpRoute.route(path(var("db"), var("tid"), "clear"))
						                 .post()
						                 .message(SPECMessageTypes.RemoveContext)
										 .type(RDFTypes.Resource)
						                 .producesText()
						                 .build())
						   .build();
	}

	/**
	 * Accepts only messages of type ConnectionContext and always answers with status 200. encode
	 * walks every option in the message context and drops those in OPTION_BLACK_LIST and those
	 * with null values. It writes the rest as one pretty-printed JSON object keyed by each
	 * option's toString.
	 */
	public static class AuthResponseEncoder implements MessageResponseBodyEncoder {

		/** A set of options to not include information about in the authentication response */
		private static final Set<Option<?>> OPTION_BLACK_LIST = Sets.newHashSet();
		static {
			// Membership is decided by Option's equals and hashCode, so these entries hide an
			// option only if they compare equal to the option stored in the context.
			OPTION_BLACK_LIST.add(Option.create("route"));
			OPTION_BLACK_LIST.add(Option.create("headers"));
			OPTION_BLACK_LIST.add(Option.create("database"));
			OPTION_BLACK_LIST.add(Option.create("content_type"));
			OPTION_BLACK_LIST.add(Option.create("parameters"));
			OPTION_BLACK_LIST.add(Option.create("matches"));
			OPTION_BLACK_LIST.add(Option.create("return_type"));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean canEncode(final Message theObject) {
			// Identity comparison on the message type; a message of any other type is rejected.
			return theObject.getMessageType() == SPECMessageTypes.ConnectionContext;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public HttpResponseStatus status(final Message theObject) {
			return HttpResponseStatus.OK;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void encode(final Message theObj, final HttpHeaders theHeaders, final OutputStream theOutput) throws EncodingException, IOException {
			// Guards direct calls that skip canEncode: a message of another type fails with
			// EncodingException before any header or byte is written.
			if (!canEncode(theObj)) {
				throw new EncodingException("Unsupported encoding, cannot encode auth response");
			}

			Gson aGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
			JsonObject aJsonElement = new JsonObject();

			MessageContext aMessageContext = theObj.getContext();

			for (Option aOpt : aMessageContext.getOptions()) {
				if (!OPTION_BLACK_LIST.contains(aOpt)) {
					Object aVal = aMessageContext.get(aOpt);

					// don't encode null values
					if (aVal == null) {
						continue;
					}
					else if (aVal instanceof Number) {
						// Numbers and booleans keep their JSON types, so an option holding 5
						// becomes "name": 5. Any other value is written as the string its toString
						// returns.
						aJsonElement.addProperty(aOpt.toString(), ((Number) aVal));
					}
					else if (aVal instanceof Boolean) {
						aJsonElement.addProperty(aOpt.toString(), ((Boolean) aVal));
					}
					else {
						aJsonElement.addProperty(aOpt.toString(), aVal.toString());
					}
				}
			}

			String aJSONStr = aGson.toJson(aJsonElement);

			// Content-Length must count bytes, not characters. A value containing "é" adds one
			// char but two UTF-8 bytes, so the length below is taken from this encoded array.
			byte[] aResult = aJSONStr.getBytes(Charsets.UTF_8);

			theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			// The declared charset matches the UTF-8 used to produce the bytes above.
			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(MediaTypes.JSON.withCharset(Charsets.UTF_8)));

			theOutput.write(aResult);
		}
	}
}
