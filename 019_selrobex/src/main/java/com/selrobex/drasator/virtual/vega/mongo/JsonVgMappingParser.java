/*
 * Parses a JSON template mapping into a JsonVgMapping. parseWithRootAsCollectionName wraps the
 * source in braces and calls parse with the root-as-collection mode. In that mode the root must
 * have exactly one key, naming the collection, whose value is the template. Otherwise the whole
 * root object is the template and the collection name is null. JsonTemplateParser turns the
 * template into variable paths.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.virtual.vega.json.JacksonConfig;
import com.selrobex.drasator.virtual.vega.json.JsonTemplateParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonVgMappingParser {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonVgMappingParser.class);
    
    public static JsonVgMapping parseWithRootAsCollectionName(DatasourceMapping mapping) {
        // Wrapping in braces lets the source be a bare key-value pair, e.g. "users": {"name":
        // "?n"} becomes {"users": {"name": "?n"}}; the other mapping parts are carried over
        // unchanged.
        mapping = new DatasourceMapping(mapping.getSourceModel(),
                                        '{' + mapping.getSourceQuery() + '}',
                                        1,
                                        mapping.getProjScans(),
                                        mapping.getBinds(),
                                        mapping.getVarInfo());
        return parse(mapping, true);
    }
    
    public static JsonVgMapping parse(DatasourceMapping mapping, boolean rootIsCollectionName) {

        JsonNode root;
        try {  
            // Only read errors are wrapped as QueryParseException; a root that is not an object
            // fails the precondition with IllegalArgumentException instead.
            root = new ObjectMapper(JacksonConfig.JSON_FACTORY).readTree(mapping.getSourceQuery());
            Preconditions.checkArgument(root.isObject(), "Mapping source must be a JSON object template");
        } catch (IOException ex) {
            throw new QueryParseException("Failed to parse mappings: " + ex.getMessage(), ex);
        }

        String collectionName;
        ObjectNode template;
        if (rootIsCollectionName) {
            // A template such as {"a": {}, "b": {}} is rejected here because it has two root keys.
            Preconditions.checkArgument(root.size() == 1, "JSON template must contain a single key indicating the MongoDB document collection");
            Map.Entry<String, JsonNode> rootPair = root.fields().next();
            collectionName = rootPair.getKey();
            // The value under the collection key is cast to ObjectNode, so it must itself be a
            // JSON object.
            template = (ObjectNode)rootPair.getValue();
        } else {
            collectionName = null;
            template = (ObjectNode)root;
        }

        PlanVarInfo.Builder varInfo = mapping.getVarInfo();
        // Unlike the GraphQL parser, the name-to-id lookup here is the mapping's null-safe
        // variant.
        return new JsonVgMapping(collectionName,
                                 mapping.getProjScansBySubj(),
                                 mapping.getBinds(),
                                 JsonTemplateParser.parse(template, varInfo),
                                 varInfo::getName,
                                 mapping.getNullSafeVarLookup());
    }
}
