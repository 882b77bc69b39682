package com.selrobex.drasator.entityresolution.http.shared;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Utility methods used for parsing requests/responses into JSON  and back.
 *
 */
public class EntityResolutionProtocolsUtil {
    /**
     * Retrieves a JSON data object value as a string, or null if it is absent or JSON null
     */
    public static String getJsonElementAsString(final JsonObject theObject, final String theName) {
        JsonElement aElement = theObject.get(theName);
        // getAsString throws on JSON null, so null is returned instead.
        return aElement != null && !aElement.equals(JsonNull.INSTANCE) ? aElement.getAsString() : null;
    }

    /**
     * Retrieve er options as key-value string
     */
    public static String getOptionsOptions(final JsonObject theOptions) {
        // Empty, never null, when config is absent.
        String erOptions = "";
        if (theOptions.has(EntityResolutionProtocolConstants.OPTION_ER_CONFIG)) {
            Properties properties = new Properties();
            JsonObject aERConfig = theOptions.get(EntityResolutionProtocolConstants.OPTION_ER_CONFIG).getAsJsonObject();
            // Each config value must be a JSON primitive; nested objects make getAsString throw.
            aERConfig.entrySet().forEach(e -> properties.put(e.getKey(), e.getValue().getAsString()));
            StringWriter stringWriter = new StringWriter();
            try {
                // Output begins with comment lines, and its key order is not the JSON order.
                properties.store(stringWriter, "");
            } catch (IOException e) {
                // This should never happen
                throw new AssertionError(e);
            }
            erOptions = stringWriter.toString();
        }
        return erOptions;
    }
}
