/*
 * Rewrites plans that contain embedded triple patterns into statement lookups. An anonymous
 * visitor walks the plan and handles each node type as follows. In projection and bind
 * expressions, each pattern becomes a getStatement call over its subject, predicate, object and
 * context. A scan whose subject is a pattern becomes a scan on a fresh statement id variable, and
 * that variable is bound to such a call. Path nodes are projected back to their non-anonymous
 * variables. Fresh variables come from one lazily created PlanVarInfo builder, and updatedVars
 * reports whether any were made. Bind nodes record the variables they bind to a pattern, and scans
 * later check that set, so a scan only sees bindings visited before it. When the edge properties
 * option is off, these nodes become empty nodes or evaluation errors.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link PlanNode} optimizer which handles {@link EmbeddedTriplePattern}s.
 */
public class ImplementEdgeProperties extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImplementEdgeProperties.class);

    /**
     * Each call builds a new visitor, so its variable builder, update flag and recorded pattern
     * variables last for one optimization pass only.
     */
    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor(OptimizingVisitor.Flag.OPTIMIZE_EXISTS) {
            /**
             * True if the visitor updated the variable info
             */
            private boolean mUpdatedVars;

            /**
             * The variable info builder to track new variables created during the transformation
             */
            private PlanVarInfo.Builder mVarInfoBuilder;

            /**
             * The set of variables that were bound to an embedded triple pattern
             */
            private final Set<Integer> mEmbeddedTriplePatternVars = new HashSet<>();

            // The builder is created on first use from the context's var info, so a plan without
            // embedded patterns never copies it. Every later call returns the same builder, so
            // fresh variables for projections, paths, scans and binds all come from one source.
            private PlanVarInfo.Builder getVarInfoBuilder() {
                if (mVarInfoBuilder == null) {
                    mVarInfoBuilder = PlanVarInfo.builder(theContext.getPlanVarInfo());
                }

                return mVarInfoBuilder;
            }

            // Walks every element of every projection expression and replaces each embedded triple
            // pattern with a fresh variable. It queues a pair of that variable's index and a
            // getStatement call over the pattern's terms. The rebuilt expressions are gathered
            // into a set, so equal expressions collapse into one. If nothing was queued, the
            // rebuilt projection is discarded and the base transform runs instead.
            @Override
            protected PlanNode transform(ProjectionPlanNode theNode) {
                // The visitor below fills this list in visit order, and that order later fixes how
                // the bind nodes nest.
                List<Pair<Integer, Expression>> embeddedTriplePatternsToBind = new LinkedList<>();
                final Set<ProjectionExpression> newProjection = Streams.stream(theNode.getProjection())
                        .map(proj -> Streams.stream(proj)
                                .map(el -> {
                                    // The source is wrapped in a Root so that a pattern at the top
                                    // of the expression still has a parent whose argument can be
                                    // replaced. r.getArg() then returns the possibly replaced top
                                    // expression.
                                    final Root r = new Root(el.getProjectionSource());
                                    r.accept(new ParentAwareExpressionVisitor() {
                                        @Override
                                        public void visit(EmbeddedTriplePattern theExpr) {
                                            Variable newVar = getVarInfoBuilder().getNewVariable();
                                            // Setting this flag makes updatedVars tell the
                                            // optimizer that the variable info changed.
                                            mUpdatedVars = true;

                                            // The pattern's context is passed as it is, so it can
                                            // be null here, whereas the scan and bind rewrites
                                            // substitute a fresh variable for a missing context.
                                            GetStatement getCall = Expressions.getStatement(theExpr.getSubject(),
                                                                                            theExpr.getPredicate(),
                                                                                            theExpr.getObject(),
                                                                                            theExpr.getContext());

                                            embeddedTriplePatternsToBind.add(Pair.create(newVar.getName(), getCall));
                                            getParent().replaceArg(theExpr, newVar);
                                        }
                                    });
                                    return new ProjectionElement<>(r.getArg(), el.getProjectionTarget());
                                }).collect(Collectors.toList()))
                        .map(ProjectionExpression::new)
                        .collect(Collectors.toSet());

                // The reduce starts from the transformed argument and wraps one bind per queued
                // pair around it, so the first pair binds innermost. With pairs A then B, the
                // result is bind(B) over bind(A) over the argument. A LinkedList stream is
                // sequential, so the throwing combiner is not invoked.
                if (!embeddedTriplePatternsToBind.isEmpty()) {
                    PlanNode newArg = embeddedTriplePatternsToBind.stream().map(p -> PlanNodes.bind()
                                                                                               .bindTo(p.first, p.second))
                                                                  .reduce(TransformingPlanNodeVisitor.transform(theNode.getArg(), this),
                                                                          (n, builder) -> builder.arg(n)
                                                                                                 .build(),
                                                                          Functional.throwingCombiner());
                    // The new argument is the bind chain already built over the transformed child,
                    // so the base transform is not run for this node.
                    return theNode.toBuilder()
                                  .projection(Projection.project(newProjection))
                                  .arg(newArg)
                                  .build();
                }

                return super.transform(theNode);
            }

            // Visiting the path leaves its transformed plan in mNode. If that plan now exposes
            // variables the original path did not, it is wrapped in a projection of only its
            // non-anonymous variables. Anonymous helpers, such as the statement id and context
            // made in transform(ScanNode), therefore stay hidden. The same node is set as the
            // builder's path and also returned.
            @Override
            protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
                theOldNode.getPath().accept(this);

                PlanVarInfo.Builder varBuilder = getVarInfoBuilder();

                if (!theOldNode.getPath().getAllVars().containsAll(mNode.getAllVars())) {
                    mNode = PlanNodes.projection(new Projection(new ProjectionExpression(mNode.getAllVars()
                                                                                    .stream()
                                                                                    .filter(var -> !varBuilder.isAnonymous(var))
                                                                                    .map(ProjectionElement::of)
                                                                                    .collect(ImmutableList.toImmutableList()))),
                                       mNode);
                }

                theBuilder.path(mNode);
                return mNode;
            }

            /**
             * If the subject is an embedded triple pattern, create a new anonymous statement id variable, bind it
             * to the statement of the pattern and use it as the subject of the scan. If the subject is a variable
             * bound to an embedded triple pattern while edge properties are disabled, the scan is empty.
             */
            @Override
            protected PlanNode transform(ScanNode theNode) {
                if (theNode.getSubject() instanceof EmbeddedTriplePattern) {
                    // The option is checked before any variable is created, so a database with
                    // edge properties disabled gets an empty node and no fresh variables.
                    if (!theContext.getExecutionContext().getOptions().is(ConnectionContext.EDGE_PROPERTIES)) {
                        LOGGER.warn("a scan with an embedded triple pattern {} in a database with disabled " +
                                    "edge properties", theNode.getSubject());
                        return createEmpty();
                    }

                    mUpdatedVars = true;

                    PlanVarInfo.Builder varBuilder = getVarInfoBuilder();

                    // Example: for subject << ?a :p ?b >> with no context, this creates an
                    // anonymous statement id ?s1 and an anonymous context ?c1. It binds ?s1 to
                    // getStatement(?a, :p, ?b, ?c1) over a scan of the pattern in ?c1 under the
                    // original scope. It then returns a scope holding that bind and the original
                    // scan with ?s1 as its subject.
                    Variable statementIdVar = varBuilder.getNewVariable();
                    EmbeddedTriplePattern embeddedTriplePattern = (EmbeddedTriplePattern) theNode.getSubject();

                    // The variable is marked anonymous so that the projection built in pathVisit
                    // leaves it out.
                    varBuilder.markAsAnonymous(statementIdVar.getName());

                    QueryTerm context = embeddedTriplePattern.getContext();

                    // A missing context is replaced by one fresh anonymous variable, and both the
                    // inner scan and the getStatement call use it, so they refer to the same graph
                    // binding.
                    if (context == null) {
                        context = varBuilder.getNewVariable();

                        varBuilder.markAsAnonymous(context.getName());
                    }

                    BindPlanNode bindStatement = PlanNodes.bind().bindTo(statementIdVar.getName(),
                                                               Expressions.getStatement(embeddedTriplePattern.getSubject(),
                                                                                        embeddedTriplePattern.getPredicate(),
                                                                                        embeddedTriplePattern.getObject(),
                                                                                        context))
                                                       .arg(embeddedTriplePattern.toScan()
                                                                                 .toBuilder()
                                                                                 .context(context)
                                                                                 .scope(theNode.getScope())
                                                                                 .build())
                                                       .build();

                    return PlanNodes.scopeOf(theNode.toBuilder()
                                                .subject(statementIdVar)
                                                .build(), bindStatement);
                }
                else if (theNode.getSubject().isVariable() &&
                         !theContext.getExecutionContext().getOptions().is(ConnectionContext.EDGE_PROPERTIES) &&
                         mEmbeddedTriplePatternVars.contains(theNode.getSubject().getName())) {
                    // Only variables recorded by a bind node this visitor has already transformed
                    // are caught here; a scan reached before that bind is returned unchanged.
                    LOGGER.warn("variable {} is bound to an embedded triple pattern in a database with disabled " +
                                "edge properties", getVarInfoBuilder().getName(theNode.getSubject().getName()));
                    return createEmpty();
                }

                return theNode;
            }


            /**
             * If the bound expression contains embedded triple patterns
             * <ul>
             * <li>replace with "get"</li>
             * <li>assert subject, predicate, and object are not wildcards</li>
             * <li>if the context of the triple pattern is missing, replace with a new variable</li>
             * <li>the default graph can be used as a context</li>
             * <li>create a containing scope with a scan of the embedded triple pattern</li>
             * </ul>
             *
             * If the bound expression contains a get call
             * <ul>
             * <li>replace it with an evaluation error if edge properties is disabled</li>
             * </ul>
             */
            @Override
            protected PlanNode transform(BindPlanNode theNode) {
                // The builder starts as a copy of the node. Each binding is rebound into it, and
                // its argument is replaced only when pattern scans or error replacements occurred.
                BindPlanNode.BindPlanNodeBuilder builder = theNode.toBuilder();
                final Set<ScanNode> embeddedScans = new HashSet<>();
                // Atomic flags are used because the lambda and the anonymous visitor can capture
                // only effectively final locals.
                final AtomicBoolean embeddedTriplePattern = new AtomicBoolean(false);
                final AtomicBoolean getStatementReplaced = new AtomicBoolean(false);

                theNode.getBindings()
                       .forEach((var, expr) -> {
                           Root r = new Root(expr);
                           r.accept(new ParentAwareExpressionVisitor() {
                               @Override
                               public void visit(GetStatement theExpr) {
                                   // With the option off, the call is swapped for an evaluation
                                   // error rather than failing the whole plan. super.visit then
                                   // continues into the original call's arguments, so patterns
                                   // nested inside it are still handled.
                                   if (!theContext.getExecutionContext().getOptions().is(ConnectionContext.EDGE_PROPERTIES)) {
                                       String msg = "Option " + ConnectionContext.EDGE_PROPERTIES +
                                                    " is not enabled for this database, cannot evaluate " + theExpr;
                                       getParent().replaceArg(theExpr, Expressions.evaluationError(msg));
                                       getStatementReplaced.set(true);
                                   }
                                   super.visit(theExpr);
                               }

                               @Override
                               public void visit(EmbeddedTriplePattern theExpr) {
                                   // This flag is set even when edge properties are off so the
                                   // check after the loop can empty the node. By that point the
                                   // variable is already recorded and mUpdatedVars is already set.
                                   embeddedTriplePattern.set(true);
                                   mUpdatedVars = true;

                                   ScanNode embeddedScan = theExpr.toScan();
                                   QueryTerm statementContext = theExpr.getContext();

                                   // Without a context, a fresh variable becomes the scan's
                                   // context and the scan is forced to the default-graph scope.
                                   // The getStatement call below uses the same variable, so both
                                   // share one graph binding.
                                   if (statementContext == null) {
                                       statementContext = getVarInfoBuilder().getNewVariable();
                                       embeddedScan = embeddedScan.toBuilder()
                                                                  .scope(QueryDataset.Scope.Default)
                                                                  .context(statementContext)
                                                                  .build();
                                   }

                                   // Scans are collected in a HashSet, so a scan equal to one
                                   // already collected is added only once.
                                   embeddedScans.add(embeddedScan);
                                   // The bound variable is recorded so that transform(ScanNode)
                                   // can turn later scans on it into empty nodes when edge
                                   // properties are off.
                                   mEmbeddedTriplePatternVars.add(var);

                                   // These assertions run only when the JVM has assertions
                                   // enabled, and a variable term passes them whatever its index.
                                   assert !theExpr.getSubject().isConstant() || theExpr.getSubject().getIndex() != -3;
                                   assert !theExpr.getPredicate().isConstant() || theExpr.getPredicate().getIndex() != -3;
                                   assert !theExpr.getObject().isConstant() || theExpr.getObject().getIndex() != -3;

                                   GetStatement statement = Expressions.getStatement(theExpr.getSubject(),
                                                                                     theExpr.getPredicate(),
                                                                                     theExpr.getObject(),
                                                                                     statementContext);

                                   // The pattern is replaced through its parent, so any
                                   // surrounding expression stays in place and now applies to the
                                   // getStatement call.
                                   getParent().replaceArg(theExpr, statement);
                               }
                           });
                           // Each variable is rebound to its rewritten expression, which is the
                           // original expression when the visitor replaced nothing.
                           builder.bindTo(var, r.getArg());
                       });

                // This check runs after the loop, so every binding has been visited before the
                // node is turned empty.
                if (!theContext.getExecutionContext().getOptions().is(ConnectionContext.EDGE_PROPERTIES) &&
                    embeddedTriplePattern.get()) {
                    LOGGER.warn("embedded triple pattern in a database with disabled edge properties");
                    return createEmpty();
                }

                // With no scans collected and no call replaced, the bindings are unchanged, so the
                // base transform handles the node.
                if (embeddedScans.isEmpty() && !getStatementReplaced.get()) {
                    return super.transform(theNode);
                }

                // The transformed argument is joined with every collected pattern scan in one
                // scope. When only error replacements happened, the scope holds the argument
                // alone, and nodeOrScopeUnwrapped supplies the bind's new argument.
                ScopeNode newArg = PlanNodes.scope().join(transform(theNode.getArg(), this)).addScans(embeddedScans).build();

                return builder.arg(PlanNodes.nodeOrScopeUnwrapped(newArg)).build();
            }


            // Service nodes are returned as they are, so embedded patterns inside them are not
            // rewritten by this optimizer.
            @Override
            protected PlanNode transform(ServicePlanNode theNode) {
                return theNode;
            }

            @Override
            protected boolean updatedVars() {
                return mUpdatedVars;
            }
        };
    }

    @Override
    public String name() {
        return "implement.edge.properties";
    }
}
