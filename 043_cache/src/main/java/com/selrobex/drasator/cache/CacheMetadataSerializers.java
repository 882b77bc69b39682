/*
 * Converts cache configuration objects (targets, cached graphs and dataset statuses) to and from
 * Gson JSON objects with fixed key names. Each toJson method writes the keys that its matching
 * fromJson method reads back. Cached graphs nest a full target object under "target". Nullable
 * graph fields are written as JSON null and read back as Java null, while dataset timestamps
 * travel as XML date-time text.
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

public class CacheMetadataSerializers {

    /**
     * Lets nullable getters feed JsonObject.add: a null element yields ifNull without calling f,
     * so JsonPrimitive::new is never handed null.
     */
    private static <T, R> R coalesce(T element, R ifNull, Function<T, R> f) {
        if (element == null) {
            return ifNull;
        }
        return f.apply(element);
    }

    /**
     * The key must be present. Gson returns null for an absent key, and this method then fails,
     * whereas an explicit JSON null gives back Java null.
     */
    private static String jsonStringOrNull(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * Masks the password by default, so JSON from this overload, read back by cacheTargetFromJson,
     * carries the mask string as the password.
     */
    public static JsonObject cacheTargetToJson(CacheTarget ct) {
        return cacheTargetToJson(ct, true);
    }
    public static JsonObject cacheTargetToJson(CacheTarget ct, boolean obfuscatePassword) {
        String password = obfuscatePassword ? "********" : ct.getPassword();
        JsonObject obj = new JsonObject();
        obj.add("name", new JsonPrimitive(ct.getName()));
        obj.add("hostname", new JsonPrimitive(ct.getHostname()));
        obj.add("port", new JsonPrimitive(ct.getPort()));
        obj.add("username", new JsonPrimitive(ct.getUsername()));
        obj.add("password", new JsonPrimitive(password));
        return obj;
    }

    /**
     * Every key is required and read with getAs calls; the trailing braces build an anonymous
     * subclass of CacheTarget.
     */
    public static CacheTarget cacheTargetFromJson(JsonElement el) {
        JsonObject o = el.getAsJsonObject();
        return new CacheTarget(
                o.get("name").getAsString(),
                o.get("hostname").getAsString(),
                o.get("port").getAsInt(),
                o.get("username").getAsString(),
                o.get("password").getAsString()) {};
    }

    public static JsonObject cachedGraphToJson(CachedGraph cg) {
        JsonObject obj = new JsonObject();
        obj.add("name", new JsonPrimitive(Value.lex(cg.getName())));
        obj.add("database", new JsonPrimitive(cg.getDatabase()));
        obj.add("refreshScript", coalesce(cg.getRefreshScript(), JsonNull.INSTANCE, JsonPrimitive::new));
        // The nested target goes through the masking overload, so a graph read back with
        // cachedGraphFromJson holds the mask in place of the real password.
        obj.add("target", cacheTargetToJson(cg.getTarget()));
        obj.add("graph", new JsonPrimitive(Value.lex(cg.getGraphName())));
        obj.add("computeSource", coalesce(cg.getExternalComputeSourceName(), JsonNull.INSTANCE, JsonPrimitive::new));
        obj.add("partitionColumn", coalesce(cg.getExternalComputeJDBCSourcePartitionColumn(), JsonNull.INSTANCE, JsonPrimitive::new));
        return obj;
    }

    public static CachedGraph cachedGraphFromJson(JsonElement el) {
        JsonObject o = el.getAsJsonObject();
        return new CachedGraph(
                Values.iri(o.get("name").getAsString()),
                o.get("database").getAsString(),
                jsonStringOrNull(o.get("refreshScript")),
                cacheTargetFromJson(o.get("target")),
                Values.iri(o.get("graph").getAsString()),
                jsonStringOrNull(o.get("computeSource")),
                jsonStringOrNull(o.get("partitionColumn"))
                ) {};
    }

    public static JsonObject cachedDatasetStatusToJson(CachedDatasetStatus status) {
        JsonObject obj = new JsonObject();
        obj.add("name", new JsonPrimitive(status.getName().toString()));
        obj.add("target", new JsonPrimitive(status.getTargetName()));
        obj.add("size", new JsonPrimitive(status.getSize()));
        // toXMLFormat writes the lexical XML date-time text that newXMLGregorianCalendar parses
        // again in cachedDatasetStatusFromJson.
        obj.add("lastRefresh", new JsonPrimitive(status.getLastRefreshed().toXMLFormat()));
        return obj;
    }

    public static CachedDatasetStatus cachedDatasetStatusFromJson(JsonElement el) {
        JsonObject o = el.getAsJsonObject();
        return new CachedDatasetStatus(
                Values.iri(o.get("name").getAsString()),
                o.get("target").getAsString(),
                o.get("size").getAsLong(),
                Values.DATATYPE_FACTORY.newXMLGregorianCalendar(o.get("lastRefresh").getAsString()));
    }

}
