/*
 * Models which RDF terms a variable can take in a virtual-graph plan: a TermMapVariableConstraint
 * wraps the term map binding it in a virtual service query, Unconstrained and
 * UnsatisfiableVariableConstraint are the two extremes, and AND/OR composites combine them.
 * gatherVariableConstraints walks a plan bottom-up and caches, per node, a map from variable id to
 * constraint in PlanVariableConstraints. Service nodes contribute term maps, unions OR the
 * constraints of both sides, scopes AND those of their children, and projections keep only
 * variables projected as themselves. The and/or helpers pass every combination through Reduce, so
 * conflicts collapse to UNSATISFIABLE and incompatible disjuncts are dropped.
 */
package com.selrobex.drasator.virtual.opt;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Identifies restrictions on variable bindings for virtual graph query plan nodes based on
 * template value bindings. Used to detect and eliminate unnecessary joins.
 */
public interface VariableConstraint {
    /**
     * Returns true if a variable under this constraint and a variable under the other constraint could be bound
     * to the same RDF term.
     */
    boolean canBindSameTerm(VariableConstraint other);

    /**
     * Whether this constraint can be satisfied at all.
     */
    default boolean satisfiable() {
        // Only UnsatisfiableVariableConstraint overrides this; AND and OR composites report true
        // whatever they hold, so an unsatisfiable result is only detected once Reduce has produced
        // UNSATISFIABLE.
        return true;
    }

    /**
     * Simplifies an arbitrarily complex conjunction / disjunction tree composed of {@link VariableConstraint.TermMapVariableConstraint},
     * {@link Unconstrained}, and {@link VariableConstraint.UnsatisfiableVariableConstraint}.
     */
    class Reduce {
        /**
         * Simplifies a conjunction in stages and recurses only while the conjunct set changes.
         */
        static VariableConstraint reduce(AndVariableConstraint andConstraint) {
            // An empty conjunction counts as unsatisfiable here, not as unconstrained.
            if (andConstraint.mConstraints.size() == 0)
                return UnsatisfiableVariableConstraint.UNSATISFIABLE;
            // A single conjunct is returned as it stands, without being reduced itself.
            if (andConstraint.mConstraints.size() == 1)
                return Iterables.getLast(andConstraint.mConstraints);
            if (andConstraint.mConstraints.stream().anyMatch(c -> c instanceof UnsatisfiableVariableConstraint))
                return UnsatisfiableVariableConstraint.UNSATISFIABLE;
            List<VariableConstraint> constraintsArray = Lists.newArrayList(andConstraint.mConstraints);
            // Every ordered pair, including each conjunct with itself, must be able to bind a
            // common term; a single failing pair makes the whole conjunction UNSATISFIABLE.
            if (Lists.cartesianProduct(constraintsArray, constraintsArray).stream()
                    .anyMatch(list -> !list.get(0).canBindSameTerm(list.get(1))))
                return UnsatisfiableVariableConstraint.UNSATISFIABLE;
            // Conjuncts are reduced and Unconstrained ones are dropped because they add no
            // restriction; the set also merges conjuncts that compare equal.
            Set<VariableConstraint> constraints = andConstraint.mConstraints.stream()
                    .map(Reduce::reduce)
                    .filter(Functional.negate(Unconstrained.class::isInstance))
                    .collect(Collectors.toSet());

            // E.g. A && (A || B) where B cannot share a term with A: B is dropped to give A &&
            // (A), the next round reduces (A) to A and merges it with the other A, and the round
            // after that returns A.
            Set<VariableConstraint> reducedAgainstOr = constraints.stream().map(c -> {
                if (c instanceof OrVariableConstraint) {
                    // Only retain the disjuncts that can bind the same term as every other conjunct
                    Set<VariableConstraint> newDisjunction = ((OrVariableConstraint) c).mConstraints.stream()
                            .filter(disjunct -> constraints.stream().filter(c2 -> c2 != disjunct)
                                    .allMatch(c2 -> c2.canBindSameTerm(disjunct)))
                            .collect(Collectors.toSet());
                    return new OrVariableConstraint(newDisjunction);
                }

                return c;
            }).collect(Collectors.toSet());

            // Only a change triggers another round, which also re-runs the pairwise check on the
            // narrowed disjunctions.
            if (!reducedAgainstOr.equals(andConstraint.mConstraints))
                return reduce(new AndVariableConstraint(reducedAgainstOr));

            // Reaching here means reducing and filtering changed nothing, so the conjunction
            // already holds no Unconstrained conjunct.
            return andConstraint;
        }

