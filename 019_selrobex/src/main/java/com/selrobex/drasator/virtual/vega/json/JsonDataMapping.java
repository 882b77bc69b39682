/*
 * Builds the parsed form of a JSON data source mapping: the source query is read as a JSON
 * template, the template's variable paths become a PathBindingSpec tree, and the bind expressions
 * feed a VarDepGraph. The result holds these two together with the original mapping.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.virtual.vega.TemplateToConcatExpr;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.Map;
import java.util.function.ToIntFunction;

public class JsonDataMapping {
    private final PathBindingSpec pathBindingSpec;
    private final VarDepGraph varDepGraph;

    @VisibleForTesting
    final DatasourceMapping m;

    public JsonDataMapping(PathBindingSpec pathBindingSpec, VarDepGraph varDepGraph, DatasourceMapping m) {
        this.pathBindingSpec = pathBindingSpec;
        this.varDepGraph = varDepGraph;
        this.m = m;
    }

    public PathBindingSpec getPathBindingSpec() {
        return pathBindingSpec;
    }

    public VarDepGraph getVarDepGraph() {
        return varDepGraph;
    }

    /**
     * Rewrites each bind expression with TemplateToConcatExpr, passing the whole original map so
     * one expression can refer to others; keys stay unchanged.
     */
    public static Map<Integer, Expression> rewriteTemplateFunction(Map<Integer, Expression> binds, ToIntFunction<String> lookupVar) {
        return binds.entrySet().stream().map(Pair.fromMapEntry())
            .map(Pair.liftOverSecond(expr -> TemplateToConcatExpr.transform(expr, binds, lookupVar)))
            .collect(Pair.toMap());
    }

    /**
     * An array root must hold exactly one element, which is unwrapped, e.g. [{"a":1}] gives (true,
     * {"a":1}); a root that ends up not an object fails with IllegalArgumentException.
     */
    private static Pair<Boolean, JsonNode> parseJsonTemplate(String sourceQuery) {
        try {
            ObjectMapper objectMapper = new ObjectMapper(JacksonConfig.JSON_FACTORY);
            JsonNode rootElement = objectMapper.readTree(sourceQuery);
            boolean isArrayRoot = false;
            if (rootElement.isArray()) {
                isArrayRoot = true;
                Preconditions.checkArgument(rootElement.size() == 1);
                rootElement = rootElement.get(0);
            }
            Preconditions.checkArgument(rootElement.isObject(), "JSON source must be OBJECT or ARRAY");
            return Pair.create(isArrayRoot, rootElement);
        } catch (IOException e) {
            // Parse errors surface as IllegalStateException carrying the parser's message.
            throw new IllegalStateException("Failed to parse mappings: " + e.getMessage(), e);
        }
    }

    static JsonDataMapping from(DatasourceMapping m) {
        Pair<Boolean, JsonNode> jsonTemplate = parseJsonTemplate(m.getSourceQuery());
        // The cast holds because parseJsonTemplate already required an object root.
        final Map<Integer, ImmutableList<PathElement>> varToPath = JsonTemplateParser.parse((ObjectNode) jsonTemplate.second, m.getVarInfo());

        Map<Integer, Expression> exprs = rewriteTemplateFunction(m.getBinds(), m.getNullSafeVarLookup());
        // The graph is built from every projection-scan entry, flattened into one list, together
        // with the rewritten expressions.
        final VarDepGraph varDepGraph = VarDepGraph.create(m.getProjScans().values().stream().flatMap(Collection::stream).collect(Collectors.toList()), exprs);
        final PathBindingSpec pathBindingSpec = PathBindingSpec.treeOf(varToPath, exprs, jsonTemplate.first);

        return new JsonDataMapping(pathBindingSpec, varDepGraph, m);
    }

    /**
     * Unlike the package-private overload, the caller supplies graph and expressions, and exprs
     * are used as given without the template rewrite.
     */
    public static JsonDataMapping from(DatasourceMapping m, VarDepGraph varDepGraph, Map<Integer, Expression> exprs) {
        Pair<Boolean, JsonNode> jsonTemplate = parseJsonTemplate(m.getSourceQuery());
        final Map<Integer, ImmutableList<PathElement>> varToPath = JsonTemplateParser.parse((ObjectNode) jsonTemplate.second, m.getVarInfo());
        final PathBindingSpec pathBindingSpec = PathBindingSpec.treeOf(varToPath, exprs, jsonTemplate.first);

        return new JsonDataMapping(pathBindingSpec, varDepGraph, m);
    }
}
