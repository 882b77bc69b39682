/*
 * Removes virtual-graph service nodes that cannot produce rows because their variables' term maps
 * cannot agree with the rest of their join. For each node routed to defaultTransform,
 * IterativePruning runs up to three passes per round. First, GatherConstraintsAndPrune records
 * per-variable constraints of every scope in the shared mPlanConstraints and empties scopes whose
 * constraints conflict; PruneUnsatisfiableNodes then distributes joins over unions and empties
 * incompatible service nodes. Second, EmptyNodeOptimize removes the emptied parts, and third,
 * CoalesceVirtualServiceQueries merges the remaining virtual service queries. Rounds repeat until
 * a round leaves the plan unchanged or the iteration limit is passed.
 */
package com.selrobex.drasator.virtual.opt;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.optimizer.EmptyNodeOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.OptionalOptimizer;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A query plan optimizer that attempts to safely eliminate unnecessary {@link com.selrobex.drasator.plan.ServicePlanNode}s
 * from the query plan over virtual graphs.
 */
@OptionalOptimizer
public class PruneVirtualGraphJoins extends VisitingPlanNodeOptimizer {

    /**
     * Maximum number of optimization iterations attempted for a single plan node.
     */
    private static final int ITERATION_LIMIT = 20;

    private static final Logger LOGGER = LoggerFactory.getLogger(PruneVirtualGraphJoins.class);

