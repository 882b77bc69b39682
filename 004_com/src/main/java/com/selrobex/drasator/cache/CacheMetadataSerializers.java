/*
 * Converts cache settings and cache status records to and from Gson JSON trees. Each type has a
 * ToJson and FromJson pair, and both sides of a pair must use the same key names. Graphs and
 * queries nest their target as a full object built by the CacheTarget pair. IRIs are written as
 * strings and rebuilt with Values.iri when read.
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
    // Returns ifNull for a null element, otherwise applies f to it
    private static <T, R> R coalesce(T element, R ifNull, Function<T, R> f) {
        if (element == null) {
            return ifNull;
        }
        return f.apply(element);
    }

    /**
     * The element must not be null. If the key is absent, o.get returns null and this call throws.
     * Only an explicit JSON null maps to null, which is what coalesce writes for a missing refresh
     * script.
     */
    private static String jsonStringOrNull(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }

        return element.getAsString();
    }

    public static JsonObject cacheTargetToJson(CacheTarget ct) {
        JsonObject obj = new JsonObject();
        obj.add("name", new JsonPrimitive(ct.getName()));
        obj.add("hostname", new JsonPrimitive(ct.getHostname()));
        obj.add("port", new JsonPrimitive(ct.getPort()));
        obj.add("username", new JsonPrimitive(ct.getUsername()));
        obj.add("password", new JsonPrimitive(ct.getPassword()));

        return obj;
    }

    /**
     * Every key must be present. A missing one makes get return null, and the chained getAs call
     * then throws a NullPointerException.
     */
    public static CacheTarget cacheTargetFromJson(JsonElement el) {
        JsonObject o = el.getAsJsonObject();
        return new CacheTarget(
            o.get("name").getAsString(),
            o.get("hostname").getAsString(),
            o.get("port").getAsInt(),
            o.get("username").getAsString(),
            o.get("password").getAsString()
        ) {};
    }

    public static JsonObject cachedGraphToJson(CachedGraph cg) {
        JsonObject obj = new JsonObject();
        // The name is stored as its lexical string so that cachedGraphFromJson can turn it back
        // into an IRI with Values.iri.
        obj.add("name", new JsonPrimitive(Value.lex(cg.getName())));
        obj.add("database", new JsonPrimitive(cg.getDatabase()));
        // A null refresh script is written as an explicit JSON null rather than left out. This
        // keeps the key present for jsonStringOrNull when the object is read back.
        obj.add("refreshScript", coalesce(cg.getRefreshScript(), JsonNull.INSTANCE, JsonPrimitive::new));
        obj.add("target", cacheTargetToJson(cg.getTarget()));
        obj.add("graph", new JsonPrimitive(Value.lex(cg.getGraphName())));

        return obj;
    }

    public static CachedGraph cachedGraphFromJson(JsonElement el) {
        JsonObject o = el.getAsJsonObject();
        return new CachedGraph(
            Values.iri(o.get("name").getAsString()),
            o.get("database").getAsString(),
            jsonStringOrNull(o.get("refreshScript")),
            cacheTargetFromJson(o.get("target")),
            Values.iri(o.get("graph").getAsString())
        ) {};
    }

    public static JsonObject cachedQueryToJson(CachedQuery cq) {
        JsonObject obj = new JsonObject();
        obj.add("name", new JsonPrimitive(Value.lex(cq.getName())));
        obj.add("database", new JsonPrimitive(cq.getDatabase()));
        obj.add("refreshScript", coalesce(cq.getRefreshScript(), JsonNull.INSTANCE, JsonPrimitive::new));
        obj.add("target", cacheTargetToJson(cq.getTarget()));
        obj.add("query", new JsonPrimitive(cq.getQuery()));

        return obj;
    }

    /**
     * This mirrors cachedGraphFromJson, except that the last field is the raw query text rather
     * than a graph IRI.
     */
    public static CachedQuery cachedQueryFromJson(JsonElement el) {
        JsonObject o = el.getAsJsonObject();
        return new CachedQuery(
            Values.iri(o.get("name").getAsString()),
            o.get("database").getAsString(),
            jsonStringOrNull(o.get("refreshScript")),
            cacheTargetFromJson(o.get("target")),
            o.get("query").getAsString()
        ) {};
    }

    public static JsonObject cachedDatasetStatusToJson(CachedDatasetStatus status) {
        JsonObject obj = new JsonObject();
        // The name is written with toString, and cachedDatasetStatusFromJson still parses it with
        // Values.iri.
        obj.add("name", new JsonPrimitive(status.getName().toString()));
        obj.add("type", new JsonPrimitive(status.getType()));
        obj.add("target", new JsonPrimitive(status.getTargetName()));
        obj.add("size", new JsonPrimitive(status.getSize()));
        // The timestamp is stored in XML Schema lexical form by toXMLFormat, which
        // DATATYPE_FACTORY.newXMLGregorianCalendar parses back on read.
        obj.add("lastRefresh", new JsonPrimitive(status.getLastRefreshed().toXMLFormat()));

        return obj;
    }

    public static CachedDatasetStatus cachedDatasetStatusFromJson(JsonElement el) {
        JsonObject o = el.getAsJsonObject();
        return new CachedDatasetStatus(
            Values.iri(o.get("name").getAsString()),
            o.get("type").getAsString(),
            o.get("target").getAsString(),
            o.get("size").getAsLong(),
            Values.DATATYPE_FACTORY.newXMLGregorianCalendar(o.get("lastRefresh").getAsString())
        );
    }
}
