/*
 * Translates a parsed SPARQL syntax tree into query plan nodes, variable information and update
 * datasets, using visitors over the AST. GeneratePlan builds plan nodes and extends
 * VariableBuilder, which registers every variable in a shared PlanVarInfo.Builder, turns literals,
 * IRIs and blank nodes into constants, and expands RDF collections into scans on the current
 * scope. UpdateBuilder is built from a GeneratePlan and reuses its variable info builder, so ids,
 * anonymous marks and projection entries all land in one table. UpdateBuilder resolves graph
 * references and derives the WHERE, remove and insert graphs of an update from the plan context's
 * dataset, FROM clauses and a WITH graph.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBaseDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphOrDefault;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefAll;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNumericLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOffset;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathMod;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTrue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.security.ActionType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.vocabs.RDF;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Query parser whose plan context supplies the dataset, graph mapper and security filter that the
 * nested builders read when building update datasets.
 */
public final class QueryParserImpl implements QueryParser {

    /**
     * The plan context
     */
    private final PlanContext mPlanContext;

    /**
     * Passed as the visitor data argument wherever the visited node needs nothing from its caller;
     * since it is null, a visit method that casts its data must not be reached this way.
     */
    private static final Object NO_DATA = null;

    /**
     * Plan node generator
     */
    public static final class GeneratePlan extends VariableBuilder {

        /**
         * The expression builder for turning AST nodes into expressions
         */
        private final ExpressionBuilder mExprBuilder;

        /**
         * The data argument must be the plan node already built beneath the HAVING clause; the
         * result is a filter over that node, placed over a group node when the condition holds
         * aggregates.
         */
        @Override
        public PlanNode visit(ASTHavingClause node, Object data) throws VisitorException {
            // Reassigned below if aggregates force a group node to be built over or in place of
            // the input.
            PlanNode aArg = (PlanNode) data;

            // Both stay null until needed: the group builder until the first aggregate is found,
            // the expression until the first condition is converted.
            GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;
            Expression aExpr = null;
            // The constraints sit under the clause's first child; each is converted by the
            // expression builder rather than by this plan visitor.
            for (int i = 0; i < node.jjtGetChild(0).jjtGetNumChildren(); i++) {
                Expression aChildExpr = (Expression) node.jjtGetChild(0).jjtGetChild(i).jjtAccept(mExprBuilder, NO_DATA);

                // Smash the expressions together, the HAVING clause is an implicit conjunction
                aExpr = aExpr == null ? aChildExpr : Expressions.and(aExpr, aChildExpr);
            }

            // The search restarts on the whole expression after each replacement because the tree
            // has changed; the loop ends once no Aggregate is left. Example: HAVING (COUNT(?x) > 2
            // && SUM(?y) < 10) takes two passes, yields two fresh variables and adds two
            // aggregates to the group.
            for (FindResult<Expression> aResult = Expressions.find(aExpr, e -> e instanceof Aggregate); aResult.isFound(); aResult = Expressions.find(aExpr, e -> e instanceof Aggregate)) {
                // A fresh temporary variable stands in for the aggregate, so the filter reads a
                // value computed by the group node.
                Variable aVar = getNewVariable();
                // The expression is read back from the root after the replacement, so a replaced
                // top-level node is also picked up.
                Root aRoot = new Root(aExpr);

                aResult.getParent().replaceArg(aResult.get(), aVar);

                aExpr = aRoot.getArg();

                // The group builder is created once, on the first aggregate, and collects every
                // later aggregate of this clause.
                if (aGroupBuilder == null) {
                    // Reuse the group node below if there is one, otherwise add one
                    if (aArg instanceof GroupPlanNode) {
                        // Existing grouping (for example from GROUP BY) is extended rather than
                        // wrapped, so the HAVING aggregates are computed alongside the ones
                        // already there and no second grouping is stacked on top.
                        aGroupBuilder = ((GroupPlanNode) aArg).toBuilder();
                    }
                    else {
                        // No group node below, so a new one is created over the input with no
                        // grouping keys set here.
                        aGroupBuilder = PlanNodes.group().arg(aArg);
                    }
                }

                aGroupBuilder.withAggregate(aVar.getName(), (Aggregate) aResult.get());
            }

            // Without any aggregate the filter goes straight over the original input node.
            if (aGroupBuilder != null) {
                aArg = aGroupBuilder.build();
            }

            return PlanNodes.filter(aExpr, aArg);
        }

