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
 * JsonSerializer that writes the metadata of {@link MetadataOptions} as JSON properties.
 *
 * @deprecated
 */
@Deprecated
public class MetadataOptionsSerializer implements JsonSerializer<MetadataOptions> {

    @Override
    public JsonElement serialize(MetadataOptions src, Type typeOfSrc, JsonSerializationContext context) {
        Metadata meta = src.getMetadata();
        JsonObject json = new JsonObject();
        for (MetaProperty prop : meta) {
            if (meta.get(prop) instanceof Boolean) {
                json.addProperty(prop.getName(), (Boolean) meta.get(prop));
            }
            else if (meta.get(prop) instanceof Number) {
                json.addProperty(prop.getName(), (Number) meta.get(prop));
            }
            else if (meta.get(prop) instanceof Collection) {
                String collectionSerialized = prop.getTextIO().write(meta.get(prop));
                JsonArray jsonArray = new JsonArray();
                // the serialized collection elements are joined by a control-character separator
                String[] elements = collectionSerialized.split(String.valueOf('\u0002'));
                for (String str : elements) {
                    if (!Strings.isNullOrEmpty(str)) {
                        try {
                            jsonArray.add(JsonParser.parseString(str));
                        }
                        catch (JsonParseException jpe) {
                            jsonArray.add(new JsonPrimitive(str));
                        }
                    }
                }
                json.add(prop.getName(), jsonArray);
            }
            else {
                json.addProperty(prop.getName(), prop.getTextIO().write(meta.get(prop)));
            }
        }
        return json;
    }
}
