/*
 * Moves spatial function calls out of FILTER and BIND expressions into property-function nodes
 * that are stacked beneath those expressions. Each transform first rewrites the child subtree and
 * then works on a copy of the expression. It repeatedly finds a matching call, converts it with
 * toPropertyFunction, replaces the call in the copy, and wraps the previous argument in the new
 * node. Fresh variable indices start at PlanVarInfo.getNumVariables() and are counted separately
 * within each transformed node. If a call cannot be converted, the node keeps its original
 * expression over the rewritten child.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import com.google.common.base.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An optimization component that will move geo-related filters into possible property functions directly</p>
 *
 * <p>Filters like:</p>
 * <pre>
 * FILTER(geof:distance(?shape,geo,geo,unit) <=5 )
 * BIND(geof:distance(term, term, term), ?var)
 * </pre>
 *
 */
public final class SpatialQueryToFilterOptimizer extends VisitingPlanNodeOptimizer{
    private static final Logger LOGGER = LoggerFactory.getLogger(SpatialQueryToFilterOptimizer.class);

    @Override
    public String name() {
        return "spatial.rewrite";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        // The visitor reads the variable count from the plan's PlanVarInfo to number the fresh
        // variables it creates.
        return new Visitor(theContext.getPlanVarInfo());
    }

    private static final class Visitor extends OptimizingVisitor {
        private final PlanVarInfo mVarInfo;

        public Visitor(PlanVarInfo theVarInfo) {
            mVarInfo = theVarInfo;
        }

        @Override
        protected PlanNode transform(FilterPlanNode theNode) {
            // Children are rewritten first, so nested filters and binds are handled bottom-up.
            final PlanNode aChild = OptimizingVisitor.transform(theNode.getArg(), this);

            // The Root wrapper gives a call that makes up the whole constraint a parent for
            // replaceArg. Copying keeps the node's own constraint untouched if conversion gives up
            // partway.
            Root aExpr = new Root(theNode.getConstraint().copy());

            FindResult<Expression> aResult = Expressions.find(aExpr, search(aExpr.getArg()));

            if (!aResult.isFound()) {
                // Identity comparison returns the very same node when nothing changed below it.
                if (aChild == theNode.getArg()) {
                    return theNode;
                }

                return theNode.toBuilder()
                        .arg(aChild).build();
            }

            PlanNode aArg = aChild;
            // aCount offsets fresh indices: with 7 plan variables, the first converted call gets
            // index 7 and the next gets 8.
            int aCount = 0;

            while (aResult.isFound()) {
                // create an index for the variable holding the result of the function call
                int aVar = mVarInfo.getNumVariables() + aCount++;

                // aVar is used only by distance and area builders, which bind their value to it;
                // relate and within take their subject from the call's arguments.
                PropertyFunctionNodeBuilder<?> aBuilder = toPropertyFunction(aVar, aResult.get());

                // Because the builders made so far only wrap aArg and the changes went into the
                // copy, returning here drops every earlier conversion of this filter.
                if (aBuilder == null) {
                    // we were unable to transform the spatial function into a property function, give up
                    return aChild == theNode.getArg() ? theNode : theNode.toBuilder().arg(aChild).build();
                }

                // A distance call such as geof:distance(?a, ?b, unit) <= 5 is replaced by variable
                // aVar, so the comparison reads the value bound by the new node.
                if (aBuilder.getSubjects().get(0).isVariable()) {
                    if (aBuilder instanceof WithinPropertyFunction.WithinPlanNodeBuilder) {
                        // A within call with a variable first argument becomes bound(?x) on that
                        // variable.
                        aResult.getParent().replaceArg(aResult.get(), Expressions.bound(((Variable) aBuilder.getSubjects().get(0))));
                    }
                    else {
                        aResult.getParent().replaceArg(aResult.get(), Expressions.variable(aVar));
                    }
                }
                else {
                    // A constant subject, such as a fixed relation IRI in relate, is replaced by
                    // true, so the filter no longer tests this call.
                    aResult.getParent().replaceArg(aResult.get(), Expressions.True());
                }

                // Each new node wraps the previous argument, so the call found last ends up
                // outermost.
                aArg = aBuilder.arg(aArg).build();

                // Calls already replaced no longer match, so the loop ends when the copy has no
                // convertible call left.
                aResult = Expressions.find(aExpr, search(aExpr.getArg()));
            }

            // The constraint is set to the argument of the Root wrapper, so the wrapper does not
            // appear in the plan.
            return theNode.toBuilder()
                                .arg(aArg)
                                .constraint(aExpr.getArg())
                                .build();
        }

