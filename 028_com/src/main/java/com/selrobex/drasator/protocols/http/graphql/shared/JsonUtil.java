package com.selrobex.drasator.protocols.http.graphql.shared;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Collection of helper methods to work with JSON payloads.
 *
 */
public final class JsonUtil {

    /**
     * Serialize a Java Map into a JSON string.
     *
     * @param theMap Java Map to serialize
     * @return JSON string representation of the provided Java Map
     */
    public static String toJson(final Map<String, Object> theMap) {
        try {
            // The output is indented across multiple lines, not compact.
            return new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(theMap);
        }
        catch (final JsonProcessingException e) {
            // Wrapped unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * De-serialize a JSON string into a Java Map.
     *
     * @param theJson JSON string to deserialize
     * @return A Java Map representation of the provided JSON string
     */
    public static Map<String, Object> fromJson(final String theJson) {
        // Null or whitespace-only input returns an immutable empty map instead of failing to
        // parse, so callers must not add to the result.
        if ((theJson == null) || (theJson.trim().length() == 0)) {
            return Collections.emptyMap();
        }

        try {
            final ObjectMapper mapper = new ObjectMapper();
            // A top-level JSON array or scalar cannot map to Map and fails here.
            return mapper.readValue(theJson, Map.class);
        }
        catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }
}
