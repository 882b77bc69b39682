/*
 * Guice module behind the watchdog endpoint. It installs WatchdogRoutes, adds
 * WatchdogMessageEncoder to the set of response encoders and registers WatchdogOptions with
 * MetaProperties. The encoder accepts DBMSInfo replies whose object is a map from names to values.
 * It converts that map into a JSON object and writes it through the shared JSON encoder. A null
 * object gives 404 with an empty body.
 */
package com.selrobex.drasator.protocols.http.watchdog;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.watchdog.WatchdogTypes;
import com.selrobex.drasator.watchdog.WatchdogOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.inject.multibindings.Multibinder;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

/**
 * <p>HTTP Server module for getting basic DBMS information</p>
 * 
 */

public final class WatchdogHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
	protected final void configure() {

        install(new WatchdogRoutes());

        // Bound by class rather than by instance, so Guice creates the encoder.
        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class).addBinding().to(WatchdogMessageEncoder.class);

		MetaProperties.register(WatchdogOptions.class);
    }

    private static final class WatchdogMessageEncoder implements MessageResponseBodyEncoder {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public  final boolean canEncode(final Message theObject) {
			
			// Only the message type is checked; the datatype is not examined.
			return theObject.getMessageType() == WatchdogTypes.DBMSInfo;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public  final HttpResponseStatus status(final Message theObject) {
			
			return (theObject.getObject() == null) ? HttpResponseStatus.NOT_FOUND : HttpResponseStatus.OK;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public  final void encode(final Message theMessage, final HttpHeaders theHeaders, final OutputStream theOutput) throws EncodingException, IOException {
			
			// Returning without writing keeps the body empty, which matches the NOT_FOUND that
			// status gives for the same null object.
			if(theMessage.getObject() == null)
				return;
			
			// The object must be a Map with String keys; any other type fails this cast with
			// ClassCastException.
			@SuppressWarnings("unchecked")
			JsonObject aObj = toJsonObject((Map<String, Object>) theMessage.getObject());
			
			ResponseBodyEncoders.JSON.encode(aObj, MediaTypes.JSON, theHeaders, theOutput);
		}

		private JsonObject toJsonObject(Map<String, Object> theDBMSdata) {

			Gson aGson = new GsonBuilder().setPrettyPrinting().create();

            Map<String, Object> aData = theDBMSdata;

			JsonObject aJson = new JsonObject();

			// Booleans and Numbers stay JSON primitives, Collections become JSON arrays through
			// Gson, and anything else becomes its toString text. For example, {up=true, size=42,
			// dbs=[a, b]} gives {"up":true,"size":42,"dbs":["a","b"]}. A null value reaches
			// toString and throws NullPointerException.
			for(Map.Entry<String, Object> anEntry :aData.entrySet()) {

				if(anEntry.getValue() instanceof  Boolean)
					aJson.addProperty(anEntry.getKey(),(Boolean)anEntry.getValue());
				else if(anEntry.getValue() instanceof  Number)
					aJson.addProperty(anEntry.getKey(),(Number)anEntry.getValue());
				else if(anEntry.getValue() instanceof  Collection)
					aJson.add(anEntry.getKey(), aGson.toJsonTree(anEntry.getValue()));
				else
					aJson.addProperty(anEntry.getKey(), anEntry.getValue().toString());
			}

			return aJson;
		}
	}
}
