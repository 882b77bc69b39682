/*
 * Picks the model parameter assignment whose evaluation ranks highest, by building an Evaluator
 * for every assignment and keeping the best Optimization. The assignments come from
 * ModelParameterUtils; the private helper below builds a cartesian product of per-parameter values
 * in the same shape. If no assignment is produced, optimize returns null.
 */
package com.selrobex.drasator.analytics.optimization;

import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.Evaluator;
import com.selrobex.drasator.analytics.Optimizer;
import com.selrobex.drasator.analytics.models.ModelUtils;
import com.selrobex.drasator.analytics.services.ModelParameterUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridSearchOptimizer implements Optimizer {

    @Override
    public Optimization optimize(Dataset theDataset,
                                 ServiceParameters theAllParameter,
                                 ServiceParameters theModelParameters,
                                 MappingDictionary theDictionary) {

        Optimization aBest = null;
        for (Map<IRI, Literal> aModelParameter : ModelParameterUtils.distinctParameters(theModelParameters)) {
            Evaluator aEvaluator = ModelUtils.evaluator(theDataset, theAllParameter, aModelParameter, theDictionary);
            Optimization aOptimization = new Optimization(aModelParameter, aEvaluator);
            // Only a strictly greater comparison replaces the current best, so among tied
            // candidates the one seen first wins.
            if (aBest == null || aOptimization.compareTo(aBest) > 0) {
                aBest = aOptimization;
            }
        }


        return aBest;
    }



    /**
     * Expands each predicate's values into every combination, one map per combination; e.g.
     * a={1,2}, b={x} gives {a=1,b=x} and {a=2,b=x}.
     */
    private static List<Map<IRI, Literal>> distinctParameters(ServiceParameters theParameters) {
        // aKeys and aValues are parallel lists, so position i of each product tuple belongs to
        // aKeys.get(i).
        List<IRI> aKeys = Lists.newArrayList();
        List<Set<Literal>> aValues = Lists.newArrayList();

        for (IRI aPredicate : theParameters.predicates()) {
            aKeys.add(aPredicate);

            // The linked set drops duplicate literals while keeping their order, so a repeated
            // value does not produce repeated combinations.
            Set<Literal> aArguments = Sets.newLinkedHashSet();

            for (QueryTerm aTerm : theParameters.get(aPredicate)) {
                ValueOrError aValue = aTerm.getValue();
                // Error values and non-literal terms are rejected with IllegalArgumentException.
                Preconditions.checkArgument(!aValue.isError() && aValue.value() instanceof Literal, "Parameter %s=%s is not valid", aPredicate, aValue);

                aArguments.add((Literal) aValue.value());
            }

            aValues.add(aArguments);
        }


        List<Map<IRI, Literal>> aResults = Lists.newArrayList();
        // Guava yields no tuples if any value set is empty, and a single empty tuple (one empty
        // map) when there are no predicates.
        for (List<Literal> aResult : Sets.cartesianProduct(aValues)) {
            Map<IRI, Literal> aArguments = Maps.newHashMap();
            for (int i = 0; i < aResult.size(); i++) {
                aArguments.put(aKeys.get(i), aResult.get(i));
            }

            aResults.add(aArguments);
        }

        return aResults;
    }
}
