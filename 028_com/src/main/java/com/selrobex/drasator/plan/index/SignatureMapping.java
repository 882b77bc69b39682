/*
 * Holds the result of canonicalizing a group of scans: the signature, the original scans, the
 * canonical scans joined into one plan node, and the map from canonical to original variable
 * names. Signature.withMapping builds it from a Normalizer's output.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SignatureMapping {

    private final Signature mSignature;

    private final Collection<ScanNode> mOriginalNodes;

    private final PlanNode mCanonicalNode;

    /**
     * Canonical variable name to original name, as produced by Normalizer.getVarMappings, for
     * mapping canonical results back to the original variables.
     */
    private final Map<Integer, Integer> mMappings;

    public SignatureMapping(Collection<ScanNode> theOriginalNodes, Signature theSignature, List<ScanNode> theCanonicalScans,
                            Map<Integer, Integer> theMappings) {
        mOriginalNodes = theOriginalNodes;
        mSignature = theSignature;
        // Built once in the constructor, so the canonical plan is fixed before any getter runs.
        mCanonicalNode = renamedPlanNode(theCanonicalScans);
        mMappings = theMappings;
    }

    private final PlanNode renamedPlanNode(List<ScanNode> theCanonicalScans) {
        PlanNode result;
        Iterator<ScanNode> aIter = theCanonicalScans.iterator();
        if (aIter.hasNext()) {
            result = aIter.next();
        }
        else {
            // An empty scan list yields an empty plan node rather than null.
            result = PlanNodes.empty();
        }
        while (aIter.hasNext()) {
            // Joins left to right, so scans a, b, c become join(join(a, b), c) in the sorted
            // canonical order.
            result = PlanNodes.join(result, aIter.next());
        }

        return result;
    }

    public Signature signature() {
        return mSignature;
    }

    public Collection<ScanNode> originalScanNodes() {
        return mOriginalNodes;
    }

    public PlanNode canonicalPlanNode() {
        return mCanonicalNode;
    }

    public Map<Integer, Integer> mappings() {
        return mMappings;
    }
}