    /**
     * Identifier of this optimizer, returned by name().
     */
    public static final String VIRTUAL_PRUNE_JOINS = "virtual.prune.joins";

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        // Variable names come from the plan's variable info; constraints are keyed by integer
        // variable ids, so the names are only needed for log messages.
        return new IterativePruning(theContext, theContext.getPlanVarInfo()::getName);
    }

    @Override
    public String name() {
        return VIRTUAL_PRUNE_JOINS;
    }

    /**
     * Traverses a logical plan bottom-up and eliminates unnecessary joins in the scope nodes.
     */
    private static class IterativePruning extends OptimizingVisitor {
        private final OptimizationContext mOptCtx;
        /**
         * Maps an integer variable id to its name, used only when building debug and toString
         * text.
         */
        private final Function<Integer, String> mGetVarName;

        private IterativePruning(OptimizationContext theOptCtx, Function<Integer, String> theGetVarName) {
            mOptCtx = theOptCtx;
            mGetVarName = theGetVarName;
        }

        /**
         * Constraint cache shared by every pass and every round of this visitor;
         * gatherVariableConstraints skips nodes already present, so a node (by equals) is analysed
         * once and keeps its entry across rounds.
         */
        private final VariableConstraint.PlanVariableConstraints mPlanConstraints = new VariableConstraint.PlanVariableConstraints();

        /**
         * Unary, binary and n-ary nodes all go through the same fixed-point loop in
         * defaultTransform.
         */
        @Override
        protected PlanNode unaryTransform(UnaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode binaryTransform(BinaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode naryTransform(NaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode defaultTransform(PlanNode theNode) {
            // Counts rounds that changed the plan; it is only tested after a round has produced a
            // different plan.
            int iterations = 0;
            PlanNode beforeTransformation = PlanNodes.nodeOrScopeUnwrapped(theNode);
            PlanNode result;
            while (true) {
                // First pass: gathers constraints into mPlanConstraints and empties scopes and
                // service nodes that cannot produce rows.
                PlanNode gathered = TransformingPlanNodeVisitor.transform(beforeTransformation, new GatherConstraintsAndPrune());
                // No constraints were gathered, so the plan is left as it is
                if (mPlanConstraints.isEmpty())
                    return theNode;
                // Collapses the empty nodes left by pruning, so the equality check below compares
                // the reduced plan.
                PlanNode emptyOptimized = TransformingPlanNodeVisitor.transform(gathered, new EmptyNodeOptimize.Visitor());
                PlanNode coalesced = TransformingPlanNodeVisitor.transform(emptyOptimized, new CoalesceVirtualServiceQueries.Visitor());
                result = coalesced;

                // Fixed point: a round that yields an equal plan ends the loop, and that plan is
                // returned.
                if (result.equals(beforeTransformation))
                    break;
                // The counter is tested before it is incremented, so the loop only stops here in
                // the 22nd consecutive changed round; on this path the input of that round,
                // beforeTransformation, is returned rather than result.
                if (iterations++ > ITERATION_LIMIT) {
                    LOGGER.warn("Iteration limit reached. Initial plan:\n{}\nCurrent plan:{}", PlanUtil.toString(theNode), PlanUtil.toString(result));
                    break;
                }

                // The changed plan becomes the next round's input; the constraint cache keeps
                // entries from earlier rounds.
                beforeTransformation = result;
            }

            return beforeTransformation;
        }

        /**
         * Bottom-up pass over scopes: children are transformed first, then the scope's own
         * constraints decide whether it is emptied or handed to PruneUnsatisfiableNodes.
         */
        private class GatherConstraintsAndPrune extends OptimizingVisitor {
            @Override
            protected PlanNode transform(ScopeNode theNode) {
                // The child result is re-wrapped as a scope so the constraints below are gathered
                // and stored for a scope node.
                theNode = PlanNodes.scopeOrNodeWrapped(super.transform(theNode));
                // A scope's constraint for a variable is the AND of its children's constraints, so
                // a variable bound by incompatible term maps in two joined nodes becomes
                // UNSATISFIABLE.
                VariableConstraint.gatherVariableConstraints(theNode, mPlanConstraints);
                Map<Integer, VariableConstraint> varConstraints = mPlanConstraints.constraints(theNode);
                // One unsatisfiable variable means the join yields no rows, so the whole scope is
                // replaced by an empty node.
                if (!varConstraints.values().stream().allMatch(VariableConstraint::satisfiable)) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("The following set of constraints is incompatible: " + mPlanConstraints);
                    return PlanNodes.empty();
                }

                // Otherwise each node in the scope is checked against the scope-level constraints.
                return transform(theNode, new PruneUnsatisfiableNodes(varConstraints));
            }
        }

        /**
         * A join is redundant if its variables cannot be bound to the same RDF term value. The same expression evaluates
         * to the same RDF term value in the same row, so the join is redundant if it contains a shared variable that uses
         * the incompatible term maps.
         */
        private class PruneUnsatisfiableNodes extends TransformingPlanNodeVisitor {
            /**
             * Scope-level constraint of each variable; service nodes are compared against these,
             * and variables missing here count as UNCONSTRAINED.
             */
            private final Map<Integer, VariableConstraint> mJoinConstraints;

            private PruneUnsatisfiableNodes(Map<Integer, VariableConstraint> theJoinConstraints) {
                mJoinConstraints = theJoinConstraints;
            }

            /**
             * In joins within a scope, distributes the join across pairs of UNIONs that share a variable constrained by
             * a disjunction in both, when each disjunct can bind the same term as at most one disjunct of each UNION.
             */
            @Override
            protected PlanNode transform(ScopeNode theNode) {
                // Nested scopes and service nodes are handled first; if that already replaced this
                // scope with a non-scope node there is nothing to distribute.
                PlanNode transformed = super.transform(theNode);
                if (!(transformed instanceof ScopeNode))
                    return transformed;

                ScopeNode.ScopeNodeBuilder newScope = ((ScopeNode)transformed).toBuilder();
                // Pairs are ordered, so each pair of unions is seen twice; the first qualifying
                // pair ends the method, and further distributions are left to later rounds of
                // defaultTransform.
                for (PlanNode n1 : newScope.getAllNodes()) {
                    for (PlanNode n2 : newScope.getAllNodes()) {
                        if (n1 != n2 && n1.getType() == PlanNodeType.Union
                                && n2.getType() == PlanNodeType.Union) {
                            UnionPlanNode union1 = (UnionPlanNode) n1;
                            UnionPlanNode union2 = (UnionPlanNode) n2;
                            Map<Integer, VariableConstraint> n1Constraints = mPlanConstraints.constraints(n1);
                            Map<Integer, VariableConstraint> n2Constraints = mPlanConstraints.constraints(n2);
                            // Only a variable constrained in both unions can drive the
                            // distribution.
                            Set<Integer> sharedVars = Sets.intersection(n1Constraints.keySet(), n2Constraints.keySet());
                            for (Integer v : sharedVars) {
                                VariableConstraint n1Vc = n1Constraints.get(v);
                                VariableConstraint n2Vc = n2Constraints.get(v);
                                if (n1Vc instanceof VariableConstraint.OrVariableConstraint && n2Vc instanceof VariableConstraint.OrVariableConstraint) {
                                    VariableConstraint.OrVariableConstraint n1VcOr = (VariableConstraint.OrVariableConstraint) n1Vc;
                                    VariableConstraint.OrVariableConstraint n2VcOr = (VariableConstraint.OrVariableConstraint) n2Vc;
                                    Set<VariableConstraint> constraintsUnion = Sets.union(n1VcOr.mConstraints, n2VcOr.mConstraints);
                                    // Every disjunct of either union must match at most one
                                    // disjunct of each union; e.g. for ?x = (A || B) and (C || D)
                                    // where only A and C can share a term, A matches just A and C,
                                    // C matches just A and C, and B and D match only themselves,
                                    // so the test passes.
                                    if (constraintsUnion.stream().allMatch(c -> {
                                        return n1VcOr.mConstraints.stream().filter(disj -> disj.canBindSameTerm(c)).count() <= 1
                                                && n2VcOr.mConstraints.stream().filter(disj -> disj.canBindSameTerm(c)).count() <= 1;
                                    })) {
                                        // Joins are collected in a set, so per-disjunct joins that
                                        // compare equal are kept once; in the example A and C both
                                        // select the A-branch joined with the C-branch.
                                        Set<PlanNode> newUnion = new HashSet<>();
                                        for (VariableConstraint pruningConstraint : constraintsUnion) {
                                            // Keeps only the union's direct branches whose
                                            // constraint on v can bind a term of
                                            // pruningConstraint, folded with PlanNodes.union from
                                            // an empty start, so a union with no matching branch
                                            // yields an empty node.
                                            Function<UnionPlanNode, PlanNode> filterUnion = u -> {
                                                return Stream.of(u.getLeft(), u.getRight())
                                                        .filter(n -> mPlanConstraints.constraint(n, v).canBindSameTerm(pruningConstraint))
                                                        .reduce(PlanNodes.empty(), PlanNodes::union);
                                            };
                                            newUnion.add(PlanNodes.scopeOf(filterUnion.apply(union1), filterUnion.apply(union2)));
                                        }

                                        // Both unions leave the join and are replaced by the union
                                        // of the per-disjunct joins, which the next round analyses
                                        // again.
                                        newScope.removeJoin(n1);
                                        newScope.removeJoin(n2);
                                        // get() relies on newUnion holding at least one join, that
                                        // is, on the shared Or constraints having at least one
                                        // disjunct.
                                        PlanNode replacement = transform(newUnion.stream().reduce(PlanNodes::union).get(), new EmptyNodeOptimize.Visitor());
                                        newScope.join(replacement);
                                        if (LOGGER.isDebugEnabled()) {
                                            BiFunction<VariableConstraint, PlanNode, String> message =
                                                    (vc, n) -> "Constraints(" + mGetVarName.apply(v) + ")=" + vc + ". Plan=\n" + PlanUtil.toString(n);
                                            LOGGER.debug("Distributing join across unions. Union 1: " + message.apply(n1Vc, union1) +
                                                    "\nUnion 2: " + message.apply(n2Vc, union2) +
                                                    "\nResult:\n" + PlanUtil.toString(replacement));
                                        }
                                        // Only one distribution is applied per call.
                                        return newScope.build();
                                    }
                                }
                            }
                        }
                    }
                }
                return newScope.build();
            }

            @Override
            protected PlanNode transform(ServicePlanNode theNode) {
                // Pairs each variable of this node with the scope's constraint for it and keeps
                // the pairs that cannot bind a common term; e.g. a union branch binding ?x through
                // term map B, inside a scope whose ?x constraint reduced to A, is kept here when B
                // and A share no term.
                List<ConstraintPair> unsatisfiableConstraints = mPlanConstraints.constraints(theNode).entrySet().stream()
                        .map(e -> new ConstraintPair(e.getKey(), e.getValue(), mJoinConstraints.getOrDefault(e.getKey(), VariableConstraint.Unconstrained.UNCONSTRAINED)))
                        .filter(c -> !c.nodeConstraint.canBindSameTerm(c.joinConstraint))
                        .collect(Collectors.toList());

                if (!unsatisfiableConstraints.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Unsatisfiable variable constraints for plan node:\n" + PlanUtil.toString(theNode) + "\nConstraints:\n" + Joiner.on("\n").join(unsatisfiableConstraints));
                    }

                    // A single incompatible variable is enough for the node to produce nothing
                    // inside this join.
                    return PlanNodes.empty();
                }

                return theNode;
            }

            /**
             * Holds one failing variable with both of its constraints, used only to build the
             * debug message.
             */
            class ConstraintPair {
                final int var;
                final VariableConstraint nodeConstraint;
                final VariableConstraint joinConstraint;

                ConstraintPair(int theVar,  VariableConstraint theNodeConstraint,  VariableConstraint theJoinConstraint) {
                    var = theVar;
                    nodeConstraint = theNodeConstraint;
                    joinConstraint = theJoinConstraint;
                }

                @Override
                public String toString() {
                    return "Variable ?" + mGetVarName.apply(var) + " is constrained in this node to " + nodeConstraint + " and in the join to " + joinConstraint;
                }
            }
        }
    }
}
