package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects constants from binds with constant expressions and from single-row values nodes in a
 * scope, then substitutes them for their variables in the scope's other nodes. Two different
 * constants for one variable make the whole scope produce no solutions.
 */
public final class InlineBindAndSingletonValues extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "inline.bind.values";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext.getReader(), theContext.getPlanVarInfo());
    }

    @Override
    public String toString() {
        return InlineBindAndSingletonValues.class.toString();
    }

    private static final class Visitor extends OptimizingVisitor {

        private static final Logger LOGGER = LoggerFactory.getLogger(InlineBindAndSingletonValues.class);

        private final IndexReader mReader;

        private final PlanVarInfo mVarInfo;

        private Visitor(IndexReader theReader, PlanVarInfo theVarInfo) {
            mReader = theReader;
            mVarInfo = theVarInfo;
        }

        @Override
        public PlanNode transform(final BindPlanNode theNode) {
            final BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();

            // The bind is the recorded parent only while its own argument is visited, and it is
            // reset right after.
            currentParent(theNode);

            final PlanNode aArg = aBuilder.getArg();

            aArg.accept(this);

            aBuilder.arg(getNode());

            resetParent();

            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            // Children are transformed first, so the constants are gathered from operands that are
            // already optimized.
            final ScopeNode aScope = (ScopeNode) super.transform(theNode);

            final Map<Integer, Constant> aMappings = Maps.newHashMap();
            final List<PlanNode> aJoinedNodes = Lists.newArrayList();
            final Set<Integer> aInlineableVars = Sets.newHashSet();

            // Yields every node of the scope with its parent. A null parent marks a top-level
            // operand of the scope's join.
            Iterator<Pair<PlanNode, PlanNode>> aJoinedIterator = JoinedOperators.of(aScope.getAllNodes().iterator(), n->true);
            while(aJoinedIterator.hasNext()) {
                Pair<PlanNode, PlanNode> aNodeWithParent = aJoinedIterator.next();
                PlanNode aNode = aNodeWithParent.first;
                PlanNode aParent = aNodeWithParent.second;

                if (aNode instanceof ValuesPlanNode || aNode instanceof BindPlanNode) {
                    try {
                        // A null result means the node is fully captured by the mappings and is
                        // dropped from the scope.
                        aNode = computeInlineMappings(aNode, aMappings);
                    }
                    catch (ValueClash theValueClash) {
                        // this query scope won't produce any results because there is a variable in a mapping that cannot consist
                        // of two values
                        LOGGER.debug("Constant values clash {} != {} for variable {}, query scope will not produce any solutions",
                                     theValueClash.mFirst, theValueClash.mSecond, mVarInfo.getName(theValueClash.mVar));
                        // One clash is enough to empty the whole scope, so the remaining operands
                        // are not examined.
                        return PlanNodes.empty();
                    }
                }
                if (aNode != null) {
                    // Assured vars are gathered from every kept node, nested ones included. Only
                    // top-level nodes are rebuilt into the scope.
                    aInlineableVars.addAll(aNode.getAssuredVars());
                    // we're only interested in top level nodes (and not nodes within e.g. a Union). Those with a parent != null
                    // cannot be assured for all the scope regarding their assured variables. This means we cannot width them
                    // in the final replacement optimization below.
                    if (aParent == null) {
                        aJoinedNodes.add(aNode);
                    }
                }
            }

            // if no mappings could be computed then there's nothing we can do, else we'll have to traverse the tree.
            if (aMappings.isEmpty()) {
                return aScope;
            }

            final ScopeNode.ScopeNodeBuilder aScopeNodeBuilder;
            final boolean aCanInline;

            // we have no query nodes left
            if (aJoinedNodes.isEmpty()) {
                // Every operand was absorbed into constants, so a single-row values node replaces
                // the scope's contents.
                return PlanNodes.scopeOf(serializeBindings(aMappings));
            }

            // we need to figure out what mappings we detected that are not assured by the query and thus can't be inlined,
            // because we have e.g. nodes like "bind(?s = 1 as ?o)" (?s is not bound through query, only through bind)
            final PlanNodes.BindingsBuilder aBindingsBuilder = PlanNodes.bindingsBuilder();
            final Set<Integer> aNonAssuredVars = Sets.newHashSet();
            // we only remove those variables we don't RE-assure, everything else we OVERRIDE
            for (Iterator<Map.Entry<Integer, Constant>> i = aMappings.entrySet().iterator(); i.hasNext();) {
                final Map.Entry<Integer, Constant> aEntry = i.next();
                final int aVar = aEntry.getKey();

                if(!aInlineableVars.contains(aVar)) {
                    i.remove();
                    aNonAssuredVars.add(aVar);
                    aBindingsBuilder.add(aVar, aEntry.getValue().getValue().value());
                }
            }

            // This must be computed after the removals above, because those can leave no variable
            // to substitute.
            aCanInline = !aMappings.isEmpty();
            // The builder starts from the incoming scope with its nodes cleared, so every operand
            // must be joined back in below.
            aScopeNodeBuilder = theNode.toBuilder().clearNodes();

            // if we have any non-assured vars we we have to add them through a values, which assures them
            if (!aNonAssuredVars.isEmpty()) {
                final ValuesPlanNode.Bindings aBindings = aBindingsBuilder.build();
                aScopeNodeBuilder.join(PlanNodes.values().setBindings(aNonAssuredVars, ImmutableList.of(aBindings)).build());
            }

            // we can only replace the child nodes with mappings if they are assured by the query.
            // however, we might have no valid variables anymore.
            resetParent();

            if (aCanInline) {
                PlanNodeVarReplacer aMainReplacer = PlanNodeVarReplacer.create()
                                                                       .vars(aMappings)
                                                                       .replaceEquivalentVars(true);

                for (PlanNode aChildNode : aJoinedNodes) {
                    // Bind nodes get a narrower substitution that leaves alone the variables their
                    // own expressions read.
                    if (aChildNode.getType() == PlanNodeType.Bind) {
                        aScopeNodeBuilder.join(replaceInBind((BindPlanNode) aChildNode, aMappings));
                    }
                    else {
                        aScopeNodeBuilder.join(aMainReplacer.replace(aChildNode));
                    }
                }

                return aScopeNodeBuilder.build();
            }
            else {
                return aScopeNodeBuilder.join(aJoinedNodes).build();
            }

        }

        /**
         * Substitutes only the mappings whose variable is not read by any of the bind's
         * expressions. For example, with ?v mapped and bind(?v2 as ?v), ?v2 is excluded but ?v is
         * still replaced.
         */
        private PlanNode replaceInBind(BindPlanNode theBindNode, Map<Integer, Constant> theMappings) {
            // we have to figure out the variables in the bind which cannot be replaced. As the bindings are an
            // unordered set, the question is not only whether a variable from the input nodes is used, but
            // also whether a variable with the same name as the one in the boundary is being used as output.
            // e.g. we have query.var->?v and bind(?v2 as ?v)
            Set<Integer> aNonInlinableVars = (Set) theBindNode.getBindings()
                                                        .values()
                                                        .stream()
                                                        .flatMap(theExpression -> CollectVariables.vars(theExpression).stream())
                                                        .collect(Collectors.toSet());
            // this is our filtered mappings
            Map<Integer, Constant> aValidInlinings = theMappings.entrySet()
                                                                .stream()
                                                                .filter(theEntry -> !aNonInlinableVars.contains(theEntry.getKey()))
                                                                .collect(Collectors.toMap(Map.Entry::getKey,
                                                                                          Map.Entry::getValue));

            return PlanNodeVarReplacer.create()
                                      .vars(aValidInlinings)
                                      .replaceEquivalentVars(true)
                                      .replace(theBindNode);
        }

        /**
         * An empty map yields the empty node. Otherwise the result is one values node with exactly
         * one row holding every mapping.
         */
        private PlanNode serializeBindings(Map<Integer, Constant> theBindings) {
            if (theBindings.isEmpty() ) {
                return PlanNodes.empty();
            }
            final PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();

            for (Map.Entry<Integer,Constant> aEntry : theBindings.entrySet()) {
                aBuilder.add(PlanNodes.binding(aEntry.getKey(), aEntry.getValue().getValue().value()));
            }

            return PlanNodes.values()
                            .setBindings(theBindings.keySet(), Collections.singleton(aBuilder.build()))
                            .build();
        }

        /**
         * Adds the node's constants to theMappings in place. Returns null when the node is fully
         * represented by them, otherwise the node itself. A bind contributes its constant
         * expressions even when others in it are not constant, and it is then kept.
         */
        PlanNode computeInlineMappings(final PlanNode theNode, final Map<Integer, Constant> theMappings) throws ValueClash {
            final MutableObject<PlanNode> aResult = new MutableObject<>(theNode);

            theNode.accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(BindPlanNode theNode) {
                    boolean aAllInlinable = true;

                    for (Map.Entry<Integer, Expression> aEntry : theNode.getBindings().entrySet()) {
                        if (Expressions.isConstant(aEntry.getValue())) {
                            combine(theMappings, aEntry.getKey(), (Constant) aEntry.getValue());
                        }
                        else {
                            aAllInlinable = false;
                        }
                    }

                    if (aAllInlinable) {
                        // If "bind(const as ?var)" is the only node in the scope, we can safely inline it without
                        // replacing with empty, i.e. is the arg is the singleton table or scope.of(singleton)
                        // This implements a simple case of select ?x ?y where {bind(const as ?x) bind(const2 as ?y)} -> values(?x ?y ){(const const2)}
                        final boolean aSingletonArg = theNode.getArg() instanceof SingletonNode || PlanNodes.scopeOf(PlanNodes.singleton()).equals(theNode.getArg());
                        // The bind can be dropped only when its argument yields exactly the single
                        // empty row. Any other argument still has to be evaluated, so the node
                        // stays.
                        aResult.setValue(aSingletonArg? null : theNode);
                    }
                }

                @Override
                public void visit(ValuesPlanNode theNode) {
                    // Only a single-row values node is absorbed. With zero or several rows nothing
                    // is recorded and the node is kept.
                    if (theNode.getBindings().size() == 1) {
                        aResult.setValue(null);

                        ValuesPlanNode.Bindings aBindings = Iterables.getOnlyElement(theNode.getBindings());
                        for (ValuesPlanNode.Binding aBinding : aBindings) {
                            combine(theMappings,
                                    aBinding.getVariable(),
                                    Expressions.constant(aBinding.getValue(),
                                                         mReader.getMappings().add(aBinding.getValue())));
                        }
                    }
                }
            });

            return aResult.getValue();
        }

        /**
         * The first constant seen for a variable wins. A later one must have an equal value() or a
         * ValueClash is thrown, and the map is left as it was for that variable.
         */
        private void combine(Map<Integer, Constant> theBindings, int theVar, Constant theConstant) throws ValueClash {
            Constant aPrev = theBindings.get(theVar);
            if (aPrev == null) {
                theBindings.put(theVar, theConstant);
            }
            else {
                if (!aPrev.getValue().value().equals(theConstant.getValue().value())) {
                    throw new ValueClash(theVar, aPrev, theConstant);
                }
            }
        }

        @Override
        protected boolean updatedVars() {
            return false;
        }

    }

    /**
     * Unchecked so it can leave the visitor callback. It is caught in the scope transform, and its
     * fields serve only the debug log.
     */
    private static final class ValueClash extends RuntimeException {

        private final int mVar;

        private final Constant mFirst;

        private final Constant mSecond;

        ValueClash(int theVar, Constant theFirst, Constant theSecond) {
            mVar = theVar;
            mFirst = theFirst;
            mSecond = theSecond;
        }
    }
}
