package com.drasator.http.io;

import com.selrobex.drasator.metadata.Metadata;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * <p>Convenience class for handling JSON data.</p>
 *
 */
public final class JSON {

	private static final JsonParser PARSER = new JsonParser();

	/**
	 * Fields named like mBaseURI are written as baseURI. NaN and infinite doubles are written out
	 * rather than rejected.
	 */
	public static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Metadata.class, new MetadataJsonSerializer())
			.registerTypeAdapter(Metadata.class, new MetadataJsonDeserializer())
			.setFieldNamingStrategy(f -> {
				StringBuilder aBuilder = new StringBuilder(f.getName());
				// Any field whose name begins with a lowercase 'm' loses it, so "max" becomes
				// "ax". A field named just "m" leaves the builder empty, and the next line then
				// throws.
				if (aBuilder.charAt(0) == 'm') {
					aBuilder.deleteCharAt(0);
				}
				aBuilder.setCharAt(0, Character.toLowerCase(aBuilder.charAt(0)));
				return aBuilder.toString();
			})
			.setPrettyPrinting()
			.serializeSpecialFloatingPointValues()
			.create();

	/**
	 * Throwing here blocks instantiation even through reflection.
	 */
	private JSON() {
		throw new AssertionError();
	}

	/**
	 * Parse the specified string in to the corresponding {@link JsonElement}
	 *
     * @param  theString the json input
	 * @return the json object for the input
     */
	public static JsonElement parse(final String theString) {
		return PARSER.parse(theString);
	}
}
