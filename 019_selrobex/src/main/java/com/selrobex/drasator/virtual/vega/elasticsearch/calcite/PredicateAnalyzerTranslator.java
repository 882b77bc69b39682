/*
 * Turns a Calcite filter condition into an Elasticsearch search body. translateMatch runs a
 * PredicateAnalyzer over the condition with the field names and field types; the public
 * constructor supplies an empty type map. The resulting query is wrapped in a constant-score
 * query, serialized with a new Jackson generator, and placed under a top-level "query" key.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rex.RexNode;

public class PredicateAnalyzerTranslator {

    private final List<String> fieldNames;
    private final Map<String, String> fieldsTypes;

    public PredicateAnalyzerTranslator(List<String> fieldNames) {
        // The public constructor passes no field types; only package code can supply them through
        // the two-argument constructor.
        this(fieldNames, Collections.<String, String>emptyMap());
    }

    PredicateAnalyzerTranslator(List<String> fieldNames, Map<String, String> fieldsTypes) {
        this.fieldNames = fieldNames;
        this.fieldsTypes = fieldsTypes;
    }
    public String translateMatch(RexNode condition) throws UnsupportedTranslation {
        try {
            StringWriter writer = new StringWriter();
            JsonGenerator gen = new ObjectMapper().getFactory().createGenerator(writer);
            PredicateAnalyzer analyzer = new PredicateAnalyzer(fieldNames, fieldsTypes);

            // Constant score gives every matching document the same score, so the condition acts
            // as a filter. Only IOException is caught, so the declared UnsupportedTranslation
            // passes to the caller unchanged.
            QueryBuilders.constantScoreQuery(analyzer.analyze(condition)).writeJson(gen);
            // Flushing before reading the writer makes sure buffered JSON is not left out of the
            // returned string.
            gen.flush();
            gen.close();
            return "{\"query\" : " + writer.toString() + "}";

        } catch (IOException e) {
            // Generation writes only to memory, but the checked IOException is still declared, so
            // it is wrapped unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
