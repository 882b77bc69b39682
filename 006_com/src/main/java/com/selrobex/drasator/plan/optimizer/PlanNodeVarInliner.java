/*
 * Rewrites a plan so that chosen variables, given as a map from variable id to RDF value, become
 * constants that carry both the value and its dictionary id. Each transform override rebuilds one
 * node type through that node's builder. Variable slots such as scan positions, path ends and
 * reasoning inputs go through VariableInline. Filter, join, bind and order expressions are walked
 * by ExpressionVarToConst, which replaces variable references with constants inside the expression
 * tree. Nodes with children hand their builder to unaryVisit or binaryVisit, and property paths
 * send their inner path back through this same inliner.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.ParentAwareValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * Replaces the given variables of a plan by their constant values.
 */
public final class PlanNodeVarInliner extends TransformingPlanNodeVisitor {

    /**
     * Substitutes variable by constant
     */
    private final VariableInline mVarRename;

    /**
     * Replace the use of a variable by its value in the expression
     */
    private final ExpressionVarToConst mExprInliner;

    /**
     * the variables to inline and their value
     */
    private final ImmutableMap<Integer, Value> mVarsToRename;

    /**
     * dictionary used to look up the ids of the values
     */
    private final MappingDictionary mDictionary;

    /**
     * Both helpers receive the same map and dictionary, so slot rewriting and expression rewriting
     * always agree on which ids become which constants.
     */
    public PlanNodeVarInliner(ImmutableMap<Integer, Value> theVarsToRename, MappingDictionary theDictionary) {
        mVarsToRename = theVarsToRename;
        mDictionary = theDictionary;
        mVarRename = new VariableInline(theVarsToRename, theDictionary);
        mExprInliner = new ExpressionVarToConst(theVarsToRename, theDictionary);
    }

    @Override
    protected PlanNode transform(PropertyFunctionPlanNode theNode) {
        // Subject and object lists are rewritten element by element, keeping their length and
        // order; constants and unmapped variables pass through unchanged.
        return theNode.toBuilder()
                .subjects(transformList(theNode.getSubjects(), mVarRename))
                .objects(transformList(theNode.getObjects(), mVarRename))
                .context(mVarRename.apply(theNode.getContext()))
                .build();
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        // The inner path is a plan of its own, so it is rewritten recursively by this inliner
        // rather than by VariableInline.
        return theNode.toBuilder()
                .path(transform(theNode.getPath(), this))
                .pathStart(mVarRename.apply(theNode.getPathStart()))
                .pathEnd(mVarRename.apply(theNode.getPathEnd()))
                .context(mVarRename.apply(theNode.getContext()))
                .build();
    }

