/*
 * Inlines variables that a filter or outer-join constraint equates with an assured variable or a
 * constant. A nested expression visitor walks the constraint and builds a rename map from variable
 * to replacement term. For equalities whose variable operand is assured, it also records the
 * comparison and its parent expression. The rename map is applied to the child plan. Only
 * variables that then vanish from the child are renamed in the constraint and have their recorded
 * equalities turned into true, and those variables are bound again on top of the child. A
 * constraint that reduces to true is removed.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Substitute variables in the filter according to equality conditions.
 */
@OptionalOptimizer
public final class EqVarsInFilterOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "inline.equality";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new EqVarsInFilterOptimizerVisitor(theContext);
    }

    private static final class EqVarsInFilterOptimizerVisitor extends OptimizingVisitor {

        private final OptimizationContext mContext;

        EqVarsInFilterOptimizerVisitor(OptimizationContext theContext) {
            mContext = theContext;
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            // Joins without a constraint take the default transform; a constrained join must be
            // outer, and only its right child is rewritten and rebound.
            if (theNode.getConstraint() == null) {
                return super.transform(theNode);
            }
            assert theNode.isOuter();
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            // Children are transformed first, so the visitor and the replacer work on the already
            // optimized subtrees.
            binaryVisit(theNode, aBuilder);
            Visitor aVisitor = new Visitor(mContext, theNode);
            // The Root wrapper gives the top-level expression a parent, so an equality that is the
            // whole constraint can still be replaced through replaceArg; it is unwrapped again
            // with getArg.
            Root aRootExpr = new Root(aBuilder.getConstraint());
            aRootExpr.accept(aVisitor);
            PlanNode aRightNode = aBuilder.getRight();
            ImmutableMap<Integer, QueryTerm> aRename = aVisitor.mRename.build();
            // An empty rename map means no equality qualified, and the join is rebuilt with only
            // its transformed children.
            if (!aRename.isEmpty()) {
                PlanNodeVarReplacer aVarReplacer = PlanNodeVarReplacer.create().vars(aRename).insertBind(false);
                PlanNode aRightAfterReplace = aVarReplacer.replace(aRightNode);
                // Equalities are dropped before the constraint is renamed, while the recorded
                // comparison and parent objects still sit in this tree; the original right child
                // is the reference for deciding which variables disappeared.
                Expression aSimplifiedExpr = dropEqExpressions(aRootExpr, aVisitor.mEqExpressions, theNode.getRight(), aRightAfterReplace);
                Expression aConstraint = replaceVarsInExpression(aSimplifiedExpr, aRename, aVarReplacer,
                    theNode.getRight(), aRightAfterReplace);
                aConstraint = ((Root) aConstraint).getArg();
                // Replaced variables are bound again on top of the rewritten right side, and a
                // constraint reduced to true is cleared by setting it to null.
                aBuilder = aBuilder.right(aVarReplacer.bindReplacedVars(aRightAfterReplace, v -> isReplaced(v, theNode.getRight(), aRightAfterReplace)))
                                   .constraint(Expressions.True().equals(aConstraint) ? null : aConstraint);
                // If the rename removed the join key from the right side's assured vars, the key
                // is reset to -1.
                if (!aBuilder.getRight().getAssuredVars().contains(aBuilder.getJoinKey())) {
                    aBuilder.joinKey(-1);
                }
            }
            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(FilterPlanNode theNode) {
            FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
            unaryVisit(theNode, aBuilder);
            PlanNode aArg = aBuilder.getArg();
            Expression aExpr = aBuilder.getConstraint();
            Visitor aVisitor = new Visitor(mContext, theNode);
            Root aRootExpr = new Root(aExpr);
            aRootExpr.accept(aVisitor);
            Map<Integer, QueryTerm> aRename = aVisitor.mRename.build();
            if (!aRename.isEmpty()) {
                PlanNodeVarReplacer aVarReplacer = PlanNodeVarReplacer.create().vars(aRename).insertBind(false);
                PlanNode aArgAfterReplace = aVarReplacer.replace(aArg);
                Expression aSimplifiedExpr = dropEqExpressions(aRootExpr, aVisitor.mEqExpressions, theNode.getArg(), aArgAfterReplace);
                Expression aExprAfterReplace = replaceVarsInExpression(aSimplifiedExpr, aRename, aVarReplacer,
                    theNode.getArg(), aArgAfterReplace);
                PlanNode aFinalArg = aVarReplacer.bindReplacedVars(aArgAfterReplace, v -> isReplaced(v, theNode.getArg(), aArgAfterReplace));
                aExprAfterReplace = ((Root) aExprAfterReplace).getArg();
                // If every conjunct was a dropped equality, the filter itself disappears. Example:
                // FILTER(?x = ?y) with both assured renames ?y to ?x; if ?y then vanishes from the
                // child, the comparison becomes true and the rebound child is returned.
                return Expressions.True().equals(aExprAfterReplace) ? aFinalArg : aBuilder.arg(aFinalArg).constraint(aExprAfterReplace).build();
            }
            return aBuilder.build();
        }

        /**
         * A variable counts as replaced only if the original child used it and the rewritten child
         * does not, so renames the plan replacer did not apply are ignored both for the constraint
         * and for rebinding.
         */
        private boolean isReplaced(int theVar, PlanNode theOriginalArg, PlanNode theArg) {
            return theOriginalArg.getAllVars().contains(theVar) && !theArg.getAllVars().contains(theVar);
        }

        private Expression replaceVarsInExpression(Expression theExpression, Map<Integer, QueryTerm> theReplaceMap, PlanNodeVarReplacer theReplacer,
                                                   PlanNode theOriginalArg, PlanNode theArg) {
            // The replacer is reset and refilled with only the applied renames, so the constraint
            // keeps variables that are still present in the child.
            theReplacer.reset();
            theReplaceMap.forEach((v1, v2) -> {
                if (isReplaced(v1, theOriginalArg, theArg)) {
                    theReplacer.var(v1, v2);
                }
            });
            return theReplacer.transformExpression(theExpression);
        }

        private Expression dropEqExpressions(Expression theExpr, Map<Integer, Pair<Expression, Expression>> theEqExpressions, PlanNode theOriginalArg,
                                             PlanNode theArg) {
            // Each recorded equality is overwritten in its parent with true; the visitor below
            // then strips true operands from And nodes.
            theEqExpressions.forEach((theVar, theEqExprAndParent) -> {
                if (isReplaced(theVar, theOriginalArg, theArg)) {
                    replaceExpression(theEqExprAndParent.first, theEqExprAndParent.second, Expressions.True());
                }
            });
            theExpr.accept(new ParentAwareExpressionVisitor() {
                @Override
                public void visit(And theAnd) {
                    // Children are visited first, so nested And nodes collapse bottom-up;
                    // And(true, true) becomes true and propagates until it lands under the Root
                    // wrapper.
                    super.visit(theAnd);
                    if (theAnd.getFirstArg().equals(Expressions.True())) {
                        getParent().replaceArg(theAnd, theAnd.getSecondArg());
                    } else if (theAnd.getSecondArg().equals(Expressions.True())) {
                        getParent().replaceArg(theAnd, theAnd.getFirstArg());
                    }
                }
            });
            return theExpr;
        }

        @Override
        protected boolean updatedVars() {
            return false;
        }

        private static void replaceExpression(Expression theExpr, Expression theParent, Expression theNewExpr) {
            theParent.replaceArg(theExpr, theNewExpr);
        }

        /**
         * Collects renames from equalities in the constraint. ImmutableMap.Builder throws on
         * duplicate keys at build time, so every put is preceded by a containsKey check against a
         * freshly built map, and the first rename recorded for a variable wins. Equalities under
         * Or, or under a Not without Exists, are not visited.
         */
        private final class Visitor extends ParentAwareExpressionVisitor {

            private final ImmutableMap.Builder<Integer, QueryTerm> mRename = ImmutableMap.builder();
            private final PlanNode mNode;
            private final OptimizationContext mContext;
            private final Map<Integer, Pair<Expression, Expression>> mEqExpressions = Maps.newHashMap();

            private Visitor(OptimizationContext theContext, PlanNode theNode) {
                mNode = theNode;
                mContext = theContext;
            }

            private boolean isAssured(int theVar) {
                if (mNode.getType() == PlanNodeType.Join) {
                    // as we don't know on which side var is located, it is assured if
                    // either side assures it.
                    JoinPlanNode aJoin = (JoinPlanNode) mNode;
                    return aJoin.getLeft().getAssuredVars().contains(theVar) || aJoin.getRight().getAssuredVars().contains(theVar);
                }
                return mNode.getAssuredVars().contains(theVar);
            }

            /**
             * Inlining is refused when either side is NEVER; otherwise it is allowed only if at
             * least one side is ALWAYS or CONSTANT_SPECIFIC.
             */
            private boolean isInlineSafe(InlineSafety aLeftSafety, InlineSafety aRightSafety) {
                if (aLeftSafety == InlineSafety.NEVER || aRightSafety == InlineSafety.NEVER) {
                    return false;
                }
                return aLeftSafety == InlineSafety.ALWAYS || aLeftSafety == InlineSafety.CONSTANT_SPECIFIC
                    || aRightSafety == InlineSafety.ALWAYS || aRightSafety == InlineSafety.CONSTANT_SPECIFIC;
            }

            @Override
            public void visit(Compare theCompare) {
                // Only EQ comparisons are considered; other operators are left untouched.
                if (theCompare.getOp() == Compare.Op.EQ) {
                    InlineSafety aLeftSafety = InlineSafety.forExpression(theCompare.getFirstArg(), mContext.getPlanVarInfo());
                    InlineSafety aRightSafety = InlineSafety.forExpression(theCompare.getSecondArg(), mContext.getPlanVarInfo());
                    if (isInlineSafe(aLeftSafety, aRightSafety)) {
                        // When neither side is ALWAYS, the enclosing visitor's reuse function is
                        // set to NEVER_REUSE, so the resulting plan is not reused from the plan
                        // cache.
                        if (aLeftSafety != InlineSafety.ALWAYS && aRightSafety != InlineSafety.ALWAYS) {
                            EqVarsInFilterOptimizerVisitor.this.mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
                        }
                        inlineEquality(theCompare);
                    }
                }
            }

            @Override
            public void visit(SameTerm theExpr) {
                // SameTerm equalities are inlined without the safety check that Compare goes
                // through.
                inlineEquality(theExpr);
            }

            void inlineEquality(Expression theExpr) {
                Expression aLeft = theExpr.getArgs().get(0);
                Expression aRight = theExpr.getArgs().get(1);
                boolean aLeftVar = aLeft instanceof Variable;
                boolean aRightVar = aRight instanceof Variable;
                boolean aLeftConstant = aLeft instanceof Constant;
                boolean aRightConstant = aRight instanceof Constant;
                int aLeftName = nameOf(aLeft);
                int aRightName = nameOf(aRight);
                boolean aLeftAssured = isAssured(aLeftName);
                boolean aRightAssured = isAssured(aRightName);
                // First case: the left operand is assured or a constant and the right is a
                // variable, so the right variable is renamed to the left term. Example: for ?a =
                // ?b with both assured and no earlier renames, ?b maps to ?a and the comparison is
                // recorded under ?b.
                if ((aLeftAssured || aLeftConstant) && aRightVar) {
                    // replace right var by the left provider first
                    ImmutableMap<Integer, QueryTerm> curr = mRename.build();
                    int inlined;
                    // If the right variable already has a replacement, the left variable is mapped
                    // to that same replacement. Example: after ?b→?a, the equality ?c = ?b with ?c
                    // assured maps ?c to ?a and records the comparison under ?c; if ?c is already
                    // renamed, nothing changes.
                    if (curr.containsKey(aRightName) && aLeftVar) {
                        // transitive dependency, replace all its replacements as well.
                        if (curr.containsKey(aLeftName)) {
                            return;
                        }
                        mRename.put(aLeftName, curr.get(aRightName));
                        inlined = aLeftName;
                    } else {
                        // Also reached when the left is a constant and the right already has a
                        // rename, in which case the equality is left alone.
                        if (curr.containsKey(aRightName)) {
                            return;
                        }
                        mRename.put(aRightName, (QueryTerm) aLeft);
                        inlined = aRightName;
                    }
                    // The comparison is recorded for dropping only when the right variable is
                    // assured; its key is the variable actually inlined.
                    if (aRightAssured) {
                        mEqExpressions.put(inlined, Pair.create(theExpr, getParent()));
                    }
                } else if ((aRightAssured || aRightConstant) && aLeftVar) {
                    if (mRename.build().containsKey(aLeftName)) {
                        return;
                    }
                    mRename.put(aLeftName, (QueryTerm) aRight);
                    if (aLeftAssured) {
                        mEqExpressions.put(aLeftName, Pair.create(theExpr, getParent()));
                    }
                }
            }

            /**
             * Non-variable operands get -1, which is still passed to isAssured.
             */
            private int nameOf(Expression theProvider) {
                if (theProvider instanceof Variable) {
                    return ((Variable) theProvider).getName();
                }
                return -1;
            }

            @Override
            public void visit(Not theExpr) {
                // A negation is descended into only when it wraps an Exists; equalities under any
                // other Not are not inlined.
                if (theExpr.getArg() instanceof Exists) {
                    super.visit(theExpr);
                }
            }

            @Override
            public void visit(Or theExpr) {
                // if child patterns expose equality variables again, we must avoid replacing them because we don't know
                // for which alternative it is true.
            }

            @Override
            public void visit(Exists theExpr) {
                // The subquery under Exists is optimized by a fresh instance of this optimizer
                // with the same context. The Exists is swapped for a new one only if a different
                // node object comes back.
                PlanNode aLookup = new EqVarsInFilterOptimizer().optimizeNode(theExpr.getNode(), mContext);
                if (aLookup != theExpr.getNode()) {
                    replaceExpression(theExpr, getParent(), Expressions.exists(aLookup));
                }

            }
        }
    }
}
