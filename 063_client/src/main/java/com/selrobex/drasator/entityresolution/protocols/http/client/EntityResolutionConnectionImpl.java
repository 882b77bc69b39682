/*
 * Sends an entity-resolution request as JSON to the server behind a wrapped HTTP connection. The
 * payload is built from the arguments and posted to the plain endpoint, or to the reasoning
 * endpoint when the connection carries a schema. The response body is consumed unread, and any
 * failure surfaces as a DrasatorException.
 */
package com.selrobex.drasator.entityresolution.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.enityresolution.api.EntityResolutionConnection;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;
import com.selrobex.drasator.entityresolution.http.shared.EntityResolutionProtocolConstants;
import com.selrobex.drasator.protocols.http.JSON;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.client.utils.URIBuilder;

public class EntityResolutionConnectionImpl extends DelegatingConnection implements EntityResolutionConnection, EntityResolutionProtocolConstants {
	private static final String ACCEPT = "Accept";
	private static final String CONTENT_TYPE = "Content-type";

	/**
	 * Protected, so instances are created through EntityResolutionHttpConnectionView.as in this
	 * package.
	 */
	protected EntityResolutionConnectionImpl(Connection theConnection) {
		super(theConnection);
	}

	@Override
	public void resolveEntities(final String theTargetNamedGraph, final String theQuery, final String theIriFieldName,
								final String theComputeName, final String theEdgeLabel, final EntityResolutionType theErType, final boolean theIncludeScore, final Properties theEntityResolutionProperties) {
		// Gson stores a null string argument as a JSON null, while a null compute name is left out
		// of the payload entirely.
		JsonObject aPayload = new JsonObject();
		aPayload.addProperty("drasator.er.target.named.graph", theTargetNamedGraph);
		aPayload.addProperty("drasator.er.query", theQuery);
		aPayload.addProperty("drasator.er.iri.field.name", theIriFieldName);
		if (theComputeName != null) {
			// A compute name containing ';' is sent as compute properties rather than a plain compute name
			if (theComputeName.contains(";")) {
				// For example, "a;b" lands under the props key and "x" under the name key.
				aPayload.addProperty("drasator.external.compute.props", theComputeName);
			} else {
				aPayload.addProperty("drasator.external.compute.name", theComputeName);
			}
		}
		aPayload.addProperty("drasator.er.edge.label", theEdgeLabel);
		aPayload.addProperty("drasator.er.provider.type", theErType.toString());
		aPayload.addProperty("drasator.er.include.score", theIncludeScore);
		// The properties become one nested JSON element under a single key.
		aPayload.add("drasator.er.config", JSON.toJson(theEntityResolutionProperties));
		// The cast throws ClassCastException unless the wrapped connection is an HttpConnection,
		// which canView in the view class checks.
		HttpConnection aHttpConnection = (HttpConnection)super.getConnection();
		String aSchema = aHttpConnection.getSchema();
		// A closed connection fails here with IllegalStateException, before any request is built
		// or sent.
		Preconditions.checkState( aHttpConnection.isOpen(), "Connection is closed");
		HttpClient aHttpClient = aHttpConnection.getClient();
		String aURL = aHttpClient.url( "entityresolution" );
		HttpPost aHttpPost;
		// Without a schema the post goes to the bare entityresolution URL. With schema s it goes
		// to that URL plus /reasoning and the query reasoning=true&schema=s, which URIBuilder
		// encodes.
		if (aSchema == null) {
			aHttpPost = new HttpPost(aURL);
		} else {
			aURL += "/reasoning";
			URI aURI;
			try {
				aURI = new URIBuilder(aURL)
					.addParameter("reasoning", "true")
					.addParameter("schema", aSchema)
					.build();
			} catch (URISyntaxException theE) {
				throw new RuntimeException(theE);
			}
			aHttpPost = new HttpPost(aURI);

		}
		// This is declared outside the try so the finally block can reach it, and it stays null if
		// execute throws.
		HttpEntity aHttpEntity = null;
		try {
			StringEntity aWrapped = new StringEntity(aPayload.toString(), "UTF-8");
			aHttpPost.setEntity(aWrapped);
			aHttpPost.setHeader(ACCEPT, "application/json");
			aHttpPost.setHeader(CONTENT_TYPE, "application/json");
			HttpResponse aHttpResponse = aHttpClient.execute(aHttpPost);
			aHttpEntity = aHttpResponse.getEntity();
		}
		catch (Exception theE) {
			// A DrasatorException passes through unchanged; any other failure is wrapped in one.
			Throwables.throwIfInstanceOf(theE, DrasatorException.class);
			throw new DrasatorException(theE);
		}
		finally {
			if (aHttpEntity != null) {
				// Consuming the body releases the pooled connection, and the content itself is
				// never read.
				EntityUtils.consumeQuietly(aHttpEntity);
			}
		}
	}
}
