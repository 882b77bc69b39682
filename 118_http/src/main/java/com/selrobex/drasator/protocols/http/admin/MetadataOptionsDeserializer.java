package com.selrobex.drasator.protocols.http.admin;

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

@Deprecated
public final class MetadataOptionsDeserializer implements JsonDeserializer<MetadataOptions> {

	@Override
	public MetadataOptions deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		Metadata aMetadata = Metadata.create();
		if (json != null && json.isJsonObject()) {
			JsonObject topJSON = json.getAsJsonObject();
			JsonElement aPropVal;
			MetaProperty aMetaProp;
			for (Map.Entry<String, JsonElement> aProp : topJSON.entrySet()) {
				aPropVal = aProp.getValue();
				aMetaProp = getProperty(aProp.getKey());
				if (aMetaProp != null) {
					if (aPropVal.isJsonArray()) {
						// array values are joined with the \u0002 separator before being read
						List<?> aStrValues = Lists.newArrayList(Iterables.transform(aPropVal.getAsJsonArray(),
							                                                           element -> MetadataOptionsDeserializer.this.getStringValue(element)));
						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(Joiner.on('\u0002').join(aStrValues)));
					}
					else if (aPropVal.isJsonObject() && aPropVal.getAsJsonObject().has("value")) {
						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(aPropVal.getAsJsonObject().getAsJsonPrimitive("value").getAsString()));
					}
					else {
						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(getStringValue(aPropVal)));
					}
				}
			}
		}

		return new MetadataOptions(aMetadata);
	}

	private MetaProperty getProperty(final String theKey) {
		MetaProperty aProp = MetaProperties.get(theKey);
		if (aProp == null && theKey.startsWith("dbms.")) {
			aProp = MetaProperties.get(theKey.substring(5));
		}
		return aProp;
	}

	private String getStringValue(final JsonElement theElem) {
		return theElem.isJsonPrimitive() && theElem.getAsJsonPrimitive().isString() 
			       ? theElem.getAsJsonPrimitive().getAsString()
			       : theElem.toString();
	}
}
