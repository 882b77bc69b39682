/*
 * Replaces graph scopes whose context is a variable with a union of copies, one for each FROM
 * NAMED graph, as long as the number of named graphs stays within an inline limit. The optimize
 * method decides whether the pass runs at all. The visitor then rewrites each qualifying scope: in
 * every child it substitutes the graph constant for the context variable, and it binds the
 * variable back above the copy when that substitution removed it. Hint nodes may change the limit
 * for their own subtree. Two visitor-wide flags record whether any substitution happened and
 * whether the graph constant also appears in a scope's children, and together they decide plan
 * reuse.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Optimizer which inlines the graphs of the FROM NAMED dataset into scopes whose context is a variable. When the
 * number of named graphs does not exceed the inline limit, such a scope is replaced by a union with one branch per
 * named graph, in which the context variable is replaced by that graph and bound to it.
 */
@OptionalOptimizer
public final class FromNamedInliner extends VisitingPlanNodeOptimizer {

    /**
     * Read once when the class loads, from a system property named after the package; it defaults
     * to 2, so a dataset with three named graphs leaves scopes unchanged.
     */
    static final int FROM_NAMED_LIMIT_DEFAULT =
            SystemUtil.getPropertyAsInt(FromNamedInliner.class.getPackage().getName() + ".from_named_expansion_limit",
                                        2);

