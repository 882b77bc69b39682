/*
 * Writes mapping documents for triples maps whose queries read a single collection through an
 * unwound rel. The constructor builds a JSON template keyed by the collection name, in which every
 * projected path ends in a "?name" placeholder. getSourceQuery prints that template without its
 * outer braces. The static serialize method sorts both the maps and the namespace prefixes, so the
 * output order is stable.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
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

public class MongoMappingSerializer extends DatasourceMappingSerializer {

  /**
   * Matches only text that starts with "{\n" and ends with "\n}", keeping what lies between; e.g.
   * "{\n  \"c\": {}\n}" becomes "  \"c\": {}".
   */
  private static final Pattern STRIP_OUTER_JSON_BRACKETS = Pattern.compile("(?s)^\\{\\n(.*)\\n\\}$");

  private final JsonObject mJsonTemplate = new JsonObject();

  public MongoMappingSerializer(TriplesMap triplesMap,
                                Namespaces namespaces) {
    super(triplesMap, namespaces);
    this.buildJsonTemplate();
  }

  @Override
  protected String getInputFieldRefVarName(int field) {
    // Input field indices are positions in the projection, and the projection's names are the
    // placeholder variables.
    return ((UnwoundRel) this.mTriplesMap.getQuery().getRelNode()).getProjection().get(field).second;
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

  private void buildJsonTemplate() {
    UnwoundRel source = (UnwoundRel) this.mTriplesMap.getQuery().getRelNode();
    JsonObject bindings = new JsonObject();
    this.mJsonTemplate.add(source.getCollectionName(), bindings);
    source.getProjection().stream()
      .sorted(Pair.comparator()) // stable output order
      .forEach(p -> {
        addPathBindings(bindings, p.first.getPath(), p.second);
        // The binding is written before the duplicate check, and a repeated name aborts
        // construction with IllegalArgumentException.
        if (!this.mVarNames.add(p.second)) {
          throw new IllegalArgumentException("Duplicate variable name: " + p.second);
        }
      });
  }

  /**
   * Walks the path recursively: the last element places "?varName" as a literal or a one-element
   * array, and each earlier element reuses or creates a nested object, or the single object inside
   * an array. E.g. [orders(Array), id(Literal)] with "oid", then [orders(Array), qty(Literal)]
   * with "q", gives {"orders":[{"id":"?oid","qty":"?q"}]}.
   */
  static void addPathBindings(JsonObject object, List<JsonVgMapping.PathElement> path, String varName) {
    if (path.isEmpty()) return;
    JsonVgMapping.PathElement pathElement = path.get(0);
    String key = pathElement.getName();
    if (path.size() == 1) {
      switch (pathElement.getType()) {
        case Array:
          JsonArray array = new JsonArray();
          array.add(new JsonPrimitive("?" + varName));
          object.add(key, array);
          break;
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
            nestedObject = new JsonObject();
            array.add(nestedObject);
            break;
          case Object:
            nestedObject = new JsonObject();
            object.add(key, nestedObject);
            break;
          default:
            throw new IllegalArgumentException("Unknown");
        }
      } else if (element.isJsonObject()) {
        nestedObject = element.getAsJsonObject();
      } else if (element.isJsonArray()) {
        // An existing array is only descended into when it holds exactly one object, which is the
        // shape this method creates.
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
      addPathBindings(nestedObject, path.subList(1, path.size()), varName);
    }
  }

  /**
   * Unwound arrays are put in natural order, so maps with the same arrays compare equal and fall
   * back to the subject map text.
   */
  private static final Function<TriplesMap, List<PathRef>> GET_ARRAY_PRODUCT = m ->
    new ArrayList<>(new TreeSet<>(((UnwoundRel) m.getQuery().getRelNode()).getUnwoundArrays()));
  private static final Comparator<TriplesMap> TRIPLES_MAP_COMPARATOR = Comparator
    .comparing(GET_ARRAY_PRODUCT, Ordering.<PathRef>natural().lexicographical())
    .thenComparing(tm -> tm.getSubjectMap().toString());

  /**
   * Serialize a set of {@link TriplesMap} to a mapping document, preceded by the namespace prefixes.
   */
  public static String serialize(Collection<TriplesMap> triplesMaps, Namespaces namespaces) {
    // Prefix lines are sorted and followed by a blank line only when a namespace exists; mapping
    // blocks are separated by a line holding ";".
    return namespaces.stream()
        .map(p -> String.format("PREFIX %s: <%s>\n", p.prefix(), p.iri()))
        .sorted()
        .collect(Collectors.joining())
      + (namespaces.iterator().hasNext() ? "\n" : "")
      + triplesMaps.stream()
        .sorted(TRIPLES_MAP_COMPARATOR)
        .map(triplesMap -> new MongoMappingSerializer(triplesMap, namespaces))
        .map(DatasourceMappingSerializer::serialize)
        .collect(Collectors.joining("\n;\n\n"));
  }

}
