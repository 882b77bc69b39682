package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;
import com.selrobex.drasator.virtual.vega.mapping.UriTemplate;
import com.selrobex.drasator.virtual.vega.mongo.PathRef;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.type.RelDataType;

/**
 * Groups scans by the set of JSON array paths their variables depend on, so scans that need the
 * same array product share one key.
 */
public class JsonMappingArrayGrouping {
    /**
     * Each scan node's predicate will be of a variable that relates to a JSON array. However, since arrays
     * in different places will use the same variable name (since one mapping can be multiple scans),
     * each scan will involve zero or more possible arrays. Knowing the distinct JSON arrays used
     * by each scan to populate its data then informs the plan branching process in the virtual planner. And the
     * arrays must be inferred from complex mapping expressions and not just by traversing a template.
     * @param scans the scans to arrange into groups
     * @param binds the set variable bindings
     * @param varIds a mapping from variable names to ids
     * @param varToPath a function mapping variable ids to the path they reference
     * @param defaultType the default datatype to use for primitive fields
     * @return a multimap keyed by possible array products, with values the scan nodes that
     *         produce bindings from those products
     */
    public static SetMultimap<Set<PathRef>, ScanNode> arrangeScansByArrayProducts(
            Stream<ScanNode> scans,
            IntFunction<Expression> binds,
            ToIntFunction<String> varIds,
            IntFunction<ImmutableList<PathElement>> varToPath,
            RelDataType defaultType
    ) {
        // Keys are compared by set equality, so scans reaching the same arrays, even through
        // different variables, land under one key. A scan with no array-backed variables goes
        // under the empty set.
        SetMultimap<Set<PathRef>, ScanNode> result = HashMultimap.create();

        scans.forEach(scan -> {
            // Keep arrays in a set since we may have scans with multiple variable terms that reference the same array
            Set<ImmutableList<PathElement>> arrays = new HashSet<>();
            // Constant terms add no arrays. Only variables can be bound from a path.
            Consumer<QueryTerm> c = t -> {
                if (t.isVariable()) {
                    getArrays(binds, varIds, varToPath, t.getName())
                            .forEach(arrays::add);
                }
            };
            // All three positions count, because any of them can be what pulls a scan into an
            // array.
            c.accept(scan.getSubject());
            c.accept(scan.getPredicate());
            c.accept(scan.getObject());

            // Sorting of the set is important for determining array products
            result.put(arrays.stream()
                               .map(path -> new PathRef(path, defaultType))
                               .collect(Collectors.toCollection(TreeSet::new)),
                       scan);
        });
        return result;
    }

    /**
     * Resolves a variable to the array paths it reads from. A derived variable is followed
     * recursively through the variables it is built from.
     */
    private static Stream<ImmutableList<PathElement>> getArrays(IntFunction<Expression> binds,
                                                                ToIntFunction<String> varIds,
                                                                IntFunction<ImmutableList<PathElement>> varToPath,
                                                                Integer varIndex) {
        // A negative id is rejected before it reaches the lookups.
        Preconditions.checkArgument(varIndex >= 0);
        Expression expr = binds.apply(varIndex);
        // A bound expression means the variable is derived. Without one, it must have a path of
        // its own, and checkNotNull throws if it has none.
        if (expr != null) {
            // May be deriving from multiple places
            List<Integer> vars;
            if (expr instanceof TemplateFunction) {
                // Template variables are named in the template string, so they are turned into ids
                // here.
                vars = Lists.transform(
                        new UriTemplate(((TemplateFunction) expr).getTemplateString(),
                                        false,
                                        false).getVariableNames(),
                        varIds::applyAsInt);
            } else {
                // Note that a variable could be in an expression AND in the template, so there could be more than one
                // array to get the results of this expression.
                vars = expr.getArgs().stream()
                           .filter(Variable.class::isInstance)
                           .map(Variable.class::cast)
                           .map(Variable::getName)
                           .collect(Collectors.toList());
            }
            return vars.stream()
                       .flatMap(v -> getArrays(binds, varIds, varToPath, v));

        } else {
            // We're looking up the arrays by path
            ImmutableList<PathElement> path = Preconditions.checkNotNull(varToPath.apply(varIndex));

            // Collect only array elements in the path
            List<ImmutableList<PathElement>> arrays = new ArrayList<>();
            List<PathElement> subPath = new ArrayList<>();
            // Every Array element adds the path prefix that ends at it. For example, Object "a",
            // Array "b", Object "c", Array "d", Literal "e" yields [a,b] and [a,b,c,d].
            for (PathElement element : path) {
                subPath.add(element);
                if (element.getType() == PathElement.Type.Array) {
                    // The copy is needed because subPath keeps growing after this.
                    arrays.add(ImmutableList.copyOf(subPath));
                }
            }
            return arrays.stream();
        }
    }
}