        /**
         * Distance and area become property functions that bind their value wherever the call is. Within and relate
         * become filters of the rows, so they are taken only as a conjunct of the filter theTop, not from a BIND, a
         * negation or any other expression, where the function computes its value for each solution.
         */
        private Predicate<Expression> search(final Expression theTop) {
            // When theTop is null, isConjunct is false for any call, so BIND rewriting only ever
            // matches distance and area.
            return input -> input instanceof DistanceFunction
                            || input instanceof AreaFunction
                            || ((input instanceof WithinFunction || input instanceof RelateFunction) && isConjunct(theTop, input));
        }

        private static boolean isConjunct(final Expression theTop, final Expression theCall) {
            // Only And nodes are descended, and the test is identity, so a within call under any
            // other operator, such as a negation, is not taken.
            return theTop == theCall
                   || (theTop instanceof And && (isConjunct(((And) theTop).getFirstArg(), theCall) || isConjunct(((And) theTop).getSecondArg(), theCall)));
        }

        private QueryTerm toQueryTerm(Expression theExpression) {
            if (theExpression == null) {
                return null;
            }
            else if (theExpression instanceof QueryTerm) {
                // Terms are used as they are; any other sub-expression is wrapped so that it is
                // evaluated against each solution.
                return (QueryTerm) theExpression;
            }
            else {
                return new EvaluatableQueryTerm(theExpression);
            }
        }

        private PropertyFunctionNodeBuilder<?> toPropertyFunction(int theKey, Expression theExpression) {
            if (theExpression instanceof DistanceFunction) {
                QueryTerm aArg1 = toQueryTerm(theExpression.getArgs().get(0));
                QueryTerm aArg2 = toQueryTerm(theExpression.getArgs().get(1));
                // The unit argument is cast rather than wrapped, so it must already be a QueryTerm
                // or a ClassCastException is thrown.
                QueryTerm aArg3 = (QueryTerm) theExpression.getArgs().get(2);

                if (aArg1 == null || aArg2 == null || aArg3 == null) {
                    LOGGER.warn("Cannot replace {}, invalid structure", theExpression);
                    return null;
                }

                return new DistancePropertyFunction()
                                .newBuilder()
                                .subjects(ImmutableList.of(Expressions.variable(theKey)))
                                .objects(ImmutableList.of(aArg1, aArg2, aArg3));
            }
            else if (theExpression instanceof RelateFunction) {
                QueryTerm aArg1 = toQueryTerm(theExpression.getArgs().get(0));
                QueryTerm aArg2 = toQueryTerm(theExpression.getArgs().get(1));
                QueryTerm aArg3 = (QueryTerm) theExpression.getArgs().get(2);

                if (aArg1 == null || aArg2 == null || aArg3 == null) {
                    LOGGER.warn("Cannot replace {}, invalid structure", theExpression);
                    return null;
                }

                // The arguments are reordered: the relation term (third argument) becomes the
                // subject and the two geometries become the objects.
                return new RelatePropertyFunction()
                        .newBuilder()
                        .subjects(ImmutableList.of(aArg3))
                        .objects(ImmutableList.of(aArg1, aArg2));
            }
            else if (theExpression instanceof AreaFunction) {
                QueryTerm aArg1 = toQueryTerm(theExpression.getArgs().get(0));
                // The area unit, like the distance unit, is cast directly.
                QueryTerm aArg2 = (QueryTerm) theExpression.getArgs().get(1);

                if (aArg1 == null || aArg2 == null) {
                    LOGGER.warn("Cannot replace {}, invalid structure", theExpression);
                    return null;
                }

                return new AreaPropertyFunction()
                        .newBuilder()
                        .subjects(ImmutableList.of(Expressions.variable(theKey)))
                        .objects(ImmutableList.of(aArg1, aArg2));
            }
            else if (theExpression instanceof WithinFunction) {
                QueryTerm aArg1 = toQueryTerm(theExpression.getArgs().get(0));
                QueryTerm aArg2 = toQueryTerm(theExpression.getArgs().get(1));

                if (aArg1 == null || aArg2 == null) {
                    LOGGER.warn("Cannot replace {}, invalid structure, requires at least two arguments", theExpression);
                    return null;
                }

                // The first argument becomes the subject. Every later argument is converted and
                // becomes an object; the raw List cast fits the builder's element type. Only the
                // first two arguments are null-checked.
                return new WithinPropertyFunction()
                        .newBuilder()
                        .subjects(ImmutableList.of(aArg1))
                        .objects((List)theExpression.getArgs().stream()
                                .skip(1)
                                .map(this::toQueryTerm)
                                .collect(Collectors.toList()));
            }
            else {
                // Any other expression returns null, which makes both transforms give up.
                return null;
            }
        }