        /**
         * Reduces each disjunct and flattens nested disjunctions: one Unconstrained disjunct makes
         * the whole result unconstrained and unsatisfiable disjuncts are dropped; e.g. (A || (B ||
         * UNSATISFIABLE)) becomes (A || B).
         */
        static VariableConstraint reduce(OrVariableConstraint orConstraint) {
            Set<VariableConstraint> constraints = new HashSet<>();
            for (VariableConstraint c : orConstraint.mConstraints) {
                c = reduce(c);
                if (c instanceof Unconstrained)
                    return c;

                if (c instanceof UnsatisfiableVariableConstraint) {
                    continue;
                } else if (c instanceof OrVariableConstraint) {
                    constraints.addAll(((OrVariableConstraint)c).mConstraints);
                } else {
                    constraints.add(c);
                }
            }

            // All disjuncts were unsatisfiable, or there were none.
            if (constraints.size() == 0)
                return UnsatisfiableVariableConstraint.UNSATISFIABLE;

            if (constraints.size() == 1)
                return Iterables.getLast(constraints);

            return new OrVariableConstraint(constraints);
        }

        /**
         * Dispatches on the runtime type; all other constraints are returned unchanged.
         */
        static VariableConstraint reduce(VariableConstraint c) {
            if (c instanceof VariableConstraint.AndVariableConstraint)
                return reduce((VariableConstraint.AndVariableConstraint)c);
            if (c instanceof VariableConstraint.OrVariableConstraint)
                return reduce((VariableConstraint.OrVariableConstraint)c);
            return c;
        }
    }

    /**
     * Builds the reduced conjunction of the given constraints.
     */
    static VariableConstraint and(VariableConstraint... constraints) {
        // Arguments that compare equal collapse in the set before reduction.
        return Reduce.reduce(new AndVariableConstraint(Sets.newHashSet(constraints)));
    }

    /**
     * Builds the reduced disjunction of the given constraints.
     */
    static VariableConstraint or(VariableConstraint... constraints) {
        return Reduce.reduce(new OrVariableConstraint(Sets.newHashSet(constraints)));
    }

    /**
     * Delegates to {@link TermMap#compareTo(Optional, TermMap, FieldConstraints.Builder)}
     */
    class TermMapVariableConstraint implements VariableConstraint {
        private final TermMap mTermMap;

        TermMapVariableConstraint(TermMap theTermMap) {
            mTermMap = theTermMap;
        }

        @Override
        public boolean canBindSameTerm(VariableConstraint other) {
            if (other == this)
                return true;
            // Two term maps are compared with TermMap.compareTo, passing an empty Optional and a
            // fresh FieldConstraints builder; its boolean result is the answer.
            if (other instanceof TermMapVariableConstraint)
                return ((TermMapVariableConstraint)other).mTermMap.compareTo(Optional.empty(), mTermMap, new FieldConstraints.Builder());
            // Composites and UNSATISFIABLE hold the logic, so the test is delegated to them with
            // the arguments swapped.
            if (other instanceof NonRecursiveConstraint)
                return other.canBindSameTerm(this);
            // Any other constraint, including Unconstrained, is treated as compatible.
            return true;
        }

        @Override
        public String toString() {
            return mTermMap.toString();
        }

        @Override
        public int hashCode() {
            return Objects.hash(getClass(), mTermMap);
        }

        @Override
        public boolean equals(Object obj) {
            return hashCode() == obj.hashCode(); // Assume no nasty collisions
        }
    }

    /**
     * A constraint that places no restriction on the variable.
     */
    class Unconstrained implements VariableConstraint {
        /**
         * Shared instance used as the default for variables that have no recorded constraint.
         */
        public static final VariableConstraint.Unconstrained UNCONSTRAINED = new Unconstrained();

        @Override
        public boolean canBindSameTerm(VariableConstraint other) {
            // Compatible with any satisfiable constraint
            return other.satisfiable();
        }

        @Override
        public String toString() {
            return "UNCONSTRAINED";
        }

        @Override
        public int hashCode() {
            return Objects.hash(getClass());
        }

        @Override
        public boolean equals(Object obj) {
            return hashCode() == obj.hashCode(); // Assume no nasty collisions
        }
    }

    /**
     * A disjunction (logical OR) of VariableConstraints, as produced for variables of a union.
     */
    class OrVariableConstraint implements VariableConstraint, CompositeConstraint, NonRecursiveConstraint {
        /**
         * The set is kept as passed, not copied, and is read directly by Reduce and by the join
         * distribution in PruneVirtualGraphJoins.
         */
        final Set<VariableConstraint> mConstraints;

