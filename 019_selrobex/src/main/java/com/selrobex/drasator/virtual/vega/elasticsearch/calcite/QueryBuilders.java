/*
 * Builds Elasticsearch query DSL clauses as small objects that stream themselves to a Jackson
 * JsonGenerator when written, rather than building a JSON tree. Factory methods create leaf
 * clauses (term, terms, wildcard, exists, match_all, range) and wrappers (bool, constant_score)
 * that hold other clauses and call their writeJson in turn, so writing the outermost clause writes
 * the whole nested query. Each writeJson emits exactly one complete JSON object, which lets a
 * wrapper place a child after a field name or as an array element. The range and bool builders are
 * mutable and chain by returning themselves; the other clauses are fixed when created.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builders of the Elasticsearch query DSL clauses the predicate analyzer makes; each writes its JSON form.
 */
final class QueryBuilders {

    /**
     * Private, so the class is used only through its static factories; it holds no state of its
     * own.
     */
    private QueryBuilders() {
    }

    /**
     * A query clause.
     */
    abstract static class QueryBuilder {
        /**
         * Must write exactly one complete JSON object at the generator's current position, because
         * constant_score writes a child straight after a field name and bool writes children as
         * array elements.
         */
        abstract void writeJson(JsonGenerator generator) throws IOException;
    }

    /**
     * The value goes through writeObject, so an Iterable passed here would come out as a JSON
     * array.
     */
    static QueryBuilder termQuery(String field, Object value) {
        return new FieldQuery("term", field, value);
    }

    /**
     * Each element of values becomes one array entry, in iteration order; an empty Iterable writes
     * an empty array.
     */
    static QueryBuilder termsQuery(String field, Iterable<?> values) {
        return new FieldQuery("terms", field, values);
    }

    /**
     * The pattern is written as a plain JSON string, with no escaping of wildcard characters.
     */
    static QueryBuilder wildcardQuery(String field, String pattern) {
        return new FieldQuery("wildcard", field, pattern);
    }

    static QueryBuilder existsQuery(String field) {
        return new QueryBuilder() {
            @Override
            void writeJson(JsonGenerator gen) throws IOException {
                // The two closing calls end the inner exists object and then the outer one, giving
                // {"exists": {"field": field}}.
                gen.writeStartObject();
                gen.writeObjectFieldStart("exists");
                gen.writeStringField("field", field);
                gen.writeEndObject();
                gen.writeEndObject();
            }
        };
    }

    static QueryBuilder matchAll() {
        return new QueryBuilder() {
            @Override
            void writeJson(JsonGenerator gen) throws IOException {
                gen.writeStartObject();
                // match_all takes no parameters, so its object is opened and closed empty:
                // {"match_all": {}}.
                gen.writeObjectFieldStart("match_all");
                gen.writeEndObject();
                gen.writeEndObject();
            }
        };
    }

    /**
     * Starts with no bounds and no format; callers add them with gt, gte, lt, lte and format
     * before the clause is written.
     */
    static RangeQueryBuilder rangeQuery(String field) {
        return new RangeQueryBuilder(field);
    }

    static BoolQueryBuilder boolQuery() {
        return new BoolQueryBuilder();
    }

    /**
     * Runs the query as a filter: no scoring, every hit scores the same.
     */
    static QueryBuilder constantScoreQuery(QueryBuilder filter) {
        // The filter is written when this clause is written, not when it is built, so later
        // changes to a mutable filter such as a bool builder still show in the output.
        return new QueryBuilder() {
            @Override
            void writeJson(JsonGenerator gen) throws IOException {
                gen.writeStartObject();
                gen.writeObjectFieldStart("constant_score");
                gen.writeFieldName("filter");
                filter.writeJson(gen);
                gen.writeEndObject();
                gen.writeEndObject();
            }
        };
    }

    /**
     * <code>{"KIND": {"FIELD": VALUE}}</code>
     */
    private static final class FieldQuery extends QueryBuilder {
        private final String kind;
        private final String field;
        private final Object value;

        FieldQuery(String kind, String field, Object value) {
            this.kind = kind;
            this.field = field;
            this.value = value;
        }

