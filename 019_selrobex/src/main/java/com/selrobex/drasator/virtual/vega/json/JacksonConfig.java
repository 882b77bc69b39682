/*
 * Shared JSON factory that also accepts C-style and # comments and trailing commas, and closes the
 * input source along with the parser.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

public class JacksonConfig {
    public static final JsonFactory JSON_FACTORY = new JsonFactory()
        .enable(JsonParser.Feature.AUTO_CLOSE_SOURCE)
        .enable(JsonParser.Feature.ALLOW_COMMENTS)
        .enable(JsonParser.Feature.ALLOW_YAML_COMMENTS)
        .enable(JsonParser.Feature.ALLOW_TRAILING_COMMA);
}