        @Override
        protected PlanNode transform(BindPlanNode theNode) {
            // The builder starts with the original bindings, and bindTo calls below overwrite
            // individual entries.
            final BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();

            final PlanNode aChild = OptimizingVisitor.transform(theNode.getArg(), this);

            // Counts the bindings that survive; when it reaches zero, the bind node itself is
            // removed.
            int aNumBindings = theNode.getBindings().size();

            PlanNode aArg = aChild;

            // aCount is shared across all bindings of this node, so fresh indices never collide
            // between them.
            int aCount = 0;
            for (Map.Entry<Integer, Expression> aEntry : theNode.getBindings().entrySet()) {
                final Expression aExpr = aEntry.getValue().copy();

                FindResult<Expression> aResult = Expressions.find(aExpr, search(null));

                while (aResult.isFound()) {
                    // By default the property function writes straight into the binding's own
                    // target variable.
                    int aVar = aEntry.getKey();

                    // A non-null parent means the call is nested, as in BIND(geof:distance(...) *
                    // 2 AS ?d). The call is replaced by a fresh variable, and ?d is rebound to the
                    // rewritten expression.
                    if (aResult.getParent() != null) {
                        // create an index for the variable holding the result of the function call
                        aVar = mVarInfo.getNumVariables() + aCount++;

                        aResult.getParent().replaceArg(aResult.get(), Expressions.variable(aVar));
                        aBuilder.bindTo(aEntry.getKey(), aExpr);
                    }
                    else {
                        // we are binding this property function to an existing set of values and just want to compute
                        // the result
                        aBuilder.bindTo(aEntry.getKey(), null);
                        // The whole binding is now computed by the property function into its key,
                        // so the binding is dropped.
                        aNumBindings--;
                    }

                    PropertyFunctionNodeBuilder<?> aNode = toPropertyFunction(aVar, aResult.get());

                    // Giving up rebuilds the node over the rewritten child with all of its
                    // original bindings.
                    if (aNode == null) {
                        // we were unable to transform the spatial function into a property function, give up
                        return aBuilder.arg(aChild).bindAll(theNode.getBindings()).build();
                    }
                    else {
                        // Nodes built for every binding stack onto one argument chain under the
                        // bind node.
                        aArg = aNode.arg(aArg).build();

                        if (aResult.getParent() == null) {
                            // this was only the method call we had and it is now a property function
                            break;
                        }
                        else {
                            aResult = Expressions.find(aExpr, search(null));
                        }
                    }
                }
            }

            // if we've removed _all_ the bindings, we don't need the bind node at all now
            if (aNumBindings == 0) {
                // For example, a BIND whose only binding is a plain distance call is replaced
                // entirely by the distance property-function node.
                return aArg;
            }
            else {
                aBuilder.arg(aArg);
                return aBuilder.build();
            }
        }

        @Override
        protected boolean updatedVars() {
            // Always returns true; the transforms here may introduce variable indices at or above
            // getNumVariables().
            return true;
        }
    }
}
