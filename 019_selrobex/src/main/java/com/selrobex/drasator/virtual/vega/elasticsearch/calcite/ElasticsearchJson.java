package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The parts of Elasticsearch search responses the adapter reads: the hits and the scroll id.
 */
public final class ElasticsearchJson {

    /**
     * Whole numbers are read as Long (as epoch-millisecond dates are), decimals as Double.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

    private ElasticsearchJson() {
    }

    /**
     * One search response.
     */
    static final class Result {
        private final List<SearchHit> hits;
        private final String scrollId;

        Result(List<SearchHit> hits, String scrollId) {
            this.hits = hits;
            this.scrollId = scrollId;
        }

        /**
         * Reads <code>hits.hits</code> (each hit's <code>_id</code>, <code>_source</code> and <code>fields</code>)
         * and <code>_scroll_id</code> from a search or scroll response.
         */
        static Result of(JsonNode theResponse) {
            final JsonNode aHits = theResponse.path("hits").path("hits");
            final List<SearchHit> aList = new ArrayList<>(aHits.size());
            for (JsonNode aHit : aHits) {
                aList.add(new SearchHit(aHit.path("_id").asText(null), toMap(aHit.get("_source")), toMap(aHit.get("fields"))));
            }
            final JsonNode aScrollId = theResponse.get("_scroll_id");
            return new Result(aList, aScrollId == null || aScrollId.isNull() ? null : aScrollId.asText());
        }

        List<SearchHit> hits() {
            return hits;
        }

        String scrollId() {
            return scrollId;
        }
    }

    /**
     * A document of a search response.
     */
    public static final class SearchHit {
        private final String id;
        private final Map<String, Object> source;
        private final Map<String, Object> fields;

        SearchHit(String id, Map<String, Object> source, Map<String, Object> fields) {
            this.id = Objects.requireNonNull(id, "id");
            this.source = source;
            this.fields = fields;
        }

        public String id() {
            return id;
        }

        public Map<String, Object> source() {
            return source;
        }

        public Map<String, Object> fields() {
            return fields;
        }

        /**
         * The document's source if the response holds it, otherwise its stored/doc-value fields (empty when it has
         * neither, e.g. when only <code>_id</code> was asked for).
         */
        public Map<String, Object> sourceOrFields() {
            if (source != null) {
                return source;
            }
            return fields != null ? fields : Collections.emptyMap();
        }

        @Override
        public String toString() {
            return "SearchHit{" + id + ", " + sourceOrFields() + "}";
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JsonNode theNode) {
        if (theNode == null || !theNode.isObject()) {
            return null;
        }
        final Map<String, Object> aMap = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = theNode.fields(); it.hasNext(); ) {
            final Map.Entry<String, JsonNode> e = it.next();
            aMap.put(e.getKey(), MAPPER.convertValue(e.getValue(), Object.class));
        }
        return aMap;
    }
}
