/*
 * Static helpers for the Annex HTTP layer that turn handler output into JSON, pull single values
 * out of multi-valued request parameter maps, and URL-decode strings.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Charsets;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

final class AnnexUtils {

    /**
     * Throwing here also stops instances being made through reflection.
     */
    private AnnexUtils() {
        throw new AssertionError("Not instantiable!");
    }

    /**
     * Invalid JSON from a handler becomes a DrasatorException rather than being passed on as a
     * partial response.
     */
    static JsonElement toJson(final String aJsonStr) throws DrasatorException {
        try {
            JsonParser aParser = new JsonParser();
            return aParser.parse(aJsonStr);
        } catch (JsonSyntaxException e) {
            throw new DrasatorException("Could not create JSON Response.", e);
        }
    }

    /**
     * Only the first value is parsed, and a missing or empty list gives -1. For example, ["5","x"]
     * gives 5, while ["abc"] raises a DrasatorException that quotes the whole list.
     */
    static int toInt(final List<String> theValues) throws DrasatorException {
        String aSingleVal = AnnexUtils.getFirstOrNull(theValues);
        try {
            return aSingleVal == null ? -1 : Integer.parseInt(aSingleVal);
        } catch (Exception e) {
            throw new DrasatorException(String.format("Invalid parameter value: %s", theValues.toString()));
        }
    }

    static <T> T getFirstOrNull(final List<T> theList) {
        if (theList == null || theList.isEmpty()) {
            return null;
        } else {
            return theList.get(0);
        }
    }

    /**
     * Returns null rather than an empty list when the name is absent, and toInt and getFirstOrNull
     * both treat null as missing.
     */
    static List<String> grabParamIfExists(final String theName, final Map<String, List<String>> theParameters) {
        return theParameters.containsKey(theName) ? theParameters.get(theName) : null;
    }

    static String urlDecode(final String theParamName) {
        try {
            // Decodes as UTF-8, so '+' becomes a space; the catch returns the input unchanged.
            return URLDecoder.decode(theParamName, Charsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            return theParamName;
        }
    }
}
