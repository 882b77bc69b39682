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

/**
 * <p>The HTTP routes of the annex graph service.</p>
 */
public final class GraphServiceRoutes extends AbstractAnnexRouteModule {

	@Override
	protected Iterable<HttpRoute> routes() {
		 // The literal "resource" and "using" segments would also fit the {collection} variable of
		 // the later routes, so these routes are listed first. The same holds for "namespaces",
		 // which is listed ahead of the single-segment {collection} GET.
		 return ImmutableList.<HttpRoute>builder()
		                     // GET resources
		                     .add(
		                     // build a GET route
		                     HttpRoute.get(
		                     // against the path: /annex/<db>/graph/resource/<ResourceID which can span path components>
		                     annexPath("resource", "{id:.*}"))
		                     // handled by the get generic resource type of message
		                     .message(GraphServicePacketTypes.GetGenericResource)
		                     // PrimitiveTypes.None is considered a "notype" type message with no payload. This is a HTTP GET for example, therefore the payload is null.
		                     .type(PrimitiveTypes.None)
		                     // this message returns results as json
		                     .producesJSON()
		                     // build the http route for this request
		                     .build())

		                     // CREATE resources
		                     .add(
		                     // Build a POST route
		                     HttpRoute.post(
		                     // against the path: /annex/<db>/graph/resource
		                     annexPath("resource"))
		                     // Handled by the create generic resource type of message
		                     .message(GraphServicePacketTypes.CreateGenericResource)
		                     // The type, or payload, is also a create generic resource type. For many cases the message type == the type.
		                     .type(GraphServicePacketTypes.CreateGenericResource)
		                     // decode the body of the request into a string using our simple json decoder
		                     .decoder(new SimpleJsonDecoder())
		                     // return data in JSON
		                     .producesJSON()
		                     .build())

		                     // UPDATE resources
		                     .add(
		                     // build a PUT route
		                     HttpRoute.put(
		                     // against the path: /annex/<db>/graph/resource/<ResourceID>
		                     annexPath("resource", "{id:.*}"))
		                     // handled by the update generic resource method
		                     .message(GraphServicePacketTypes.UpdateGenericResource)
		                     // the type (payload) is the update generic resource also
		                     .type(GraphServicePacketTypes.UpdateGenericResource)
		                     // again decode the data as json string
		                     .decoder(new SimpleJsonDecoder())
		                     // The body data comes in as JSON
		                     .consumesJSON()
		                     // return data in JSON
		                     .producesJSON()
		                     .build())

		                     // DELETE resources
		                     .add(
		                     // A delete route
		                     HttpRoute.delete(
		                     // against the same resource path
		                     annexPath("resource", "{id:.*}"))
		                     // Handled by the delete generic resource method
		                     .message(GraphServicePacketTypes.DeleteGenericResource)
		                     // a none type, since nothing is in the body
		                     .type(PrimitiveTypes.None)
		                     // return data in JSON
		                     .producesJSON()
		                     .build())


		                     .add(
		                     // A GET route
		                     HttpRoute.get(
		                     // against the path: /annex/<db>/graph/using/<property>
		                     annexPath("using", "{property:.*}"))
		                     // Handled by the get collection by property method
		                     .message(GraphServicePacketTypes.GetCollectionByProperty)
		                     // a none type, since nothing is in the body
		                     .type(PrimitiveTypes.None)
		                     // return data in JSON
		                     .producesJSON()
		                     .build())


		                     .add(
		                     // build a GET route
		                     HttpRoute.get(
		                     // against the path: /annex/<db>/graph/<collection>/<ResourceID>
		                     annexPath("{collection}", "{id:.*}"))
		                     // handled by the get resource method
		                     .message(GraphServicePacketTypes.GetResource)
		                     // PrimitiveTypes.None is considered a "notype" type message with no payload. This is a HTTP GET for example, therefore the payload is null.
		                     .type(PrimitiveTypes.None)
		                     // this message returns results as json
		                     .producesJSON()
		                     // build the http route for this request
		                     .build())


		                     .add(
		                     // Build a POST route
		                     HttpRoute.post(
		                     // against the path: /annex/<db>/graph/<collection>
		                     annexPath("{collection:.*}"))
		                     // Handled by the create resource type of message
		                     .message(GraphServicePacketTypes.CreateResource)
		                     // The type, or payload, is also a create resource type. For many cases the message type == the type.
		                     .type(GraphServicePacketTypes.CreateResource)
		                     // decode the body of the request into a string using our simple json decoder
		                     .decoder(new SimpleJsonDecoder())
		                     // return data in JSON
		                     .producesJSON()
		                     .build())

		                     // UPDATE resources
		                     .add(
		                     // build a PUT route
		                     HttpRoute.put(
		                     // against the path: /annex/<db>/graph/<collection>/<ResourceID>
		                     annexPath("{collection}", "{id:.*}"))
		                     // handled by the update resource method
		                     .message(GraphServicePacketTypes.UpdateResource)
		                     // the type (payload) is the update resource also
		                     .type(GraphServicePacketTypes.UpdateResource)
		                     // again decode the data as json string
		                     .decoder(new SimpleJsonDecoder())
		                     // The body data comes in as JSON
		                     .consumesJSON()
		                     // return data in JSON
		                     .producesJSON()
		                     .build())

		                     // PATCH resources
		                     .add(
		                     // build a PATCH route
		                     HttpRoute.patch(
		                     // against the path: /annex/<db>/graph/<collection>/<ResourceID>
		                     annexPath("{collection}", "{id:.*}"))
		                     // handled by the patch resource method
		                     .message(GraphServicePacketTypes.PatchResource)
		                     // the type (payload) is the patch resource also
		                     .type(GraphServicePacketTypes.PatchResource)
		                     // again decode the data as json string
		                     .decoder(new SimpleJsonDecoder())
		                     .build())

		                     // DELETE resources
		                     .add(
		                     // A delete route
		                     HttpRoute.delete(
		                     // against the same resource path
		                     annexPath("{collection}", "{id:.*}"))
		                     // Handled by the delete resource method
		                     .message(GraphServicePacketTypes.DeleteResource)
		                     // a none type, since nothing is in the body
		                     .type(PrimitiveTypes.None)
		                     // return data in JSON
		                     .producesJSON()
		                     .build())

		                     // Retrieve a list of all the namespaces available
		                     .add(
		                     // A GET route
		                     HttpRoute.get(
		                     // against a well defined path
		                     annexPath("namespaces"))
		                     // Handled by the namespaces method
		                     .message(GraphServicePacketTypes.Namespaces)
		                     // a none type, since nothing is in the body
		                     .type(PrimitiveTypes.None)
		                     // return data in JSON
		                     .producesJSON()
		                     .build())

		                     .add(
		                     // A GET route
		                     HttpRoute.get(
		                     // against the path: /annex/<db>/graph/<collection>
		                     annexPath("{collection:[^/]+?}"))
		                     // Handled by the get collection method
		                     .message(GraphServicePacketTypes.GetCollection)
		                     // a none type, since nothing is in the body
		                     .type(PrimitiveTypes.None)
		                     // return data in JSON
		                     .producesJSON()
		                     .build())

		                     .build();

	}

	/**
	 * Reads the whole request body into one String; no JSON parsing or validation happens here.
	 */
	private static class SimpleJsonDecoder extends AbstractRequestBodyDecoder {
		@Override
		public boolean canDecode(final Datatype theType, final MediaType theContentType) {
			// Accepts only these datatypes, whatever the request's content type is.
			return theType == GraphServicePacketTypes.CreateResource
				   || theType == GraphServicePacketTypes.UpdateResource || theType == GraphServicePacketTypes.PatchResource
				   || theType == GraphServicePacketTypes.CreateGenericResource || theType == GraphServicePacketTypes.UpdateGenericResource;
		}

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				return HttpStreams.readString(theStream);
			}
			catch (IOException e) {
				// I/O failures are wrapped so that callers only ever see DecodingException.
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Supplies the "graph" segment that every route path of this module carries after the
	 * database.
	 */
	@Override
	protected String thisInterface() {
		return "graph";
	}
}
