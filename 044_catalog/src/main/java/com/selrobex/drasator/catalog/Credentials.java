/*
 * Holds one set of credentials as string key/value pairs plus an optional external secret
 * reference, and builds them from JSON. The string overload of fromJson parses text, delegates to
 * the JsonObject overload, and pairs the result with a label. The JsonObject overload records one
 * credential kind, tried in the order username/password, token, clientId/clientSecret, then reads
 * an optional secret object into an ExternalSecret.
 */
package com.selrobex.drasator.catalog;

import com.selrobex.common.base.Pair;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drasator.stark.Values;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Credentials implements Serializable {


    /**
     * JSON keys read by fromJson, and also the map keys under which the matching values are
     * stored.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String TOKEN = "token";
    public static final String CLIENT_ID = "clientId";
    public static final String CLIENT_SECRET = "clientSecret";
    public static final String SECRET = "secret";
    /**
     * Null unless addSecret was called; hasSecret reports whether it is set.
     */
    private ExternalSecret mSecret;

    public Set<String> getKeys() {
        return mValues.keySet();
    }

    public String get(String key) {
        return mValues.get(key);
    }

    /**
     * Returns the value previously stored under the key, or null if there was none; add performs
     * the same write but discards that value.
     */
    public String set(String key, String value) {
        return mValues.put(key,value);
    }

    public void add(String key, String value) { mValues.put(key,value);}

    public void addSecret(ExternalSecret theSecret) {
        mSecret = theSecret;
    }

    public ExternalSecret getSecret() {
        return mSecret;
    }

    public boolean hasSecret() {
        if (mSecret != null) return true;
        return false;
    }

    /**
     * Initialised with each instance, so it is never null; being a HashMap, getKeys has no fixed
     * order.
     */
    private final Map<String, String> mValues = new HashMap<>();

    private static final String LABEL = "label";

    public static Pair<Credentials, String> fromJson(String theJsonString) {

        JsonObject aObj = JsonParser.parseString(theJsonString).getAsJsonObject();
        Credentials creds = fromJson(aObj);
        // A missing label becomes an empty string rather than null, e.g. {"token":"t"} yields a
        // token-only Credentials paired with an empty label.
        String label = (aObj.has(LABEL)) ? aObj.get(LABEL).getAsString() : "";
        return Pair.create(creds, label);
    }

    public static Credentials fromJson(JsonObject theJson) {
        Credentials creds = new Credentials();

        // Branches are checked in order, so JSON holding both username and token keeps only
        // username and password; a missing password or client secret, or none of the three keys,
        // throws IllegalArgumentException.
        if(theJson.has(USERNAME)) {
            creds.add(USERNAME, theJson.get(USERNAME).getAsString());
            if (theJson.has(PASSWORD))
                creds.add(PASSWORD, theJson.get(PASSWORD).getAsString());
            else
                throw new IllegalArgumentException("Password missing in credentials");
        } else if(theJson.has(TOKEN)) {
            creds.add(TOKEN, theJson.get(TOKEN).getAsString());
        } else if(theJson.has(CLIENT_ID)) {
            creds.add(CLIENT_ID, theJson.get(CLIENT_ID).getAsString());

            if (theJson.has(CLIENT_SECRET))
                creds.add(CLIENT_SECRET, theJson.get(CLIENT_SECRET).getAsString());
            else
                throw new IllegalArgumentException("Client secret missing in credentials");
        } else
                throw new IllegalArgumentException("No valid credentials found. Expected username/password, clientId/clientSecret, or token.");

        // Process optional secret object
        if (theJson.has(SECRET)) {
            // A secret object without a manager throws; id and version are optional and stay null
            // in the ExternalSecret when absent.
            JsonObject secretObj = theJson.getAsJsonObject(SECRET);
            if (secretObj.has(ExternalSecret.MANAGER)) {
                 ExternalSecret aSecret = new ExternalSecret(Values.iri(secretObj.get(ExternalSecret.MANAGER).getAsString()));
                if (secretObj.has(ExternalSecret.ID))
                    aSecret.setSecretId(secretObj.get(ExternalSecret.ID).getAsString());
                if (secretObj.has(ExternalSecret.VERSION))
                    aSecret.setVersionId(secretObj.get(ExternalSecret.VERSION).getAsString());
                creds.addSecret(aSecret);
            } else {
                throw new IllegalArgumentException("Secret manager missing in credentials");
            }
        }

        return creds;
    }
}
