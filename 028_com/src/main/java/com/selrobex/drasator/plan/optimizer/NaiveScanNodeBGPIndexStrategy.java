/*
 * Groups the ScanNodes of a plan tree by normalized signature and reports the groups that repeat.
 * The visitor callback keys each scan by the signature from Signature.withMapping and stores it in
 * a shared map. getReplacementMap clears that map, walks the tree and keeps only signatures seen
 * at least mThreshold times.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.index.Signature;
import com.selrobex.drasator.plan.index.SignatureMapping;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

class NaiveScanNodeBGPIndexStrategy extends BasePlanNodeVisitor implements BGPIndexStrategy {

    /**
     * Signature to the normalized scans that share it, rebuilt on each getReplacementMap call.
     */
    private final Map<Signature, Set<NormalizedPlanNode>> mMap;
    
    /**
     * A cycle is defined as a repetition of this strategy's used of ScanNode. Any ScanNode repeated n times or more will
     * be considered a good index candidate. Defaults to 2
     */
    private final int mThreshold = 2;
    
    NaiveScanNodeBGPIndexStrategy() {
        mMap = Maps.newHashMap();
    }

    @Override
    public Map<Signature, Set<NormalizedPlanNode>> getReplacementMap(final PlanNode theRoot) {
        // Clearing first keeps scans from an earlier root out of this result.
        mMap.clear();
        Map<Signature, Set<NormalizedPlanNode>> result = Maps.newHashMap();
        theRoot.accept(this);
        for (Signature sig : mMap.keySet()) {
            Set<NormalizedPlanNode> theCachedValue = mMap.get(sig); 
            // Example: three scans with one signature give a set of size 3, which passes the
            // threshold of 2, while a lone scan is dropped. Scans that are equal as
            // NormalizedPlanNode count once, because the value is a set.
            if (theCachedValue.size() >= mThreshold) {
                result.put(sig, theCachedValue);
            }
        }
        
        return result;
    }

    @Override
    public void visit(ScanNode theScan) {
        SignatureMapping theSignatureMapping = Signature.withMapping(Lists.newArrayList(theScan));
        Set<NormalizedPlanNode> theCacheValue = mMap.get(theSignatureMapping.signature());
        NormalizedPlanNode theNormalizedScanNode = new NormalizedPlanNode(theScan, theSignatureMapping.canonicalPlanNode(),
                                                                          theSignatureMapping.mappings());
        if (theCacheValue == null) {
            theCacheValue = Sets.newHashSet();
            theCacheValue.add(theNormalizedScanNode);
        }
        else {
            theCacheValue.add(theNormalizedScanNode);
        }
        
        // The put is needed for a newly created set; for an existing set it only stores the same
        // set again.
        mMap.put(theSignatureMapping.signature(), theCacheValue);
    }
}
