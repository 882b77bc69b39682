/*
 * Builds the mapping from plan variables to delimited-row columns out of a DatasourceMapping and a
 * header map. from registers the row-number variable and every header name as variables, then
 * gives each variable whose name resolves to a column a one-element literal path. It also binds
 * legal names to header names that are not legal variable names. It rewrites template and
 * source-field functions into plain variable references, and finally builds the dependency graph
 * and the path-binding tree that the getters expose.
 */
package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.functions.string.SourceFieldFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.virtual.vega.json.JsonDataMapping;
import com.selrobex.drasator.virtual.vega.json.PathBindingSpec;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.selrobex.drasator.virtual.vega.json.VarDepGraph;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToIntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mappings from SPARQL triple variables to column paths. */
class DelimitedDataMapping {

    private static final Logger LOGGER = LoggerFactory.getLogger(DelimitedDataMapping.class);

    /** Name of the variable that holds the row number. */
    public static final String ROW_NUMBER_VARIABLE_NAME = "_ROW_NUMBER_";

    /** Plan variables to the paths that they are bound to. */
    private final Map<Integer, ImmutableList<PathElement>> varToPath;

    /**
     * The subtree under the Object path element of the full binding tree built in from.
     */
    private final PathBindingSpec pathBindingSpec;

    /** Dependency graph of the mapped variables. */
    private final VarDepGraph varDepGraph;

    /** ROW_NUMBER var id. */
    public final int rowNumVar;

    /**
     * Private, so from is the only way to build an instance.
     */
    private DelimitedDataMapping(Map<Integer, ImmutableList<PathElement>> varToPath,
                                 PathBindingSpec pathBindingSpec,
                                 VarDepGraph varDepGraph,
                                 int theRowNumVar) {
        this.varToPath = varToPath;
        this.pathBindingSpec = pathBindingSpec;
        this.varDepGraph = varDepGraph;
        this.rowNumVar = theRowNumVar;
    }

    Map<Integer, ImmutableList<PathElement>> getVarToPath() {
        return varToPath;
    }

    PathBindingSpec getPathBindingSpec() {
        return pathBindingSpec;
    }

    VarDepGraph getVarDepGraph() {
        return varDepGraph;
    }

    /**
     * Create a new instance of {@link DelimitedDataMapping} from a datasource mapping
     */
    static DelimitedDataMapping from(DatasourceMapping m, Map<String, Integer> headerMap) {
        // The mapping's variable-info builder is mutated: the row-number variable, header names
        // and sanitized names are added to it.
        PlanVarInfo.Builder varInfoBuilder = m.getVarInfo();

        Map<Integer, Integer> varToColumn = Maps.newHashMap();
        Map<Integer, ImmutableList<PathElement>> varToPath = Maps.newHashMap();
        // Registered first so the row-number variable always exists; it gets a column only if the
        // header has a field with that exact name.
        int rowNumVar = varInfoBuilder.getOrAddIfMissing(ROW_NUMBER_VARIABLE_NAME);

        // Ensure if column names were specified with headerMap they're mapped
        headerMap.keySet().forEach(varInfoBuilder::getOrAddIfMissing);

        // Iterate over all variables to determine if there is a matching column.
        for (Integer varId : varInfoBuilder.getAllVars()) {
            String name = varInfoBuilder.getName(varId);

            // Example: with header {name=0, age=1}, the variable age maps to column 1 with the
            // path [Literal "age"].
            columnIndex(headerMap, name)
                    .ifPresent(index -> {
                        varToColumn.put(varId, index);
                        varToPath.put(varId, ImmutableList.of(new PathElement(PathElement.Type.Literal, name)));
                    });
        }

        // Copied so the sanitized-name binds added below do not change the source mapping's binds.
        Map<Integer, Expression> binds = new HashMap<>(m.getBinds());

        // Bind a legal variable name to each header field whose name is not a legal variable name.
        headerMap.keySet().forEach(varName -> {
            // The bind is added only when the legal form differs from the header name and is not
            // itself a header name. The new variable is bound to the original header variable,
            // which exists because every header name was registered above; if that legal name is
            // already bound, the existing bind is kept and a warning is logged.
            String validName = PlanVarInfo.Builder.toValidVarName(varName);
            if (!validName.equals(varName) && !headerMap.containsKey(validName)) {
                int sanitizedVar = varInfoBuilder.getOrAddIfMissing(validName);
                if (binds.containsKey(sanitizedVar)) {
                    LOGGER.warn("Unable to generate a legal variable name for field '{}' because '{}' is already bound", varName, validName);
                } else {
                    binds.put(sanitizedVar, Expressions.variable(varInfoBuilder.getVarId(varName)));
                }
            }
        });


        // Template functions are rewritten first, then source-field functions; both use the
        // mapping's null-safe variable lookup.
        Map<Integer, Expression> exprs = rewriteSourceFieldFunction(JsonDataMapping.rewriteTemplateFunction(binds, m.getNullSafeVarLookup()), m.getNullSafeVarLookup());

        // The graph is built from every projection-scan list flattened into one list together with
        // the rewritten expressions.
        VarDepGraph varDepGraph = VarDepGraph.create(m.getProjScans().values().stream().flatMap(Collection::stream).collect(Collectors.toList()), exprs);

        PathBindingSpec root = PathBindingSpec.treeOf(varToPath, exprs, false);

        PathBindingSpec pathBindingSpec = root.getChild(new PathElement(PathElement.Type.Object, null));

        // The sort and the name lookups run only when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            m.getVarInfo()
             .getAllVars()
             .stream()
             .sorted()
             .forEach(v -> LOGGER.debug("" + v + " -> " + m.getVarInfo().getName(v)));
        }

