package com.selrobex.drasator.protocols.http.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Base of the objects that the HTTP admin protocol sends as JSON bodies: the fields of a subclass are its JSON
 * properties.
 */
public abstract class JsonOptionsObject {

	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(MetadataOptions.class, new MetadataOptionsSerializer())
			.registerTypeAdapter(MetadataOptions.class, new MetadataOptionsDeserializer())
			.disableHtmlEscaping()
			.create();

	/**
	 * The Gson that reads and writes these objects.
	 */
	public static Gson getGson() {
		return GSON;
	}

	public String toJsonString() {
		return GSON.toJson(this);
	}

	public JsonObject toJsonObject() {
		return GSON.toJsonTree(this).getAsJsonObject();
	}

	@Override
	public String toString() {
		return toJsonString();
	}
}
