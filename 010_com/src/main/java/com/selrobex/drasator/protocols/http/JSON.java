package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.admin.MetadataOptionsDeserializer;
import com.selrobex.drasator.protocols.http.admin.MetadataOptionsSerializer;
import com.selrobex.drasator.protocols.http.admin.ProcessInfoDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Internal class used to hold the Gson instance. The {@link com.google.gson.Gson Gson} instance is thread safe and we
 * can allocate one instance at start up and use it for all serialization needs.
 */
public abstract class JSON {
	/**
	 * Built once and shared. Adapters registered with registerTypeAdapter match only their exact
	 * type. MetadataOptions gets its serializer and deserializer as two separate registrations,
	 * each covering one direction.
	 */
	private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(MetadataOptions.class, new MetadataOptionsSerializer())
            .registerTypeAdapter(MetadataOptions.class, new MetadataOptionsDeserializer())
            .registerTypeAdapter(CommitResult.class, new CommitResultDeserializer())
            .registerTypeAdapter(ProcessInfo.class, new ProcessInfoDeserializer())
            .registerTypeAdapter(TxInfo.class, new TxInfoAdapter())
            .create();

	public String toJsonString(final Object theObj) {
		return GSON.toJson(theObj);
	}

	/**
	 * Uses the runtime class of theObj, so an adapter registered for a supertype is not applied.
	 * Throws IllegalStateException when the result is not a JSON object, for example for null,
	 * strings or arrays.
	 */
	public static JsonObject toJson(final Object theObj) {
		return GSON.toJsonTree(theObj).getAsJsonObject();
	}

	/**
	 * Pass the registered type, for example TxInfo.class, so its adapter is used even when the
	 * runtime class is an implementation.
	 */
	public static JsonElement toJson(final Object theObj, final Type theType) {
		return GSON.toJsonTree(theObj, theType);
	}

	/**
	 * Gson returns null for null or empty input rather than throwing.
	 */
	public static <T> T fromJsonString(final String theJson, final Class<T> theClass) {
		return GSON.fromJson(theJson, theClass);
	}

	public static <T> T fromJsonString(final String theJson, final Type theType) {
		return GSON.fromJson(theJson, theType);
	}

	// Gives access to the internal GSON instance so that it can be used directly
	// for arbitrary objects.
	public static Gson getGson() {
		return GSON;
	}
	
}
