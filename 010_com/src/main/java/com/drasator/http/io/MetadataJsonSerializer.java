package com.drasator.http.io;

import com.selrobex.common.base.Numbers;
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
 * JsonSerializer that writes Metadata as JSON properties.
 */
public final class MetadataJsonSerializer implements JsonSerializer<Metadata> {

    @Override
    public JsonElement serialize(final Metadata meta, final Type typeOfSrc, final JsonSerializationContext context) {

        JsonObject json = new JsonObject();
        for (MetaProperty prop : meta) {
            if (meta.get(prop) instanceof Boolean) {
                json.addProperty(prop.getName(), (Boolean) meta.get(prop));
            }
            else if (meta.get(prop) instanceof Number) {
                Number numProp = (Number) meta.get(prop);
                // NaN values are replaced by the property's default
                json.addProperty(prop.getName(), Numbers.isNaN(numProp)?(Number) prop.getDefaultValue():numProp);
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
                        } catch (JsonParseException jpe) {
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
