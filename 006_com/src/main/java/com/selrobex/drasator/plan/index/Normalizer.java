/*
 * Puts a basic graph pattern into canonical form. Scans are sorted with ScanComparator, then
 * variables are renamed to 0, 1, 2 and so on in order of first appearance across subject,
 * predicate, object and context. Two patterns that differ only in variable names or listing order
 * can therefore come out identical. The renaming is held in mVarMappings across calls until reset,
 * and getVarMappings hands back the reverse map from new names to original ones.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>A utility class for normalizing a BGP into a canonical ordering.</p>
 *
 */
final class Normalizer implements Function<ScanNode, ScanNode> {

    private final BiMap<Integer, Integer> mVarMappings = HashBiMap.create();

    Map<Integer, Integer> getVarMappings() {
        return ImmutableMap.copyOf(mVarMappings.inverse());
    }

    public void reset() {
        mVarMappings.clear();
    }

    public List<ScanNode> normalize(Collection<ScanNode> theList) {
        List<ScanNode> aList = Lists.newArrayList(theList);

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
                               .activeGraph(Arrays.copyOf(theScanNode.getNamedGraphs(), theScanNode.getNamedGraphs().length))
                               .order(theScanNode.getOrder())
                               .build();

    }

    private Variable map(final Variable theVariable) {

        if (theVariable == null) {
            return null;
        }

        // Names of -1 pass through unchanged and take no new number.
        if (theVariable.getName() == -1) {
            return theVariable;
        }

        // A new name is the current map size, which keeps names dense: original names 7, 3, 7
        // become 0, 1, 0. Because the values run from 0 to size-1, the new one never collides in
        // the BiMap.
        int aNewName = mVarMappings.size();

        if (mVarMappings.containsKey(theVariable.getName())){
            aNewName = mVarMappings.get(theVariable.getName());
        }
        mVarMappings.put(theVariable.getName(), aNewName);
        return new Variable(aNewName, theVariable.getValue(), theVariable.getIndex());
    }
}
