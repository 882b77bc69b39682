/*
 * Replaces groups of plan nodes with index-backed nodes. The injected BGPIndexStrategy picks the
 * groups and gives each one an index signature. optimizeNode turns each candidate into a
 * BGPIndexPlanNode through createBGPIndexPlanNode, keyed by the original node. A
 * ReplacingPlanNodeVisitor then swaps those nodes out of the tree. When the strategy finds
 * nothing, the input tree is returned as it is.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReplacingPlanNodeVisitor;
import com.selrobex.drasator.plan.index.Signature;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public class BGPIndexOptimizer extends NoUpdatePlanNodeOptimizer {

    private final BGPIndexStrategy mStrategy;

    BGPIndexOptimizer(BGPIndexStrategy theBGPIndexMapCreator) {
        mStrategy = theBGPIndexMapCreator;
    }

    @Override
    public boolean needsUpToDateCosts() {
        // Costs need not be current because the replacement nodes carry a fixed cost of 1.0 rather
        // than one computed from annotations.
        return false;
    }

    @Override
    public String name() {
        return "bgp.index";
    }

    @Override
    public PlanNode optimizeNode(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
        final Map<PlanNode, BGPIndexPlanNode> theBGPIndexMap = Maps.newHashMap();
        Map<Signature, Set<NormalizedPlanNode>> theReplacementMap = mStrategy.getReplacementMap(theNode);
        for (Signature key : theReplacementMap.keySet()) {
            for (NormalizedPlanNode normalizedPlanNode : theReplacementMap.get(key)) {
                // The key is the original node. If the strategy lists the same node under two
                // signatures, the second put overwrites the first, so that node gets whichever
                // signature the map's key set yields last.
                theBGPIndexMap.put(normalizedPlanNode.getPlanNode(), createBGPIndexPlanNode(normalizedPlanNode,key));    
            }
            
        }
        // With no candidates the visitor pass is skipped and the caller gets back the very same
        // instance.
        if(theBGPIndexMap.isEmpty()) {
            return theNode;
        }
        
        //ready to replace!
        return new ReplacingPlanNodeVisitor(theBGPIndexMap).replace(theNode);
    }

    /**
     * Copies the replaced node's subject, predicate, object, context, assured and all-variable
     * sets into immutable sets and keeps its cardinality. The index node therefore exposes the
     * same variables to the rest of the plan.
     */
    private BGPIndexPlanNode createBGPIndexPlanNode(NormalizedPlanNode theNormalizedPlanNode,
                                                    Signature theSignature) {
        final ImmutableSet.Builder<Integer> theSubjVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> thePredVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> theObjVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> theContextVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> theAssuredVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> theAllVarsBuilder = ImmutableSet.builder();
        final PlanNode aPlanNode = theNormalizedPlanNode.getPlanNode();
        theSubjVarsBuilder.addAll(aPlanNode.getSubjectVars());
        thePredVarsBuilder.addAll(aPlanNode.getPredicateVars());
        theObjVarsBuilder.addAll(aPlanNode.getObjectVars());
        theContextVarsBuilder.addAll(aPlanNode.getContextVars());
        theAssuredVarsBuilder.addAll(aPlanNode.getAssuredVars());
        theAllVarsBuilder.addAll(aPlanNode.getAllVars());
        return new BGPIndexPlanNode(1.0, aPlanNode.getCardinality(), theSubjVarsBuilder.build(), thePredVarsBuilder.build(), theObjVarsBuilder.build(), 
                                    theContextVarsBuilder.build(), theAssuredVarsBuilder.build(), theAllVarsBuilder.build(), theNormalizedPlanNode, theSignature);
    }
   
}
