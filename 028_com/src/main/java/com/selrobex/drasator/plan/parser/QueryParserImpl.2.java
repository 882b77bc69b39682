/*
 * Translates a parsed SPARQL syntax tree into logical plan nodes through a visitor whose methods
 * return terms, plan nodes or binding rows depending on the syntax node. State inherited from the
 * variable builder (current context, current scope, pending filters and scope hints) is shared
 * across calls, so graph, quad and OPTIONAL visits save it, visit their children and put it back
 * afterwards. Triple patterns join scan or path nodes into the current scope, or become scope
 * hints when the predicate lies in the hint namespace. GRAPH blocks over a variable get context
 * scans joined in where a branch does not already bind that variable, and graph IRIs naming an
 * evaluable internal service become service nodes.
 */
package com.selrobex.drasator.plan.parser;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingSet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingValue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingsClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInlineData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinusGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTObjectList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOptionalGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyListPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuadsNotTriples;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubjectPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnionGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.security.ActionType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds query plans from parsed query syntax; the plan-generating visitor is the nested
 * GeneratePlan class.
 */
public final class QueryParserImpl implements QueryParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);

    private final PlanContext mPlanContext;

    /**
     * Passed as the visitor data argument when the visited child needs no input from its parent.
     */
    private static final Object NO_DATA = null;

    /**
     * Visitor that turns graph patterns, triple blocks, VALUES, OPTIONAL, UNION and MINUS nodes
     * into plan nodes, joining them into the scope state it inherits.
     */
    public static final class GeneratePlan extends QueryParserImpl.VariableBuilder {

        private final PlanContext mPlanContext;

        /**
         * Converts syntax nodes of VALUES cells into expressions, and gives access to the variable
         * builder used when creating fresh statement and context variables.
         */
        private final QueryParserImpl.ExpressionBuilder mExprBuilder;

        /**
         * When true, GRAPH blocks whose IRI names an internal service are not rewritten into
         * service nodes.
         */
        private boolean mInServiceBlock = false;

        @Override
        public PlanNode visit(final ASTGraphGraphPattern node, final Object child) throws VisitorException {

            // The enclosing context is kept so that it can be restored once this GRAPH block is
            // done, leaving sibling patterns unaffected.
            QueryTerm parentContext = mCurrentContext;
            // Child 0 is the graph term; it must be set as the current context before child 1 is
            // visited so that the inner scans pick it up.
            mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

            PlanNode planNode = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

            // With a variable graph, inner nodes that do not bind that variable are joined with a
            // scan over contexts, so the variable is bound in every result row.
            if (mCurrentContext.isVariable()) {
                planNode = injectContextJoins(planNode, (Variable) mCurrentContext);
            }

            // Effectively final copy so that the lambda in the service chain can capture it.
            final PlanNode planNodeFinal = planNode;
            // An error value yields a null graph id, which empties the Optional below and selects
            // the plain scope node.
            final Resource graphId = mCurrentContext.getValue().isError() ? null : (Resource) mCurrentContext.getValue().value();

            // Access check handed to the service lookup, so a service is only chosen for an IRI
            // the plan context allows to be read.
            final Predicate<IRI> canReadSvc = i -> mPlanContext.filter().canAccess(ActionType.READ, i);
            // A service node is built only when the graph is an IRI, the pattern is outside a
            // service block, the IRI is an internal service and the registry can evaluate it;
            // otherwise the result is a scope carrying the context. Because orElse takes a value,
            // that scope node is built even when the service path wins.
            planNode = Optional.ofNullable(graphId)
                               .filter(graph -> graph instanceof IRI)
                               .map(graph -> (IRI) graph)
                               .filter(graph -> !mInServiceBlock)
                               //the graph var is an IRI ref to the internal service and the same pattern within doesn't have a service request
                               .filter(ServiceRegistry::isInternalService)
                               .flatMap(iri -> mPlanContext.services().canEvaluate(iri, canReadSvc))
                               .map(svc -> PlanNodes.serviceOf(new LogicalServiceQuery(svc, (IRI) graphId, planNodeFinal)))
                               .orElse(PlanNodes.scope().context(mCurrentContext).join(planNode).build());

            // Restored before returning so that the parent's later patterns see their own context
            // again.
            mCurrentContext = parentContext;

            Preconditions.checkNotNull(child);
            return joinIfNecessary(child, planNode);
        }

        /**
         * Rewrites the plan tree so that the context variable is bound: ordinary nodes are wrapped
         * in a scope with a context scan, while joins, minus and scopes are walked down their
         * leftmost branch only.
         */
        private PlanNode injectContextJoins(final PlanNode thePlanNode, final Variable theCurrentContext) {
            return TransformingPlanNodeVisitor.transform(thePlanNode, new TransformingPlanNodeVisitor() {
                @Override
                protected PlanNode defaultTransform(PlanNode theNode) {
                    // Any node type without its own override is joined with a context scan unless
                    // it already binds the variable.
                    return joinContextIfNecessary(theNode, theCurrentContext);
                }

                @Override
                protected PlanNode transform(EmptyNode theNode) {
                    // Empty nodes are returned as they are, with no context scan added.
                    return theNode;
                }

                @Override
                protected PlanNode transform(FilterPlanNode theNode) {
                    // Filters go through unaryTransform instead of the default wrap.
                    return unaryTransform(theNode);
                }

                @Override
                protected PlanNode transform(JoinPlanNode theNode) {
                    // Only the left input is rewritten; binding the context on one side of a join
                    // is enough for the joined rows. The identity check avoids rebuilding the node
                    // when nothing changed.
                    PlanNode aLeft = transform(theNode.getLeft(), this);

                    return aLeft != theNode.getLeft()
                            ? theNode.toBuilder().left(aLeft).build()
                            : theNode;
                }

                @Override
                protected PlanNode transform(MinusPlanNode theNode) {
                    // As for joins, only the left input of MINUS receives the context binding; the
                    // right side only removes rows.
                    PlanNode aLeft = transform(theNode.getLeft(), this);

                    return aLeft != theNode.getLeft()
                            ? theNode.toBuilder().left(aLeft).build()
                            : theNode;
                }

                @Override
                protected PlanNode transform(ScopeNode theScope) {
                    // a scope with another context is handled like any other node
                    if (theScope.getContext() != null && !theCurrentContext.equals(theScope.getContext())) {
                        return defaultTransform(theScope);
                    }

                    // nothing to do if a node of the scope already binds the context variable
                    if (Streams.stream(theScope.getAllNodes()).anyMatch(n -> bindsContextVar(n, theCurrentContext))) {
                        return theScope;
                    }

                    // otherwise only the first child of the scope is transformed
                    Iterable<PlanNode> aChildren = theScope.toBuilder().getAllNodes();
                    ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();

                    boolean aFirst = true;

                    for (PlanNode aChild : aChildren) {
                        // Only the first child is rewritten. For example a scope holding scans A
                        // and B, neither binding ?g, becomes a scope holding scope(A, context
                        // scan) followed by B.
                        aBuilder = aBuilder.join(aFirst ? transform(aChild, this) : aChild);
                        aFirst = false;
                    }

                    return aBuilder.build();
                }
            });
        }

        /**
         * Scans every quad with three fresh anonymous variables in subject, predicate and object
         * position and the context variable in the graph position, using the context-first index
         * order. Distinct reduces this to one row per graph, so a graph holding 1000 statements
         * contributes one ?g binding instead of 1000.
         */
        private PlanNode contextScan(Variable theContextVar) {
            return PlanNodes.distinct(PlanNodes.scan().bgp(createAnonVariable(), createAnonVariable(), createAnonVariable(), theContextVar)
                                  .order(IndexOrder.C)
                                  .build());
        }

        private PlanNode joinContextIfNecessary(PlanNode theNode, Variable theContext) {
            if (bindsContextVar(theNode, theContext))
                return theNode;
            return PlanNodes.scopeOf(theNode, contextScan(theContext));
        }

        /**
         * A node counts as binding the context variable only when it uses it as a context variable
         * and also guarantees it is bound.
         */
        private boolean bindsContextVar(PlanNode theNode, Variable theContextVar) {
            return theNode.getContextVars().contains(theContextVar.getName()) && theNode.getAssuredVars().contains(theContextVar.getName());
        }

        @Override
        public Void visit(final ASTTriplesSameSubjectPath node, final Object nothing) throws VisitorException {
            handleTriplesBlock(node);
            return null;
        }

        @Override
        public PlanNode visit(final ASTTriplesSameSubject node, final Object nothing) throws VisitorException {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ASTTriplesSameSubject node:\n{}", node.dump(""));
            }

            // The triples of this block are collected into a scope of their own, which closeScope
            // turns into the returned plan node.
            openScope();
            handleTriplesBlock(node);
            return closeScope(null);
        }

        @Override
        public PlanNode visit(final ASTQuadsNotTriples node, final Object nothing) throws VisitorException {
            final QueryTerm oldContext = mCurrentContext;

            // Child 0 of the quads block is its graph term; the remaining children are gathered
            // under that context.
            mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

            try {
                return gatherChildren(node, 1);
            }
            finally {
                // Done in finally so that the outer context is restored even when a child throws.
                mCurrentContext = oldContext;
            }
        }

        private Void handleTriplesBlock(final SimpleNode node) throws VisitorException {
            // Child 0 yields the subject term; each later child is a property list that receives
            // it as its data argument and joins its nodes into the current scope, so their return
            // values are ignored.
            final Object childResult = node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            QueryTerm aSubj = (QueryTerm) childResult;
            for (int i = 1; i < node.jjtGetNumChildren(); ++i) {
                node.jjtGetChild(i).jjtAccept(this, aSubj);
            }
            return null;
        }

        @Override
        public Void visit(ASTPropertyListPath node, Object subject) throws VisitorException {
            // TRIPLE PATTERN
            while (node != null) {
                // A property list needs at least a verb and an object list; anything shorter is
                // rejected.
                if (node.jjtGetNumChildren() < 2) {
                    throw new VisitorException();
                }
                final QueryTerm subj = (QueryTerm) subject;
                PropertyPath predicatePath;

                // A variable verb becomes a simple link path over the current context; any other
                // verb is visited as a path expression.
                if (node.getVerb() instanceof ASTVar) {
                    // CONNECTED TO VERB
                    final QueryTerm aPred = visit((ASTVar) node.getVerb(), NO_DATA);
                    predicatePath = new PropertyPath.LinkPath(aPred, mCurrentContext, getVarInfoBuilder());
                }
                else {
                    // VISIT THE PATH NODE
                    predicatePath = (PropertyPath) node.getVerb().jjtAccept(this, null);
                }
                // VISIT THE OBJECTS
                final List<QueryTerm> objects = visit(node.getObjectList(), NO_DATA);

                // Edge properties describe the statement formed by this triple, which is why the
                // checks below require a single object, a plain link predicate and a subject that
                // is not itself a statement.
                final ASTPropertyListPath edgeProperties = node.getEdgePropertyList();
                if (edgeProperties != null) {
                    // handle edge properties
                    if (subj.isConstant() && subj.getValue().value() instanceof Statement) {
                        throw new QueryParseException("Nested edge properties are not allowed");
                    }

                    if (!(predicatePath instanceof PropertyPath.LinkPath)) {
                        throw new QueryParseException("Edge properties are not allowed with property paths");
                    }

                    if (objects.size() > 1) {
                        throw new QueryParseException("Edge properties are not allowed with multiple objects");
                    }

                    final QueryTerm pred = ((PropertyPath.LinkPath) predicatePath).getPredicate();
                    final QueryTerm obj = objects.get(0);

                    // create a reference to the embedded statement and visit the edge properties
                    final Variable statementVar = createEmbeddedStatement(subj, pred, obj);
                    edgeProperties.jjtAccept(this, statementVar);
                }
                else {
                    Hint<?> hint = null;
                    // Hints are only recognised on link predicates; the hint value is the lexical
                    // form of the first object, so "?x tag:drasator:api:hint:foo 'bar'" yields
                    // hint foo with value bar.
                    if (predicatePath instanceof PropertyPath.LinkPath) {
                        final QueryTerm predicate = ((PropertyPath.LinkPath) predicatePath).getPredicate();
                        RegisteredHint<?> regHint = getHint(predicate);
                        if (regHint != null) {
                            QueryTerm object = objects.get(0);
                            hint = regHint.create(Value.lex(object.getValue().value()));
                        }
                    }
                    if (hint != null) {
                        // The hint map is created lazily; a second hint with the same name
                        // replaces the first.
                        mScopeHints = mScopeHints == null ? Maps.newHashMapWithExpectedSize(2) : mScopeHints;
                        mScopeHints.put(hint.name(), hint);
                    }
                    else {
                        // Without a hint, each object produces one path node from the subject,
                        // joined into the current scope in object order.
                        objects.stream()
                               .map(o -> predicatePath.toNode(subj, o, mCurrentContext))
                               .forEach(mScope::join);
                    }
                }
                // Moves on to the next property list sharing the same subject; null ends the loop.
                node = node.getNextPropertyList();
            }
            return null;
        }

        /**
         * Returns null for variables, for non-IRI predicates and for IRIs outside the hint
         * namespace. For example, "tag:drasator:api:hint:foo" is looked up as "foo".
         */
        private RegisteredHint<?> getHint(final QueryTerm predicate) {
            if (!(predicate.isVariable()) && predicate.getValue().value() instanceof IRI) {
                String iri = predicate.getValue().stringValue();
                if (iri.startsWith("tag:drasator:api:hint:")) {
                    return Hints.get(iri.substring("tag:drasator:api:hint:".length()));
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }

        /**
         * Create a bind plan node that binds the given variable to the embedded statement
         * <code>(subject, predicate, object)</code>, which is scanned in the current context.
         *
         * If there is no current context and {@link #mEmbeddedScans} is <code>true</code>, a new context variable is
         * generated and the scan uses the default scope.
         *
         * @param subject           the subject
         * @param predicate         the predicate
         * @param object            the object
         * @param statementIdVarId          statement variable id
         *
         * @return the bind node.
         */
        private BindPlanNode createBindNodeForEmbeddedStatement(final QueryTerm subject,
                                                                final QueryTerm predicate,
                                                                final QueryTerm object,
                                                                final int statementIdVarId) {

            // A context variable is generated only when there is no current context and embedded
            // scans are enabled; in that case the scan is restricted to the default scope.
            boolean genContext = mCurrentContext == null && mEmbeddedScans;
            QueryTerm context = genContext ? mExprBuilder.mVarBuilder.getVarInfoBuilder().getNewVariable() : mCurrentContext;

            //create an embedded scan node
            ScanNode embeddedScan = PlanNodes.scan().subject(subject)
                                          .predicate(predicate)
                                          .object(object)
                                          .context(context)
                                          .scope(genContext ? QueryDataset.Scope.Default : null)
                                          .build();

            // The bound value is computed from the same four terms as the scan, so the statement
            // variable refers to the matched statement.
            GetStatement statement = Expressions.getStatement(subject, predicate, object, context);
            return PlanNodes.bind().bindTo(statementIdVarId, statement)
                         .arg(embeddedScan)
                         .build();
        }

        private Variable createEmbeddedStatement(final QueryTerm subject, final QueryTerm predicate, final QueryTerm object) {

            // A fresh variable holds the statement, so edge properties can use it as their
            // subject.
            Variable statementIdVar = mExprBuilder.mVarBuilder.getVarInfoBuilder().getNewVariable();
            BindPlanNode bindNode = createBindNodeForEmbeddedStatement(subject,
                                                                       predicate,
                                                                       object,
                                                                       statementIdVar.getName());
            // The bind node is joined into the current scope, so the embedded statement is matched
            // together with the rest of the block.
            mScope.join(bindNode);

            return statementIdVar;
        }

        @Override
        public Void visit(final ASTPropertyList node, final Object subject) throws VisitorException {
            // The verb is visited as a term, not as a path, and each object gives one scan that is
            // added to the current scope.
            QueryTerm aPred = (QueryTerm) node.getVerb().jjtAccept(this, NO_DATA);
            List<QueryTerm> aList = visit(node.getObjectList(), NO_DATA);
            QueryTerm subj = (QueryTerm) subject;
            aList.stream().map(o -> PlanNodes.scan(subj, aPred, o, mCurrentContext)).forEach(mScope::addScan);
            
            ASTPropertyList aPropList = node.getNextPropertyList();

            // Following property lists are handled by recursion, one call per list in the chain.
            if (aPropList != null) {
                visit(aPropList, subject);
            }
            return null;
        }

        @Override
        public QueryTerm visit(final ASTBlankNodePropertyList node, final Object nothing) throws VisitorException {
            // The blank node becomes a variable marked as anonymous; its property list is visited
            // with it as subject, and the variable is returned so that the enclosing triple can
            // use it as a term.
            QueryTerm aSubj = createVariable(node.getVarName());
            getVarInfoBuilder().markAsAnonymous(aSubj.getName());
            node.jjtGetChild(0).jjtAccept(this, aSubj);
            return aSubj;
        }

        @Override
        public List<QueryTerm> visit(final ASTObjectList node, final Object nothing) throws VisitorException {
            // Objects are returned in source order, each visited as a term.
            return node.jjtGetChildren().stream()
                        .map(c -> (QueryTerm) c.jjtAccept(this, NO_DATA))
                        .collect(Collectors.toList());
        }

        @Override
        public PlanNode visit(final ASTInlineData node, final Object data) throws VisitorException {
            return values(node, data);
        }

        @Override
        public PlanNode visit(final ASTBindingsClause node, final Object data) throws VisitorException {
            return values(node, data);
        }

        /**
         * A VALUES clause with no children becomes an empty node. Otherwise the variables are
         * resolved to ids first, because each binding row is checked and filled against that id
         * list.
         */
        private PlanNode values(final SimpleNode node, final Object child) throws VisitorException {
            if (node.jjtGetNumChildren() == 0) {
                return PlanNodes.empty();
            }
            else {
                List<ASTVar> aVarNodes = node.jjtGetChildren(ASTVar.class);
                List<ASTBindingSet> aBindingNodes = node.jjtGetChildren(ASTBindingSet.class);
                List<Integer> aVars = Lists.newArrayListWithExpectedSize(aVarNodes.size());
                List<ValuesPlanNode.Bindings> aBindings = Lists.newArrayListWithExpectedSize(aBindingNodes.size());

                for (ASTVar aVar : aVarNodes) {
                    aVars.add(visit(aVar, NO_DATA).getName());
                }

                for (ASTBindingSet aBindingSet : aBindingNodes) {
                    aBindings.add(visit(aBindingSet, aVars));
                }

                ValuesPlanNode values = PlanNodes.values().setBindings(aVars, aBindings).build();

                // The values node is then handed to joinIfNecessary together with the plan node
                // received from the parent.
                return joinIfNecessary(child, values);
            }
        }

        @Override
        public ValuesPlanNode.Bindings visit(final ASTBindingSet node, final Object data) throws VisitorException {
            @SuppressWarnings("unchecked")
            final List<Integer> aVars = (List<Integer>) data;

            int aSize = node.jjtGetNumChildren();

            // Every row must supply one cell per declared variable; with VALUES (?a ?b), a row (1)
            // is rejected.
            if (aSize != aVars.size()) {
                throw new QueryParseException("size of ASTBindingSet does not match size of VALUES");
            }

            PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();

            for (int i = 0; i < aSize; i++) {
                // A null expression stands for UNDEF, so that variable is left out of this row; a
                // non-constant expression is rejected.
                Expression aExpr = (Expression)node.jjtGetChild(i).jjtAccept(this, NO_DATA);
                if (aExpr != null)
                    if (aExpr instanceof Constant)
                        aBuilder.add(aVars.get(i), ((Constant)aExpr).getValue().value());
                    else
                        throw new QueryParseException("Only constants can be in the VALUES clause");
            }

            return aBuilder.build();
        }

        @Override
        public Expression visit(final ASTBindingValue node, final Object data) throws VisitorException {
            // A binding value without children is UNDEF and is reported as null to the binding-set
            // visit.
            if (node.jjtGetNumChildren() > 0) {
                return mExprBuilder.toExpression(node.jjtGetChild(0));
            }
            else {
                // UNDEF result
                return null;
            }
        }

        @Override
        public PlanNode visit(final ASTOptionalGraphPattern node, final Object child) throws VisitorException {
            Preconditions.checkNotNull(child);

            final PlanNode childPlan = child == null ? PlanNodes.singleton() : (PlanNode) child;
            final JoinPlanNode.JoinNodeBuilder outerJoinBuilder = PlanNodes.join().leftOuter().left(childPlan);
            // The OPTIONAL body is a group pattern whose result becomes the right side of a left
            // outer join with the preceding plan.
            final ASTGraphPatternGroup ggp = (ASTGraphPatternGroup) node.jjtGetChild(ASTGraphPatternGroup.class);

            // The outer filters and hints are put aside so that those written inside the OPTIONAL
            // go to this join alone; they are restored before returning.
            final List<Expression> oldFilters = mFilters;
            final Map<String, Hint<?>> oldHints = mScopeHints;

            mFilters = new ArrayList<>();
            // Hints are collected from the group's children before the body is visited, so
            // identity-equality variables are marked before any node is built.
            mScopeHints = collectHints(ggp.jjtGetChildren(), null);
            markVarsWithEqualityAsIdentity(mScopeHints, getVarInfoBuilder());

            PlanNode aRight = (PlanNode) ggp.childrenAccept(this, null);
            // An empty body becomes a singleton, so the outer join still has a right side.
            aRight = aRight == null ? PlanNodes.singleton() : aRight;

            if (mScopeHints != null && !mScopeHints.isEmpty()) {
                aRight = PlanNodes.hint(aRight, mScopeHints);
            }

            // Filters inside the OPTIONAL are combined into one conjunction and used as the join
            // constraint; two filters f1 and f2 become and(f1, f2), and no filter means no
            // constraint.
            mFilters.stream().reduce(Expressions::and).ifPresent(outerJoinBuilder::constraint);
            PlanNode outerJoin = outerJoinBuilder.right(aRight).build();

            mFilters = oldFilters;
            mScopeHints = oldHints;
            return outerJoin;
        }

		/**
		 * Reads the variable names listed under the equality-identity hint, which defaults to an
		 * empty array, and registers each one's id with the variable-info builder.
		 */
		private void markVarsWithEqualityAsIdentity(final Map<String, Hint<?>> theHints, PlanVarInfo.Builder theVarInfoBuilder) {
			if (theHints != null) {
			    for(String aEqIdVar : Hints.getHintValue(theHints, CoreHints.EQUALITY_IDENTITY, new String[0])) {
			        theVarInfoBuilder.addToEqualityAsIdentityVars(getVariableId(aEqIdVar));
			    }   
			}
		}

        @Override
        public PlanNode visit(final ASTUnionGraphPattern node, final Object child) throws VisitorException {
            // Both branches are visited without data, so each is built on its own before the union
            // is passed to joinIfNecessary with the parent's plan.
            PlanNode aLeft = (PlanNode) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            PlanNode aRight = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

            UnionPlanNode union = PlanNodes.union(aLeft, aRight);

            return joinIfNecessary(child, union);
        }

        @Override
        public MinusPlanNode visit(final ASTMinusGraphPattern node, final Object child) throws VisitorException {
            Preconditions.checkNotNull(child);

            // The plan received from the parent becomes the left side; the MINUS body is visited
            // without data and becomes the right side.
            PlanNode rightSide = (PlanNode)node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            return PlanNodes.minus().left((PlanNode)child)
                          .right(rightSide)
                          .build();
        }
    }

}
