package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValueClash;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tries to find bind, values, and singletons (bindings) that can be inlined into the scope node at a point.
 * Any constant values assignments (bind or values) will be inlined into all matching occurrences of the variables within the scope.
 * Mappings for variables that are not assured by the inlined scope are kept as a single row values node joined into the scope.
 * <p>
 * A good example where this will apply is inlining a mapping of prefixes into all triples with matching BINDs.
 * </p>
 */
@OptionalOptimizer
public final class InlineBindAndSingletonValues extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "inline.bind.values";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext.getReader(),
                           theContext.getPlanVarInfo());
    }

    @Override
    public String toString() {
        return InlineBindAndSingletonValues.class.toString();
    }

    /**
     * Rewrites each scope by collecting constants from its joined BINDs and single-row VALUES and
     * substituting them for the matching variables throughout the scope.
     */
    private static final class Visitor extends OptimizingVisitor {

        private static final Logger LOGGER = LoggerFactory.getLogger(InlineBindAndSingletonValues.class);

        private final IndexReader mReader;

        private final PlanVarInfo mVarInfo;

        private Visitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
            mReader = theReader;
            mVarInfo = theVarInfo;
        }

        @Override
        protected boolean updatedVars() {
            return false;
        }

        @Override
        public PlanNode transform(BindPlanNode theNode) {
            final BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
            this.currentParent(theNode);
            final PlanNode aArg = aBuilder.getArg();
            aArg.accept(this);
            aBuilder.arg(getNode());
            this.resetParent();
            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            // Required joins take the default transform. Only optional joins need special
            // handling, because their right side can use constants bound on the left.
            if (!theNode.isOuter()) {
                return super.transform(theNode);
            }
            // optional joins are scopes or nodes so convert to scope for inlining below
            PlanNode aLeft = this.transformScope(PlanNodes.scopeOrNodeWrapped(theNode.getLeft()));
            // The right side is fully transformed first, then wrapped as a scope so that its
            // joined operators can be listed as sources.
            final ScopeNode aOldRight = PlanNodes.scopeOrNodeWrapped(TransformingPlanNodeVisitor.transform(theNode.getRight(), this));
            // carve out everything from left and right that could be joined
            final Iterator<PlanNode> aInliningSources = Iterators.concat(PlanNodes.scopeOrNodeWrapped(aLeft).getJoined().iterator(), aOldRight.getJoined().iterator());
            // inline into the right side using the sources from both sides
            final PlanNode aRight = this.transformScope(aOldRight, Iterators.transform(JoinedOperators.of(aInliningSources, n -> true), pair -> (PlanNode) ((Pair<?, ?>) pair).first()));
            // The left side only ever receives its own mappings. Left sources feed the right side,
            // never the reverse.
            return theNode.toBuilder().left(aLeft).right(aRight).build();
        }

        /**
         * Children are transformed before this scope, and then only the scope's own joined
         * operators serve as inlining sources.
         */
        private PlanNode transformScope(ScopeNode theScope) {
            final ScopeNode scope = (ScopeNode) super.transform(theScope);
            return transformScope(scope, Iterators.transform(JoinedOperators.of(scope.getJoined().iterator(), n -> true), pair -> (PlanNode) ((Pair<?, ?>) pair).first()));
        }

        /**
         * Sources are read until exhausted. A clash returns an empty plan. A source that is fully
         * absorbed is dropped only if this scope contains it, and mapped variables that are no
         * longer assured after inlining come back as a one-row VALUES.
         */
        private PlanNode transformScope(ScopeNode theScope, Iterator<PlanNode> theSources) {
            Set<PlanNode> inlined = null;

            // first determine the mappings because inlining may need to involve the entire scope which
            // different nodes contribute different mappings
            final Map<Integer, Constant> mappings = Maps.newHashMap();
            while (theSources.hasNext()) {
                final PlanNode source = theSources.next();
                try {
                    final PlanNode aTmp = computeInlineMappings(source, mappings);

                    // the source was fully absorbed into the mappings, so it can be dropped from the scope
                    if (aTmp == null && theScope.contains(source)) {
                        inlined = inlined == null ? Sets.newHashSet() : inlined;
                        inlined.add(source);
                    }
                }
                catch (ValueClash theValueClash) {
                    LOGGER.debug("Constant values clash {} != {} for variable {}, query scope will not produce any solutions", theValueClash.getFirst(), theValueClash.getSecond(), mVarInfo.getName(theValueClash.getVariable()));
                    // One variable bound to two different constants in the same scope can match
                    // nothing, so the whole scope becomes empty.
                    return PlanNodes.empty();
                }
            }

            // No assignments for variables in this scope, so nothing to do
            if (Sets.intersection(mappings.keySet(), theScope.getAssuredVars()).isEmpty()) {
                return PlanNodes.nodeOrScopeUnwrapped(theScope);
            }

            final Set<PlanNode> ignored = MoreObjects.firstNonNull(inlined, Collections.emptySet());

            final PlanNode scope = inline(theScope.getAllNodes().stream().filter(n -> !ignored.contains(n)), mappings);
            // A mapped variable whose only binder was an absorbed source is kept as a VALUES row.
            // For example, with BIND("a" AS ?x) absorbed and no other node binding ?x, the scope
            // is joined with the row ?x = "a".
            final PlanNode values = serializeBindings(Maps.filterKeys(mappings, key -> !scope.getAssuredVars().contains(key)));
            if (values != null) {
                return PlanNodes.scopeOf(scope, values);
            }
            return scope;
        }

        /**
         * For each node, only the mapped variables that this node itself assures are replaced.
         * Nodes assuring none of them are joined unchanged.
         */
        private PlanNode inline(Stream<PlanNode> nodes, Map<Integer, Constant> mappings) {
            final PlanNodeVarReplacer replacer = PlanNodeVarReplacer.create().join().vars(mappings);

            ScopeNode.ScopeNodeBuilder builder = PlanNodes.scope();
            // build for all that assures or doesn't assure just the relevant variables
            nodes.forEach(node -> {
                final Set<Integer> assured = node.getAssuredVars();
                if (Sets.intersection(assured, mappings.keySet()).isEmpty())    {
                    // does not assure any of the variables being mapped in, nothing to do
                    builder.join(node);
                }
                else if (assured.containsAll(mappings.keySet())) {
                    // assures all the variables involved
                    builder.join(replacer.replace(node));
                }
                else {
                    // does assure some of the variables but not all so only replace the mappings for the assured ones
                    builder.join(PlanNodeVarReplacer.create().join().vars(Maps.filterKeys(mappings, assured::contains)).replace(node));
                }
            });
            return builder.build();
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            return transformScope(theNode);
        }

        /**
         * Returns null when there is nothing to keep. Otherwise it returns a VALUES holding
         * exactly one row that binds every given variable.
         */
        private PlanNode serializeBindings(Map<Integer, Constant> theBindings) {
            if (theBindings.isEmpty()) {
                return null;
            }
            final PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();
            for (Map.Entry<Integer, Constant> aEntry : theBindings.entrySet()) {
                aBuilder.add(PlanNodes.binding(aEntry.getKey(), aEntry.getValue().getValue().value()));
            }
            return PlanNodes.values().setBindings(theBindings.keySet(), Collections.singleton(aBuilder.build())).build();
        }

        /**
         * Adds the node's constants to the mappings. Returns null when the node is fully absorbed
         * into them and the node itself when it must stay in the plan. Constants are recorded even
         * from nodes that stay.
         */
        PlanNode computeInlineMappings(PlanNode theNode, final Map<Integer, Constant> theMappings) throws ValueClash {
            final MutableObject<PlanNode> aResult = new MutableObject<>(theNode);
            theNode.accept(new CancellablePlanNodeVisitor() {

                @Override
                protected void defaultVisit(PlanNode theNode) {
                    // Any other node kind contributes no mappings and is kept as it is.
                    aResult.setValue(theNode);
                    cancel();
                }

                @Override
                public void visit(BindPlanNode theNode) {
                    // Constant bindings are recorded even when the same BIND also holds
                    // non-constant ones. The BIND is absorbed only if every binding is constant
                    // and its argument is a singleton.
                    boolean aAllInlinable = true;
                    for (final Map.Entry<Integer, Expression> aEntry : theNode.getBindings().entrySet()) {
                        if (Expressions.isConstant(aEntry.getValue())) {
                            combine(theMappings, aEntry.getKey(), (Constant) aEntry.getValue());
                        }
                        else {
                            aAllInlinable = false;
                        }
                    }
                    if (aAllInlinable) {
                        final boolean aSingletonArg = PlanNodes.nodeOrScopeUnwrapped(theNode.getArg()) instanceof SingletonNode;
                        aResult.setValue(!aSingletonArg ? theNode : null);
                    }
                }

                @Override
                public void visit(ValuesPlanNode theNode) {
                    // VALUES with zero rows or more than one row contribute nothing and are kept.
                    if (theNode.getBindings().size() != 1) {
                        return;
                    }
                    aResult.setValue(null);
                    final ValuesPlanNode.Bindings aBindings = Iterables.getOnlyElement(theNode.getBindings());
                    for (final ValuesPlanNode.Binding aBinding : aBindings) {
                        // The constant is built with the id that results from adding the value to
                        // the reader's mappings.
                        combine(theMappings, aBinding.getVariable(), Expressions.constant(aBinding.getValue(), mReader.getMappings().add(aBinding.getValue())));
                    }
                }
            });
            return aResult.getValue();
        }

        /**
         * The first constant for a variable is kept. A repeat of an equal value is ignored, and a
         * different value throws. Values are compared directly, not by id.
         */
        private void combine(Map<Integer, Constant> theBindings, int theVar, Constant theConstant) throws ValueClash {
            final Constant aPrev = theBindings.get(theVar);
            if (aPrev == null) {
                theBindings.put(theVar, theConstant);
            }
            else if (!aPrev.getValue().value().equals(theConstant.getValue().value())) {
                throw new ValueClash(theVar, aPrev.getValue().value(), theConstant.getValue().value());
            }
        }
    }
}