        OrVariableConstraint(Set<VariableConstraint> theConstraints) {
            mConstraints = theConstraints;
        }

        @Override
        public boolean canBindSameTerm(VariableConstraint other) {
            if (other == this)
                return true;
            // A disjunction can bind the same term as another constraint iff any of the disjuncts can
            return mConstraints.stream().anyMatch(other::canBindSameTerm);
        }

        @Override
        public String toString() {
            return "(" + Joiner.on(" || ").join(mConstraints) + ")";
        }

        @Override
        public int hashCode() {
            return Objects.hash(getClass(), mConstraints);
        }

        @Override
        public boolean equals(Object obj) {
            return hashCode() == obj.hashCode(); // Assume no nasty collisions
        }
    }

    /**
     * A conjunction (logical AND) of VariableConstraints; it can bind the same term as another constraint only if
     * all of the conjuncts can.
     */
    class AndVariableConstraint implements VariableConstraint, CompositeConstraint, NonRecursiveConstraint {
        private final Set<VariableConstraint> mConstraints;

        AndVariableConstraint(Set<VariableConstraint> constraints) {
            mConstraints = constraints;
        }

        @Override
        public boolean canBindSameTerm(VariableConstraint other) {
            if (other == this)
                return true;
            // Compatible only if every conjunct is; e.g. (A && B) against C needs A with C and B
            // with C to share a term.
            return mConstraints.stream().allMatch(other::canBindSameTerm);
        }

        @Override
        public String toString() {
            return "(" + Joiner.on(" && ").join(mConstraints) + ")";
        }

        @Override
        public int hashCode() {
            return Objects.hash(getClass(), mConstraints);
        }

        @Override
        public boolean equals(Object obj) {
            return hashCode() == obj.hashCode(); // Assume no nasty collisions
        }
    }

    /**
     * Constraint that it is impossible to satisfy.
     */
    class UnsatisfiableVariableConstraint implements VariableConstraint, NonRecursiveConstraint {
        static final VariableConstraint.UnsatisfiableVariableConstraint UNSATISFIABLE = new UnsatisfiableVariableConstraint();

        @Override
        public boolean canBindSameTerm(VariableConstraint other) {
            // Returns false for every argument, including this instance itself.
            return false;
        }

        @Override
        public boolean satisfiable() {
            return false;
        }

        @Override
        public String toString() {
            return "UNSATISFIABLE";
        }

        @Override
        public int hashCode() {
            return Objects.hash(getClass());
        }

        @Override
        public boolean equals(Object obj) {
            return hashCode() == obj.hashCode(); // Assume no nasty collisions
        }
    }

    /**
     * Wrapper class for keeping track of the variable constraints for all the variables that appear
     * in a plan node.
     */
    class PlanVariableConstraints {
        /**
         * Keyed by PlanNode through its equals and hashCode, so equal nodes share one entry;
         * written directly by gatherVariableConstraints.
         */
        Map<PlanNode, Map<Integer, VariableConstraint>> mConstraints = new HashMap<>();

        public Map<Integer, VariableConstraint> constraints(PlanNode n) {
            // Nodes never gathered yield an empty immutable map rather than null.
            return mConstraints.getOrDefault(n, Collections.<Integer, VariableConstraint>emptyMap());
        }

        public VariableConstraint constraint(PlanNode n, Integer v) {
            // A variable without a recorded constraint, or a node never gathered, counts as
            // UNCONSTRAINED.
            return constraints(n).getOrDefault(v, Unconstrained.UNCONSTRAINED);
        }

        public boolean isEmpty() {
            // True when no node was gathered or every gathered node has no variables; a node whose
            // variables are all UNCONSTRAINED still makes this false.
            return mConstraints.isEmpty() || mConstraints.entrySet().stream().allMatch(e -> e.getValue().isEmpty());
        }

        @Override
        public String toString() {
            return mConstraints.toString();
        }
    }

    /**
     * Compute and store constraints for variables that can be referred to by the plan node
     */
    static void gatherVariableConstraints(PlanNode theNode, PlanVariableConstraints theConstraints) {
        // Nodes already in the store are skipped, so each node is analysed once and its entry
        // persists across later calls with the same store.
        if (theConstraints.mConstraints.containsKey(theNode))
            return;

        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                // Fallback for node kinds without a specific rule: every variable of the node is
                // recorded as UNCONSTRAINED.
                theConstraints.mConstraints.put(theNode,
                        theNode.getAllVars().stream()
                        .map(v -> Pair.<Integer, VariableConstraint>create(v, Unconstrained.UNCONSTRAINED))
                        .collect(Pair.toMap()));
            }