        /**
         * The WHERE clause contributes only its group graph pattern; the caller's data is not
         * passed on.
         */
        @Override
        public PlanNode visit(ASTWhereClause node, Object data) throws VisitorException {
            Node aChild = node.getGraphPatternGroup();

            return (PlanNode) aChild.jjtAccept(this, NO_DATA);
        }

        /**
         * Property path modifiers are rejected outright, so any query using them fails in plan
         * generation.
         */
        public Object visit(ASTPathMod node, Object data) throws VisitorException {
            throw new UnsupportedOperationException();
        }

        /**
         * Reaching any of these visit methods means such a node was dispatched into the plan
         * visitor; AssertionError is an Error, not a VisitorException, so it escapes callers that
         * only handle visitor failures.
         */
        public Object visit(ASTGroupCondition node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTProjectionElem node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTLimit node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTOffset node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTPrefixDecl node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTQName node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        /**
         * createDataset reads dataset clauses directly from a list instead of visiting them.
         */
        public Object visit(ASTDatasetClause node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTBaseDecl node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }
    }

    /**
     * A variable builder that builds the variables referenced in a query
     */
    private static class VariableBuilder extends AbstractASTVisitor {

        /**
         * The variable info builder
         */
        private final PlanVarInfo.Builder mVarInfoBuilder;

        /**
         * The current scope and context if present
         */
        protected ScopeNode.ScopeNodeBuilder mScope;
        /**
         * Context term given to every scan created while expanding collections; null means the
         * scans carry no graph, which triplePatternsToProjection projects as the default context.
         */
        protected QueryTerm mCurrentContext;

        protected List<Expression> mFilters;

        /**
         * Hints for the current scope
         */
        protected Map<String, Hint<?>> mScopeHints;

        /**
         * Whether subject, predicate, object, and context have been added for graph queries
         */
        private boolean mAdded = false;

        boolean mEmbeddedScans = true;

        /**
         * The builder is supplied by the caller so that several visitors can register variables in
         * one shared table.
         */
        private VariableBuilder(PlanVarInfo.Builder theVarInfoBuilder) {
            mVarInfoBuilder = theVarInfoBuilder;
        }

        /**
         * Returns the mutable builder
         */
        PlanVarInfo.Builder getVarInfoBuilder() {
            return mVarInfoBuilder;
        }

        /**
         * Builds an instance of the variable info
         */
        public PlanVarInfo getVarInfo() {
            return mVarInfoBuilder.build();
        }

        /**
         * Returns the id for the variable {@code theVarName}, register it if necessary.
         */
        int getVariableId(String theVarName) {
            // An id of -1 means the name is unknown, in which case it is registered and the new id
            // returned; a known name returns its existing id with no change.
            int aId = mVarInfoBuilder.getVarId(theVarName);
            if (aId == -1) {
                return mVarInfoBuilder.addVar(theVarName);
            }
            else {
                return aId;
            }
        }

        /**
         * Creates a new variable, to be used for temporary variables.
         */
        final Variable getNewVariable() {
            return mVarInfoBuilder.getNewVariable();
        }

        /**
         * Marked anonymous so triplePatternsToProjection treats the variable as a blank node
         * rather than a named variable.
         */
        final Variable createAnonVariable() {
            Variable aAnon = getNewVariable();
            mVarInfoBuilder.markAsAnonymous(aAnon.getName());
            return aAnon;
        }