    @Override
    protected PlanNode transform(ReasoningPlanNode theNode) {
        ReasoningNodeBuilder aBuilder = theNode.toBuilder();
        // The builder goes to unaryVisit before the input and output sets are set on it.
        unaryVisit(theNode, aBuilder);
        // Inputs and outputs are rebuilt as insertion-ordered sets; if two entries become equal
        // constants, only one of them remains.
        return aBuilder.inputs(transformSet(theNode.getInputs(), mVarRename))
                .outputs(transformSet(theNode.getOutputs(), mVarRename))
                .build();
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        // A join without a condition skips expression rewriting, so no null expression is handed
        // to the inliner.
        if (theNode.getCondition() != null) {
            aBuilder.condition(ValueProviders.apply(aBuilder.getCondition(), mExprInliner));
        }
        // the join key and join type are cleared
        aBuilder.joinKey(-1);
        aBuilder.joinType(null);
        binaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(BindPlanNode theNode) {
        BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);
        ImmutableMap.Builder<Integer, ValueProvider> aBindBuilder = ImmutableMap.builder();
        for (Map.Entry<Integer, ValueProvider> aEntry : aBuilder.getBindings().entrySet()) {
            int aVar = aEntry.getKey();
            // The expression on the right-hand side is inlined first, whatever the bound variable
            // is.
            ValueProvider aExpr = ValueProviders.apply(aEntry.getValue(), mExprInliner);
            // If the bound variable is itself being inlined, its expression is replaced wholesale:
            // with map {5 -> v}, the binding 5 := expr becomes 5 := constant v with v's dictionary
            // id.
            if (mVarsToRename.containsKey(aVar)) {
                Value aValue = mVarsToRename.get(aVar);
                aExpr = ValueProviders.constant(aValue, mDictionary.getID(aValue));
            }
            aBindBuilder.put(aVar, aExpr);
        }
        aBuilder.bindAll(aBindBuilder.build());
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);
        // The condition is read from the original node and inlined after the child has been
        // visited.
        aBuilder.condition(ValueProviders.apply(theNode.getCondition(), mExprInliner));
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(OrderPlanNode theNode) {
        OrderPlanNode.OrderPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);
        List<OrderBy> aNewOrders = Lists.newArrayList();
        // Each ordering expression is inlined on its own, and its ascending or descending
        // direction is copied onto the new OrderBy.
        for (OrderBy aOrder : theNode.getOrder()) {
            ValueProvider aExpr =  ValueProviders.apply(aOrder.getProvider(), mExprInliner);
            aNewOrders.add(aOrder.isAscending()
                                   ? OrderBy.asc(aExpr)
                                   : OrderBy.desc(aExpr));
        }
        return  aBuilder.orderBy(aNewOrders).build();
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        // All four positions are passed through VariableInline; for example, a scan whose subject
        // is variable 3, with 3 mapped to value v, gets a constant subject holding v and its id.
        return theNode.toBuilder()
                .subject(mVarRename.apply(theNode.getSubject()))
                .predicate(mVarRename.apply(theNode.getPredicate()))
                .object(mVarRename.apply(theNode.getObject()))
                .context(mVarRename.apply(theNode.getContext()))
                .build();
    }

    private static <In,Out> LinkedHashSet<Out> transformSet(Set<In> theCollection, Function<In, Out> theFunction) {
        // A LinkedHashSet keeps the first-seen order of the results and drops later duplicates.
        LinkedHashSet<Out> aResult = Sets.newLinkedHashSet();
        for (In aIn : theCollection) {
            aResult.add(theFunction.apply(aIn));
        }
        return aResult;
    }

    private static <In,Out> List<Out> transformList(List<In> theList, Function<In, Out> theFunction) {
        // The result has the same size and order as the input list, one output per input.
        List<Out> aResult = Lists.newArrayList();
        for (In aIn : theList) {
            aResult.add(theFunction.apply(aIn));
        }
        return aResult;
    }

    private static final class VariableInline implements Function<Variable, Variable> {

        private final ImmutableMap<Integer, Value> mVarsToRename;
        private final MappingDictionary mDictionary;

        private VariableInline(ImmutableMap<Integer, Value> theVarsToRename, MappingDictionary theDictionary) {
            mVarsToRename = theVarsToRename;
            mDictionary = theDictionary;
        }

        @Override
        public Variable apply(Variable theVar) {
            // Null slots, such as an absent context, and variables that already hold a value are
            // returned as the same object.
            if (theVar == null || theVar.hasValue()) {
                // the argument is null or already a constant
                return theVar;
            } else {
                // The lookup uses the variable's numeric name; variables missing from the map are
                // kept as they are.
                Value aResult = mVarsToRename.get(theVar.getName());
                if (aResult != null) {
                    // The dictionary id is looked up for each replacement, so the new constant
                    // carries both the value and its id.
                    return Variable.of(aResult, mDictionary.getID(aResult));
                }
                return theVar;
            }
        }

    }

    private  final class ExpressionVarToConst extends ParentAwareValueProviderVisitor {

        private final ImmutableMap<Integer, Value> mVarsToRename;
        private final MappingDictionary mDictionary;

        ExpressionVarToConst(ImmutableMap<Integer, Value> theVarsToRename, MappingDictionary theDictionary) {
            mVarsToRename = theVarsToRename;
            mDictionary = theDictionary;
        }

        @Override
        public void visit(VarBindingProvider theProvider) {
            // Only references whose binding name is in the map are touched; any other variable
            // reference stays in the expression unchanged.
            if (mVarsToRename.containsKey(theProvider.getBindingName())) {
                ValueProvider aParent = getParent();
                final Value aValue = mVarsToRename.get(theProvider.getBindingName());
                // The constant takes the reference's place inside its parent expression, so the
                // change is made in place on the expression tree that is being visited.
                aParent.replaceChildNode(theProvider, ValueProviders.constant(aValue, mDictionary.getID(aValue)));
            }
        }
    }
}
