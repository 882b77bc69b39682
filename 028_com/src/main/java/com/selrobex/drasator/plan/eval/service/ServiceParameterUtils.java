/*
 * Turns the triple patterns of a service body into nested parameter sets keyed by subject. Scans
 * are split into RDF list scans and ordinary ones. Each ordinary scan adds its object under its
 * predicate to its subject's ServiceParameters. The object is nested when it is itself a subject,
 * and a list head is expanded into its elements.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ServiceParameterUtils {

    public static Map<QueryTerm, ServiceParameters> build(PlanNode thePlanNode) {
        return build(ScanCollector.collect(thePlanNode));
    }

    public static Map<QueryTerm, ServiceParameters> build(List<ScanNode> theScans) {
        // partitioningBy always yields both the true and false keys, so the gets below never
        // return null, even when there are no list scans.
        Map<Boolean, List<ScanNode>> aScans = theScans.stream().collect(Collectors.partitioningBy(PlanNodes.isList()));

        Set<QueryTerm> aNodes = aScans.get(false).stream().map(ScanNode::getSubject).collect(Collectors.toSet());

        return scansToServiceParams(aScans.get(false), aScans.get(true), aNodes);
    }

    private static Map<QueryTerm, ServiceParameters> scansToServiceParams(List<ScanNode> theScans, List<ScanNode> theLists, Set<QueryTerm> theNodes) {

        Map<QueryTerm, ServiceParameters> aAllParams = Maps.newHashMap();

        for (ScanNode aScan : theScans) {

            // A variable predicate fails with IllegalArgumentException.
            Preconditions.checkArgument(aScan.getPredicate().isConstant(), "Variable predicates not supported");

            IRI aPredicate = (IRI) aScan.getPredicate().getValue().value();

            QueryTerm aObject = aScan.getObject();

            // computeIfAbsent shares one instance per subject, so scan order does not matter. With
            // ?s :p ?o and ?o :q "x", ?s gets sub(:p) holding :q -> "x", and ?o also stays a
            // top-level key.
            ServiceParameters aParams = aAllParams.computeIfAbsent(aScan.getSubject(), k -> new ServiceParameters());

            // parameter is a subparameter
            if (theNodes.contains(aObject)) {
                ServiceParameters aSubParams = aAllParams.computeIfAbsent(aObject, k -> new ServiceParameters());
                aParams.add(aPredicate, aSubParams);
            } else {
                List<QueryTerm> aList = PropertyFunctions.getFromScans(theLists, aObject);

                if (aList.size() > 0) {
                    aList.forEach(aTerm -> aParams.add(aPredicate, aTerm));
                } else {
                    aParams.add(aPredicate, aObject);
                }
            }
        }

        return aAllParams;
    }
}