        /**
         * Adds the four graph-query columns to the projection, in the order subject, predicate,
         * object, context; triplePatternsToProjection looks up the same four names through
         * getVariableId.
         */
        final void addVariableNamesForGraphQuery() {
            if (mAdded) {
                return;
            }

            // The flag is set first, so any later call returns at once and the columns are never
            // added to the projection twice.
            mAdded = true;
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("subject"));
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("predicate"));
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("object"));
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("context"));
        }

        /**
         * Gather all the children of a node
         *
         * @param node the root node
         * @param offset the offset from which to start processing
         * @return the scopenode for all the children
         */
        protected ScopeNode gatherChildren(final SimpleNode node, final int offset) {
            // Each child from offset on is visited with this builder, collapsed, then joined into
            // one new scope in child order; with offset 1 and three children, children 1 and 2 are
            // joined and child 0 is skipped.
            ScopeNode.ScopeNodeBuilder scope = PlanNodes.scope();

            for (int i = offset; i < node.jjtGetNumChildren(); i++) {
                scope.join(ScopeCollapse.collapse((PlanNode) node.jjtGetChild(i).jjtAccept(this, NO_DATA)));
            }

            return scope.build();
        }

        /**
         * Convert a set of triple patterns into a projection expression
         *
         * @param theBGP the triples to convert
         * @param theBindings receives a bnode function for each anonymous subject or object
         * @return the projection
         */
        Projection triplePatternsToProjection(Iterable<ScanNode> theBGP, final Map<Integer, Expression> theBindings) {
            // One projection expression is built per scan, mapping each triple position to the
            // subject, predicate, object or context column id; the result projects every scan of
            // the pattern.
            ImmutableList.Builder<ProjectionExpression> aBuilder = ImmutableList.builder();
            for(ScanNode aScan : theBGP) {
                ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();

                // Constants are projected as they are, with no variable to mark as used.
                if (aScan.getSubject() instanceof Constant) {
                    aProjExprBuilder.add((ProvidesLong) aScan.getSubject(), getVariableId("subject"));
                }
                else if (getVarInfoBuilder().isAnonymous(aScan.getSubject().getName())) {
                    aProjExprBuilder.add(aScan.getSubject().getName(), getVariableId("subject"));
                    theBindings.put(aScan.getSubject().getName(), new BNodeFunction());
                }
                else {
                    // A named variable subject is projected and marked used so the variable info
                    // records that the template needs it.
                    aProjExprBuilder.add((ProvidesLong) aScan.getSubject(), getVariableId("subject"));
                    getVarInfoBuilder().markAsUsed(aScan.getSubject().getName());
                }

                // Predicates have no anonymous branch: both cases project the term, and only the
                // variable case marks a name as used.
                if (aScan.getPredicate() instanceof Constant) {
                    aProjExprBuilder.add((ProvidesLong) aScan.getPredicate(), getVariableId("predicate"));
                }
                else {
                    aProjExprBuilder.add((ProvidesLong) aScan.getPredicate(), getVariableId("predicate"));
                    getVarInfoBuilder().markAsUsed(aScan.getPredicate().getName());
                }

                if (aScan.getObject() instanceof Constant) {
                    aProjExprBuilder.add((ProvidesLong) aScan.getObject(), getVariableId("object"));
                }
                else if (getVarInfoBuilder().isAnonymous(aScan.getObject().getName())) {
                    aProjExprBuilder.add(aScan.getObject().getName(), getVariableId("object"));
                    theBindings.put(aScan.getObject().getName(), new BNodeFunction());
                }
                else {
                    aProjExprBuilder.add((ProvidesLong) aScan.getObject(), getVariableId("object"));
                    getVarInfoBuilder().markAsUsed(aScan.getObject().getName());
                }

                // The context is checked for null first because scans built outside a graph block
                // carry no context term.
                if (aScan.getContext() != null) {
                    if (aScan.getContext() instanceof Constant) {
                        aProjExprBuilder.add((ProvidesLong) aScan.getContext(), getVariableId("context"));
                    }
                    else {
                        aProjExprBuilder.add((ProvidesLong) aScan.getContext(), getVariableId("context"));
                        getVarInfoBuilder().markAsUsed(aScan.getContext().getName());
                    }
                }
                else {
                    // A scan without a context is projected into the default context; for example
                    // a pattern outside any GRAPH block yields Contexts.DEFAULT with id -1 in the
                    // context column.
                    aProjExprBuilder.add(Expressions.constant(Contexts.DEFAULT, -1L), getVariableId("context"));
                }

                aBuilder.add(aProjExprBuilder.build());
            }

            return Projection.project(aBuilder.build());
        }

        /**
         * Expands an RDF collection into first/rest scans on the current scope and returns the
         * head term; mScope must be set. For (a b): head rdf:first a, head rdf:rest n1, n1
         * rdf:first b, n1 rdf:rest rdf:nil. An empty collection adds no scans and returns only the
         * anonymous head.
         */
        @Override
        public final QueryTerm visit(ASTCollection node, Object data) throws VisitorException {
            int aSize = node.jjtGetNumChildren();
            // A random suffix keeps collection variables from clashing with user variables or
            // other collections; marking it anonymous lets it be treated as a blank node.
            QueryTerm aTheInitialHead = createVariable(generateVariableName("_list"));
            getVarInfoBuilder().markAsAnonymous(aTheInitialHead.getName());

            QueryTerm aListVar = aTheInitialHead;
            for(int i = 0; i < aSize; i++) {
                // Elements are visited with this builder and the same data, so nested collections
                // and literals come back as query terms.
                QueryTerm aChild = (QueryTerm) node.jjtGetChild(i).jjtAccept(this, data);
                QueryTerm aNext;
                // Only the last cell's rest points at rdf:nil; each other cell points at a fresh
                // anonymous node.
                if (i == aSize - 1) {
                    aNext = Expressions.constant(RDF.NIL);
                }
                else {
                    aNext = createVariable(generateVariableName("_listNode"));
                    getVarInfoBuilder().markAsAnonymous(aNext.getName());
                }

                // Both scans use the current context, so a collection inside a graph block is
                // matched in that graph.
                mScope
                    .addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.FIRST), aChild, mCurrentContext))
                    .addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.REST), aNext, mCurrentContext));

                // The cell just linked as rest becomes the subject of the next element's scans.
                aListVar = aNext;
            }

            return aTheInitialHead;
        }

        @Override
        public final Variable visit(ASTVar theNode, Object data) throws VisitorException {
            return createVariable(theNode);
        }

        @Override
        public final Constant visit(ASTRDFLiteral theNode, Object data) throws VisitorException {
            // A language tag takes precedence over a datatype; with neither, a plain literal is
            // built from the label.
            Literal aLiteral;
            if (theNode.getLang() != null) {
                aLiteral = Values.literal(theNode.getLabel().getValue(), theNode.getLang());
            }
            else if (theNode.getDatatype() != null) {
                aLiteral = Values.literal(theNode.getLabel().getValue(), Values.iri(theNode.getDatatype().getValue()));
            }
            else {
                aLiteral = Values.literal(theNode.getLabel().getValue());
            }
            return Expressions.constant(aLiteral);
        }

        @Override
        public final Constant visit(ASTBlankNode theNode, Object data) throws VisitorException {
            // The blank node keeps the label the parser gave it.
            return Expressions.constant(Values.bnode(theNode.getID()));
        }

        @Override
        public final Constant visit(ASTNumericLiteral theNode, Object data) throws VisitorException {
            return Expressions.constant(Values.literal(theNode.getValue(), theNode.getDatatype()));
        }

        @Override
        public final Constant visit(ASTIRI theNode, Object data) throws VisitorException {
            return Expressions.constant(Values.resource(theNode.getValue()));
        }

        /**
         * The function name is carried as a constant so expression building can resolve it as a
         * term.
         */
        public Object visit(ASTUnprefixedFunctionName node, Object nothing) throws VisitorException {
            return Expressions.constant(node.getFunctionName());
        }

        @Override
        public Constant visit(ASTTrue theTrue, Object theO) throws VisitorException {
            return Expressions.True();
        }

        @Override
        public Constant visit(ASTFalse theFalse, Object theO) throws VisitorException {
            return Expressions.False();
        }

        /**
         * Registers or reuses the variable, then marks it anonymous when the AST flags it as such.
         */
        private Variable createVariable(ASTVar theVar) {
            Variable aVar = createVariable(theVar.getName());

            if (theVar.isAnonymous()) {
                mVarInfoBuilder.markAsAnonymous(aVar.getName());
            }
            return aVar;
        }

        /**
         * For example generateVariableName("_list") gives "_list_" followed by the 36-character
         * UUID with its four hyphens turned into underscores, leaving only letters, digits and
         * underscores in the name.
         */
        final String generateVariableName(String theBaseName) {
            // Just need a guaranteed unique name in this scope
            return theBaseName + "_" + UUID.randomUUID().toString().replaceAll("-", "_");
        }

        /**
         * Returns the variable named {@code theVarName}, registering it if it is not known yet.
         *
         * @param theVarName the name of the variable
         * @return the variable
         */
        final Variable createVariable(String theVarName) {
            // Unknown names are registered and wrapped by their new id; known names go through
            // addVar with their existing id before being wrapped, so repeated references resolve
            // to one id.
            int aId = mVarInfoBuilder.getVarId(theVarName);
            if (aId == -1) {
                return Expressions.variable(mVarInfoBuilder.addVar(theVarName));
            }
            else {
                mVarInfoBuilder.addVar(aId);
                return Expressions.variable(aId);
            }
        }
    }

    private static final class UpdateBuilder extends VariableBuilder {

        private static final boolean BNODES_LEGAL = true;
        private static final boolean BNODES_NOT_LEGAL = false;

        /**
         * The parent plan builder
         */
        private final GeneratePlan mPlanBuilder;

        /**
         * The query dataset for this builder
         */
        private UpdateQueryDataset mDataset;

        /**
         * Shares the plan builder's variable info builder, so variables met in update templates
         * get the same ids and anonymous marks as those in the WHERE plan.
         */
        UpdateBuilder(GeneratePlan thePlanBuilder) {
            super(thePlanBuilder.getVarInfoBuilder());

            mPlanBuilder = thePlanBuilder;
        }

        /**
         * Resolves a graph reference to a resource; an empty result means the node named no graph,
         * for example GRAPH-or-DEFAULT written as DEFAULT.
         */
        private Optional<Resource> getGraph(Node theNode) throws VisitorException {
            if (theNode instanceof ASTGraphOrDefault) {
                ASTGraphOrDefault aSourceGraph = (ASTGraphOrDefault) theNode;
                if (aSourceGraph.jjtGetNumChildren() > 0) {
                    // The child is visited by this builder, which returns a constant term; its
                    // value is unwrapped and cast to Resource.
                    return Optional.of((Resource) ((QueryTerm) aSourceGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value());
                }
            }
            else if (theNode instanceof ASTGraphRefAll) {
                ASTGraphRefAll aGraph = (ASTGraphRefAll) theNode;
                if (aGraph.jjtGetNumChildren() > 0) {
                    // An explicit graph term wins over the keyword flags below, which are checked
                    // in order: DEFAULT, NAMED, then the two store-specific keywords.
                    return Optional.of((Resource) ((QueryTerm) aGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value());
                }
                else if (aGraph.isDefault()) {
                    return Optional.of(Contexts.DEFAULT);
                }
                else if (aGraph.isNamed()) {
                    return Optional.of(Contexts.NAMED);
                }
                else if (aGraph.isLocal()) {
                    return Optional.of(Contexts.LOCAL);
                }
                else if (aGraph.isVirtual()) {
                    return Optional.of(Contexts.VIRTUAL);
                }
                else {
                    // None of the flags set, as for the ALL keyword, maps to every graph.
                    return Optional.of(Contexts.ALL);
                }
            }
            else if (theNode instanceof ASTIRI || theNode instanceof ASTBlankNode) {
                // A bare IRI or blank node is visited directly and taken as the graph.
                return Optional.of((Resource) ((QueryTerm) theNode.jjtAccept(this, NO_DATA)).getValue().value());
            }

            // Any other node kind, and a GRAPH-or-DEFAULT node with no child, gives no graph.
            return Optional.empty();
        }

        /**
         * The WHERE dataset is taken from the plan context's dataset if there is one, else from
         * the FROM clauses, else the default. The remove and insert graphs prefer the context
         * dataset's defaults, then the WITH graph, then the default context. Example: WITH <g> and
         * no dataset gives remove {<g>} and insert <g>.
         */
        private UpdateQueryDataset createDataset(List<ASTDatasetClause> theDatasets, IRI theWith) {
            ImmutableSet<Resource> aRemoveGraphs = ImmutableSet.of(Contexts.DEFAULT);
            IRI aInsertGraph = Contexts.DEFAULT;
            Dataset aDataset = mPlanBuilder.mPlanContext.get(Plans.DATASET);
            // The WHERE clause only reads data, so its graph mapper is bound to the plan's filter
            // for the READ action.
            GraphMapper aWhereGraphMapper = GraphMapper.filterAware(mPlanBuilder.mPlanContext.graphMapper(), mPlanBuilder.mPlanContext.filter(), ActionType.READ);

            QueryDataset aWhereDataset;
            boolean aDefaultDataset = false;

            // A dataset supplied through the plan context overrides any FROM or FROM NAMED clause
            // in the text.
            if (aDataset != Datasets.NO_DATASET) {
                aWhereDataset = initializeQueryDataset(mPlanBuilder.mPlanContext, aDataset);
            }
            else if (theDatasets != null && !theDatasets.isEmpty()) {
                QueryDataset.QueryDatasetBuilder aDatasetBuilder = QueryDataset.builder();
                for(ASTDatasetClause aDatasetClause : theDatasets) {
                    // Each clause's first child is either an IRI or a blank node; NAMED clauses
                    // add named graphs, the others add default graphs.
                    Resource o = aDatasetClause.jjtGetChild(0) instanceof ASTIRI ? Values.iri(((ASTIRI) aDatasetClause.jjtGetChild(0)).getValue()) : Values.bnode(((ASTBlankNode)aDatasetClause.jjtGetChild(0)).getID());
                    if (aDatasetClause.isNamed()) {
                        aDatasetBuilder.namedGraphs(o);
                    }
                    else {
                        aDatasetBuilder.defaultGraphs(o);
                    }
                }

                aWhereDataset = aDatasetBuilder.build();
            }
            else {
                // Recorded so the result is built with createDefault, keeping the fact that no
                // dataset was given.
                aDefaultDataset = true;
                aWhereDataset = initializeQueryDataset(mPlanBuilder.mPlanContext, null);
            }

            // The context dataset is consulted here even when it is NO_DATASET, so its default
            // remove and insert graphs still take precedence over WITH.
            if (!aDataset.defaultRemoveGraphs().isEmpty()) {
                aRemoveGraphs = aDataset.defaultRemoveGraphs();
            }
            else if (theWith != null) {
                aRemoveGraphs = ImmutableSet.of(theWith);
            }

            if (aDataset.defaultInsertGraph().isPresent()) {
                aInsertGraph = (IRI) aDataset.defaultInsertGraph().get();
            }
            else if (theWith != null) {
                aInsertGraph = theWith;
            }

            // We always want to use the graph mapper for the WHERE clause
            aWhereDataset = aWhereDataset.map(aWhereGraphMapper);

            // The two factories differ only in whether the WHERE dataset came from the default
            // rather than from an explicit dataset.
            return aDefaultDataset ?
                   UpdateQueryDataset.createDefault(aWhereDataset, aRemoveGraphs, aInsertGraph) :
                   UpdateQueryDataset.create(aWhereDataset, aRemoveGraphs, aInsertGraph);
        }

        /**
         * Form used when there is no WITH graph, so remove and insert graphs come only from the
         * context dataset or the default.
         */
        private UpdateQueryDataset createDataset(List<ASTDatasetClause> theDatasets) {
            return createDataset(theDatasets, null);
        }
    }
}
