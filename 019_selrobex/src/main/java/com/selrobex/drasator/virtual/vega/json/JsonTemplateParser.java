/*
 * Walks a JSON mapping template recursively and records, for each variable, the path of elements
 * leading to it from the root, registering each variable name with the given var-info builder to
 * get its id. A stack holds the path to the node being visited: each step pushes an element before
 * descending and pops it afterwards. Object keys that are variables record a KEY path and their
 * contents continue under a wildcard, and arrays may hold at most one element. parse drives the
 * walk from the root object and returns the id-to-path map.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Functional;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descends into the JsonNodes in a Json template. Extracts the paths to each variable.
 */
public class JsonTemplateParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonTemplateParser.class);


    private static class Visitor {
        // State
        private final PlanVarInfo.Builder mVarInfo;
        /**
         * Stays balanced only on normal return; an exception part-way through leaves extra
         * elements on it.
         */
        private final Stack<PathElement> mCurrPath = new Stack<>();
        // Object results
        private final Map<Integer, ImmutableList<PathElement>> mVarToPath = new HashMap<>();

        Visitor(PlanVarInfo.Builder varInfo) {
            mVarInfo = varInfo;
        }

        /**
         * Strips the leading "?" and returns the builder's id for the name, adding it if new; any
         * other string fails the check, so every leaf value in the template must be a variable.
         */
        int getOrAddVar(String val) {
            Preconditions.checkArgument(val.startsWith("?"),
                                        "Invalid variable: " + val + " at " + String.join("."));
            String varName = val.substring(1); // Chop off the ?
            return mVarInfo.getOrAddIfMissing(varName);
        }

        void addTerminal(String val) {
            // Copies the stack so that later pushes and pops leave the stored path unchanged; a
            // variable that appears twice keeps only its last path.
            mVarToPath.put(this.getOrAddVar(val), ImmutableList.copyOf(mCurrPath));
        }

        public void visit(String key, JsonNode value) {
            if (value.isValueNode()) {
                // Example at the root: {"?k": "?v"} maps ?k to [KEY] and ?v to [WILDCARD,
                // ARRAY_ELEMENT_LITERAL], while {"name": "?v"} maps ?v to [Literal name].
                if (key.startsWith("?")) {
                    // Key variable!
                    mCurrPath.push(PathElement.KEY);
                    mVarToPath.put(this.getOrAddVar(key), ImmutableList.copyOf(mCurrPath));
                    mCurrPath.pop();
                    // Now can treat like array literal
                    mCurrPath.push(PathElement.WILDCARD);
                    mCurrPath.push(PathElement.ARRAY_ELEMENT_LITERAL);
                } else {
                    // Literal
                    mCurrPath.push(new PathElement(PathElement.Type.Literal, key));
                }
                this.addTerminal(value.asText());
                // A key variable pushed two elements, so one is popped here and the wildcard is
                // popped below.
                if (key.startsWith("?")) {
                    mCurrPath.pop();
                }
            } else if (value.isObject()) {
                if (key.startsWith("?")) {
                    // Key variable!
                    mCurrPath.push(PathElement.KEY);
                    mVarToPath.put(this.getOrAddVar(key), ImmutableList.copyOf(mCurrPath));
                    mCurrPath.pop();
                    // Now can treat like array literal
                    mCurrPath.push(PathElement.WILDCARD);
                } else {
                    mCurrPath.push(new PathElement(PathElement.Type.Object, key));
                }
                this.visit((ObjectNode) value);
            } else if (value.isArray()) {
                if (key.startsWith("?")) {
                    // Key variable!
                    mCurrPath.push(PathElement.KEY);
                    mVarToPath.put(this.getOrAddVar(key), ImmutableList.copyOf(mCurrPath));
                    mCurrPath.pop();
                    // Now can treat like array literal
                    mCurrPath.push(PathElement.WILDCARD);
                } else {
                    mCurrPath.push(new PathElement(PathElement.Type.Array, key));
                }
                this.visit((ArrayNode) value);
            } else {
                throw new IllegalArgumentException("Unknown value: " + value);
            }
            // Pops the element this call pushed for its key, keeping the stack as it was on entry.
            mCurrPath.pop();
        }

        public void visit(ArrayNode node) throws VisitorException {
            int numChildren = node.size();
            // With at most one element, the single child describes the shape of every element of
            // the array.
            Preconditions.checkArgument(numChildren <= 1,
                                        "JSON arrays in mappings are expected to contain at most one element. Found "
                                                + node + " with " + numChildren);
            // get(0) returns null when the array is empty.
            JsonNode el = node.get(0);
            if (el == null) {
                // An empty array maps no variables
                return;
            }
            if (el.isObject()) {
                mCurrPath.push(PathElement.ARRAY_ELEMENT_OBJECT);
                this.visit((ObjectNode) el);
                mCurrPath.pop();
            } else if (el.isValueNode()) {
                mCurrPath.push(PathElement.ARRAY_ELEMENT_LITERAL);
                this.addTerminal(el.textValue());
                mCurrPath.pop();
            } else {
                throw new IllegalArgumentException("Invalid array mapping: " + el);
            }
        }

        public void visit(ObjectNode node) {
            // Should not throw, otherwise we've already messed up the stack
            node.fields().forEachRemaining(Functional.mapEntryBiConsumer(this::visit));
        }
    }

    /**
     * Returns the visitor's map itself, and the builder passed in gains any variables it did not
     * yet hold.
     */
    public static Map<Integer, ImmutableList<PathElement>> parse(ObjectNode template, PlanVarInfo.Builder varInfo) {
        Visitor visitor = new Visitor(varInfo);
        visitor.visit(template);
        return visitor.mVarToPath;
    }
}
