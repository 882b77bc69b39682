/*
 * Translates parsed SPARQL syntax trees (SELECT, CONSTRUCT, DESCRIBE and path queries) into trees
 * of plan nodes. The GeneratePlan visitor funnels each query through query(), which builds the
 * body and then layers grouping, HAVING, VALUES, ordering, SELECT projection and slicing on top.
 * It applies the CONSTRUCT or DESCRIBE step last, on the sliced body. Path queries are first
 * turned into a PathPlanNode from their terminals and an optional VIA pattern, and query() then
 * uses that node as the body. Variables are handled as integer ids from the shared variable info
 * builder. The mTopLevel flag is saved and restored around each query() call so that only the
 * outermost query takes LIMIT and OFFSET from the plan context.
 */
package com.selrobex.drasator.plan.parser;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingsClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstruct;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribe;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMaxLength;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOffset;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSpec;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathTerminal;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelectQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVia;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.DescribeRegistry;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class QueryParserImpl implements QueryParser {
    private final PlanContext mPlanContext;

    /**
     * Passed as the visitor argument where no input plan is needed; in query() a null node
     * argument means the body must come from the WHERE clause.
     */
    private static final Object NO_DATA = null;

    /**
     * Main translation visitor which provides the actual translation.
     */
    public static final class GeneratePlan extends VariableBuilder {
        /**
         * The current plan context
         */
        private final PlanContext mPlanContext;

        /**
         * A sub visitor used to handle expressions.
         */
        private final ExpressionBuilder mExprBuilder;

        /**
         * Hints specified as part of the query preamble
         */
        private Map<String, Hint<?>> mPreambleHints;

        /**
         * If we're processing top level sub-queries
         */
        private boolean mTopLevel = true;

        /**
         * Visit a CONSTRUCT query. With a template, its triple patterns (and any BIND expressions in it) make up the
         * projection; in the shorthand form the scans of the WHERE clause are used, which must be a basic graph pattern.
         */
        @Override
        public PlanNode visit(ASTConstruct node, Object data) throws VisitorException {
            // The argument is the already built query body: query() visits this node only after
            // grouping, ordering and slicing have been applied.
            PlanNode aArg = (PlanNode) data;
            Iterator<PlanNode> aNonScans = Collections.emptyIterator();
            Iterable<ScanNode> aBGP;

            // Child nodes mean an explicit template. mEmbeddedScans is switched off only while the
            // template is gathered into a scope and switched back on afterwards.
            if (node.jjtGetNumChildren() > 0) {
                mEmbeddedScans = false;
                ScopeNode aProjectionScope = gatherChildren(node, 0);
                aBGP = aProjectionScope.getScans();
                // The non-scan parts of the template scope, such as BIND nodes, are kept so their
                // bindings can be merged below.
                aNonScans = aProjectionScope.getJoined().iterator();
                mEmbeddedScans = true;
            }
            else {
                // shorthand form: reject anything in the WHERE clause which is not a plain scan
                ScanCollector aScanCollector = new ScanCollector() {
                    @Override
                    public void visit(SingletonNode theNode) {
                    }

                    @Override
                    public void visit(ScopeNode theNode) {
                        if (theNode.getContext() != null) {
                            defaultVisit(theNode);
                        }
                        for (PlanNode aNode : theNode.getAllNodes()) {
                            aNode.accept(this);
                        }
                    }

                    @Override
                    public void visitJoin(JoinPlanNode theNode) {
                        if (theNode.getOuterType() != OuterType.None) {
                            defaultVisit(theNode);
                        }
                        theNode.getLeft().accept(this);
                        theNode.getRight().accept(this);
                    }

                    @Override
                    public void visit(ScanNode theNode) {
                        if (theNode.getContext() != null) {
                            defaultVisit(theNode);
                        }
                        super.visit(theNode);
                    }

                    @Override
                    protected void defaultVisit(PlanNode theNode) {
                        throw new QueryParseException("can not use shorthand CONSTRUCT: graph pattern in WHERE clause is not a basic pattern.");
                    }
                };
                aArg.accept(aScanCollector);
                aBGP = aScanCollector.getScans();
            }

            // The same bindings map is passed to triplePatternsToProjection together with the
            // scans, and the bindings of template BIND nodes are merged into it afterwards.
            Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);
            Projection aProjection = triplePatternsToProjection(aBGP, aBindings);

            aNonScans.forEachRemaining(aNonScan -> {
                if (aNonScan instanceof BindPlanNode) {
                    BindPlanNode aBind = (BindPlanNode) aNonScan;
                    aBindings.putAll(aBind.getBindings());
                    // Every variable bound by a template BIND is expected to be a source variable
                    // of the projection.
                    assert aProjection.getSourceVariables().containsAll(aBind.getBindings().keySet());
                }
            });

            // With neither template patterns nor bindings, nothing can be produced, so an empty
            // plan replaces the body.
            if (aBindings.isEmpty() && aProjection.size() == 0) {
                return PlanNodes.empty();
            }

            // The bind wraps the body so the bound variables exist below the projection that reads
            // them.
            if (!aBindings.isEmpty()) {
                aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
            }

            aArg = PlanNodes.projection(aProjection).arg(aArg).build();

            // Unless the node is marked wildcard, the projected output is wrapped in a reduced
            // node.
            if (!node.isWildcard()) {
                aArg = PlanNodes.reduced(aArg);
            }

            return aArg;
        }

        /**
         * Visit a DESCRIBE query. Non-variable expressions are bound to fresh variables so that everything described
         * is projected from the query body.
         */
        @Override
        public DescribePlanNode visit(ASTDescribe node, Object where) throws VisitorException {
            // The argument is the query body that the described resources are projected from.
            PlanNode aArg = (PlanNode) where;

            Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(node.jjtGetNumChildren());
            ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();

            // A variable target is projected by its id. Any other expression, such as a constant
            // IRI, is bound to a new variable named "_describe_" plus 8 random characters, and
            // that variable is projected instead. Example: DESCRIBE ?x <a> gives one bind for <a>
            // and projects ?x and the new variable.
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Expression aExpr = mExprBuilder.toExpression(node.jjtGetChild(i));
                if (aExpr instanceof Variable) {
                    aProjExprBuilder.add(((Variable) aExpr).getName());
                }
                else {
                    int aName = getVarInfoBuilder().addVar("_describe_" + Strings2.getRandomString(8));
                    aBindings.put(aName, aExpr);
                    aProjExprBuilder.add(aName);
                }
            }

            // The bind is added only when some target was not a variable, so a plain variable list
            // leaves the body untouched.
            if (!aBindings.isEmpty()) {
                aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
            }

            // if we have a wildcard, add it to the projection
            if (node.isWildcard()) {
                // A wildcard also projects the ids registered for the names subject, predicate,
                // object and context.
                aProjExprBuilder.add(getVarInfoBuilder().getVarId("subject"),
                                     getVarInfoBuilder().getVarId("predicate"),
                                     getVarInfoBuilder().getVarId("object"),
                                     getVarInfoBuilder().getVarId("context"));
            }

            // The strategy comes from the preamble DESCRIBE_STRATEGY hint when that hint is
            // non-empty. Otherwise the name stored under Plans.DESCRIBE in the plan context is
            // used, and DefaultDescribeStrategy is the last fallback. The four fixed variable ids
            // are also handed to the describe node.
            return PlanNodes.describe(PlanNodes.projection(Projection.project(aProjExprBuilder.build()), aArg))
                            .strategy(getDescribeStrategy(Hints.getHintValue(mPreambleHints, CoreHints.DESCRIBE_STRATEGY),
                                                   () -> getDescribeStrategy(mPlanContext.get(Plans.DESCRIBE),
                                                                             DefaultDescribeStrategy::new)))
                            .vars(getVarInfoBuilder().getVarId("subject"),
                                  getVarInfoBuilder().getVarId("predicate"),
                                  getVarInfoBuilder().getVarId("object"),
                                  getVarInfoBuilder().getVarId("context"))
                            .build();
        }

        /**
         * A null or empty name yields the supplier's value, evaluated only in that case; any other
         * name is looked up in DescribeRegistry.
         */
        private DescribeStrategy getDescribeStrategy(String theStrategyName, final Supplier<DescribeStrategy> theDefault) {
            if (Strings.isNullOrEmpty(theStrategyName)) {
                return theDefault.get();
            } else {
                return DescribeRegistry.get(theStrategyName);
            }
        }

        @Override
        public PlanNode visit(final ASTSelectQuery node, final Object nothing) throws VisitorException {
            // The SELECT clause is supplied as the projection node, and NO_DATA makes query()
            // build the body from the WHERE clause.
            return query(node, node::getSelect, NO_DATA);
        }

        @Override
        public PlanNode visit(ASTPathQuery theQuery, Object theData) throws VisitorException {
            // The path node is built and projected before query() runs; that projection is passed
            // in as the body, so query() skips the WHERE clause. The path query node itself is the
            // projection node, which yields the PATH type.
            PathPlanNode aPathNode = parsePathQuery(theQuery);

            return query(theQuery, () -> theQuery, PlanNodes.projection(createPathProjection(aPathNode), aPathNode));
        }

        private PathPlanNode parsePathQuery(ASTPathQuery theQuery) {
            final ASTVia viaClause = theQuery.getViaClause();
            // The VIA clause, if present, is visited into a plan; without it the via stays null
            // and is built from the shortcut further down.
            PlanNode aVia = viaClause == null ? null : (PlanNode) ((Node) viaClause).jjtAccept(this, NO_DATA);

            // Child layout: the path spec at 0, then any dataset clauses, then the start and end
            // terminals, and, when there is no VIA, the shortcut after them. Example: spec, two
            // dataset clauses, start, end puts the start at index 3.
            ASTPathSpec aPathSpec = (ASTPathSpec) theQuery.jjtGetChild(0);

            int i = 1;

            // skip over the dataset clauses
            while(theQuery.jjtGetChild(i) instanceof ASTDatasetClause) {
                i++;
            }

            PathTerminal aPathStart = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i), aVia, "Invalid path start: ");
            PathTerminal aPathEnd = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i + 1), aVia, "Invalid path end: ");

            // A new variable named "path" is registered for each path query and becomes the path
            // variable of the node.
            int aPathVar = getVarInfoBuilder().addVar("path");

            // Terminals are compared by variable id, so the same variable at both ends is rejected
            // before any pattern is built.
            if (aPathStart.getVariable() == aPathEnd.getVariable()) {
                throw new QueryParseException("Start and end variables in a path query must be different");
            }

            // the named variables of the WHERE clause
            Set<Integer> aViaVars = getDistinguishedVariables(theQuery.jjtGetChild(ASTWhereClause.class));

            // project out via if needed
            if (aVia != null && aVia
                    .getAllVars().stream().anyMatch(v -> !aViaVars.contains(v))) {

                aVia = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aViaVars)),
                                                       aVia));
            }

            // A cyclic path between two constant terminals is allowed only when both constants are
            // equal.
            if (aPathSpec.isCyclic() && aPathStart instanceof ConstantPathTerminal && aPathEnd instanceof ConstantPathTerminal) {
                ConstantPathTerminal aStartConst = (ConstantPathTerminal) aPathStart;
                ConstantPathTerminal aEndConst = (ConstantPathTerminal) aPathEnd;
                if (!aStartConst.getConstant().equals(aEndConst.getConstant())) {
                    throw new QueryParseException("Start and end constants must be the same in a cyclic path query");
                }
            }
            // Without VIA, the shortcut child decides the path step. A query term becomes a single
            // scan from the start variable to the end variable. A property path becomes its own
            // sub-plan, and any other result leaves the via null.
            if (aVia == null) {
                // build a default path expression

                Object aShortcut = theQuery.jjtGetChild(i + 2).jjtAccept(this, NO_DATA);
                Variable aStart = Expressions.variable(aPathStart.getVariable());
                Variable aEnd = Expressions.variable(aPathEnd.getVariable());
                if (aShortcut instanceof QueryTerm) {
                    aVia = PlanNodes.scan(aStart, (QueryTerm) aShortcut, aEnd);
                }
                else if (aShortcut instanceof PropertyPath) {
                    aVia = ((PropertyPath) aShortcut).toNode(aStart, aEnd, null);

                    // A property path plan with more than the two terminal variables carries
                    // intermediate variables, so it is reduced to distinct start and end pairs.
                    if (aVia.getAllVars().size() > 2) {
                        aVia = PlanNodes.distinct(
                                PlanNodes.projection(Projection.of(aStart.getName(), aEnd.getName()), aVia));
                    }

                }
            }

            // Shortest and cyclic flags are copied from the path spec; the evaluation mode is
            // taken from the preamble PATHS_EVALUATION hint below.
            PathPlanNode.PathPlanNodeBuilder aPathBuilder = PlanNodes.path().path(aVia)
                    .pathVariable(Expressions.variable(aPathVar))
                    .pathStart(aPathStart).pathEnd(aPathEnd)
                    .shortest(aPathSpec.isShortest()).cyclic(aPathSpec.isCyclic());

            // The maximum length is set only when the query has a max length clause.
            ASTMaxLength aMaxLength = (ASTMaxLength) theQuery.jjtGetChild(ASTMaxLength.class);
            if (aMaxLength != null) {
                aPathBuilder = aPathBuilder.maxLength(aMaxLength.getValue());
            }

            return aPathBuilder
                    .evaluation(Hints.getHintValue(mPreambleHints, CoreHints.PATHS_EVALUATION))
                    .build();
        }

        private Projection createPathProjection(PathPlanNode thePathNode) {
            // The path variable is projected first, then the start terminal's variables, then the
            // end terminal's variables.
            ProjectionExpression.Builder aBuilder = ProjectionExpression.builder().add(thePathNode.getPathVariable().getName());
            collectVariables(thePathNode.getPathStart(), aBuilder::add);
            collectVariables(thePathNode.getPathEnd(), aBuilder::add);
            return Projection.project(aBuilder.build());
        }

        private void collectVariables(PathTerminal theTerminal, Consumer<Integer> theConsumer) {
            // The terminal variable always comes first; a pattern terminal then adds every other
            // variable of its pattern.
            theConsumer.accept(theTerminal.getVariable());
            if (theTerminal instanceof PatternPathTerminal) {
                PlanNode aPath = ((PatternPathTerminal)theTerminal).getPattern();
                aPath.getAllVars().stream()
                        .filter(v -> v != theTerminal.getVariable())
                        .forEach(theConsumer);

            }
        }

        private Set<Integer> getDistinguishedVariables(Node theNode) {
            // Gathers the ids of all non-anonymous variables anywhere under the node, by visiting
            // each variable node and looking up its id by name.
            Set<Integer> aVars = Sets.newHashSet();
            theNode.jjtAccept(new AbstractASTVisitor(){
                @Override
                public Object visit(ASTVar node, Object data) throws VisitorException {
                    if (!node.isAnonymous()) {
                        aVars.add(GeneratePlan.this.getVarInfoBuilder().getVarId(node.getName()));
                    }
                    return null;
                }
            }, null);
            return aVars;
        }

        private PathTerminal parsePathTerminal(ASTPathTerminal theTerminal, PlanNode theVia, final String theMsg) {
            // The first child is always the terminal variable, and it is added to the query
            // projection.
            Variable aVar = visit((ASTVar)theTerminal.jjtGetChild(0), NO_DATA);

            getVarInfoBuilder().addToProjection(aVar.getName());

            // Make sure the path expression binds the terminal variable if there is one
            checkPathTerminal(theVia, aVar);

            // A bare variable gives a variable terminal. Otherwise the second child is visited: a
            // plan gives a pattern terminal, a constant gives a constant terminal, and anything
            // else throws.
            if (theTerminal.jjtGetNumChildren() == 1) {
                return new VariablePathTerminal(aVar.getName());
            }
            else {
                Object aSecondArg = theTerminal.jjtGetChild(1).jjtAccept(this, NO_DATA);
                PathTerminal aPathTerminal;
                if (aSecondArg instanceof PlanNode) {
                    PlanNode aPattern = (PlanNode) aSecondArg;
                    // The terminal variable must be assured by the pattern, so a pattern that
                    // binds it only inside OPTIONAL is rejected.
                    if (!aPattern.getAssuredVars().contains(aVar.getName())) {
                        throw new QueryParseException(theMsg + "?" + getVarInfo().getName(aVar.getName()) + " must occur in a non-OPTIONAL position in the terminal pattern");
                    }

                    Set<Integer> aVars = getDistinguishedVariables(theTerminal.jjtGetChild(1));

                    // As with VIA, a pattern that holds variables outside its named variables is
                    // projected to the named ones and made distinct.
                    if (aPattern
                            .getAllVars().stream()
                            .anyMatch(v -> !aVars.contains(v))) {
                        aPattern = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aVars)),
                                                                   aPattern));
                    }

                    aPathTerminal = new PatternPathTerminal(aVar.getName(), aPattern);
                }
                else if (aSecondArg instanceof Constant) {
                    aPathTerminal = new ConstantPathTerminal(aVar.getName(), (Constant) aSecondArg);
                }
                else {
                    throw new QueryParseException(theMsg + " unexpected expression");
                }
                return aPathTerminal;
            }
        }

        private void checkPathTerminal(PlanNode theVia, Variable theTerminalVariable) {
            // Checked only when a VIA pattern exists: that pattern must assure the terminal
            // variable.
            if (theVia != null && !theVia.getAssuredVars().contains(theTerminalVariable.getName())) {
                throw new QueryParseException("The path expression must bind ?" + getVarInfo().getName(theTerminalVariable.getName()));
            }
        }

        private SPARQLUtil.QueryType getQueryType(Node theProjection) {
            // No projection node means ASK, and any projection that is neither SELECT nor a path
            // query (CONSTRUCT or DESCRIBE) is the GRAPH type.
            if (theProjection == null) {
                return SPARQLUtil.QueryType.ASK;
            }
            else if (theProjection instanceof ASTSelect) {
                return SPARQLUtil.QueryType.SELECT;
            }
            else if (theProjection instanceof ASTPathQuery) {
                return SPARQLUtil.QueryType.PATH;
            }
            else {
                return SPARQLUtil.QueryType.GRAPH;
            }
        }

        /**
         * Builds the plan of a query: the body (or the given node), then grouping, having, values, ordering,
         * projection and slicing. The projection of a CONSTRUCT or DESCRIBE query is applied last.
         */
        private PlanNode query(ASTQuery node, Supplier<Node> theProjectionSupplier, Object theNode) throws VisitorException {
            final Node aProjectionNode = theProjectionSupplier != null ? theProjectionSupplier.get() : null;
            final SPARQLUtil.QueryType aQueryType = getQueryType(aProjectionNode);

            final ASTWhereClause aWhereClause = node.getWhereClause();
            // The outer value is saved and the flag cleared, so subqueries visited while the body
            // is built see false; the saved value is restored before returning.
            boolean aTopLevel = mTopLevel;

            mTopLevel = false;

            PlanNode aNode;

            // A given node, as passed by path queries, wins over the WHERE clause, and a query
            // without a WHERE clause starts from a singleton.
            if (theNode != null) {
                aNode = (PlanNode) theNode;
            }
            else if (aWhereClause == null) {
                aNode = PlanNodes.singleton();
            }
            else {
                aNode = (PlanNode) aWhereClause.jjtAccept(this, NO_DATA);
            }

            ASTGroupClause aGroup = node.getGroupClause();
            if (aGroup != null) {
                aNode = visit(aGroup, aNode);
            }
            // For SELECT, implicit grouping follows any explicit GROUP BY and comes before HAVING,
            // so HAVING sees the grouped rows.
            if (aQueryType == SPARQLUtil.QueryType.SELECT) {
                aNode = insertImplicitGroups((ASTSelect) aProjectionNode, aNode);
            }

            ASTHavingClause aHaving = node.getHavingClause();
            if (aHaving != null) {
                aNode = visit(aHaving, aNode);
            }

            ASTBindingsClause aValues = node.getBindingsClause();
            if (aValues != null) {
                // VALUES rows are joined with the body through joinIfNecessary.
                aNode = joinIfNecessary(aNode, visit(aValues, NO_DATA));
            }

            ASTOrderClause aOrder = node.getOrderClause();
            if (aOrder != null) {
                aNode = applyOrder(aOrder, aNode);
            }

            if (aQueryType == SPARQLUtil.QueryType.SELECT) {
                // The SELECT projection is applied after ordering, so the ordering works on the
                // unprojected body.
                aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
            }

            ASTLimit aLimitNode = node.getLimit();
            // -1 stands for no limit; an offset of 0 stands for no offset.
            long aLimit = -1;
            if (aLimitNode != null) {
                aLimit = aLimitNode.getValue();
            }
            // For the outermost query only, LIMIT and OFFSET from the plan context replace the
            // values written in the query.
            if (aTopLevel && mPlanContext.has(Plans.LIMIT)) {
                aLimit = mPlanContext.get(Plans.LIMIT).longValue();
            }

            ASTOffset aOffsetNode = node.getOffset();
            long aOffset = 0;
            if (aOffsetNode != null) {
                aOffset = aOffsetNode.getValue();
            }
            if (aTopLevel && mPlanContext.has(Plans.OFFSET)) {
                aOffset = mPlanContext.get(Plans.OFFSET).longValue();
            }
            // ASK is cut to one result after grouping, HAVING, VALUES and OFFSET are applied.
            if (aQueryType == SPARQLUtil.QueryType.ASK) {
                // If our query type is ASK, we already know we can stop after the first result
                aLimit = aLimit == -1 ? 1 : Math.min(aLimit, 1);
            }
            // A slice is added only when there is something to cut. Example: LIMIT 10 with no
            // offset gives limit 10 and offset 0, while neither clause adds no slice.
            if (aOffset > 0 || aLimit != -1) {
                aNode = PlanNodes.slice().limit(aLimit).offset(aOffset).arg(aNode).build();
            }


            // Special work for CONSTRUCT queries
            if (aQueryType == SPARQLUtil.QueryType.GRAPH) {
                // CONSTRUCT and DESCRIBE are visited with the sliced body, so LIMIT and OFFSET
                // count body solutions, not output triples.
                aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
            }

            mTopLevel = aTopLevel;

            return aNode;
        }

        /**
         * Visit a GROUP BY clause. Grouping expressions which are not plain variables are bound to their alias, or to
         * a new variable, before grouping.
         */
        @Override
        public GroupPlanNode visit(ASTGroupClause node, Object data) throws VisitorException {
            GroupPlanNode.GroupPlanNodeBuilder aGroup = PlanNodes.group();
            PlanNode aArg = (PlanNode) data;
            // The map is created only when the first non-variable condition appears, so plain
            // variable grouping adds no bind.
            Map<Integer, Expression> aBindings = null;
            List<Integer> aNames = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());

            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Node aGroupCondition = node.jjtGetChild(i);
                Expression aGroupByExpr = (Expression) aGroupCondition.jjtGetChild(0).jjtAccept(mExprBuilder, NO_DATA);

                // A variable condition groups by its id. Any other expression is bound to its
                // alias (the second child, as in AS ?k) or to a new variable, and that variable is
                // grouped on. Example: GROUP BY (STR(?s) AS ?k) ?o binds ?k and groups by ?k, then
                // ?o.
                if (aGroupByExpr instanceof Variable) {
                    aNames.add(((Variable) aGroupByExpr).getName());
                }
                else {
                    Variable aAlias;
                    if (aGroupCondition.jjtGetNumChildren() > 1) {
                        aAlias = (Variable) aGroupCondition.jjtGetChild(1).jjtAccept(mExprBuilder, NO_DATA);
                    }
                    else {
                        aAlias = getNewVariable();
                    }

                    if (aBindings == null) {
                        aBindings = Maps.newHashMapWithExpectedSize(node.jjtGetNumChildren());
                    }

                    aBindings.put(aAlias.getName(), aGroupByExpr);
                    aNames.add(aAlias.getName());
                }
            }

            // The bind sits under the group so the computed grouping variables exist when grouping
            // runs.
            if (aBindings != null) {
                aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
            }

            // Grouping keys keep the order of the conditions in the clause.
            aGroup.arg(aArg).by(aNames);

            return aGroup.build();
        }
    }
}
