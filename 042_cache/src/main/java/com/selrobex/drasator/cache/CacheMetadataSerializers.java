/*
 * Converts cache targets, cached graphs, cached queries and dataset status records to and from
 * Gson JSON objects with fixed key names. The graph and query converters nest a target object
 * under "target" and reuse the target converters, so the target layout is shared. Each reader
 * expects the keys its matching writer produces. Graph and query names are written as lexical
 * strings with Value.lex and turned back into IRIs with Values.iri.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.function.Function;

/**
 * Helper class for converting CacheTarget and CachedDataset classes to and from
 * JSON objects.
 */
public class CacheMetadataSerializers {

    /**
     * Returns ifNull when element is null and otherwise f applied to it. Used to write JsonNull
     * for an absent refresh script, because new JsonPrimitive cannot be given null.
     */
    private static <T,R> R coalesce(T element, R ifNull, Function<T,R> f) {
        if ( element == null ) {
            return ifNull;
        } else {
            return f.apply(element);
        }
    }

    /**
     * Turns a stored JsonNull back into a Java null so that an absent refresh script survives a
     * round trip. If the key is missing entirely, get returns null and this call throws
     * NullPointerException.
     */
    private static String jsonStringOrNull(JsonElement element) {
        if ( element.isJsonNull() ) {
            return null;
        }

        return element.getAsString();
    }

    /**
     * The one-argument form masks the password with a fixed string.
     */
    static public JsonObject cacheTargetToJson(CacheTarget ct) {
        return cacheTargetToJson(ct, true);
    }

    /**
     * Only a false flag writes the real password. The port is stored as a JSON number.
     */
    static public JsonObject cacheTargetToJson(CacheTarget ct, boolean obfuscatePassword) {
        String password;
        if ( obfuscatePassword ) {
            password = "********";
        } else {
            password = ct.getPassword();
        }

        final JsonObject obj = new JsonObject();
        obj.add("name", new JsonPrimitive(ct.getName()));
        obj.add("hostname", new JsonPrimitive(ct.getHostname()));
        obj.add("port", new JsonPrimitive(ct.getPort()));
        obj.add("username", new JsonPrimitive(ct.getUsername()));
        obj.add("password", new JsonPrimitive(password));
        return obj;
    }

    /**
     * Reads all five keys, so any missing key makes getAsString throw. The password is taken as
     * stored, which is the mask string if the target was written in masked form.
     */
    static public CacheTarget cacheTargetFromJson(JsonElement el) {
        final JsonObject o = el.getAsJsonObject();
        return new CacheTarget(o.get("name").getAsString(),
                               o.get("hostname").getAsString(),
                               o.get("port").getAsInt(),
                               o.get("username").getAsString(),
                               o.get("password").getAsString()) {};
    }

    static public JsonObject cachedGraphToJson(CachedGraph cg) {
        final JsonObject obj = new JsonObject();
        obj.add("name", new JsonPrimitive(Value.lex(cg.getName())));
        obj.add("database", new JsonPrimitive(cg.getDatabase()));
        // Always writes the refreshScript key, holding JsonNull when there is no script, so the
        // reader's jsonStringOrNull finds it.
        obj.add("refreshScript", coalesce(cg.getRefreshScript(),
                                          JsonNull.INSTANCE,
                                          JsonPrimitive::new));
        // The nested target uses the masked default, so a graph read back from this JSON carries
        // the mask string as its password.
        obj.add("target", cacheTargetToJson(cg.getTarget()));
        obj.add("graph", new JsonPrimitive(Value.lex(cg.getGraphName())));
        return obj;
    }

    static public CachedGraph cachedGraphFromJson(JsonElement el) {
        final JsonObject o = el.getAsJsonObject();
        // The name and graph keys hold the lexical forms written by Value.lex, and Values.iri
        // parses them back into IRIs.
        return new CachedGraph(Values.iri(o.get("name").getAsString()),
                               o.get("database").getAsString(),
                               CacheMetadataSerializers.jsonStringOrNull(o.get("refreshScript")),
                               CacheMetadataSerializers.cacheTargetFromJson(o.get("target")),
                               Values.iri(o.get("graph").getAsString())) {};
    }

    static public JsonObject cachedQueryToJson(CachedQuery cq) {
        final JsonObject obj = new JsonObject();
        obj.add("name", new JsonPrimitive(Value.lex(cq.getName())));
        obj.add("database", new JsonPrimitive(cq.getDatabase()));
        // Same null handling for the refresh script as in cachedGraphToJson.
        obj.add("refreshScript", coalesce(cq.getRefreshScript(),
                JsonNull.INSTANCE,
                JsonPrimitive::new));
        // Also uses the masked target form.
        obj.add("target", cacheTargetToJson(cq.getTarget()));
        obj.add("query", new JsonPrimitive(cq.getQuery()));
        return obj;
    }

    static public CachedQuery cachedQueryFromJson(JsonElement el) {
        final JsonObject o = el.getAsJsonObject();
        return new CachedQuery(Values.iri(o.get("name").getAsString()),
                               o.get("database").getAsString(),
                               CacheMetadataSerializers.jsonStringOrNull(o.get("refreshScript")),
                               CacheMetadataSerializers.cacheTargetFromJson(o.get("target")),
                               o.get("query").getAsString()) {};
    }

    static public JsonObject cachedDatasetStatusToJson(CachedDatasetStatus status) {
        final JsonObject obj = new JsonObject();
        // The name is written with toString rather than Value.lex, and the reader parses it with
        // Values.iri.
        obj.add("name", new JsonPrimitive(status.getName().toString()));
        obj.add("type", new JsonPrimitive(status.getType()));
        obj.add("target", new JsonPrimitive(status.getTargetName()));
        obj.add("size", new JsonPrimitive(status.getSize()));
        // The last refresh time is stored as an XML Schema date-time string, which the reader
        // passes to the datatype factory.
        obj.add("lastRefresh", new JsonPrimitive(status.getLastRefreshed().toXMLFormat()));
        return obj;
    }

    static public CachedDatasetStatus cachedDatasetStatusFromJson(JsonElement el) {
        final JsonObject o = el.getAsJsonObject();
        return new CachedDatasetStatus(Values.iri(o.get("name").getAsString()),
                                       o.get("type").getAsString(),
                                       o.get("target").getAsString(),
                                       o.get("size").getAsLong(),
                                       Values.DATATYPE_FACTORY.newXMLGregorianCalendar(o.get("lastRefresh").getAsString()));
    }

}
