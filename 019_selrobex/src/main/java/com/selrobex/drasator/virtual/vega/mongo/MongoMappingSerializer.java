/*
 * Renders a triples map over an UnwoundRel as a mapping whose source query is a JSON skeleton. The
 * skeleton maps the collection name to nested objects and arrays, with each projected path ending
 * in a "?var" placeholder. The constructor builds the template once and registers every projected
 * variable name. getSourceQuery pretty-prints it without its outer braces. The static serialize
 * prints sorted prefix lines, then each triples map in an order set by its unwound arrays and
 * subject map text, separated by a ";" line.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.selrobex.drasator.virtual.vega.mapping.DatasourceMappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drasator.stark.Namespaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serializes MongoDB triples maps into mappings with a JSON source query.
 */
public class MongoMappingSerializer extends DatasourceMappingSerializer {

    /**
     * With DOTALL, group 1 is everything between the leading "{\n" and the trailing "\n}" of the
     * pretty-printed template, so "{\n  \"c\": {}\n}" becomes "  \"c\": {}".
     */
    private static final Pattern STRIP_OUTER_JSON_BRACKETS = Pattern.compile("(?s)^\\{\\n(.*)\\n\\}$");

    /**
     * The query template.
     */
    private final JsonObject mJsonTemplate = new JsonObject();

    public MongoMappingSerializer(final TriplesMap theTm,
                                  final Namespaces theNamespaces) {
        super(theTm, theNamespaces);
        buildJsonTemplate();
    }

    @Override
    protected String getInputFieldRefVarName(FieldRef fieldRef) {
        // Variable names come from the second element of the projection pair at the field index;
        // only input 0 exists because the source is a single scan.
        Preconditions.checkArgument(fieldRef.getInput() == 0, "MongoDB does not support joins.");
        return ((UnwoundRel) mTriplesMap.getQuery().getRelNode()).getProjection().get(fieldRef.getField()).second;
    }

    @Override
    protected DatasourceMapping.Model getModel() {
        return DatasourceMapping.Model.JSON;
    }

    @Override
    protected String getSourceQuery() {
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(mJsonTemplate);
        return STRIP_OUTER_JSON_BRACKETS.matcher(json).replaceAll("$1");
    }

    /**
     * Paths are sorted first, so the output is stable and the first path that creates an array
     * decides whether it holds a literal or an object.
     */
    private void buildJsonTemplate() {
        UnwoundRel source = (UnwoundRel) mTriplesMap.getQuery().getRelNode();
        JsonObject bindings = new JsonObject();
        mJsonTemplate.add(source.getCollectionName(), bindings);
        source.getProjection().stream()
            .sorted(Pair.comparator())
            .forEach(p -> {
                addPathBindings(bindings, p.first.getPath(), p.second);
                mVarNames.addVar(p.second);
            });
    }

    /**
     * Walks the path one element at a time, creating or reusing containers. [Object "a", Literal
     * "b"] with var x gives {"a":{"b":"?x"}}. An array whose next element is the array-element
     * literal becomes ["?x"] and the walk stops there.
     */
    @SuppressWarnings("IfCanBeSwitch")
    static void addPathBindings(JsonObject object, List<PathElement> path, String varName) {
        // add trivial root
        if (path.isEmpty()) {
            return;
        }

        PathElement pathElement = path.get(0);
        String key = pathElement.getName();
        // The last path element must be a Literal; it becomes the placeholder string.
        if (path.size() == 1) {
            switch (pathElement.getType()) {
                case Literal:
                    object.add(key, new JsonPrimitive("?" + varName));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown");
            }
        } else {
            JsonObject nestedObject;
            JsonElement element = object.get(key);
            if (element == null) {
                switch (pathElement.getType()) {
                    case Array:
                        JsonArray array = new JsonArray();
                        object.add(key, array);
                        if (path.get(1).equals(PathElement.ARRAY_ELEMENT_LITERAL)) {
                            array.add(new JsonPrimitive("?" + varName));
                            return;
                        }
                        nestedObject = new JsonObject();
                        array.add(nestedObject);
                        break;
                    case Object:
                        // An Object element with a null name stands for the current object, so
                        // nested keys are added in place.
                        if (key == null) {
                            nestedObject = object;
                        } else {
                            nestedObject = new JsonObject();
                            object.add(key, nestedObject);
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown");
                }
            } else {
                if (element.isJsonObject()) {
                    nestedObject = element.getAsJsonObject();
                } else if (element.isJsonArray()) {
                    // get object at index 0 of the array
                    Preconditions.checkArgument(element.getAsJsonArray().size() == 1);
                    JsonElement arrayElement = element.getAsJsonArray().get(0);
                    if (arrayElement.isJsonObject()) {
                        nestedObject = arrayElement.getAsJsonObject();
                    } else {
                        throw new IllegalArgumentException("Unknown mapping state");
                    }
                } else {
                    throw new IllegalArgumentException("Unknown");
                }
            }
            // recur on fields
            addPathBindings(nestedObject, path.subList(1, path.size()), varName);
        }
    }

    /**
     * The TreeSet puts a map's unwound arrays in natural order so two maps can be compared element
     * by element.
     */
    private static final Function<TriplesMap, List<PathRef>> GET_ARRAY_PRODUCT =
            m -> new ArrayList<>(new TreeSet(((UnwoundRel) m.getQuery().getRelNode()).getUnwoundArrays()));

    /**
     * Maps with equal unwound array lists are ordered by the text of their subject map.
     */
    private static final Comparator<TriplesMap> TRIPLES_MAP_COMPARATOR =
            Comparator.comparing(GET_ARRAY_PRODUCT, Ordering.<PathRef>natural().lexicographical())
                    .thenComparing(triplesMap -> triplesMap.getSubjectMap().toString());

    public static String serialize(final Collection<TriplesMap> theTms, final Namespaces theNs) {



        // Prefix lines are sorted as whole strings, and a blank line follows them only when at
        // least one namespace exists.
        return theNs.stream()
                    .map(p -> String.format("PREFIX %s: <%s>\n", p.prefix(), p.iri()))
                    .sorted()
                    .collect(Collectors.joining()) +
                (theNs.iterator().hasNext() ? "\n" : "") +
                // TODO: This sort should likely be decided after expanding the map into mapping statements, as nonconsecutive maps
                // could still be starting from the same root collection.
                theTms.stream()
                      .sorted(TRIPLES_MAP_COMPARATOR)
                      // TODO: Map directly to the string, then print.
                      .map(triplesMap -> new MongoMappingSerializer(triplesMap, theNs))
                      .map(DatasourceMappingSerializer::serialize)
                      .collect(Collectors.joining("\n;\n\n"));
    }
}
