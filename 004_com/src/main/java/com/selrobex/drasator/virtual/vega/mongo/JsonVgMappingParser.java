/*
 * Turns a JSON object template into a JsonVgMapping. The source is wrapped in braces, parsed
 * leniently, and must have exactly one top-level key: the collection name, whose object value is
 * the template. The template is walked depth-first with a stack of path elements. Every leaf must
 * be a "?name" string, and its variable is mapped to a copy of the current path. Arrays may hold
 * at most one element, which describes every array item.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Functional;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a JSON object template of a {@link DatasourceMapping} into a {@link JsonVgMapping}.
 */
public class JsonVgMappingParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonVgMappingParser.class);

    static class JsonTemplateParser {

        private final PlanVarInfo.Builder mVarInfo;

        /**
         * For each key, visit(String, JsonElement) pushes one element and pops it when done, so at
         * a leaf the stack holds the root-to-leaf path.
         */
        private final Stack<JsonVgMapping.PathElement> mCurrPath = new Stack<>();

        /**
         * Variable id to path; a repeated variable keeps the last path seen.
         */
        private final Map<Integer, ImmutableList<JsonVgMapping.PathElement>> mVarToPath = new HashMap<>();

        JsonTemplateParser(PlanVarInfo.Builder varInfo) {
            this.mVarInfo = varInfo;
        }

        void addTerminal(String val) {
            // The error names the dotted path. For example, "city": "x" under "address" fails with
            // "Invalid variable: x at address.city".
            Preconditions.checkArgument(val.startsWith("?"),
                          "Invalid variable: " + val + " at " + mCurrPath.stream()
                                                                         .map(JsonVgMapping.PathElement::getName)
                                                                         .collect(Collectors.joining(".")));
            // "?name" becomes "name"; an unknown name (id -1) is added to the builder.
            String varName = val.substring(1);
            int id = mVarInfo.getVarId(varName);
            mVarToPath.put(id == -1 ? mVarInfo.addVar(varName) : id, ImmutableList.copyOf(mCurrPath));
        }

        public void visit(String key, JsonElement value) {
            // Every branch pushes one element, and the pop at the end balances it; a branch that
            // throws ends the whole parse instead.
            if (value.isJsonPrimitive()) {
                mCurrPath.push(new JsonVgMapping.PathElement(JsonVgMapping.PathElementType.Literal, key));
                addTerminal(value.getAsString());
            }
            else if (value.isJsonObject()) {
                mCurrPath.push(new JsonVgMapping.PathElement(JsonVgMapping.PathElementType.Object, key));
                visit(value.getAsJsonObject());
            }
            else if (value.isJsonArray()) {
                mCurrPath.push(new JsonVgMapping.PathElement(JsonVgMapping.PathElementType.Array, key));
                visit(value.getAsJsonArray());
            } else {
                throw new IllegalArgumentException("Unknown value: " + value);
            }

            mCurrPath.pop();
        }

        /**
         * The caller has already pushed the Array element, and the array's item adds none of its
         * own. So "tags": ["?t"] maps t to [Array(tags)], and "items": [{"sku": "?s"}] maps s to
         * [Array(items), Literal(sku)].
         */
        public void visit(JsonArray node) throws VisitorException {
            final int aNumChildren = node.size();
            Preconditions.checkArgument(aNumChildren <= 1, "JSON arrays in mappings are " +
                    "expected to contain at most one element. Found " + node + " with " + aNumChildren);

            // An empty array contributes no variables.
            if (aNumChildren == 0) {
                return;
            }

            JsonElement el = node.get(0);
            if(el.isJsonObject()) {
                visit(el.getAsJsonObject());
            } else if(el.isJsonPrimitive()) {
                addTerminal(el.getAsString());
            } else {
                throw new IllegalArgumentException("Invalid array mapping: " + el);
            }
        }

        public void visit(JsonObject node) {
            // Each key/value entry is handed to visit(String, JsonElement).
            node.entrySet().forEach(Functional.mapEntryBiConsumer(this::visit));
        }

    }

    public static JsonVgMapping parse(DatasourceMapping mapping) {
        JsonObject root;

        // The added braces let the source be written as users: { name: "?n" } without outer
        // braces. Lenient mode also accepts unquoted keys such as these.
        try (JsonReader reader = new JsonReader(new StringReader("{ " + mapping.getSourceQuery() + " }"))) {
            reader.setLenient(true);
            JsonElement json = new JsonParser().parse(reader);
            Preconditions.checkArgument(json.isJsonObject(), "Mapping source must be a JSON object template");
            root = json.getAsJsonObject();
        }
        catch (IOException ex) {
            // Read failures are reported as QueryParseException; malformed content fails inside
            // the parser.
            throw new QueryParseException("Failed to parse mappings", ex);
        }

        // With one key, getFirst never returns its null default.
        Preconditions.checkArgument(root.entrySet()
                                .size() == 1, "JSON template must contain a single key indicating the MongoDB document collection");
        Map.Entry<String, JsonElement> rootPair = Iterables.getFirst(root.entrySet(),
                                                                     null);
        String collectionName = rootPair.getKey();
        // Gson's getAsJsonObject throws IllegalStateException when the collection's value is not
        // an object.
        JsonObject template = rootPair.getValue().getAsJsonObject();
        PlanVarInfo.Builder varInfo = mapping.getVarInfo();
        JsonTemplateParser jsonTemplateParser = new JsonTemplateParser(varInfo);
        jsonTemplateParser.visit(template);
        return new JsonVgMapping(collectionName,
                                 mapping.getProjScans(),
                                 mapping.getBinds(),
                                 jsonTemplateParser.mVarToPath,
                                 varInfo::getName,
                                 varInfo::getVarId);
    }
}
