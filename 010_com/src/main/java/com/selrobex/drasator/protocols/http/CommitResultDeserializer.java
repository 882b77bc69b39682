package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.CommitResult;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads the commit result the server writes after a commit: the counts of added and removed triples, under the
 * field names of {@link CommitResult} ({@code mAdded}, {@code mRemoved}) or their plain forms ({@code added},
 * {@code removed}). A missing count is 0.
 */
final class CommitResultDeserializer implements JsonDeserializer<CommitResult> {

	@Override
	public CommitResult deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		if (!json.isJsonObject()) {
			throw new JsonParseException("A commit result must be a JSON object: " + json);
		}

		final JsonObject aObj = json.getAsJsonObject();
		return new CommitResult(count(aObj, "mAdded", "added"), count(aObj, "mRemoved", "removed"));
	}

	private static long count(final JsonObject theObj, final String theField, final String theAlternative) {
		final JsonElement aValue = theObj.has(theField) ? theObj.get(theField) : theObj.get(theAlternative);
		return aValue == null || aValue.isJsonNull() ? 0L : aValue.getAsLong();
	}
}
