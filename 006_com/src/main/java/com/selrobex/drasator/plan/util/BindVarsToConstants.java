/*
 * Rewrites a query plan tree, replacing variables that appear as keys in an integer-keyed map.
 * Scan, property-path and reasoning nodes have their variable slots swapped for the mapped
 * variables directly. Join, filter and bind nodes instead pass their expressions through an inner
 * visitor, which turns matching variable references into constants. Each expression is wrapped in
 * a Root before visiting, so even a top-level reference has a parent to be replaced in, and the
 * rewritten expression is then read back from the Root. Exists subexpressions re-enter this same
 * visitor, so nested plans receive the same substitutions.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.ParentAwareValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Replaces variables in a plan with the constants they are mapped to.
 */
public final class BindVarsToConstants extends TransformingPlanNodeVisitor {
    /**
     * Looked up by a variable's name in plan slots and by binding name in expressions. The mapped
     * variable is used whole in slots, and only for its value and index in expressions.
     */
    private final Map<Integer,Variable> mMap;
    
    /**
     * One instance serves every transform; it reaches the map and the outer visitor through the
     * enclosing instance.
     */
    private final ReplaceConstantsSubVisitor mSubVisitor = new ReplaceConstantsSubVisitor();
    
    public BindVarsToConstants(Map<Integer, Variable> theMap) {
        mMap = theMap;
    }
    
    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        
        // A join may have no condition, in which case only its children are rewritten.
        if (aBuilder.getCondition() != null) {
            Root aRoot = new Root(aBuilder.getCondition());
            aRoot.accept(mSubVisitor);
            aBuilder.condition(aRoot.getArg());
        }
        
        binaryVisit(theNode, aBuilder);
        
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        
        Root aRoot = new Root(aBuilder.getCondition());
        aRoot.accept(mSubVisitor);
        aBuilder.condition(aRoot.getArg());
        
        unaryVisit(theNode, aBuilder);
        
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(ScanNode theScan) {
        return theScan.toBuilder().subject(rename(theScan.getSubject())).predicate(rename(theScan.getPredicate())).object(rename(theScan.getObject())).context(rename(theScan.getContext())).build();
    }
    
    @Override
    protected PlanNode transform(BindPlanNode theNode) {
        BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
        
        // Children are rewritten first; the bindings are then rewritten separately and installed
        // with bindAll.
        unaryVisit(theNode, aBuilder);

        Map<Integer,ValueProvider> aMap = aBuilder.getBindings();
        
        Map<Integer,ValueProvider> aNewMap = Maps.newHashMap();
        
        for (Map.Entry<Integer, ValueProvider> aEntry : aMap.entrySet()) {
            // Each provider is copied before the visit, because replaceChildNode edits the tree in
            // place and would otherwise alter the source node's expressions.
            Root aValueProvider = new Root(aEntry.getValue().copy());
            
            aValueProvider.accept(mSubVisitor);
            
            aNewMap.put(aEntry.getKey(), aValueProvider.getArg());
        }
        
        aBuilder.bindAll(aNewMap);
        
        return aBuilder.build();
    }
    
    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        return theNode.toBuilder()
                .path(transform(theNode.getPath(), this))
                .context(rename(theNode.getContext()))
                .pathStart(rename(theNode.getPathStart()))
                .pathEnd(rename(theNode.getPathEnd())).build();
    }

    @Override
    protected PlanNode transform(ReasoningPlanNode theNode) {
        return theNode.toBuilder()
                .inputs(rename(theNode.getInputs()))
                .outputs(rename(theNode.getOutputs()))
                .arg(transform(theNode.getArg(), this)).build();
    }

    /**
     * A null slot stays null, and a variable whose name is not a key is returned unchanged. If the
     * map holds its name, the mapped variable takes its place.
     */
    private Variable rename(Variable theVar) {
        Variable aNewVar = theVar == null ? null : mMap.get(theVar.getName());
        return aNewVar != null ? aNewVar : theVar;
    }

    /**
     * Iteration order of the input is kept. If two inputs rename to equal variables, they collapse
     * into one entry of the returned set.
     */
    private LinkedHashSet<Variable> rename(LinkedHashSet<Variable> theVars) {
        LinkedHashSet<Variable> aVars = Sets.newLinkedHashSet();
        
        for (Variable aVar : theVars) {
            aVars.add(rename(aVar));
        }
        
        return aVars;
    }

    final class ReplaceConstantsSubVisitor extends ParentAwareValueProviderVisitor implements ValueProviderVisitor {
        @Override
        public void visit(Exists theExpr) {
            // The nested plan is transformed by the outer visitor, so variables inside an Exists
            // are bound as well.
            theExpr.setNode(transform(theExpr.getNode(), BindVarsToConstants.this));
        }
        
        @Override
        public void visit(VarBindingProvider theExpr) {
            // References whose binding name is not a key are left as variables.
            if (mMap.containsKey(theExpr.getBindingName())) {
                ValueProvider aParent = getParent();
                
                Variable aVar = mMap.get(theExpr.getBindingName());
                
                // The variable reference is swapped in its parent, a Root when it is the whole
                // expression, for a constant built from the mapped variable's value and index.
                aParent.replaceChildNode(theExpr, ValueProviders.constant(aVar.getValue(), aVar.getIndex()));
            }
        }
    }
}