    @Override
    public String name() {
        return "inline.from";
    }

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
        // The visitor runs only when the named graph set is non-empty and holds no default graph,
        // wildcard or virtual value; otherwise the input node is returned unchanged along with the
        // context's var info and active graph.
        Set<Resource> aNamedGraphs = theContext.getCachedActiveGraph().getQueryDataset().getNamedGraphs();
        // only inline when there is a FROM NAMED clause with concrete, non-virtual graphs,
        // otherwise return the node as is
        if (!aNamedGraphs.isEmpty() && !aNamedGraphs.stream().anyMatch(Contexts::isDefaultGraphOrWildcard)
            && !aNamedGraphs.stream().anyMatch(Values::isVirtual)) {
            return super.optimize(theNode, theContext);
        }
        else {
            return new OptimizationResult(theNode, theContext.getPlanVarInfo(), theContext.getCachedActiveGraph(), true);
        }
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        // The dictionary supplies each graph constant's ID, and the graph set is the same one that
        // optimize checked.
        return new Visitor(theContext.getReader().getMappings(), theContext.getCachedActiveGraph().getQueryDataset().getNamedGraphs());
    }

    private static final class Visitor extends OptimizingVisitor {
        private final Set<Resource> mNamedGraphs;
        private final MappingDictionary mMappings;
        /**
         * The inline limit currently in force, which hint subtrees can change.
         */
        private int mInlineLimit = FROM_NAMED_LIMIT_DEFAULT;
        /**
         * Set once a transformed child of an inlined scope mentions the graph constant, and never
         * reset afterwards.
         */
        private boolean mGraphOccursElsewhere = false;
        /**
         * Set once any scope copy had its context variable substituted away.
         */
        private boolean mInlined = false;

        public Visitor(MappingDictionary theMappings, Set<Resource> theNamedGraphs) {
            mMappings = theMappings;
            mNamedGraphs = theNamedGraphs;
        }

        @Override
        protected PlanNode transform(HintNode theNode) {
            // The old limit is restored in the finally block, so a hint's value applies only
            // inside its own subtree, even if the transform throws.
            int aOld = mInlineLimit;
            mInlineLimit = Hints.getHintValue(theNode, CoreHints.INLINE_FROM_NAMED, mInlineLimit);
            try {
                return super.transform(theNode);
            }
            finally {
                mInlineLimit = aOld;
            }
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            // Null or constant contexts are not inlined; they take the default transform, which
            // still visits the scope's children.
            Variable aContextVar = theNode.getContext() != null && theNode.getContext().isVariable() ? (Variable) theNode.getContext() : null;
            // The result starts as the first graph's copy, and each later copy is placed
            // alternately on the left and then the right of a new union. With graphs A, B and C
            // this gives union(union(B, A), C), in the set's iteration order. The loop relies on
            // optimize having ensured the set is non-empty.
            if (aContextVar != null && mNamedGraphs.size() <= mInlineLimit) {
                PlanNode aResult = null;
                boolean aLeft = true;
                for (Value aGraph : mNamedGraphs) {
                    if (aResult == null) {
                        aResult = inline(theNode, aContextVar, (Resource) aGraph);
                    }
                    else {
                        aResult = aLeft ? PlanNodes.union(inline(theNode, aContextVar, (Resource) aGraph), aResult)
                                        : PlanNodes.union(aResult, inline(theNode, aContextVar, (Resource) aGraph));
                        aLeft = !aLeft;
                    }
                }
                return aResult;
            }
            else {
                return super.transform(theNode);
            }
        }

        private PlanNode inline(ScopeNode theScope, Variable theContextVar, Resource theGraph) {
            // The constant carries both the graph value and its dictionary ID, and the copy of the
            // scope starts with no nodes and the graph as its context.
            Constant aGraph = Expressions.constant(theGraph, mMappings.getID(theGraph));
            ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes().context(aGraph);

            boolean aReplaced = false;
            // The replacer is set with insertBind(false); when needed, the context variable is
            // instead bound once above the whole copy at the end.
            PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false).var(theContextVar.getName(), aGraph);
            for (PlanNode aNode : theScope.getAllNodes()) {
                // traverse bottom up
                PlanNode aChild = TransformingPlanNodeVisitor.transform(aNode, this);
                PlanNode aInlined = aReplacer.replace(aChild);

                aBuilder = aBuilder.join(aInlined);

                // This is true only when the original child used the context variable and the
                // substituted copy no longer does.
                aReplaced |= aNode.getAllVars().contains(theContextVar.getName()) && !aInlined.getAllVars().contains(theContextVar
                        .getName());
                // The check uses the child from before substitution, so constants added by the
                // replacer are not counted, and it stops once the flag is set.
                if (!mGraphOccursElsewhere) {
                    mGraphOccursElsewhere = occursIn(aChild, theGraph);
                }
            }
            mInlined |= aReplaced;
            // Binding the variable to the graph constant keeps it available to the operators above
            // the scope after the substitution removed it.
            return aReplaced ? PlanNodes.bind()
                                        .bindTo(theContextVar.getName(), aGraph)
                                        .arg(aBuilder.build())
                                        .build()
                             : aBuilder.build();
        }

        private boolean eq(QueryTerm theTerm, Value theConstant) {
            // Null terms and non-constant terms never match; a constant matches when its
            // underlying value equals the given one.
            return theTerm != null && theTerm.isConstant() && theTerm.getValue().value().equals(theConstant);
        }

        /**
         * Each override checks the node's own terms or expressions and then descends into children
         * only while nothing has been found; once a match is found, it cancels the walk.
         */
        private boolean occursIn(PlanNode theNode, Value theConstant) {
            MutableBoolean aOccurs = new MutableBoolean(false);
            theNode.accept(new CancellablePlanNodeVisitor() {
                @Override
                public void visit(ScanNode theNode) {
                    aOccurs.setValue(aOccurs.getValue()
                                     || eq(theNode.getSubject(), theConstant)
                                     || eq(theNode.getPredicate(), theConstant)
                                     || eq(theNode.getObject(), theConstant)
                                     || eq(theNode.getContext(), theConstant));
                }

                @Override
                public void visit(PropertyPathPlanNode theNode) {
                    aOccurs.setValue(aOccurs.getValue()
                                     || eq(theNode.getPathStart(), theConstant)
                                     || eq(theNode.getPathEnd(), theConstant));
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    }
                    else {
                        cancel();
                    }
                }

                @Override
                public void visitJoin(JoinPlanNode theNode) {
                    occursIn(theNode.getConstraint(), theConstant, aOccurs);
                    if (aOccurs.isFalse()) {
                        super.visitJoin(theNode);
                    }
                    else {
                        cancel();
                    }
                }

                @Override
                public void visit(FilterPlanNode theNode) {
                    occursIn(theNode.getConstraint(), theConstant, aOccurs);
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    }
                    else {
                        cancel();
                    }
                }

                @Override
                public void visit(OrderPlanNode theNode) {
                    theNode.getOrder().forEach(o -> occursIn(o.getExpression(), theConstant, aOccurs));
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    }
                    else {
                        cancel();
                    }
                }

                @Override
                public void visit(ProjectionPlanNode theNode) {
                    // The projection is flattened from its groups into single elements, and the
                    // source expression of each element is checked.
                    Streams.stream(theNode.getProjection()).flatMap((Function<Iterable<ProjectionElement>, Stream<ProjectionElement>>) Streams::stream)
                                                   .forEach(pe -> occursIn(pe.getProjectionSource(), theConstant, aOccurs));
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    }
                    else {
                        cancel();
                    }
                }

                @Override
                public void visit(BindPlanNode theNode) {
                    theNode.getBindings().values().forEach(e -> occursIn(e, theConstant, aOccurs));
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    }
                    else {
                        cancel();
                    }
                }
            });
            return aOccurs.getValue();
        }

        private void occursIn(Expression theExpression, Value theConstant, MutableBoolean theResult) {
            // A null expression, such as a join without a constraint, is skipped. Once the result
            // is true it stays true, because later constants are only compared while it is still
            // false.
            if (theExpression != null) {
                theExpression.accept(new BaseExpressionVisitor() {
                    @Override
                    public void visit(Constant theExpr) {
                        if (theResult.isFalse()) {
                            theResult.setValue(theExpr.getValue().value().equals(theConstant));
                        }
                    }
                });
            }
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            // Reuse is refused only when a substitution happened and the graph constant also
            // appears elsewhere; in every other case the plan is always reusable.
            return mInlined && mGraphOccursElsewhere ? ReuseDecisionFunctions.NEVER_REUSE
                                                     : ReuseDecisionFunctions.ALWAYS_REUSE;
        }
    }
}