        @Override
        void writeJson(JsonGenerator gen) throws IOException {
            gen.writeStartObject();
            gen.writeObjectFieldStart(kind);
            gen.writeFieldName(field);
            writeObject(gen, value);
            gen.writeEndObject();
            gen.writeEndObject();
        }
    }

    /**
     * <code>{"range": {"FIELD": {"gt": .., "lte": .., "format": ..}}}</code>
     */
    static final class RangeQueryBuilder extends QueryBuilder {
        private final String field;
        /**
         * Keyed by bound name, so setting the same bound twice keeps the last value, and insertion
         * order fixes the order of the bounds in the JSON. Example:
         * rangeQuery("age").gte(18).lt(65) writes {"range": {"age": {"gte": 18, "lt": 65}}}.
         */
        private final Map<String, Object> bounds = new LinkedHashMap<>();
        /**
         * Null until format is called; a null format writes no format key.
         */
        private String format;

        private RangeQueryBuilder(String field) {
            this.field = field;
        }

        RangeQueryBuilder gt(Object value) {
            bounds.put("gt", value);
            return this;
        }

        RangeQueryBuilder gte(Object value) {
            bounds.put("gte", value);
            return this;
        }

        RangeQueryBuilder lt(Object value) {
            bounds.put("lt", value);
            return this;
        }

        RangeQueryBuilder lte(Object value) {
            bounds.put("lte", value);
            return this;
        }

        RangeQueryBuilder format(String format) {
            this.format = format;
            return this;
        }

        @Override
        void writeJson(JsonGenerator gen) throws IOException {
            gen.writeStartObject();
            gen.writeObjectFieldStart("range");
            gen.writeObjectFieldStart(field);
            // A range with no bounds and no format still writes {"range": {field: {}}}.
            for (Map.Entry<String, Object> e : bounds.entrySet()) {
                gen.writeFieldName(e.getKey());
                writeObject(gen, e.getValue());
            }
            if (format != null) {
                gen.writeStringField("format", format);
            }
            gen.writeEndObject();
            gen.writeEndObject();
            gen.writeEndObject();
        }
    }

    /**
     * <code>{"bool": {"must": [..], "must_not": [..], "should": [..]}}</code>; a bool query with only
     * <code>should</code> clauses matches a document when one of them does.
     */
    static final class BoolQueryBuilder extends QueryBuilder {
        /**
         * Within each list, clauses keep the order in which they were added.
         */
        private final List<QueryBuilder> must = new ArrayList<>();
        private final List<QueryBuilder> mustNot = new ArrayList<>();
        private final List<QueryBuilder> should = new ArrayList<>();

        BoolQueryBuilder must(QueryBuilder query) {
            must.add(query);
            return this;
        }

        BoolQueryBuilder mustNot(QueryBuilder query) {
            mustNot.add(query);
            return this;
        }

        BoolQueryBuilder should(QueryBuilder query) {
            should.add(query);
            return this;
        }

        @Override
        void writeJson(JsonGenerator gen) throws IOException {
            gen.writeStartObject();
            gen.writeObjectFieldStart("bool");
            // The keys come out in the fixed order must, must_not, should, whatever order the
            // clauses were added in.
            writeClauses(gen, "must", must);
            writeClauses(gen, "must_not", mustNot);
            writeClauses(gen, "should", should);
            gen.writeEndObject();
            gen.writeEndObject();
        }

        private static void writeClauses(JsonGenerator gen, String name, List<QueryBuilder> clauses) throws IOException {
            // An empty list writes no key at all, so a builder with no clauses writes {"bool":
            // {}}.
            if (clauses.isEmpty()) {
                return;
            }
            gen.writeArrayFieldStart(name);
            for (QueryBuilder clause : clauses) {
                clause.writeJson(gen);
            }
            gen.writeEndArray();
        }
    }

    /**
     * Nested Iterables become nested arrays through recursion; for example, a list holding the
     * list [1, 2] and the number 3 writes [[1, 2], 3].
     */
    private static void writeObject(JsonGenerator gen, Object value) throws IOException {
        if (value instanceof Iterable) {
            gen.writeStartArray();
            for (Object v : (Iterable<?>) value) {
                writeObject(gen, v);
            }
            gen.writeEndArray();
        }
        else {
            // strings, numbers, booleans and null
            gen.writeObject(value);
        }
    }
}