        return new DelimitedDataMapping(varToPath, pathBindingSpec, varDepGraph, rowNumVar);
    }

    /**
     * Each expression is wrapped in a Root so that even a top-level SourceFieldFunction has a
     * parent that can replace it; getArg then returns the possibly replaced expression. Other
     * string functions are descended into, so nested source-field functions are replaced too.
     */
    private static Map<Integer, Expression> rewriteSourceFieldFunction(Map<Integer, Expression> exprs,
                                                                       ToIntFunction<String> theNullSafeVarLookup) {
        return Pair.streamMap(exprs)
                    .map(Pair.liftOverSecond(expr -> {
                        Root root = new Root(expr);

                        root.accept(new ParentAwareExpressionVisitor() {
                            @Override
                            public void visit(StringFunction theExpr) {
                                if (theExpr instanceof SourceFieldFunction) {
                                    int sourceVar = theNullSafeVarLookup.applyAsInt(((SourceFieldFunction) theExpr).getSourceFieldName());
                                    getParent().replaceArg(theExpr, Expressions.variable(sourceVar));
                                } else {
                                    super.visit(theExpr);
                                }
                            }
                        });

                        return root.getArg();
                    }))
                    .collect(Pair.toMap());
    }

    /**
     * Throws DrasatorException when the name matches no column.
     */
    static Integer columnIndexOrThrow(Map<String, Integer> headerMap, String columnName) {
        // Uses the same name rules as columnIndex, including the letter and number forms when
        // headerMap is null.
        return columnIndex(headerMap, columnName)
                .orElseThrow(() -> new DrasatorException("Invalid column name: " + columnName));
    }

    /**
     * Without a header, a single non-digit character names a column by letter, so "c" gives 'C' -
     * 'A' = 2. Any other name is parsed as an index, so "3" gives 3, and "ab" fails to parse and
     * gives empty. With a header, only an exact name match is found.
     */
    private static Optional<Integer> columnIndex(Map<String, Integer> headerMap, String columnName) {
        if (headerMap == null) {
            char ch = columnName.charAt(0);
            try {
                return Optional.of(columnName.length() == 1 && !Character.isDigit(ch) ?
                                   Character.toUpperCase(ch) - 'A' :
                                   Integer.parseInt(columnName));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
        return Optional.ofNullable(headerMap.get(columnName));
    }
}
