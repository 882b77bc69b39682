package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.InlineSafety;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Utilities for creating reuse decision functions and combining them.
 */
public class ReuseDecisionFunctions {

    private ReuseDecisionFunctions() {
        // Holder of static functions only, never instantiated.
        throw new AssertionError();
    }

    /**
     * Indicates that an optimized plan should always be reused for a new query.
     */
    public static final ReuseDecisionFunction ALWAYS_REUSE = new ConstantReuseDecisionFunction(ReuseDecision.Reused);

    /**
     * Indicates that an optimized plan should never be reused for a new query.
     */
    public static final ReuseDecisionFunction NEVER_REUSE = new ConstantReuseDecisionFunction(ReuseDecision.KeepNotReused);

    /**
     * Indicates that a plan can be reused if the new query does not reference any contexts.
     */
    public static final ReuseDecisionFunction REUSE_IF_NO_CONTEXTS = new ReuseDecisionFunction() {
        @Override
        public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                    Plan theOptimizedPlan,
                                    UnaryOperator<Constant> theConstantMap,
                                    UnaryOperator<Constant> theInverseMap) {
            // Reuses only when getSingleContext reports -1. Any other value keeps the cached plan
            // without reusing it.
            return theUnoptimizedPlanContext.getOptimizationContext().getReader().getSingleContext() == -1
                   ? ReuseDecision.Reused
                   : ReuseDecision.KeepNotReused;

        }
    };

    /**
     * Indicates that a plan can be reused if the new query's reader has a single context.
     */
    public static final ReuseDecisionFunction REUSE_IF_SINGLE_CONTEXT = new ReuseDecisionFunction() {
        @Override
        public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                    Plan theOptimizedPlan,
                                    UnaryOperator<Constant> theConstantMap,
                                    UnaryOperator<Constant> theInverseMap) {
            return theUnoptimizedPlanContext.getOptimizationContext().getReader().hasSingleContext()
                   ? ReuseDecision.Reused
                   : ReuseDecision.KeepNotReused;

        }
    };

    /**
     * Indicates that the plan can be reused if all constants can be inlined in the plan.
     *
     * @param constants constants that were used as input for reuse decision or can otherwise change the query evaluation behavior while referencing an identical query plan
     *
     * @return new {@link ReuseDecisionFunction}
     */
    public static ReuseDecisionFunction reuseIfAllInlinable(Set<Constant> constants) {
        // A null or empty set yields the constant ALWAYS_REUSE, which combine can drop.
        if (constants == null || constants.isEmpty()) {
            return ALWAYS_REUSE;
        }
        else {
            return new ReuseDecisionFunction() {
                @Override
                public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                            Plan theOptimizedPlan,
                                            UnaryOperator<Constant> theConstantMap,
                                            UnaryOperator<Constant> theInverseMap) {
                    // all new values must be compatible for reuse
                    return constants.stream()
                            .allMatch(c -> {
                                // A constant with no mapping blocks reuse. The result is
                                // ReplaceNotReused, unlike the KeepNotReused given by the context
                                // functions.
                                Constant newCn = theConstantMap.apply(c);
                                return newCn != null && InlineSafety.canCompareID(newCn.getValue().value());
                            })
                                   ? ReuseDecision.Reused
                                   : ReuseDecision.ReplaceNotReused;
                }

                @Override
                public Set<Constant> getSensitiveConstants() {
                    // Returns the caller's set itself.
                    return constants;
                }
            };
        }
    }

    /**
     * Combines two reuse decision functions into a single function.
     * <p>
     * If either function represents another combination of several decision functions,
     * returns a flattened combination.
     */
    public static ReuseDecisionFunction combine(ReuseDecisionFunction first, ReuseDecisionFunction second) {
        // These shortcuts agree with the max taken in CombinedReuseDecisionFunction only if Reused
        // sorts lowest in the enum order and KeepNotReused highest. Reused then never changes a
        // max and KeepNotReused always wins.
        ReuseDecision firstDecision = first.getConstant().orElse(null);
        ReuseDecision secondDecision = second.getConstant().orElse(null);

        if (firstDecision == ReuseDecision.Reused || secondDecision == ReuseDecision.KeepNotReused) {
            // second is determinative to the decision
            return second;
        }
        else if (firstDecision == ReuseDecision.KeepNotReused || secondDecision == ReuseDecision.Reused) {
            // first is determinative to the decision
            return first;
        }
        else if (firstDecision == ReuseDecision.ReplaceNotReused && secondDecision == ReuseDecision.ReplaceNotReused) {
            // both constant and equal
            return first;
        }
        else {
            // At least one side is not constant, so both must be asked at decide time.
            return new CombinedReuseDecisionFunction(first, second);
        }
    }

    private static class ConstantReuseDecisionFunction implements ReuseDecisionFunction {

        private final ReuseDecision mResult;

        private ConstantReuseDecisionFunction(ReuseDecision theResult) {
            mResult = theResult;
        }

        @Override
        public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                    Plan theOptimizedPlan,
                                    UnaryOperator<Constant> theConstantMap,
                                    UnaryOperator<Constant> theInverseMap) {
            return mResult;
        }

        @Override
        public Optional<ReuseDecision> getConstant() {
            return Optional.of(mResult);
        }
    }

    /**
     * Holds a flat, ordered list with at least two functions. The combined decision is the largest
     * of their decisions.
     */
    private static class CombinedReuseDecisionFunction implements ReuseDecisionFunction {
        private final ImmutableList<ReuseDecisionFunction> functions;

        private CombinedReuseDecisionFunction(ReuseDecisionFunction first, ReuseDecisionFunction second) {
            // flatten nested combinations, keeping the order of the functions
            ImmutableList.Builder<ReuseDecisionFunction> builder = ImmutableList.builder();
            if (first instanceof CombinedReuseDecisionFunction) {
                builder.addAll(((CombinedReuseDecisionFunction) first).functions);
            }
            else {
                builder.add(first);
            }

            if (second instanceof CombinedReuseDecisionFunction) {
                builder.addAll(((CombinedReuseDecisionFunction) second).functions);
            }
            else {
                builder.add(second);
            }

            functions = builder.build();
        }

        @Override
        public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                    Plan theOptimizedPlan,
                                    UnaryOperator<Constant> theConstantMap,
                                    UnaryOperator<Constant> theInverseMap) {

            // Each function is given the identity as its inverse map, not theInverseMap. For
            // example, if one function answers Reused and another ReplaceNotReused, the result is
            // ReplaceNotReused under the enum order combine relies on.
            return functions.stream()
                    .map(f -> f.decide(theUnoptimizedPlanContext,
                                       theOptimizedPlan,
                                       theConstantMap,
                                       UnaryOperator.identity()))
                    .max(Ordering.natural())
                    .orElse(ReuseDecision.Reused);
        }

        @Override
        public Set<Constant> getSensitiveConstants() {
            // The union of every function's sensitive constants, with duplicates collapsed.
            return functions.stream()
                    .flatMap(f -> f.getSensitiveConstants().stream())
                    .collect(Collectors.toSet());
        }
    }
}
