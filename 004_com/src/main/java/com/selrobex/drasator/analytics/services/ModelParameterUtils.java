/*
 * Turns service parameters parsed from a plan body into the settings of a single model.
 * getModelParameters picks out the one constant subject and records it under modelIri, and
 * distinctParameters expands multi-valued literal parameters into every combination of single
 * values.
 */
package com.selrobex.drasator.analytics.services;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ModelParameterUtils {

    public static ServiceParameters getModelParameters(final Map<QueryTerm, ServiceParameters> subjToParams) {
        final List<QueryTerm> constSubjects = subjToParams.keySet()
                                                          .stream()
                                                          .filter(QueryTerm::isConstant)
                                                          .collect(Collectors.toList());

        // Variable subjects are ignored, and both zero and several constant subjects fail here
        // with IllegalStateException.
        Preconditions.checkState(constSubjects.size() == 1, "Only one model IRI allowed");

        final QueryTerm modelIri = constSubjects.get(0);
        final ServiceParameters modelParams = subjToParams.get(modelIri);
        // The subject term is added to the stored ServiceParameters object itself, so the entry in
        // the map passed in is changed as well as returned.
        modelParams.add(AnalyticsVocabulary.modelIri, modelIri);

        return modelParams;
    }

    public static List<Map<IRI, Literal>> distinctParameters(final ServiceParameters theParameters) {
        final List<IRI> aKeys = Lists.newArrayList();
        final List<Set<Literal>> aValues = Lists.newArrayList();

        for (IRI aPredicate : theParameters.predicates()) {
            aKeys.add(aPredicate);

            // A linked set drops repeated literals while keeping them in first-seen order.
            Set<Literal> aArguments = Sets.newLinkedHashSet();
            for (QueryTerm aTerm : theParameters.get(aPredicate)) {
                Value aValue = aTerm.getValue().value();
                Preconditions.checkArgument(aValue instanceof Literal, "Parameter %s=%s is not valid", aPredicate, aValue);
                aArguments.add(((Literal)aValue));
            }

            aValues.add(aArguments);
        }

        final List<Map<IRI, Literal>> aResults = Lists.newArrayList();
        // Builds one map per combination: with p1 -> {1, 2} and p2 -> {"a"} the result is {p1=1,
        // p2=a} and {p1=2, p2=a}. No predicates at all gives a single empty map, and a predicate
        // with an empty value set gives no maps.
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
