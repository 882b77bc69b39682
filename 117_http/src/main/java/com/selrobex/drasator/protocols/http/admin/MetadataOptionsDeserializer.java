package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 
 * Custom deserializer for the metadata object.
 * 
 */
public final class MetadataOptionsDeserializer implements JsonDeserializer<MetadataOptions> {
	@Override
	public MetadataOptions deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		Metadata aMetadata = Metadata.create();
		if (json != null && json.isJsonObject()) {
			JsonObject topJSON = json.getAsJsonObject();
			for (Map.Entry<String, JsonElement> aProp : topJSON.entrySet()) {
				JsonElement aPropVal = aProp.getValue();
				MetaProperty aMetaProp = MetaProperties.get(aProp.getKey());
				if (aMetaProp == null) {
					throw new IllegalArgumentException("Unrecognized option: " + aProp.getKey());
				} else {
					if (aPropVal.isJsonArray()) {
						Iterable<String> aStrValues = Iterables.transform(aPropVal.getAsJsonArray(), new Function<JsonElement, String>() { 
							@Override
							public String apply(JsonElement input) {
								return getStringValue(input);
							}
						});
						
						// list items are joined with the \u0002 delimiter expected by the property's TextIO
						aMetadata.set(aMetaProp, 
								aMetaProp.getTextIO().read(Joiner.on('\u0002').join(aStrValues)));
					} else {
						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(getStringValue(aPropVal)));
					}	
				}
			}
		}
		return new MetadataOptions(aMetadata);
	}

	private String getStringValue(final JsonElement theElem) {
		String aStrVal;
		if (theElem.isJsonPrimitive() && theElem.getAsJsonPrimitive().isString()) {
			aStrVal = theElem.getAsJsonPrimitive().getAsString();
		} else {
			aStrVal = theElem.toString();
		}
		return aStrVal;
	}
}
