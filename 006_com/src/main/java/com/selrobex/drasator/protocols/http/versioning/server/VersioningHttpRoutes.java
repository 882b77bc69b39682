/*
 * Declares the five HTTP routes of the versioning API, each under a leading database path variable
 * followed by the "vcs" segment. Each route maps a URL and method to a VersioningPacketType
 * message and the datatype its request body is read as. The string constants below are the literal
 * path segments, so changing one changes the URL clients must call. Only the query route sets its
 * own decoder, response encoder and media type; the other routes leave those to the route builder.
 */
package com.selrobex.drasator.protocols.http.versioning.server;

import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.selrobex.drasator.protocols.http.server.spec.SPECBodyDecoder;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.google.common.collect.ImmutableList;

/**
 * <p>HTTP Server routes for the Versioning API</p>
 * 
 */
public final class VersioningHttpRoutes extends RouteModule implements HTTPProtocolConsts {

	/**
	 * Second path segment of every route in this class, right after the database variable.
	 */
	public static final String VERSIONS = "vcs";
	
	/**
	 * Last segment of the commit route, which places a "tid" path variable between "vcs" and this
	 * segment.
	 */
	public static final String COMMIT = "commit_msg"; 
	
	/**
	 * Shared by the create and delete tag routes, giving segments db, "vcs", "tags", then "create"
	 * or "delete".
	 */
	public static final String TAG = "tags";
	
	public static final String CREATE = "create";
	
	public static final String DELETE = "delete";
	
	public static final String REVERT = "revert";
	
	@Override
	protected final Iterable<HttpRoute> routes() {
		// The query route calls both get() and post() on its builder, and its results use the
		// query-results encoder and media type.
		return ImmutableList.<HttpRoute>builder()	
		        // query the version history
		        .add(HttpRoute.get(path(var("db"), VERSIONS, "query")).get().post().message(VersioningPacketType.Query).type(SPECMessageTypes.QueryRequest).decoder(SPECBodyDecoder.instance()).encoder(ResponseBodyEncoders.QUERY_RESULTS).produces(RDFMediaTypes.QUERY_RESULTS).build())
				// commit message
				.add(HttpRoute.post(path(var("db"), VERSIONS, var("tid"), COMMIT)).message(VersioningPacketType.CommitMsg).type(PrimitiveTypes.String).encoder(ResponseBodyEncoders.EMPTY).build())
				// create tags
				.add(HttpRoute.post(path(var("db"), VERSIONS, TAG, CREATE)).message(VersioningPacketType.CreateTag).type(PrimitiveTypes.ListStrings).build())
		        // delete tags
                .add(HttpRoute.post(path(var("db"), VERSIONS, TAG, DELETE)).message(VersioningPacketType.DeleteTag).type(PrimitiveTypes.ListStrings).build())
                // revert
                .add(HttpRoute.post(path(var("db"), VERSIONS, REVERT)).message(VersioningPacketType.Revert).type(PrimitiveTypes.ListStrings).build())
                .build();
	}

}
