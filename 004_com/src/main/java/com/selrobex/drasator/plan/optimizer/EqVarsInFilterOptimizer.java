/*
 * Removes equality tests from filters and outer-join constraints by substituting one side of the
 * equality into the plan below. For a FilterPlanNode, or a JoinPlanNode that has a constraint, the
 * children are optimized first. The inner Visitor then walks the constraint and records each
 * usable equality as a rename from a variable to the other term. PlanNodeVarReplacer applies those
 * renames to the argument (the right side for joins). Equalities whose variable really disappeared
 * from that plan are turned into True and folded away. The remaining constraint is rewritten with
 * the same renames, and the replaced variables are bound again on top of the plan.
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class EqVarsInFilterOptimizer extends VisitingPlanNodeOptimizer {
    @Override
    public String name() {
        return "inline.equality";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new EqVarsInFilterOptimizerVisitor(theContext);
    }

    /**
     * Holds the OptimizationContext that each Visitor needs for variable info and for the
     * recursive run inside EXISTS.
     */
    private static final class EqVarsInFilterOptimizerVisitor extends OptimizingVisitor {
        private final OptimizationContext mContext;

        EqVarsInFilterOptimizerVisitor(OptimizationContext theContext) {
            mContext = theContext;
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            // Only joins with a constraint are rewritten; any other join goes to the default
            // transform.
            if (theNode.getConstraint() != null) {
                assert theNode.isOuter();

                JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

                // Children are optimized before the constraint is read, so the renames apply to
                // the already optimized right side.
                binaryVisit(theNode, aBuilder);
                Visitor aVisitor = new Visitor(mContext, theNode);

                // The Root wrapper gives the top-level expression a parent, so an equality at the
                // top can be replaced in place and unwrapped later.
                Root aRootExpr = new Root(aBuilder.getConstraint());

                aRootExpr.accept(aVisitor);

                final PlanNode aRightNode = aBuilder.getRight();

                ImmutableMap<Integer, QueryTerm> aRename = aVisitor.mRename.build();

                if (!aRename.isEmpty()) {

                    // Nothing is bound during replacement; bindReplacedVars adds the bindings
                    // afterwards, and only for variables that actually vanished from the plan.
                    final PlanNodeVarReplacer aVarReplacer = PlanNodeVarReplacer.create()
                                                                                .vars(aRename)
                                                                                .insertBind(false);

                    final PlanNode aRightAfterReplace = aVarReplacer.replace(aRightNode);

                    // The equalities must be dropped before the renames are applied to the
                    // expression, because the recorded expression and parent references point into
                    // the unrenamed tree.
                    Expression aSimplifiedExpr = dropEqExpressions(aRootExpr, aVisitor.mEqExpressions, theNode.getRight(), aRightAfterReplace);

                    Expression aConstraint = replaceVarsInExpression(aSimplifiedExpr,
                                                                     aRename,
                                                                     aVarReplacer,
                                                                     theNode.getRight(),
                                                                     aRightAfterReplace);

                    aConstraint = ((Root) aConstraint).getArg();

                    // The right side gets back bindings for each replaced variable, and a
                    // constraint that folded to True is removed entirely (set to null).
                    aBuilder = aBuilder.right(aVarReplacer.bindReplacedVars(aRightAfterReplace, (v) -> isReplaced(v, theNode.getRight(), aRightAfterReplace)))
                                       .constraint(Expressions.True().equals(aConstraint) ? null : aConstraint);

                    // NOTE: This can happen if the RHS provides no necessary or guaranteed bindings of theNode.getJoinKey().
                    if (!aBuilder.getRight().getAssuredVars().contains(aBuilder.getJoinKey())) {
                        // With -1 the join keeps no join key, because the rewritten right side no
                        // longer assures the old one.
                        aBuilder.joinKey(-1);
                    }

                }

                return aBuilder.build();
            }

            return super.transform(theNode);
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

                final PlanNodeVarReplacer aVarReplacer = PlanNodeVarReplacer.create()
                                                                            .vars(aRename)
                                                                            .insertBind(false);

                final PlanNode aArgAfterReplace = aVarReplacer.replace(aArg);

                Expression aSimplifiedExpr = dropEqExpressions(aRootExpr, aVisitor.mEqExpressions, theNode.getArg(), aArgAfterReplace);

                Expression aExprAfterReplace = replaceVarsInExpression(aSimplifiedExpr, aRename, aVarReplacer, theNode.getArg(), aArgAfterReplace);

                final PlanNode aFinalArg = aVarReplacer.bindReplacedVars(aArgAfterReplace, (v) -> isReplaced(v, theNode.getArg(), aArgAfterReplace));

                aExprAfterReplace = ((Root) aExprAfterReplace).getArg();

                // When the whole constraint folded to True, the filter node is dropped and its
                // rewritten argument takes its place.
                return Expressions.True().equals(aExprAfterReplace) ? aFinalArg :
                       aBuilder.arg(aFinalArg).constraint(aExprAfterReplace).build();
            }

            return aBuilder.build();
        }

        /**
         * A variable counts as replaced only if the original plan had it and the rewritten plan no
         * longer does; a rename the replacer could not apply leaves the variable in place.
         */
        private boolean isReplaced(int theVar, PlanNode theOriginalArg, PlanNode theArg) {
            return theOriginalArg.getAllVars().contains(theVar) && !theArg.getAllVars().contains(theVar);
        }

        private Expression replaceVarsInExpression(Expression theExpression, Map<Integer, QueryTerm> theReplaceMap,
                                                   PlanNodeVarReplacer theReplacer,
                                                   PlanNode theOriginalArg, PlanNode theArg) {

            // The replacer is reused from the plan step, so its renames are cleared and then
            // refilled only with the ones that took effect in the plan. This keeps the expression
            // consistent with the plan.
            theReplacer.reset();

            theReplaceMap.forEach((v1, v2) -> {
                if (isReplaced(v1, theOriginalArg, theArg)) {
                    theReplacer.var(v1, v2);
                }
            });

            return theReplacer.transformExpression(theExpression);
        }

        private Expression dropEqExpressions(Expression theExpr, Map<Integer, Pair<Expression, Expression>> theEqExpressions,
                                             PlanNode theOriginalArg, PlanNode theArg) {

            // The recorded equality is swapped for True inside its own parent, which changes the
            // expression tree in place.
            theEqExpressions.forEach((theVar, theEqExprAndParent) -> {
                if (isReplaced(theVar, theOriginalArg, theArg)) {
                    replaceExpression(theEqExprAndParent.first, theEqExprAndParent.second, Expressions.True());
                }
            });

            // The And nodes are folded bottom-up, because super.visit runs first: And(True, ?x >
            // 1) becomes ?x > 1, and Root(And(True, True)) becomes Root(True).
            theExpr.accept(new ParentAwareExpressionVisitor() {
                @Override
                public void visit(And it) {
                    super.visit(it);
                    if (it.getFirstArg().equals(Expressions.True())) {
                        getParent().replaceArg(it, it.getSecondArg());
                    }
                    else if (it.getSecondArg().equals(Expressions.True())) {
                        getParent().replaceArg(it, it.getFirstArg());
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
         * Collects renames from the equalities it finds in a constraint. Disjunctions are not
         * entered, and a negation is entered only when it wraps EXISTS.
         */
        private final class Visitor extends ParentAwareExpressionVisitor {
            private final ImmutableMap.Builder<Integer, QueryTerm> mRename = ImmutableMap.builder();
            private final PlanNode mNode;
            private final OptimizationContext mContext;
            /**
             * This maps a renamed variable to the equality and its parent, so dropEqExpressions
             * can later replace that equality with True.
             */
            private final Map<Integer, Pair<Expression, Expression>> mEqExpressions = Maps.newHashMap();
            /**
             * Each variable is renamed at most once, so a later equality on the same variable is
             * ignored.
             */
            private final Set<Integer> mRenamedVars = new HashSet<>();

            private Visitor(OptimizationContext theContext, PlanNode theNode) {
                mNode = theNode;
                mContext = theContext;
            }

            /**
             * For a join, the children's assured variables are checked, so vars that only one side
             * assures still count.
             */
            private boolean isAssured(int theVar) {
                if (mNode.getType() == PlanNodeType.Join) {
                    JoinPlanNode aJoin = (JoinPlanNode) mNode;

                    return aJoin.getLeft().getAssuredVars().contains(theVar) ||
                           aJoin.getRight().getAssuredVars().contains(theVar);
                }

                return mNode.getAssuredVars().contains(theVar);
            }

            /**
             * Neither side may be NEVER, and at least one side must be ALWAYS or
             * CONSTANT_SPECIFIC.
             */
            private boolean isInlineSafe(InlineSafety aLeftSafety, InlineSafety aRightSafety) {
                if (aLeftSafety != InlineSafety.NEVER && aRightSafety != InlineSafety.NEVER) {
                    return aLeftSafety == InlineSafety.ALWAYS ||
                           aLeftSafety == InlineSafety.CONSTANT_SPECIFIC ||
                           aRightSafety == InlineSafety.ALWAYS ||
                           aRightSafety == InlineSafety.CONSTANT_SPECIFIC;
                }
                return false;
            }

            @Override
            public void visit(Compare theCompare) {
                if (theCompare.getOp() == Compare.Op.EQ) {
                    InlineSafety aLeftSafety = InlineSafety.forExpression(theCompare.getFirstArg(), mContext.getPlanVarInfo());
                    InlineSafety aRightSafety = InlineSafety.forExpression(theCompare.getSecondArg(), mContext.getPlanVarInfo());
                    if (isInlineSafe(aLeftSafety, aRightSafety)) {
                        // When neither side is ALWAYS, the result depends on the constant, so the
                        // plan's reuse decision becomes NEVER_REUSE.
                        if (aLeftSafety != InlineSafety.ALWAYS && aRightSafety != InlineSafety.ALWAYS) {
                            mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
                        }
                        inlineEquality(theCompare);
                    }
                }
            }

            @Override
            public void visit(SameTerm theExpr) {
                // SameTerm is inlined without the InlineSafety check that EQ comparisons need.
                inlineEquality(theExpr);
            }

            /**
             * The rename runs toward the side that is assured or constant. For ?x = ?y with both
             * assured, the left side is checked first, so ?y is renamed to ?x. For ?y = 5, ?y is
             * renamed to the constant.
             */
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

                // NOTE: can't seem to write a single if that wouldn't self-contradict itself to the point
                // of misleading anyone trying to understand it.
                if ((aLeftAssured || aLeftConstant) && aRightVar) {
                    if (!mRenamedVars.add(aRightName)) {
                        return;
                    }
                    mRename.put(aRightName, (QueryTerm) aLeft);
                    // An equality is recorded for dropping only when the renamed variable is
                    // itself assured; otherwise the test stays in the constraint.
                    if (aRightAssured) {
                        mEqExpressions.put(aRightName, Pair.create(theExpr, getParent()));
                    }
                } else if ((aRightAssured || aRightConstant) && aLeftVar) {
                    if (!mRenamedVars.add(aLeftName)) {
                        return;
                    }
                    mRename.put(aLeftName, (QueryTerm) aRight);
                    if (aLeftAssured) {
                        mEqExpressions.put(aLeftName, Pair.create(theExpr, getParent()));
                    }
                }
            }

            private int nameOf(Expression theProvider) {
                if (theProvider instanceof Variable) {
                    return ((Variable) theProvider).getName();
                }
                // -1 marks an operand that is not a variable.
                return -1;
            }

            @Override
            public void visit(Not theExpr) {
                // Only NOT EXISTS is descended into, so equalities under any other negation stay
                // as they are.
                if (theExpr.getArg() instanceof Exists) {
                    super.visit(theExpr);
                }
            }

            @Override
            public void visit(Or theExpr) {
                // do not optimize top-level equalities in disjunction branches.
            }

            @Override
            public void visit(Exists theExpr) {
                // The EXISTS subplan is optimized by a fresh instance of this optimizer. The
                // expression is swapped only when a different node comes back, judged by identity.
                PlanNode aLookup = new EqVarsInFilterOptimizer().optimizeNode(theExpr.getNode(), mContext);

                if (aLookup != theExpr.getNode()) {
                    replaceExpression(theExpr, getParent(), Expressions.exists(aLookup));
                }
            }
        }
    }
}
