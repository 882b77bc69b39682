/*
 * Registers watchdog HTTP support: it installs the watchdog routes, adds a response body encoder
 * to the shared encoder set and registers the watchdog options as meta properties. The encoder
 * handles only DBMSInfo messages. It answers 404 when the message carries no object and 200
 * otherwise, and writes the object's map as a JSON body.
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
 * Module that adds the Watchdog routes to a web server along with other watchdog functionality.
 */

public final class WatchdogHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		install(new WatchdogRoutes());

		// Adding through the multibinder puts this encoder in a set alongside encoders bound by
		// other modules instead of replacing them.
		Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class)
 		    .addBinding().to(WatchdogMessageEncoder.class);
		MetaProperties.register(WatchdogOptions.class);

	}

	private static final class WatchdogMessageEncoder implements MessageResponseBodyEncoder {
		@Override
		public boolean canEncode(Message theObject) {
			return theObject.getMessageType() == WatchdogTypes.DBMSInfo;
		}

		@Override
		public HttpResponseStatus status(Message theObject) {
			// This status and encode agree: a null object gives NOT_FOUND, and encode then writes
			// no body.
			return theObject.getObject()== null? HttpResponseStatus.NOT_FOUND: HttpResponseStatus.OK;
		}

		@Override
		public void encode(Message theMessage, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			if (theMessage.getObject()== null){
				return;
			}

			// The cast is unchecked, so a DBMSInfo payload that is not a String-keyed map fails
			// here with ClassCastException.
			JsonObject aObj = toJsonObject((Map<String, Object>) theMessage.getObject());
			ResponseBodyEncoders.JSON.encode(aObj, MediaTypes.JSON, theHeaders, theOutput);
		}

		private JsonObject toJsonObject(Map<String, Object> theDBMSdata) {
			Gson aGson = new GsonBuilder().setPrettyPrinting().create();

			Map<String, Object> aData = theDBMSdata;

			JsonObject aJson = new JsonObject();
			// Each value is mapped by runtime type. Booleans and Numbers stay JSON primitives,
			// Collections become JSON arrays through Gson, and anything else becomes its toString
			// text. For example, {up=true, conns=3} becomes {"up":true,"conns":3}.
			for (Map.Entry<String, Object> anEntry : aData.entrySet()) {
				if (anEntry.getValue() instanceof Boolean){
					aJson.addProperty(anEntry.getKey(), (Boolean)anEntry.getValue());
				}
				else
				if (anEntry.getValue() instanceof Number){
					aJson.addProperty(anEntry.getKey(), (Number)anEntry.getValue());
				}
				else
				if (anEntry.getValue() instanceof Collection){
					aJson.add(anEntry.getKey(), aGson.toJsonTree(anEntry.getValue()));
				}
				else
					aJson.addProperty(anEntry.getKey(), anEntry.getValue().toString());
			}
			return aJson;
		}
	}
}
