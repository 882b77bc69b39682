/*
 * Declares the HTTP routes for one database path, `{db}`, and decodes each request into the object
 * its handler expects. GET, DELETE and HEAD carry no body datatype. They share a decoder that
 * yields only the target graph resource. PUT and POST use the GraphStoreRDF datatype, which the
 * decoder registered in the RequestBodyDecoder multibinder claims. That decoder turns the body, or
 * each multipart part, into statement sources paired with the target graph. Both decoders pick the
 * graph the same way: the `graph` request parameter if given, else Contexts.DEFAULT.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorExecutor;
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
import com.google.common.net.MediaType;
import com.google.inject.multibindings.Multibinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openrdf.model.Resource;

public final class GraphRoutes extends RouteModule implements HTTPProtocolConsts {

	/**
	 * Datatype marker for PUT and POST bodies; ResourceGraphListRequestBodyDecoder recognises
	 * these routes by comparing against this constant.
	 */
	public static enum GraphStoreDatatypes implements Datatype {
		GraphStoreRDF;

		@Override
		public int value() {
			return 0;
		}		
	}

	@Override
	protected Iterable<HttpRoute> routes() {
		// The decoder has no fields, so one instance is reused by the GET, DELETE and HEAD routes.
		final ResourceRequestBodyDecoder aResourceDecoder = new ResourceRequestBodyDecoder();

		// Adds to the Guice set of RequestBodyDecoder bindings rather than replacing it, so
		// decoders contributed elsewhere stay registered.
		Multibinder<RequestBodyDecoder> aDecoders = Multibinder.newSetBinder(binder(), RequestBodyDecoder.class);
		// Bound by class, so Guice builds this instance; it is the one picked for PUT and POST
		// through its canDecode check on GraphStoreRDF.
		aDecoders.addBinding().to(ResourceGraphListRequestBodyDecoder.class);
		
		// Every route shares the same path with the db variable and differs only in HTTP method,
		// message type and media types.
		return ImmutableSet.<HttpRoute>builder().
				add(HttpRoute.get(path(var("db"))).
							   message(GraphStoreMessageType.GetGraphStore).
							   type(PrimitiveTypes.None).
							   decoder(aResourceDecoder).
							   producesRDF().
							   build()).
				add(HttpRoute.route(path(var("db"))).
							   put().
							   message(GraphStoreMessageType.ModifyGraphStore).
							   type(GraphStoreDatatypes.GraphStoreRDF).
							   consumesRDF().
							   producesText().
							   build()).
				add(HttpRoute.route(path(var("db"))).
							   post().
							   message(GraphStoreMessageType.AppendGraphStore).
							   type(GraphStoreDatatypes.GraphStoreRDF).
							   consumes(ImmutableList.<MediaType>builder().add(MediaTypes.MULTIPART_FORM_DATA).addAll(RDFMediaTypes.RDF_TYPES).build()).
							   producesText().
							   build()).
				add(HttpRoute.route(path(var("db"))).
							   delete().
							   message(GraphStoreMessageType.DeleteGraphStore).
							   type(PrimitiveTypes.None).
							   decoder(aResourceDecoder).
							   build()).
				add(HttpRoute.route(path(var("db"))).
							   head().
							   message(GraphStoreMessageType.HeadGraphStore).
							   type(PrimitiveTypes.None).
							   decoder(aResourceDecoder).
							   producesText().
							   build()).
				build();
	}

	private static Resource determineGraphName(SPECMessageContext theContext) throws DecodingException {
		String aGraph = HTTPConnectionContext.optionalParameter(theContext, "graph", null);

		return aGraph != null ? Values.uri(aGraph) : Contexts.DEFAULT;
	}

	/**
	 * Ignores the body entirely; the decoded object is just the graph resource.
	 */
	private static class ResourceRequestBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
			return determineGraphName(theContext);
		}
	}

	private static class ResourceGraphListRequestBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		public boolean canDecode(Datatype theType, MediaType theContentType) {
			return theType == GraphStoreDatatypes.GraphStoreRDF;
		}

		@Override
		protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
			List<StatementSource> aGraphList = new ArrayList<StatementSource>();

			// A multipart body is split into one stream per part; a plain body becomes a
			// one-element list, so the loop below handles both alike.
			List<HttpStream> aStreamList = theStream.isMultipart() ? HttpStreams.multipartStreamToIndividualStreams(theStream) : Arrays.asList(theStream);

			// Computed once, so every part of a multipart body targets the same graph.
			Resource aResource = determineGraphName(theContext);

			try {
				for (HttpStream aStream : aStreamList) {

					// Each stream gets its own reusable source built on the shared executor, with
					// a parser config using base tag:drasator:api: and the strict-parsing and
					// preserve-bnode-ids flags taken from the request context.
					StatementSource aSource = HttpStreams.toStatementSource(aStream, theContext,
																			 aResource,
																			 StreamStatementSources.reusable(DrasatorExecutor.get(),
																											 ProtobufRDFFormat.QNP,
																											 ParserConfigs.getDefaultParserConfig("tag:drasator:api:", theContext.get(ParserConfigs.STRICT_PARSING), theContext.get(ParserConfigs.PRESERVE_BNODE_IDS))));
					aGraphList.add(aSource);
				}
			} catch (IOException e) {
				// Wraps stream I/O failures so callers see only DecodingException.
				throw new DecodingException(e);
			}

			// The list has one source per part: a three-part multipart upload yields three sources
			// for the same graph.
			return new ResourceAndGraphList(aResource, aGraphList);
		}
	}	
}