            @Override
            public void visit(ServicePlanNode theNode) {
                if (theConstraints.mConstraints.containsKey(theNode))
                    return;

                ServiceQuery serviceQuery = theNode.getQuery();
                // Only virtual queries carry term-map bindings; any other service falls back to
                // unconstrained variables.
                if (serviceQuery instanceof VirtualServiceQuery) {
                    // Each variable's binding becomes a TermMapVariableConstraint; copying into a
                    // HashMap materialises Guava's lazy view, so each variable keeps one
                    // constraint object.
                    theConstraints.mConstraints.put(theNode, new HashMap<>(Maps.transformValues(
                            ((VirtualServiceQuery) serviceQuery).getVarBindings(),
                            TermMapVariableConstraint::new)));
                } else {
                    defaultVisit(theNode);
                }
            }

            @Override
            public void visit(UnionPlanNode theNode) {
                if (theConstraints.mConstraints.containsKey(theNode))
                    return;

                // Both branches are gathered first so that their maps exist before merging.
                gatherVariableConstraints(theNode.getLeft(), theConstraints);
                gatherVariableConstraints(theNode.getRight(), theConstraints);

                // Starts from the left branch's map: a variable on only one side keeps that side's
                // constraint, and one on both sides becomes the reduced OR, e.g. A on the left and
                // B on the right give (A || B).
                Map<Integer, VariableConstraint> unionNodeConstraints = new HashMap<>(theConstraints.constraints(theNode.getLeft()));

                theConstraints.constraints(theNode.getRight())
                        .forEach((var, vc) -> {
                            VariableConstraint constraint = unionNodeConstraints.merge(var, vc, (first, second) -> or(first, second));
                        });

                theConstraints.mConstraints.put(theNode, unionNodeConstraints);
            }

            @Override
            public void visit(ScopeNode theNode) {
                if (theConstraints.mConstraints.containsKey(theNode))
                    return;

                // Children are gathered first so that their maps are cached before the AND below.
                theNode.getAllNodes().forEach(node -> gatherVariableConstraints(node, theConstraints));

                // Per variable, the constraints of all children are combined with and(); a
                // variable in one child keeps its own constraint, a scope without children gets an
                // empty map, and A in one child with B in another, where the two share no term,
                // gives UNSATISFIABLE.
                theConstraints.mConstraints.put(theNode, theNode.getAllNodes().stream()
                        .map(theConstraints::constraints)
                        .reduce((a, b) -> {
                            return Stream.concat(a.entrySet().stream(), b.entrySet().stream())
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                            (first, second) -> and(first, second)));
                        })
                        .orElseGet(HashMap::new));
            }

            @Override
            public void visit(ProjectionPlanNode theNode) {
                if (theConstraints.mConstraints.containsKey(theNode))
                    return;

                // The argument is gathered even when this projection's own variables end up
                // unconstrained, so its map is cached for later passes.
                gatherVariableConstraints(theNode.getArg(), theConstraints);

                if (theNode.getProjection().isMultiplexed()) {
                    // Multiplexed projections fall back to unconstrained variables
                    defaultVisit(theNode);
                    return;
                }

                // Only constraints of variables projected as themselves are preserved
                Set<Integer> varsToPreserveConstraints = Streams.stream(Iterables.getLast(theNode.getProjection()))
                        .filter(el -> el.getProjectionSource().equals(Expressions.variable(el.getProjectionTarget())))
                        .map(ProjectionElement::getProjectionTarget)
                        .collect(Collectors.toSet());

                // Only the last element of the projection is inspected; renamed or computed
                // targets are left out and so read as UNCONSTRAINED, e.g. ?y AS ?y keeps ?y's
                // constraint while ?x AS ?y does not.
                theConstraints.mConstraints.put(theNode,
                        Maps.filterKeys(theConstraints.constraints(theNode.getArg()), varsToPreserveConstraints::contains));
            }
        });
    }

    /**
     * Marker interface for constraints that are not composed of other constraints.
     */
    interface NonRecursiveConstraint extends VariableConstraint {
    }

    /**
     * Marker interface for constraints composed of one or more {@link VariableConstraint}.
     */
    interface CompositeConstraint extends VariableConstraint {
    }
}
