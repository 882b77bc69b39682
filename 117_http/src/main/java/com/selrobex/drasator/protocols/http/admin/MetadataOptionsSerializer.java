package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * 
 * Custom serializer for {@link MetadataOptions} objects.
 * 
 */
public class MetadataOptionsSerializer implements JsonSerializer<MetadataOptions> {

	@Override
	public JsonElement serialize(MetadataOptions src, Type typeOfSrc,
			JsonSerializationContext context) {
		Metadata aMeta = src.getMetadata();
		JsonObject aJson = new JsonObject();
		for (MetaProperty aProp : aMeta) {
			//Serialize booleans numbers as is
			if (aMeta.get(aProp) instanceof Boolean) {
				aJson.addProperty(aProp.getName(), (Boolean) aMeta.get(aProp));
			
			} else if (aMeta.get(aProp) instanceof Number) {
				aJson.addProperty(aProp.getName(), (Number) aMeta.get(aProp));
			
			} else if (aMeta.get(aProp) instanceof Collection) { //Special case for arrays. Use the property's TextIO and split on the \u0002 delimiter.
				String aCollectionSerialized = aProp.getTextIO().write(aMeta.get(aProp));

				JsonArray aJsonArray = new JsonArray();
				String[] anElemsArr = aCollectionSerialized.split(String.valueOf('\u0002'));
				for (String aStr : anElemsArr) {
					if (!Strings.isNullOrEmpty(aStr)) {
						try {
							aJsonArray.add(new JsonParser().parse(aStr));
						} catch (JsonParseException jpe) {
							aJsonArray.add(new JsonPrimitive(aStr));
						}
					}
				}
				aJson.add(aProp.getName(), aJsonArray);
				
			} else {//Serialize strings in a default way.
				aJson.addProperty(aProp.getName(), aProp.getTextIO().write(aMeta.get(aProp)));
			}
		}
		return aJson;
	}
}
