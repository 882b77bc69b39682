/*
 * Pulls constant bindings out of scope nodes: a joined Bind over a singleton, or a Values node
 * with one row that binds something, becomes a candidate. All other joined nodes are transformed
 * recursively and rebuilt into a new scope. One candidate is placed as a Bind over that scope when
 * they share no variables. Several candidates have their constant bindings merged into a single
 * Bind. A value clash returns an empty node and turns off plan reuse for the rest of this visitor.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValueClash;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This optimizer pulls Bind nodes over a singleton and single-row Values nodes out of a scope.</p>
 * <p>A single such node that shares no variables with the rest of the scope becomes a Bind over the
 * remaining scope. Several such nodes have their constant bindings combined into one Bind over the
 * remaining scope; if two constants clash for the same variable, the scope is replaced by an empty node.</p>
 */
@OptionalOptimizer
public final class BindPlacementOptimizer extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(BindPlacementOptimizer.class);

    @Override
    public String name() {
        return "binds.placement";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {
            // Dictionary used by constant() so each pulled-out value gets an entry.
            private final MappingDictionary mMappings = theContext.getReader().getMappings();
            // Set once any scope yields a clash and never reset, so getReuseDecisionFunction
            // reports NEVER_REUSE for everything this visitor handles afterwards.
            private boolean mConstantClash = false;

            @Override
            protected PlanNode transform(ScopeNode scope) {
                final Predicate<PlanNode> bindOrValues = n -> {
                        if (n instanceof BindPlanNode) {
                            return ((BindPlanNode)n).getArg() instanceof SingletonNode;
                        } else if (n instanceof ValuesPlanNode) {
                            final ValuesPlanNode values = (ValuesPlanNode) n;
                            // Values nodes with zero rows or several rows stay in the scope,
                            // because their rows cannot be expressed as one set of constants.
                            if (values.getBindings().size() != 1) {
                                return false;
                            } else {
                                // the single row has to bind at least one of the variables
                                final ValuesPlanNode.Bindings valuesBindings = values.getBindings().get(0);
                                return values.getVars().stream().anyMatch(valuesBindings::isBound);
                            }
                        }
                        return false;
                    };

                // Joins are cleared and rebuilt so that the candidates are left out of the new
                // scope.
                final ScopeNode.ScopeNodeBuilder builder = scope.toBuilder().clearJoins();
                final List<PlanNode> candidates = Lists.newArrayList();
                scope.getJoined().forEach(node -> {
                    if (bindOrValues.test(node)) {
                        candidates.add(node);
                    } else {
                        // Recursing with this visitor lets nested scopes have their own binds
                        // placed before the outer decision is made.
                        builder.join(TransformingPlanNodeVisitor.transform(node, this));
                    }
                });
                PlanNode newScope = builder.build();
                if (candidates.isEmpty()) {
                    return newScope;
                } else if (candidates.size() == 1) {
                    PlanNode candidate = candidates.get(0);

                    // Example: a candidate binding ?x over a scope that only uses ?y becomes
                    // Bind(?x) with the scope as its argument; if the scope also uses ?x, the
                    // candidate is joined back unchanged.
                    if (Sets.intersection(candidate.getAllVars(), newScope.getAllVars()).isEmpty()) {
                        return toBind(candidate).toBuilder().arg(newScope).build();
                    } else {
                        return PlanNodes.scope().join(newScope).join(candidate).build();
                    }
                }

                final Map<Integer, Constant> bindings = Maps.newHashMap();
                final Iterator<PlanNode> candidatesIter = candidates.iterator();
                // The callback calls Iterator.remove on the element just returned by next, so it
                // may fire only once per element, inside the loop below; candidates left in the
                // list are the ones that could not be combined.
                final PlanNodeVisitor combiner = bindingCombiner(bindings, n -> candidatesIter.remove());
                try {
                    while (candidatesIter.hasNext()) {
                        final PlanNode candidate = candidatesIter.next();
                        candidate.accept(combiner);
                    }
                } catch (ValueClash clash) {
                    // Setting the flag before returning ensures results built from this plan are
                    // not reused.
                    mConstantClash = true;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Constant values clash {} != {} for variable {}, query scope \n{}\nwill not produce any solutions"
                            , clash.getFirst(), clash.getSecond(), theContext.getPlanVarInfo().getName(clash.getVariable())
                            , new ExplainRenderer().render(scope, theContext.getPlanVarInfo()));
                    }

                    // conflicting constants: the scope cannot produce any solutions
                    return createEmpty();
                }
                // With no combinable bindings, the scope is left without a Bind wrapper.
                newScope = bindings.isEmpty() ? newScope : PlanNodes.bind().arg(newScope).bindAll(bindings).build();
                // Uncombined candidates, such as binds with non-constant expressions, are joined
                // back beside the bound scope.
                return candidates.isEmpty() ? newScope : PlanNodes.scope().join(newScope).join(candidates).build();
            }

            private BindPlanNode toBind(PlanNode node) {
                if (node instanceof BindPlanNode) {
                    return (BindPlanNode) node;
                } else {
                    // The predicate guarantees exactly one row, so a Values candidate is turned
                    // into a Bind over a singleton holding that row's values as constants.
                    final ValuesPlanNode.Bindings bindings = ((ValuesPlanNode)node).getBindings().get(0);
                    final BindPlanNode.BindPlanNodeBuilder builder = PlanNodes.bind().arg(PlanNodes.singleton());
                    bindings.forEach(b -> builder.bindTo(b.getVariable(), constant(b.getValue())));

                    return builder.build();
                }
            }

            private PlanNodeVisitor bindingCombiner(final Map<Integer, Constant> bindings, final Consumer<PlanNode> ifCombined) {
                return new BasePlanNodeVisitor() {
                    @Override
                    public void visit(BindPlanNode bind) {
                        // A Bind with any non-constant expression is skipped and never reported to
                        // ifCombined, so it stays among the candidates.
                        if (bind.getBindings().values().stream().allMatch(Expressions::isConstant)) {
                            bind.getBindings().forEach((var, expr) -> InlineBindAndSingletonValues.combine(bindings, var, (Constant)expr));
                            ifCombined.accept(bind);
                        }
                    }

                    @Override
                    public void visit(ValuesPlanNode values) {
                        // can have only one
                        ((ValuesPlanNode.Bindings)values.getBindings().get(0)).forEach(b -> InlineBindAndSingletonValues.combine(bindings, b.getVariable(), constant(b.getValue())));
                        ifCombined.accept(values);
                    }
                };
            }

            Constant constant(Value val) {
                // Each value is added to the mapping dictionary, and the result of that call is
                // stored in the constant.
                return Expressions.constant(val, mMappings.add(val));
            }

            @Override
            protected ReuseDecisionFunction getReuseDecisionFunction() {
                // Once a clash has been seen, plan reuse is disabled; otherwise the inherited
                // decision applies.
                return mConstantClash ? ReuseDecisionFunctions.NEVER_REUSE : super.getReuseDecisionFunction();
            }
        };
    }

}
