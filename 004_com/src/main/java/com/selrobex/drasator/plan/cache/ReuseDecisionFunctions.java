/*
 * Holds shared reuse policies and a combine operation that merges two policies into one. The two
 * constant policies report their fixed answer through getConstant, while the two lambdas read the
 * reader in the optimization context. combine returns one of its arguments unchanged when a
 * constant side settles the outcome. Otherwise it builds a combined function that evaluates every
 * member and returns the greatest decision under ReuseDecision's natural ordering.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.Optional;

/**
 * Static class for holding different decision policies.
 */
public class ReuseDecisionFunctions {

    /**
     * Throws so that no instance can exist even if the private constructor is reached by
     * reflection.
     */
    private ReuseDecisionFunctions() {
        throw new AssertionError();
    }

    public static final ReuseDecisionFunction ALWAYS_REUSE = new ConstantReuseDecisionFunction(ReuseDecision.Reused);
    /**
     * Always answers KeepNotReused rather than ReplaceNotReused.
     */
    public static final ReuseDecisionFunction NEVER_REUSE = new ConstantReuseDecisionFunction(ReuseDecision.KeepNotReused);

    /**
     * Reuse if there are no contexts in the dataset.
     */
    public static final ReuseDecisionFunction REUSE_IF_NO_CONTEXTS = (theUnop, theOp, theContext) -> theContext.getReader().getSingleContext() == -1L
            ? ReuseDecision.Reused : ReuseDecision.KeepNotReused;

    /**
     * Reuse if datasets have single context being queried.
     */
    public static final ReuseDecisionFunction REUSE_IF_SINGLE_CONTEXT = (theUnop, theOp, theContext) -> theContext.getReader().hasSingleContext()
            ? ReuseDecision.Reused
            : ReuseDecision.KeepNotReused;

    /**
     * Merges two different plan cache reuse decisions, overriding previous decision.
     *
     * @param first  Reuse predicate.
     * @param second Reuse predicate.
     * @return Combined predicate.
     */
    public static ReuseDecisionFunction combine(ReuseDecisionFunction first, ReuseDecisionFunction second) {
        // Only functions that override getConstant, such as the constant policies here, give a
        // non-null value; lambdas and other functions give null.
        ReuseDecision firstDecision = first.getConstant().orElse(null);
        ReuseDecision secondDecision = second.getConstant().orElse(null);

        // easy cases
        if (firstDecision == ReuseDecision.Reused || secondDecision == ReuseDecision.KeepNotReused) {
            return second;
        }
        // For example, combine(NEVER_REUSE, f) returns NEVER_REUSE and combine(f, ALWAYS_REUSE)
        // returns f. Because the first test comes first, combine(ALWAYS_REUSE, NEVER_REUSE) yields
        // NEVER_REUSE through that earlier branch.
        if (firstDecision == ReuseDecision.KeepNotReused || secondDecision == ReuseDecision.Reused) {
            return first;
        }
        // Two constant ReplaceNotReused policies give the same answer, so either one can stand for
        // both.
        if (firstDecision == ReuseDecision.ReplaceNotReused && secondDecision == ReuseDecision.ReplaceNotReused) {
            return first;
        }

        // Reached when neither side is a constant that settles the outcome.
        return new CombinedReuseDecisionFunction(first, second);
    }


    private static class ConstantReuseDecisionFunction implements ReuseDecisionFunction {

        /**
         * Stored as an Optional so getConstant can return the same instance on every call.
         */
        private final Optional<ReuseDecision> mResult;

        private ConstantReuseDecisionFunction(ReuseDecision theResult) {
            mResult = Optional.of(theResult);
        }

        @Override
        public ReuseDecision decide(Plan theUnoptimizedPlan, Plan theOptimizedPlan, OptimizationContext theContext) {
            return mResult.get();
        }

        @Override
        public Optional<ReuseDecision> getConstant() {
            return mResult;
        }
    }

    private static class CombinedReuseDecisionFunction implements ReuseDecisionFunction {

        /**
         * A flat list that always holds at least two members, with the first function's members
         * before the second's.
         */
        private ImmutableList<ReuseDecisionFunction> functions;

        private CombinedReuseDecisionFunction(ReuseDecisionFunction first, ReuseDecisionFunction second) {
            ImmutableList.Builder<ReuseDecisionFunction> builder = ImmutableList.builder();
            // Nested combinations are flattened, so combining three policies gives one list of
            // three rather than a tree.
            if (first instanceof CombinedReuseDecisionFunction) {
                builder.addAll(((CombinedReuseDecisionFunction)first).functions);
            }
            else {
                builder.add(first);
            }
            if (second instanceof CombinedReuseDecisionFunction) {
                builder.addAll(((CombinedReuseDecisionFunction)second).functions);
            }
            else {
                builder.add(second);
            }
            functions = builder.build();
        }

        @Override
        public ReuseDecision decide(Plan theUnoptimizedPlan, Plan theOptimizedPlan, OptimizationContext theContext) {
             // Every member is evaluated without short-circuiting and the greatest decision wins;
             // because the list is never empty, the Reused fallback is not reached.
             return functions
                     .stream()
                     .map(f -> f.decide(theUnoptimizedPlan, theOptimizedPlan, theContext))
                     .max(Ordering.natural())
                     .orElse(ReuseDecision.Reused);
        }
    }
}
