/*
 * Rewrites an execution plan so that each variable whose id is a key of the given map becomes a
 * constant for the mapped RDF Value. Each transform override rebuilds its node through the node's
 * builder. Nodes holding query terms (scans, property functions, property paths and reasoning
 * nodes) pass each term through VariableInline. Nodes holding expressions (join constraints,
 * bindings, filters and orderings) run ExpressionVarToConst, which swaps matching VariableBinding
 * arguments for constant expressions inside their parent. Both helpers share the one map and
 * dictionary, and the dictionary supplies the id stored with every constant.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.Variables;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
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
 * A visitor that transforms an execution plan node to inline the values for a set of variables.
 */
public final class PlanNodeVarInliner extends TransformingPlanNodeVisitor {

    private final VariableInline mVarRename;
    private final ExpressionVarToConst mExprInliner;
    /**
     * Keyed by the integer variable id, the same value compared against QueryTerm names and
     * VariableBinding binding names.
     */
    private final ImmutableMap<Integer, Value> mVarsToRename;
    private final MappingDictionary mDictionary;

    public PlanNodeVarInliner(ImmutableMap<Integer, Value> theVarsToRename, MappingDictionary theDictionary) {
        mVarsToRename = theVarsToRename;
        mDictionary = theDictionary;
        mVarRename = new VariableInline(theVarsToRename, theDictionary);
        mExprInliner = new ExpressionVarToConst(theVarsToRename, theDictionary);
    }

    @Override
    protected PlanNode transform(PropertyFunctionPlanNode theNode) {
        // Subject and object lists are rebuilt term by term, keeping order; a null context comes
        // back unchanged from VariableInline.
        return theNode.toBuilder()
                          .subjects(transformList(theNode.getSubjects(), mVarRename))
                          .objects(transformList(theNode.getObjects(), mVarRename))
                          .context(mVarRename.apply(theNode.getContext())).build();
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        // The path is passed back through this same visitor, so variables inside it are inlined as
        // well as the start, end and context terms.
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
        // The child is handled through the base visitor before the reasoning terms are replaced.
        unaryVisit(theNode, aBuilder);

        return aBuilder.terms(transformList(theNode.getTerms(), mVarRename)).build();
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        // A join constraint is optional, so the expression inliner runs only when one is present.
        if (theNode.getConstraint() != null)
            aBuilder.constraint(Expressions.apply(aBuilder.getConstraint(), mExprInliner));
        // The join key is set to -1 and the builder is switched with loop(), so the rebuilt join
        // does not keep the old key, whose variable may now be a constant.
        aBuilder.joinKey(-1)
               .loop();
        binaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(BindPlanNode theNode) {
        BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);

        ImmutableMap.Builder<Integer, Expression> aBindBuilder = ImmutableMap.builder();

        // Each binding expression is inlined first, so variables it reads are replaced even when
        // the bound variable itself is not.
        for (Map.Entry<Integer, Expression> aEntry : aBuilder.getBindings().entrySet()) {

            int aVar = aEntry.getKey();
            Expression aExpr = Expressions.apply(aEntry.getValue(), mExprInliner);

            // When the bound variable is itself in the map, its whole expression is dropped for
            // the constant. For example, with map {5: v}, the binding 5 becomes constant(v, id of
            // v) whatever it computed before.
            if (mVarsToRename.containsKey(aVar)) {
                Value aValue = mVarsToRename.get(aVar);
                aExpr = Expressions.constant(aValue, mDictionary.getID(aValue));
            }

            // Keys come from a map and are unique, so the builder sees no duplicates and keeps the
            // original entry order.
            aBindBuilder.put(aVar, aExpr);
        }

        aBuilder.bindAll(aBindBuilder.build());
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);
        
        // The filter constraint is rewritten after its child has been visited.
        aBuilder.constraint(Expressions.apply(theNode.getConstraint(), mExprInliner));

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(OrderPlanNode theNode) {
        OrderPlanNode.OrderPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);

        List<OrderBy> aNewOrders = Lists.newArrayList();
        for (OrderBy aOrder : theNode.getOrder()) {
            Expression aExpr = Expressions.apply(aOrder.getExpression(), mExprInliner);
            // The sort direction of each entry is carried over unchanged; only its expression is
            // inlined.
            aNewOrders.add(aOrder.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
        }

        return aBuilder.orderBy(aNewOrders).build();
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        // All four scan positions go through the same term inliner, so any of them may turn into a
        // constant.
        return theNode.toBuilder()
                           .subject(mVarRename.apply(theNode.getSubject()))
                           .predicate(mVarRename.apply(theNode.getPredicate()))
                           .object(mVarRename.apply(theNode.getObject()))
                           .context(mVarRename.apply(theNode.getContext()))
                           .build();
    }

    /**
     * Insertion order is kept, but inputs that map to equal outputs collapse into one element, so
     * the result may be smaller than the input.
     */
    private static <In, Out> LinkedHashSet<Out> transformSet(Set<In> theCollection, Function<In, Out> theFunction) {
        LinkedHashSet<Out> aResult = Sets.newLinkedHashSet();

        for (In aIn : theCollection) {
            aResult.add(theFunction.apply(aIn));
        }

        return aResult;
    }

    /**
     * Returns a new mutable list with the same size and order as the input.
     */
    private static <In, Out> List<Out> transformList(List<In> theList, Function<In, Out> theFunction) {
        List<Out> aResult = Lists.newArrayList();

        for (In aIn : theList) {
            aResult.add(theFunction.apply(aIn));
        }

        return aResult;
    }

    /**
     * Maps a single query term to its inlined form; only non-constant terms whose name is a key of
     * the map are changed.
     */
    private static final class VariableInline implements Function<QueryTerm, QueryTerm> {

        private final ImmutableMap<Integer, Value> mVarsToRename;
        private final MappingDictionary mDictionary;

        private VariableInline(ImmutableMap<Integer, Value> theVarsToRename, MappingDictionary theDictionary) {
            mVarsToRename = theVarsToRename;
            mDictionary = theDictionary;
        }

        @Override
        public QueryTerm apply(QueryTerm theVar) {
            // Null terms, such as an absent context, and terms that are already constant pass
            // through untouched.
            if (theVar == null || theVar.isConstant()) {
                return theVar;
            }

            Value aResult = mVarsToRename.get(theVar.getName());

            if (aResult != null) {
                // The replacement term is built from the variable's name, its value and the
                // dictionary.
                return Variables.inlineLazy(theVar.getName(), aResult, mDictionary);

            } else {
                return theVar;
            }
        }
    }

    /**
     * Rewrites expression trees in place; only VariableBinding nodes are acted on here.
     */
    private final class ExpressionVarToConst extends ParentAwareExpressionVisitor {

        private final ImmutableMap<Integer, Value> mVarsToRename;
        private final MappingDictionary mDictionary;

        ExpressionVarToConst(ImmutableMap<Integer, Value> theVarsToRename, MappingDictionary theDictionary) {
            mVarsToRename = theVarsToRename;
            mDictionary = theDictionary;
        }

        @Override
        public void visit(VariableBinding theProvider) {

            // A binding not in the map is left as it is.
            if (mVarsToRename.containsKey(theProvider.getBindingName())) {
                Expression aParent = getParent();
                Value aValue = mVarsToRename.get(theProvider.getBindingName());
                // The replacement goes through the parent supplied by
                // ParentAwareExpressionVisitor, because the binding node cannot replace itself.
                aParent.replaceArg(theProvider, Expressions.constant(aValue, mDictionary.getID(aValue)));
            }
        }
    }
}
