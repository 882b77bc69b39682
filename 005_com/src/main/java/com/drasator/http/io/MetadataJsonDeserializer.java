/*
 * Turns a JSON object into a Metadata instance for Gson, which JSON registers it with. Each
 * top-level key is looked up as a MetaProperty, with a "dbms." prefix stripped as a fallback, and
 * unknown keys are skipped. Each value is reduced to one string (array elements joined, objects
 * read from their "value" member) and parsed by the property's own text reader before being
 * stored.
 */
package com.drasator.http.io;

import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public final class MetadataJsonDeserializer implements JsonDeserializer<Metadata> {
	@Override
	public Metadata deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {

		final Metadata aMetadata = Metadata.create();

		// A null or non-object input yields an empty Metadata instead of an exception.
		if (json != null && json.isJsonObject()) {
			JsonObject topJSON = json.getAsJsonObject();
			for (Map.Entry<String, JsonElement> aProp : topJSON.entrySet()) {
				JsonElement aPropVal = aProp.getValue();
				MetaProperty aMetaProp = getProperty(aProp.getKey());
				if (aMetaProp != null) {
					if (aPropVal.isJsonArray()) {
						List<?> aStrValues = Lists.newArrayList(Iterables.transform(aPropVal.getAsJsonArray(), aElem -> getStringValue(aElem)));
						// Array elements become one string joined by the \2 control character, so
						// ["a",1] reaches read() as a, then \2, then 1.
						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(Joiner.on('\2').join(aStrValues)));
					}
                    else if (aPropVal.isJsonObject() && aPropVal.getAsJsonObject().has("value")) {
						// object values carry the actual value under the "value" key
						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(aPropVal.getAsJsonObject().getAsJsonPrimitive("value").getAsString()));
					}
					else {
						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(getStringValue(aPropVal)));
					}
				}

			}
		}

		return aMetadata;
	}

	private MetaProperty getProperty(String theKey) {
		MetaProperty aProp = MetaProperties.get(theKey);
		if (aProp == null) {
			// Fallback only: "dbms.query.timeout" is looked up as "query.timeout", with
			// substring(5) dropping the five prefix characters.
			if (theKey.startsWith("dbms.")) {
				aProp = MetaProperties.get(theKey.substring(5));
			}
		}
		return aProp;
	}

	private String getStringValue(JsonElement theElem) {
		return theElem.isJsonPrimitive() && theElem.getAsJsonPrimitive().isString()
		                                                   ? theElem.getAsJsonPrimitive().getAsString()
		                                                   : theElem.toString();
	}
}
