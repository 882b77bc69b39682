/*
 * Renames the variables of a group of scans to small integers, assigned in order of first
 * appearance, so that groups differing only in variable names come out identical. normalize sorts
 * the scans with ScanComparator and then renames each one through apply. The mapping grows across
 * calls until reset clears it. getVarMappings hands it back as canonical name to original name.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Normalize a group of scans so that matching variables across scans are also mapped to the same variable.  This is needed to allow a canonical form of a
 * plan potentially composed of multiple variable-disjoint trees.
 * </p>
 */
final class Normalizer implements Function<ScanNode, ScanNode> {

    /**
     * Maps an original variable name to its canonical name; being a bijection lets getVarMappings
     * invert it.
     */
    private final BiMap<Integer, Integer> mVarMappings;

    Normalizer() {
        mVarMappings = HashBiMap.create();
    }

    Map<Integer, Integer> getVarMappings() {
        // Inverts to canonical-to-original and copies, so later renaming does not change a map
        // already returned.
        return ImmutableMap.copyOf(mVarMappings.inverse());
    }

    public void reset() {
        mVarMappings.clear();
    }

    public List<ScanNode> normalize(Collection<ScanNode> theList) {
        List<ScanNode> aList = Lists.newArrayList(theList);
        // Sorting first makes the assigned numbers depend on the comparator's order rather than on
        // the input collection's iteration order.
        Collections.sort(aList, ScanComparator.instance());
        for (int i = 0; i < theList.size(); i++) {
            aList.set(i, apply(aList.get(i)));
        }
        return aList;
    }

    @Override
    public ScanNode apply(ScanNode theScanNode) {
        return PlanNodes.scan()
                        .subject(map(theScanNode.getSubject()))
                        .predicate(map(theScanNode.getPredicate()))
                        .object(map(theScanNode.getObject()))
                        .context(map(theScanNode.getContext()))
                        .scope(theScanNode.getScope())
                        .order(theScanNode.getOrder())
                        .build();
    }

    private QueryTerm map(QueryTerm theVariable) {
        if (theVariable == null) {
            // Absent positions stay null and constants pass through unchanged; only variables are
            // renamed.
            return null;
        }

        if (theVariable.isConstant()) {
            return theVariable;
        }

        // A new variable takes the current map size, so names run 0, 1, 2 in first-seen order; for
        // example ?x, ?y, ?x become 0, 1, 0.
        int aNewName = mVarMappings.size();

        // look up the canonical mapping if it exists
        if (mVarMappings.containsKey(theVariable.getName())) {
            aNewName = mVarMappings.get(theVariable.getName());
        }

        // For a name already present this puts the same value again and leaves the map unchanged.
        mVarMappings.put(theVariable.getName(), aNewName);

        return Expressions.variable(aNewName);
    }
}
