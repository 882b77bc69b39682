/*
 * Wires watchdog reporting into the HTTP server by installing its route, adding a response encoder
 * to the shared encoder set and registering the watchdog options metadata. A GET on the watchdog
 * path yields a DBMSInfo message. The nested encoder claims only that message type and writes its
 * map payload as JSON. A null payload gives a 404 instead.
 */
package com.selrobex.drasator.protocols.http.watchdog;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.watchdog.WatchdogTypes;
import com.selrobex.drasator.watchdog.WatchdogOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.inject.multibindings.Multibinder;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public final class WatchdogHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		// Supplies the route whose DBMSInfo messages are what canEncode below accepts.
		install(new WatchdogRoutes());
		// Multibinder adds to a set, so this encoder sits alongside encoders contributed by other
		// modules.
		Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class)
				   .addBinding()
				   .to(WatchdogMessageEncoder.class);
		MetaProperties.register(WatchdogOptions.class);
	}

	private static final class WatchdogMessageEncoder implements MessageResponseBodyEncoder {

		@Override
		public boolean canEncode(final Message theObject) {
			return theObject.getMessageType() == WatchdogTypes.DBMSInfo;
		}

		@Override
		public void encode(final Message theMessage, final HttpOutputStream theOutput) throws EncodingException, IOException {
			// With no payload only the status is set and no body is encoded.
			if(theMessage.getObject() == null) {
				theOutput.setStatus(HttpResponseStatus.NOT_FOUND);
			} else{
				// The payload must be a Map with String keys, or the unchecked cast fails when
				// entries are read.
				JsonObject aObj = toJsonObject((Map<String, Object>) theMessage.getObject());
				ResponseBodyEncoders.JSON.encode(aObj, MediaTypes.JSON, theOutput);
			}
		}

		private JsonObject toJsonObject(Map<String, Object> theDBMSdata) {
			// Gson is used only for Collection values below.
			final Gson aGson = new GsonBuilder().setPrettyPrinting().create();
			final Map<String, Object> aData = theDBMSdata;
			final JsonObject aJson = new JsonObject();
			for (Map.Entry<String, Object> anEntry : aData.entrySet()) {
				// Booleans and numbers stay JSON primitives, collections become arrays and
				// everything else becomes a string, so {up=true, conns=3, tags=[a]} gives
				// {"up":true,"conns":3,"tags":["a"]}.
				if (anEntry.getValue() instanceof Boolean) {
					aJson.addProperty(anEntry.getKey(), (Boolean) anEntry.getValue());
				}
				else if (anEntry.getValue() instanceof Number) {
					aJson.addProperty(anEntry.getKey(), (Number) anEntry.getValue());
				}
				else if (anEntry.getValue() instanceof Collection) {
					aJson.add(anEntry.getKey(), aGson.toJsonTree(anEntry.getValue()));
				}
				else {
					// Values reaching this branch must be non-null, since toString is called on
					// them.
					aJson.addProperty(anEntry.getKey(), anEntry.getValue().toString());
				}
			}
			return aJson;
		}
	}
}
