/*
 * Converts query plan trees into SPARQL text. The public entry points choose a query form, then
 * run a Renderer visitor over the root node, and every visit appends to one shared StringBuilder.
 * Renderer tracks four pieces of state: the indentation level, whether the query head has been
 * written, and the BIND expressions and group variables gathered from the solution modifiers so
 * they can be folded into the projection. Expressions inside filters, binds, orderings and
 * projections are written by SPARQLExpressionRenderer. For EXISTS bodies, SPARQLExpressionRenderer
 * calls back into renderSelect through defaultBodyRenderer. Plan nodes that have no SPARQL form
 * throw instead of writing anything.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.AllNodesPlanNode;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraceHashJoinPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NestedLoopJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SolutionModifierPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.drasator.stark.BNode;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A utility class for rendering {@link PlanNode}s to SPARQL text.
 */
public final class SPARQLRenderer {

    /**
     * Gives the body renderer that SPARQLExpressionRenderer uses for EXISTS patterns. No
     * projection is added, so a body without solution modifiers comes out as a bare group pattern
     * with no SELECT head. The trim strips the leading newline that openBlock writes and any
     * trailing whitespace.
     */
    static Function<PlanNode, String> defaultBodyRenderer(final PlanVarInfo theInfo) {
        return body -> renderSelect(body, theInfo, false).trim();
    }

    /**
     * GRAPH plans become DESCRIBE when any node in the tree is a DescribePlanNode, and CONSTRUCT
     * otherwise. UPDATE ignores the plan's dataset. Any other type, DESCRIBE included, falls to
     * the default branch and throws a RuntimeException with no message, so a DESCRIBE can only be
     * reached through GRAPH.
     */
    public static String render(Plan thePlan, SPARQLUtil.QueryType theType) {
        switch (theType) {
            case SELECT:
                return renderSelect(thePlan);
            case ASK:
                return renderAsk(thePlan);
            case GRAPH:
                if (PlanNodes.any(thePlan.getNode(), PlanNodes.is(DescribePlanNode.class)))
                    return renderDescribe(thePlan);
                else
                    return renderGraph(thePlan);
            case UPDATE:
                return renderUpdate(thePlan.getNode(), thePlan.getVarInfo());
            default:
                throw new RuntimeException();
        }
    }

    /**
     * When addProjectionIfNecessary is set and the root is not already a projection, the node is
     * wrapped in a projection of all its variables. The output then carries an explicit SELECT
     * list and not just a pattern. The DEFAULT dataset is used so that no FROM clauses are
     * written.
     */
    public static String renderSelect(final PlanNode theNode, final PlanVarInfo theVarInfo, final boolean addProjectionIfNecessary) {
        PlanNode aNode = theNode;
        if (addProjectionIfNecessary) {
            aNode = aNode instanceof ProjectionPlanNode ? aNode : PlanNodes.projection(Projection.of(aNode.getAllVars()), aNode);
        }

        return renderSelect(Plan.create(aNode, QueryDataset.DEFAULT, theVarInfo));
    }

    public static String renderSelect(final Plan thePlan) {
        // An EmptyNode root gives a query that matches nothing but is still valid SELECT syntax.
        if (thePlan.getNode() instanceof EmptyNode) {
            return "SELECT * WHERE { FILTER(false) }";
        }

        // The SELECT head is written only when a solution modifier node is visited. A root that is
        // a plain pattern, such as a ScanNode, therefore renders as the pattern alone.
        StringBuilder aBuilder = new StringBuilder();
        thePlan.getNode().accept(new Renderer(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), SPARQLUtil.QueryType.SELECT));

        return aBuilder.toString();
    }

    private static String renderAsk(final Plan thePlan) {
        // Same no-match shortcut as for SELECT, in ASK form.
        if (thePlan.getNode() instanceof EmptyNode) {
            return "ASK WHERE { FILTER(false) }";
        }
        StringBuilder aBuilder = new StringBuilder();
        thePlan.getNode().accept(new Renderer(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), SPARQLUtil.QueryType.ASK));

        return aBuilder.toString();
    }

    private static String renderGraph(final Plan thePlan) {
        // An empty CONSTRUCT template over an empty pattern produces no triples.
        if (thePlan.getNode() instanceof EmptyNode) {
            return "CONSTRUCT {} WHERE {}";
        }
        StringBuilder aBuilder = new StringBuilder();
        thePlan.getNode().accept(new Renderer(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), SPARQLUtil.QueryType.GRAPH));

        return aBuilder.toString();
    }

    /**
     * Unlike the other forms, there is no EmptyNode shortcut here; the tree is always visited.
     */
    private static String renderDescribe(final Plan thePlan) {
        StringBuilder aBuilder = new StringBuilder();
        thePlan.getNode().accept(new Renderer(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), SPARQLUtil.QueryType.DESCRIBE));

        return aBuilder.toString();
    }

    /**
     * A null dataset means renderSolutionModifiers never writes FROM clauses. The UPDATE type also
     * makes the Renderer treat its head as already written.
     */
    private static String renderUpdate(final PlanNode theNode, final PlanVarInfo theInfo) {
        StringBuilder aBuilder = new StringBuilder();
        theNode.accept(new Renderer(aBuilder, null, theInfo, SPARQLUtil.QueryType.UPDATE));
        return aBuilder.toString();
    }

    /**
     * Visitor that writes one plan tree as SPARQL text into mBuilder. Solution modifier chains are
     * turned into the query head, while pattern nodes write themselves into the current block at
     * the current indentation.
     */
    private static final class Renderer implements PlanNodeVisitor {

        /**
         * Every openBlock adds this many spaces to mIndent, and every closeBlock removes them.
         */
        private static final int INDENT_STEP = 2;

        private static final String MINUS = "MINUS";
        private static final String GRAPH = "GRAPH";
        private static final String OPTIONAL = "OPTIONAL";
        private static final String UNION = "UNION";
        private static final String WHERE = "WHERE";
        private static final String DISTINCT = "DISTINCT";
        private static final String REDUCED = "REDUCED";
        private static final String ORDER_BY = "ORDER BY";
        private static final String LIMIT = "LIMIT";
        private static final String OFFSET = "OFFSET";
        private static final String ASC = "ASC";
        private static final String DESC = "DESC";
        private static final String FILTER = "FILTER";
        private static final String BIND = "BIND";
        private static final String GROUP_BY = "GROUP BY";
        private static final String VALUES = "VALUES";
        private static final String SERVICE = "SERVICE";
        private static final String HAVING = "HAVING";
        /**
         * Keywords for path queries, written as PATHS START term { pattern } END term.
         */
        private static final String PATH = "PATHS";
        private static final String PATH_START = "START";
        private static final String PATH_END = "END";
        private static final String UNNEST = "UNNEST";

        private static final String DELETE_DATA = "DELETE DATA";
        private static final String INSERT_DATA = "INSERT DATA";
        private static final String INSERT = "INSERT";
        private static final String DELETE = "DELETE";

        private static final String SELECT = "SELECT";
        private static final String DESCRIBE = "DESCRIBE";
        private static final String ASK = "ASK";
        private static final String CONSTRUCT = "CONSTRUCT";

        /**
         * Property path suffixes: zero or more, one or more, zero or one. The last two constants
         * separate alternatives and sequence steps.
         */
        private static final String ZLP = "*";
        private static final String OLP = "+";
        private static final String ZOLP = "?";
        private static final String INV = "^";
        private static final String PATH_ALT = "|";
        private static final String PATH_SEQ = "/";

        private final StringBuilder mBuilder;

        private final PlanVarInfo mPlanVarInfo;

        /**
         * Current indentation in spaces. It is changed only in steps of INDENT_STEP, or set
         * directly on a subquery renderer.
         */
        private int mIndent = 0;

        private final QueryTermRenderer mTermRenderer;

        private final SPARQLUtil.QueryType mQueryType;

        /**
         * Flags passed to renderVariableBind that say whether a constant bound to certain
         * variables may be written as the bare term.
         */
        private static final boolean INLINE_OK = true;
        private static final boolean NO_INLINE = false;

        /**
         * BIND expressions and group aggregates collected by renderSolutionModifiers, keyed by
         * variable id, so they can be written into the projection as "(expr AS ?v)". Entries are
         * removed once written so they do not appear a second time. The initial empty immutable
         * map is only read.
         */
        private Map<Integer, Expression> mBindings = ImmutableMap.of();

        /**
         * Collection of variables to render with group by.
         */
        private Collection<Integer> mGroupVars = ImmutableSet.of();

        /**
         * True once a query head has been written. From then on, every further solution modifier
         * is written as a nested subquery. It starts true for UPDATE, so modifiers inside an
         * update's WHERE become subqueries.
         */
        private boolean mRenderedQuery = false;

        /**
         * The query dataset, rendered as the FROM / FROM NAMED clauses of the query
         */
        private final QueryDataset mQueryDataset;

        private Renderer(final StringBuilder theBuilder, final QueryDataset theGraph, final PlanVarInfo thePlanVarInfo, final SPARQLUtil.QueryType theType) {
            mBuilder = theBuilder;
            mQueryDataset = theGraph;
            this.mPlanVarInfo = thePlanVarInfo;
            mTermRenderer = new QueryTermRenderer(mPlanVarInfo);
            mQueryType = theType;

            // Update operations have no SELECT-style head of their own.
            if (mQueryType == SPARQLUtil.QueryType.UPDATE) {
                mRenderedQuery = true;
            }
        }

        /**
         * Builds a run of mIndent spaces. A negative mIndent gives an empty range and so no
         * spaces.
         */
        private String indent() {
            StringBuilder aBuilder = new StringBuilder(mIndent);
            IntStream.range(0, mIndent).forEach(i -> aBuilder.append(" "));
            return aBuilder.toString();
        }

        private void setIndent(final int theIndent) {
            this.mIndent = theIndent;
        }

        /**
         * Writes "name {" on a new line and then deepens the indentation. Each call must be paired
         * with closeBlock, or later lines stay indented one level too deep.
         */
        private void openBlock(String theBlockName) {
            mBuilder.append("\n");
            mBuilder.append(indent()).append(theBlockName).append(" {\n");
            mIndent += INDENT_STEP;
        }

        private void openBlock() {
            mBuilder.append("\n");
            mBuilder.append(indent()).append("{\n");
            mIndent += INDENT_STEP;
        }

        /**
         * Reduces the indentation before writing the brace so that the "}" lines up with the line
         * that opened the block.
         */
        private void closeBlock() {
            mIndent -= INDENT_STEP;
            mBuilder.append("\n");
            mBuilder.append(indent()).append("}");
        }

        /**
         * The DEFAULT and EMPTY sentinels are compared by identity and produce nothing. Otherwise
         * each default graph is written as " FROM g" and each named graph as " FROM NAMED g", with
         * newlines between them, directly after the projection list.
         */
        private void render(final QueryDataset theGraph) {

            if (theGraph != QueryDataset.DEFAULT && theGraph != QueryDataset.EMPTY) {
                if (!theGraph.getDefaultGraphs().isEmpty()) {
                    mBuilder.append(theGraph.getDefaultGraphs()
                        .stream()
                        .map(s -> String.format(" FROM %s", mTermRenderer.render(s)))
                        .collect(Collectors.joining("\n")));
                }
                if (!theGraph.getNamedGraphs().isEmpty()) {
                    mBuilder.append(theGraph.getNamedGraphs()
                        .stream()
                        .map(s -> String.format(" FROM NAMED %s", mTermRenderer.render(s)))
                        .collect(Collectors.joining("\n")));
                }
            }
        }

        @Override
        public void visit(MinusPlanNode theNode) {
            // The left pattern is written first, then the right one inside a MINUS block. The
            // result is "left MINUS { right }".
            theNode.getLeft().accept(this);
            openBlock(MINUS);
            theNode.getRight().accept(this);
            closeBlock();
        }

        private boolean isUnusedVariable(final QueryTerm t) {
            return t.isVariable() && !mPlanVarInfo.isInProjection(t.getName()) && !mPlanVarInfo.isUsed(t.getName());
        }

        @Override
        public void visit(ScanNode theNode) {
            // The indent is taken once, so a GRAPH wrapper can push the triple in by two more
            // spaces without changing mIndent.
            String aIndent = indent();

            // A GRAPH block is only written when the scan names a context and its scope is not
            // Default. Scans over the default scope are written as plain triples.
            boolean aGraphClause = theNode.getContext() != null && theNode.getScope() != QueryDataset.Scope.Default;

            if (aGraphClause) {
                mBuilder.append(aIndent)
                    .append(GRAPH).append(" ").append(mTermRenderer.render(theNode.getContext())).append(" {\n");
                aIndent += "  ";
            }

            mBuilder.append(aIndent)
                .append(mTermRenderer.render(theNode.getSubject())).append(" ")
                .append(mTermRenderer.render(theNode.getPredicate())).append(" ")
                .append(mTermRenderer.render(theNode.getObject())).append(" . ");

            // The closing brace uses the unchanged indent so that it lines up with the GRAPH
            // keyword.
            if (aGraphClause) {
                mBuilder.append("\n");
                mBuilder.append(indent()).append("}");
            }
        }

        @Override
        public void visit(final NestedLoopJoinPlanNode theNode) {
            // Every physical join kind is written through renderJoin in the same way, because
            // SPARQL syntax has no way to choose a join algorithm.
            renderJoin(theNode);
        }

        @Override
        public void visit(final BindJoinPlanNode theNode) {
            renderJoin(theNode);
        }

        @Override
        public void visit(MergeJoinPlanNode theNode) {
            renderJoin(theNode);
        }

        @Override
        public void visit(MaterializedHashJoinPlanNode theNode) {
            renderJoin(theNode);
        }

        @Override
        public void visit(GraceHashJoinPlanNode theNode) {
            renderJoin(theNode);
        }

        @Override
        public void visit(DirectHashJoinPlanNode theNode) {
            renderJoin(theNode);
        }

        @Override
        public void visit(final UnionPlanNode theNode) {

            // handle ?s ?p ?o with 0..N path where we actually have two children: ZLP + scan
            // if we have a ZLP, just render the rhs as a property path since thats the only real node.
            if (PlanNodes.isZLP(theNode.getLeft()) || PlanNodes.isZLP(theNode.getRight())) {
                // The zero-length side is the PropertyPathPlanNode itself, and the other side is
                // passed as the path to write. Because that path differs from the node's own path,
                // renderPropertyPath ends it with "?" instead of "*".
                renderPropertyPath((PropertyPathPlanNode) (PlanNodes.isZLP(theNode.getLeft()) ? theNode.getLeft() : theNode.getRight()),
                    PlanNodes.isZLP(theNode.getLeft()) ? theNode.getRight() : theNode.getLeft(),
                    false);
            }
            else {
                // Without a zero-length path, each side gets its own braces and they are joined by
                // UNION, giving "{ left } UNION { right }".
                openBlock();
                theNode.getLeft().accept(this);
                closeBlock();

                openBlock(UNION);
                theNode.getRight().accept(this);
                closeBlock();
            }
        }

        @Override
        public void visit(final SingletonNode theNode) {
            // A singleton is the empty group "{}", which matches once and binds nothing.
            mBuilder.append(indent()).append("{}");
        }

        @Override
        public void visit(final EmptyNode theNode) {
            // A filter that never holds, so the enclosing group has no solutions.
            mBuilder.append(indent()).append("FILTER(false)");
        }

        @Override
        public void visit(final DistinctPlanNode theNode) {
            renderSolutionModifiers(theNode);
        }

        @Override
        public void visit(final ReducedPlanNode theNode) {
            // REDUCED is only written for SELECT. For other query forms it is dropped and only its
            // argument is written.
            if (mQueryType == SPARQLUtil.QueryType.SELECT) {
                renderSolutionModifiers(theNode);
            }
            else {
                theNode.getArg().accept(this);
            }
        }

        @Override
        public void visit(final SortPlanNode theNode) {
            // Sorting is not written here; only the argument is visited. Ordering in the output
            // comes from OrderPlanNode.
            theNode.getArg().accept(this);
        }

        @Override
        public void visit(final NaryJoinPlanNode theNode) {
            renderJoin(theNode);
        }

        @Override
        public void visit(final SlicePlanNode theNode) {
            renderSolutionModifiers(theNode);
        }

        /**
         * Writes LIMIT and OFFSET on a new line, separated by a space when both are present. For
         * example, limit 10 with offset 5 gives "LIMIT 10 OFFSET 5", while no limit with offset 5
         * gives "OFFSET 5". A slice with neither part writes only the newline and indent.
         */
        private void renderSlice(final SlicePlanNode theNode) {

            // an ASK with a limit of 1 and no offset doesn't need the slice rendered
            if (theNode.hasLimit() &&
                theNode.getLimit() == 1 &&
                theNode.getOffset() == 0 && mQueryType == SPARQLUtil.QueryType.ASK) {
                return;
            }

            mBuilder.append("\n");
            mBuilder.append(indent());
            if (theNode.hasLimit()) {
                mBuilder.append(LIMIT).append(" ").append(theNode.getLimit());
            }

            if (theNode.getOffset() != 0) {
                mBuilder.append(theNode.hasLimit() ? " " : "")
                    .append(OFFSET).append(" ").append(theNode.getOffset());
            }
        }

        /**
         * Each key is written as "(expr)" for ascending or "DESC(expr)" for descending, with keys
         * separated by spaces. An ascending key gets no ASC keyword, so "?x ascending, ?y
         * descending" becomes "(?x) DESC(?y)".
         */
        private void renderOrderBy(final OrderPlanNode theNode) {
            String aIndent = indent();

            mBuilder.append("\n");
            mBuilder.append(aIndent).append(ORDER_BY).append(" ");
            mBuilder.append(aIndent).append(theNode.getOrder()
                .stream()
                .map(order -> {
                    return (order.isAscending() ? "" : DESC) + "(" + SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo,
                        order.getExpression()) + ")";
                })
                .collect(Collectors.joining(" ")));

            // An order node that is also a slice carries its own limit and offset, so those are
            // written right after the keys.
            if (theNode instanceof SlicePlanNode) {
                renderSlice((SlicePlanNode) theNode);
            }
        }

        /**
         * Writes one GRAPH block per projection expression. Elements 0, 1 and 2 are subject,
         * predicate and object. An optional element 3 is the context, and a constant default
         * context is replaced by theGraph when one is given. When a GRAPH block is opened, the
         * trailing " . }" closes it.
         */
        private void renderQuadPattern(final ProjectionPlanNode theProjection, final Resource theGraph) {
            theProjection.getProjection().forEach((projection) -> {
                // if we have a context and the current projection graph isn't the default then this is a quad
                boolean aQuad = projection.size() > 3 || theGraph != null;
                mBuilder.append(indent());
                if (aQuad) {
                    mBuilder.append(GRAPH).append(" ");
                }

                // a fourth element is the context
                if (projection.size() > 3) {
                    ProjectionElement aCxt = projection.elementAt(3);

                    // Only a constant context can be recognised as the default context. That
                    // context is replaced by theGraph when one is given; every other context is
                    // written as its own expression.
                    if (aCxt.getProjectionSource() instanceof Constant) {

                        // if the constant is default, then we want to use the query graph
                        if (((Constant) aCxt.getProjectionSource()).getValue().value().equals(Contexts.DEFAULT)
                            && theGraph != null) {
                            mBuilder.append(mTermRenderer.render(theGraph)).append(" {\n");
                        }
                        else {
                            mBuilder.append(renderProjectionExpression(aCxt.getProjectionSource())).append(" {\n");
                        }
                    }
                    else {
                        // eh.. we don't really know if this is the default or not. So just assume that it is and
                        // render it out.
                        mBuilder.append(renderProjectionExpression(aCxt.getProjectionSource()));

                        mBuilder.append(" {\n");
                    }
                }
                else if (theGraph != null){
                    mBuilder.append(mTermRenderer.render(theGraph)).append(" {\n");
                }


                // Elements 0 to 2 are written with mBindings inlined. The terminator also closes
                // the GRAPH block when one was opened.
                mBuilder.append(renderProjectionExpression(projection.elementAt(0).getProjectionSource()))
                    .append(" ")
                    .append(renderProjectionExpression(projection.elementAt(1).getProjectionSource()))
                    .append(" ")
                    .append(renderProjectionExpression(projection.elementAt(2).getProjectionSource()))
                    .append(aQuad ? " . }\n" : " .\n");
            });
        }

        /**
         * Returns the first projection element whose target variable is named "context", or null
         * if there is none.
         */
        private ProjectionElement<?> getContextElement(final ProjectionExpression theExpr) {
            return Iterables.tryFind(theExpr, input -> {
                int aTarget = input.getProjectionTarget();
                return "context".equals(mPlanVarInfo.getName(aTarget));
            }).orNull();
        }

        /**
         * Writes the projection list, or the CONSTRUCT/DESCRIBE template, that follows the query
         * keyword. A multiplexed projection holds several projection expressions, and each one
         * becomes a pattern line inside braces.
         */
        private void renderProjection(final ProjectionPlanNode theProjection) {
            // special if multi-dimensional, not typical
            if (theProjection.getProjection().isMultiplexed()) {
                openBlock();
                renderQuadPattern(theProjection, null);
                closeBlock();
            }
            else {
                // A single projection expression is expected here, and only the first one is read.
                ProjectionExpression aSingleExpr = theProjection.getProjection().iterator().next();

                boolean aGraph = false;

                // For CONSTRUCT, the template brace opens first. A context element that is not the
                // constant default context adds a nested " graph ctx {" block around the template
                // triples.
                if (mQueryType == SPARQLUtil.QueryType.GRAPH) {
                    openBlock();
                    // for constructs/quad construct's we need to try to find the context variable so we know
                    // what the target graph is
                    ProjectionElement aCxtElement = getContextElement(aSingleExpr);
                    if (aCxtElement != null &&
                        (!Expressions.isConstant(aCxtElement.getProjectionSource()) ||
                            !Contexts.DEFAULT.equals(((Constant) aCxtElement.getProjectionSource()).getValue().value())) &&
                        (!Expressions.isConstant(aCxtElement.getProjectionSource()) ||
                            !Contexts.DEFAULT.equals((((Constant) aCxtElement.getProjectionSource()).getValue()).value()))) {
                        aGraph = true;
                        mBuilder.append(" graph ")
                            .append(renderProjectionExpression(aCxtElement.getProjectionSource()));
                        openBlock();
                    }
                }

                // per SPARQL spec
                if (theProjection.getProjection().getProjectedVariables().isEmpty()) {
                    mBuilder.append(" * ");
                }
                else {
                    for (ProjectionElement theProjElem : aSingleExpr) {
                        int aVar = theProjElem.getProjectionTarget();

                        // In templates, the "context" element is already expressed by the graph
                        // block. The subject, predicate and object targets are named after their
                        // source variable, so the pattern variable shows up in the template.
                        if (mQueryType == SPARQLUtil.QueryType.GRAPH || mQueryType == SPARQLUtil.QueryType.DESCRIBE) {
                            String aName = mPlanVarInfo.getName(aVar);

                            // skip out the _:context stuff since we have the graph/default graph clause around it
                            if ("context".equals(aName)) {
                                continue;
                            }
                            else if ("subject".equals(aName) || "predicate".equals(aName) || "object".equals(aName)) {
                                // render the source variable in place of the target
                                if (theProjElem.getProjectionSource() instanceof Variable) {
                                    aVar = ((Variable) theProjElem.getProjectionSource()).getName();
                                }
                            }
                        }

                        // Choice order: a variable with a collected binding is written plainly if
                        // it is a group key, or as "(expr AS ?v)" otherwise. A variable projected
                        // as itself is written plainly. Templates write the source expression.
                        // Anything else in a SELECT becomes a bind.
                        String aStr;
                        if (mBindings.containsKey(aVar)) {
                            // A group key is left in mBindings here so that the GROUP BY clause
                            // can write it as "(expr AS ?v)" later.
                            if (mGroupVars.contains(aVar)) {
                                aStr = mTermRenderer.render(aVar);
                            }
                            else {
                                aStr = renderProjectionVariable(aVar);
                            }
                        }
                        else if (theProjElem.getProjectionSource() instanceof Variable &&
                            ((Variable) theProjElem.getProjectionSource()).getName() == aVar) {
                            aStr = mTermRenderer.render(aVar);
                        }
                        // only need to bind for select queries
                        else if (mQueryType == SPARQLUtil.QueryType.GRAPH || mQueryType == SPARQLUtil.QueryType.DESCRIBE) {
                            aStr = renderProjectionExpression(theProjElem.getProjectionSource());
                        }
                        else {
                            aStr = renderVariableBind(aVar, theProjElem.getProjectionSource(), INLINE_OK);
                        }
                        mBuilder.append(aStr).append(" ");
                    }

                    // Closes the graph block first and then the template brace, in the reverse of
                    // the order they were opened.
                    if (mQueryType == SPARQLUtil.QueryType.GRAPH) {
                        if (aGraph) {
                            closeBlock();
                        }

                        closeBlock();
                    }
                }
            }
        }

        /**
         * If the variable has a collected binding, writes "(expr AS ?v)" and removes the binding
         * so neither the WHERE clause nor the GROUP BY repeats it. Otherwise the plain variable is
         * written. GROUP BY calls this after the projection, so a group key that carries an
         * expression is written there exactly once.
         */
        private String renderProjectionVariable(final int theVar) {
            if (mBindings.containsKey(theVar)) {
                // Remove the variable from the bindings so that we don't render it again in the where clause
                return renderVariableBind(theVar, mBindings.remove(theVar), INLINE_OK);
            }
            else {
                return mTermRenderer.render(theVar);
            }
        }

        /**
         * Writes an expression with mBindings inlined, so a variable bound by an absorbed BIND or
         * aggregate is replaced by its expression.
         */
        private String renderProjectionExpression(final Expression theExpression) {
            return SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theExpression, mBindings);
        }

        /**
         * With inlining allowed, a constant bound to a variable whose name starts with "_describe"
         * or "const" is written as the bare term; for example a const variable bound to <a> gives
         * "<a>". Everything else becomes "(expr AS ?v)", for example "(STR(?y) AS ?x)". Aggregates
         * go through Aggregates, and other expressions are written with mBindings inlined.
         */
        private String renderVariableBind(final int theVar, final Expression theExpr, final boolean theInlineOk) {
            if (theInlineOk &&
                theExpr instanceof Constant &&
                mPlanVarInfo.getName(theVar) != null &&
                (mPlanVarInfo.getName(theVar).startsWith("_describe") ||
                    mPlanVarInfo.getName(theVar).startsWith("const"))) {
                return mTermRenderer.render(((Constant) theExpr).getValue().value());
            }

            String aKey = theExpr instanceof Aggregate ?
                Aggregates.toSPARQLString(mPlanVarInfo, (Aggregate) theExpr) :
                SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theExpr, mBindings);

            return "(" + aKey + " AS " + mTermRenderer.render(theVar) + ")";
        }

        /**
         * A fresh SELECT renderer starts with no head written, so it writes its own SELECT. It has
         * no dataset and no inherited bindings, and starts one level deeper. Its output is then
         * wrapped in braces in this builder.
         */
        private void renderSubquery(final PlanNode theNode) {
            StringBuilder aBuilder = new StringBuilder();
            Renderer aRenderer = new Renderer(aBuilder, null, mPlanVarInfo, SPARQLUtil.QueryType.SELECT);
            aRenderer.setIndent(this.mIndent + INDENT_STEP);
            theNode.accept(aRenderer);
            openBlock();
            mBuilder.append(aBuilder.toString());
            closeBlock();
        }

        /**
         * Turns a chain of solution modifiers into the query head, the WHERE block and the
         * trailing clauses. It also loads mBindings and mGroupVars for the projection to use.
         */
        private void renderSolutionModifiers(SolutionModifierPlanNode theNode) {
            // A head has already been written, so this chain is written as a nested SELECT.
            if (mRenderedQuery) {
                renderSubquery(theNode);
                return;
            }

            mRenderedQuery = true;

            // print out query type
            switch (mQueryType) {
                case SELECT:
                    mBuilder.append(indent()).append(SELECT);
                    break;

                case ASK:
                    mBuilder.append(indent()).append(ASK);
                    break;

                case GRAPH:
                    mBuilder.append(indent()).append(CONSTRUCT);
                    break;

                case DESCRIBE:
                    mBuilder.append(indent()).append(DESCRIBE);
                    break;
            }

            ProjectionPlanNode aProjection = null;
            SlicePlanNode aSlice = null;
            OrderPlanNode aOrder = null;
            boolean isDistinct = false;
            boolean isReduced = false;

            // Walks down the chain of consecutive modifiers and records at most one of each kind.
            // A second modifier of a kind already seen stops the walk. That node is then written
            // inside WHERE, where it becomes a subquery. Other modifier kinds are stepped over
            // without being recorded.
            PlanNode aNextToRender = theNode;
            while (aNextToRender instanceof SolutionModifierPlanNode) {
                if (aNextToRender instanceof ProjectionPlanNode) {
                    if (aProjection != null)
                        break;
                    aProjection = ((ProjectionPlanNode) aNextToRender);
                }
                else if (aNextToRender instanceof OrderPlanNode) {
                    if (aOrder != null)
                        break;
                    aOrder = ((OrderPlanNode) aNextToRender);
                }
                else if (aNextToRender instanceof DistinctPlanNode) {
                    if (isDistinct)
                        break;
                    isDistinct = true;
                }
                else if (aNextToRender instanceof ReducedPlanNode) {
                    if (isReduced)
                        break;
                    isReduced = true;
                }
                else if (aNextToRender instanceof SlicePlanNode) {
                    if (aSlice != null)
                        break;
                    aSlice = ((SlicePlanNode) aNextToRender);
                }

                SolutionModifierPlanNode aPrev = (SolutionModifierPlanNode) aNextToRender;

                aNextToRender = ((SolutionModifierPlanNode) aNextToRender).getArg();

                // a modifier nested directly within one of the same type is malformed, except for projections
                if (!aNextToRender.getType().equals(PlanNodeType.Projection) &&
                    aPrev.getType().equals(aNextToRender.getType())) {
                    throw new IllegalArgumentException("malformed query plan: solution modifiers of type " +
                        aNextToRender.getType() + " are nested within each other");
                }
            }

            // DISTINCT takes precedence if the chain holds both DISTINCT and REDUCED.
            if (isDistinct) {
                mBuilder.append(" ").append(DISTINCT);
            }
            else if (isReduced) {
                mBuilder.append(" ").append(REDUCED);
            }

            mBuilder.append(" ");

            FilterPlanNode aHaving = null;
            GroupPlanNode aGroupNode = null;
            Map<Integer, Expression> aBindings = Maps.newHashMap();

            BindPlanNode aBind;

            // BIND nodes directly below the modifiers are absorbed only while every variable they
            // bind is projected. For example, SELECT ?x over BIND(STR(?y) AS ?x) becomes SELECT
            // (STR(?y) AS ?x). The first BIND that does not qualify stays in the pattern.
            while (aNextToRender instanceof BindPlanNode) {
                aBind = (BindPlanNode) aNextToRender;

                if (aProjection == null ||
                    !aProjection.getProjection().getProjectedVariables().containsAll(aBind.getBindings().keySet())) {
                    break;
                }

                aBindings.putAll(aBind.getBindings());
                aNextToRender = aBind.getArg();
            }

            // A filter placed directly over a group is a HAVING condition, not a pattern filter.
            if (aNextToRender instanceof FilterPlanNode && ((FilterPlanNode) aNextToRender).getArg() instanceof GroupPlanNode) {
                aHaving = (FilterPlanNode) aNextToRender;

                aNextToRender = aHaving.getArg();
            }

            // The aggregates join the bindings so that the projection writes "(COUNT(?x) AS ?c)"
            // in place of ?c.
            if (aNextToRender instanceof GroupPlanNode) {
                aGroupNode = (GroupPlanNode) aNextToRender;

                mGroupVars = aGroupNode.getGroupVars();

                // group by and bind the aggregate variables
                aBindings.putAll(aGroupNode.getAggregates());

                aNextToRender = aGroupNode.getArg();
            }

            // store away the bindings so they are inlined into the projection
            mBindings = aBindings;

            if (aProjection != null) {
                renderProjection(aProjection);
            }
            else if (mQueryType == SPARQLUtil.QueryType.SELECT) {
                mBuilder.append(" *");
            }
            // FROM clauses come after the projection list. Subqueries and updates pass a null
            // dataset and write none.
            if (mQueryDataset != null) {
                render(mQueryDataset);
            }

            // Everything below the modifiers, binds, HAVING and group forms the WHERE pattern.
            openBlock(WHERE);
            aNextToRender.accept(this);
            closeBlock();

            // Group keys are written through renderProjectionVariable, so a key with a remaining
            // expression becomes "(expr AS ?k)".
            if (aGroupNode != null && !aGroupNode.getGroupVars().isEmpty()) {
                mBuilder.append("\n")
                        .append(indent())
                        .append(aGroupNode.getGroupVars().stream()
                                .map(this::renderProjectionVariable)
                                .collect(Collectors.joining(" ", GROUP_BY + " ", "")));
            }

            // The HAVING constraint is written with the bindings inlined, so aggregate variables
            // appear as their aggregate expressions.
            if (aHaving != null) {
                mBuilder.append("\n");
                mBuilder.append(HAVING)
                    .append("(")
                    .append(renderProjectionExpression(aHaving.getConstraint()))
                    .append(")");
            }

            // ORDER BY and then LIMIT/OFFSET come last, in the order SPARQL requires.
            if (aOrder != null) {
                renderOrderBy(aOrder);
            }

            if (aSlice != null) {
                renderSlice(aSlice);
            }

        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            renderSolutionModifiers(theNode);
        }

        @Override
        public void visit(final FilterPlanNode theNode) {
            // The filter follows its argument's pattern in the same group. Its constraint is
            // written without the projection bindings.
            theNode.getArg().accept(this);

            mBuilder.append("\n");
            mBuilder.append(indent()).append(FILTER)
                .append(" (")
                .append(SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theNode.getConstraint())).append(")");
        }

        @Override
        public void visit(final OrderPlanNode theNode) {
            renderSolutionModifiers(theNode);
        }

        @Override
        public void visit(final ScopeNode theNode) {
            // All children of the scope are written one after another inside one brace group.
            openBlock();
            theNode.getAllNodes().forEach(n -> n.accept(this));
            closeBlock();
        }

        /**
         * Writes "subject uri object". Multiple subjects or objects become a parenthesised list;
         * for example two subjects ?a and ?b give "(?a ?b) uri ?o".
         */
        @Override
        public void visit(final PropertyFunctionPlanNode theNode) {
            String aIndent = indent();

            if (theNode.getSubjects().size() == 1) {
                mBuilder.append(aIndent).append(mTermRenderer.render(theNode.getSubjects().get(0)));
            }
            else {
                mBuilder.append(aIndent).append(theNode.getSubjects().stream().map(mTermRenderer::render)
                    .collect(Collectors.joining(" ", "(", ")")));
            }

            mBuilder.append(" ").append(mTermRenderer.render(theNode.getURI())).append(" ");

            if (theNode.getObjects().size() == 1) {
                mBuilder.append(mTermRenderer.render(theNode.getObjects().get(0)));
            }
            else {
                mBuilder.append(theNode.getObjects().stream().map(mTermRenderer::render)
                    .collect(Collectors.joining(" ", "(", ")")));
            }
        }

        @Override
        public void visit(final ReasoningPlanNode theNode) {
            throw new RuntimeException("Cannot render re-written plans");
        }

        @Override
        public void visit(final BindPlanNode theNode) {
            // The indent is taken before openBlock, so the BIND lines are written at the outer
            // level and not the inner one.
            String aIndent = indent();

            openBlock();
            // A singleton argument adds no pattern, so only the BIND lines are written.
            if (!(theNode.getArg() instanceof SingletonNode)) {
                theNode.getArg().accept(this);
                mBuilder.append("\n");
            }

            // With NO_INLINE, every binding becomes "BIND(expr AS ?v)", even for constants.
            // Multiple bindings go on separate lines.
            mBuilder.append(aIndent).append(theNode.getBindings().entrySet().stream()
                .map(theEntry -> BIND + renderVariableBind(theEntry.getKey(), theEntry.getValue(), NO_INLINE))
                .collect(Collectors.joining("\n" + aIndent)));

            closeBlock();
        }

        @Override
        public void visit(final GroupPlanNode theNode) {
            // A group can only be written here if no head exists yet. Inside a head it should have
            // been absorbed by renderSolutionModifiers.
            if (mRenderedQuery) {
                throw new IllegalArgumentException("malformed query plan");
            }

            theNode.getArg().accept(this);

            // The GROUP BY keys are followed by the aggregates, each written as "(agg AS ?v)".
            mBuilder.append(indent())
                .append(GROUP_BY).append(" ")
                .append(theNode.getGroupVars().stream().map(mTermRenderer::render).collect(Collectors.joining(" ")));

            if (!theNode.getAggregates().isEmpty()) {
                mBuilder.append(" ");

                mBuilder.append(theNode.getAggregates().entrySet().stream().map(theEntry -> {
                    String aKey = Aggregates.toSPARQLString(mPlanVarInfo, theEntry.getValue());
                    return "(" + aKey + " AS " + mTermRenderer.render(theEntry.getKey()) + ")";
                }).collect(Collectors.joining(" ")));
            }
        }

        @Override
        public void visit(final ValuesPlanNode theNode) {
            String aIndent = indent();

            // The variable order is fixed once so that the header and every row list values in the
            // same order.
            ImmutableList<Integer> aVars = ImmutableList.copyOf(theNode.getVars());

            mBuilder.append(aIndent).append(VALUES).append(" ");
            mBuilder.append("(");
            mBuilder.append(aVars.stream().map(mTermRenderer::render).collect(Collectors.joining(" ")));
            mBuilder.append(") {\n");

            for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
                mBuilder.append(aIndent).append("  (");
                int i = 0;
                for (int aVar : aVars) {
                    Value aValue = aBinding.get(aVar);
                    // A variable with no value in a row is written as UNDEF.
                    if (aValue == null) {
                        mBuilder.append("UNDEF");
                    }
                    else if (aValue instanceof BNode) {
                        mBuilder.append(mTermRenderer.render(Values.iri("_:", Value.lex(aValue))));
                    }
                    else {
                        mBuilder.append(mTermRenderer.render(aValue));
                    }
                    // Values in a row are separated by a single space, with none after the last.
                    if (i != aVars.size() - 1) {
                        mBuilder.append(" ");
                    }
                    i++;
                }
                mBuilder.append(")\n");
            }

            mBuilder.append(aIndent).append("}\n");
        }

        @Override
        public void visit(final PathPlanNode theNode) {
            // property paths can be rendered either inline or as a pattern match. If this is a pattern match, then we
            // need to render as such
            mBuilder.append(PATH).append(" ");
            // The start and end terminals are written directly after their keywords, with the path
            // pattern in braces between them.
            mBuilder.append(PATH_START);
            renderPathTerminal(theNode.getPathStart());
            mBuilder.append(" ");

            openBlock();
            theNode.getPath().accept(this);
            closeBlock();
            mBuilder.append(" ");

            mBuilder.append(PATH_END);
            renderPathTerminal(theNode.getPathEnd());
        }

        /**
         * A variable terminal is written as the variable. A constant terminal becomes "(const AS
         * ?v)". A pattern terminal becomes a brace block written by this Renderer.
         */
        private void renderPathTerminal(PathTerminal theTerminal) {
            theTerminal.accept(new PathTerminalVisitor<String>() {
                @Override
                public String visit(VariablePathTerminal theTerminal) {
                    mBuilder.append(mTermRenderer.render(theTerminal.getVariable()));
                    return null;
                }

                @Override
                public String visit(ConstantPathTerminal theTerminal) {
                    mBuilder.append(renderVariableBind(theTerminal.getVariable(), theTerminal.getConstant(), NO_INLINE));
                    return null;
                }

                @Override
                public String visit(PatternPathTerminal theTerminal) {
                    openBlock();
                    theTerminal.getPattern().accept(Renderer.this);
                    closeBlock();
                    return null;
                }
            });
        }

        @Override
        public void visit(final PropertyPathPlanNode theNode) {
            renderPropertyPath(theNode, theNode.getPath(), false);
        }

        /**
         * Writes a path expression in parentheses followed by its length suffix. A scan
         * contributes its predicate, a union becomes alternatives joined by "|", a scope becomes a
         * sequence joined by "/", and a nested path recurses inline. Only top-level paths write
         * the start and end terms.
         */
        private void renderPropertyPath(final PropertyPathPlanNode theNode, final PlanNode thePath, final boolean theNested) {
            // nested paths are rendered inline, without the start/end terms or a graph clause
            boolean aGraphClause = !theNested &&
                theNode.getContext() != null && theNode.getScope() != QueryDataset.Scope.Default;

            if (!theNested) {
                if (aGraphClause) {
                    openBlock(GRAPH + " " + mTermRenderer.render(theNode.getContext()));
                }
                mBuilder.append(indent());
                mBuilder.append(mTermRenderer.render(theNode.getPathStart())).append(" ");
            }
            mBuilder.append("(");

            thePath.accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(ScanNode theNode) {
                    mBuilder.append(mTermRenderer.render(theNode.getPredicate()));
                }

                @Override
                public void visit(UnionPlanNode theNode) {
                    theNode.getLeft().accept(this);
                    mBuilder.append(PATH_ALT);
                    theNode.getRight().accept(this);
                }

                @Override
                public void visit(PropertyPathPlanNode theNode) {
                    renderPropertyPath(theNode, theNode.getPath(), true);
                }

                @Override
                public void visit(ScopeNode theNode) {
                    boolean seenFirst = false;
                    for(PlanNode node : theNode.getAllNodes()) {
                        if(seenFirst) {
                            mBuilder.append(PATH_SEQ);
                        }
                        node.accept(this);
                        seenFirst = true;
                    }
                }
            });
            mBuilder.append(")");
            // The suffix comes from the minimum length: 0 gives "*", 1 gives "+", and any other
            // value gives no suffix. For example, a node's own path p with minimum length 0 gives
            // "(p)*", while the zero-length union case gives "?s (p)? ?o".
            if (theNode.getMinLength() == 0) {
                // a path other than the node's own one comes from a union with a zero-length path
                if (theNode.getPath() != thePath) {
                    mBuilder.append(ZOLP);
                }
                else {
                    mBuilder.append(ZLP);
                }
            }
            else if (theNode.getMinLength() == 1) {
                mBuilder.append(OLP);
            }

            if (!theNested) {
                mBuilder.append(" ").append(mTermRenderer.render(theNode.getPathEnd()));
                if (aGraphClause) {
                    closeBlock();
                }
            }
        }

        @Override
        public void visit(final DescribePlanNode theNode) {
            // Describe is transparent; its argument carries the projection that renderProjection
            // writes after DESCRIBE.
            theNode.getArg().accept(this);
        }

        @Override
        public void visit(final ServicePlanNode theNode) {
            // Writes "SERVICE SILENT term {" or, without SILENT, "SERVICE  term {".
            openBlock(SERVICE + " " + (theNode.isSilent() ? "SILENT " : " ") +
                mTermRenderer.render(theNode.getQuery().serviceTerm()));

            mBuilder.append(indent());

            // Only a service query that has a plan body can be expressed. Any other kind of
            // service query throws.
            if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
                ((PlanNodeBodyServiceQuery) theNode.getQuery()).body().accept(this);
                closeBlock();
            }
            else {
                throw new IllegalArgumentException("Service query cannot be represented as SPARQL: " + theNode.getQuery()
                    .getClass().getCanonicalName());
            }
        }

        @Override
        public void visit(final DeleteDataPlanNode theNode) {
            // The statements are written one per line inside the DELETE DATA braces.
            openBlock(DELETE_DATA);
            this.render(theNode.getGraph());
            closeBlock();
        }

        @Override
        public void visit(final InsertDataPlanNode theNode) {
            openBlock(INSERT_DATA);
            this.render(theNode.getGraph());
            closeBlock();
        }

        @Override
        public void visit(ModifyPlanNode theNode) {
            // The DELETE template uses the last default remove graph as the target graph for plain
            // triples. Iterables.getLast needs at least one such graph.
            if (theNode.getDelete() != null) {
                openBlock(DELETE);
                mBuilder.append(indent());
                renderQuadPattern(theNode.getDelete(), Iterables.getLast(theNode.getDataset().getDefaultRemoveGraphs()));
                closeBlock();
            }

            // The INSERT template uses the default insert graph. A null graph leaves plain triples
            // without a GRAPH wrapper.
            if (theNode.getInsert() != null) {
                openBlock(INSERT);
                mBuilder.append(indent());
                renderQuadPattern(theNode.getInsert(), theNode.getDataset().getDefaultInsertGraph());
                closeBlock();
            }

            // The WHERE pattern that feeds both templates is written after them.
            openBlock("WHERE");
            theNode.getWhere().accept(this);
            closeBlock();
        }

        @Override
        public void visit(MovePlanNode theNode) {
            // Written as "MOVE [SILENT] source TO destination". Each side is a "GRAPH g" clause,
            // or DEFAULT when the graph is null or the default graph.
            mBuilder.append("MOVE").append(theNode.isSilent() ? " SILENT " : " ");

            if (theNode.getSourceGraph() != null && !Values.isDefaultGraph(theNode.getSourceGraph())) {
                mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
            }
            else {
                mBuilder.append("DEFAULT");
            }

            mBuilder.append(" TO ");

            if (theNode.getDestinationGraph() != null && !Values.isDefaultGraph(theNode.getDestinationGraph())) {
                mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
            }
            else {
                mBuilder.append("DEFAULT");
            }
            mBuilder.append("\n");
        }

        @Override
        public void visit(AddPlanNode theNode) {
            // Written as "ADD [SILENT] source TO destination", using the same rule as MOVE for
            // choosing a graph or DEFAULT.
            mBuilder.append("ADD").append(theNode.isSilent() ? " SILENT " : " ");

            if (theNode.getSourceGraph() != null && !Values.isDefaultGraph(theNode.getSourceGraph())) {
                mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
            }
            else {
                mBuilder.append("DEFAULT");
            }

            mBuilder.append(" TO ");

            if (theNode.getDestinationGraph() != null && !Values.isDefaultGraph(theNode.getDestinationGraph())) {
                mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
            }
            else {
                mBuilder.append("DEFAULT");
            }
            mBuilder.append("\n");
        }

        @Override
        public void visit(ClearPlanNode theNode) {
            // The target is checked in order: the default graph gives DEFAULT, all or local
            // contexts give ALL, named contexts give NAMED, and anything else gives "GRAPH g".
            mBuilder.append("CLEAR ").append(theNode.isSilent() ? "SILENT " : "");

            if (Values.isDefaultGraph(theNode.getSourceGraph())) {
                mBuilder.append("DEFAULT");
            }
            else if (Contexts.isAllOrLocal(theNode.getSourceGraph())) {
                mBuilder.append("ALL");
            }
            else if (Contexts.isNamed(theNode.getSourceGraph())) {
                mBuilder.append("NAMED");
            }
            else {
                mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
            }
        }

        @Override
        public void visit(CopyPlanNode theNode) {
            // Written as "COPY [SILENT] source TO destination", using the same rule as MOVE for
            // choosing a graph or DEFAULT.
            mBuilder.append("COPY").append(theNode.isSilent() ? " SILENT " : " ");

            if (theNode.getSourceGraph() != null && !Values.isDefaultGraph(theNode.getSourceGraph())) {
                mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
            }
            else {
                mBuilder.append("DEFAULT");
            }

            mBuilder.append(" TO ");
            if (theNode.getDestinationGraph() != null && !Values.isDefaultGraph(theNode.getDestinationGraph())) {
                mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
            }
            else {
                mBuilder.append("DEFAULT");
            }
            mBuilder.append("\n");
        }

        @Override
        public void visit(CreatePlanNode theNode) {
            // The source is a "GRAPH g" clause, or DEFAULT when it is null or the default graph. A
            // non-default destination adds another GRAPH clause.
            mBuilder.append("CREATE").append(theNode.isSilent() ? " SILENT " : " ");
            if (theNode.getSourceGraph() != null && !Values.isDefaultGraph(theNode.getSourceGraph())) {
                mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
            }
            else {
                mBuilder.append("DEFAULT");
            }
            if (theNode.getDestinationGraph() != null && !Values.isDefaultGraph(theNode.getDestinationGraph())) {
                mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
            }
            mBuilder.append("\n");
        }

        @Override
        public void visit(LoadPlanNode theNode) {
            // "LOAD [SILENT] source", followed by "INTO GRAPH g" only for a non-default
            // destination.
            mBuilder.append("LOAD").append(theNode.isSilent() ? " SILENT " : " ")
                .append(mTermRenderer.render(theNode.getSourceGraph()));
            if (theNode.getDestinationGraph() != null && !Values.isDefaultGraph(theNode.getDestinationGraph())) {
                mBuilder.append("INTO GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
            }
            mBuilder.append("\n");
        }

        @Override
        public void visit(UpdateSequencePlanNode theNode) {
            // Each update is written by its own UPDATE renderer starting at zero indent, and the
            // updates are separated by ";" and a newline.
            mBuilder.append(Streams.stream(theNode.getUpdates()).map(aNode -> renderUpdate(aNode, mPlanVarInfo))
                .collect(Collectors.joining(";\n")));

            mBuilder.append("\n");
        }

        @Override
        public void visit(HintNode theNode) {
            openBlock();
            theNode.hints().forEach((k, v) -> mBuilder.append("#pragma ").append(k).append(" ").append((Object) v.value()).append("\n"));
            theNode.getArg().accept(this);
            closeBlock();
        }

        @Override
        public void visit(AllNodesPlanNode theNode) {
            // no-op, not a query
        }

        @Override
        public void visit(final MaterialisationPlanNode theNode) {
            throw new RuntimeException("Not a SPARQL Construct");
        }

        @Override
        public void visit(final BGPIndexPlanNode theNode) {
            throw new RuntimeException("Not a SPARQL Construct");
        }

        @Override
        public void visit(final ReusePlanNode theNode) {
            throw new RuntimeException("Not a SPARQL Construct");
        }

        @Override
        public void visit(final ServiceJoinPlanNode theNode) {
            // The service block is written first, followed by the argument's pattern in the same
            // group.
            theNode.getServiceNode().accept(this);
            theNode.getArg().accept(this);
        }

        @Override
        public void visit(final UnnestPlanNode theNode) {
            String aIndent = indent();

            // Follows the same layout as BIND: the argument pattern, unless it is a singleton,
            // then one UNNEST line at the outer indent.
            openBlock();
            if (!(theNode.getArg() instanceof SingletonNode)) {
                theNode.getArg().accept(this);
                mBuilder.append("\n");
            }

            // NO_INLINE makes this "UNNEST(expr AS ?v)", even when the source is a constant.
            mBuilder.append(aIndent).append(UNNEST).append(renderVariableBind(theNode.getTargetVar(), theNode.getSource(), NO_INLINE));
            closeBlock();
        }

        /**
         * Writes one statement per line, each ending in " .". A statement with a non-default
         * context is wrapped in "GRAPH c { ... }".
         */
        private void render(final Set<Statement> theGraph) {
            int i = 0;
            for (Statement aStmt : theGraph) {
                if (i++ > 0) {
                    mBuilder.append("\n");
                }

                mBuilder.append(indent());
                boolean aWriteGraph = !Values.isDefaultGraph(aStmt.context());

                if (aWriteGraph) {
                    mBuilder.append("GRAPH ").append(mTermRenderer.render(aStmt.context())).append(" { ");
                }

                mBuilder.append(mTermRenderer.render(aStmt.subject()))
                    .append(" ")
                    .append(mTermRenderer.render(aStmt.predicate()))
                    .append(" ")
                    .append(mTermRenderer.render(aStmt.object()));

                if (aWriteGraph) {
                    mBuilder.append(" } ");
                }

                mBuilder.append(" .");
            }
        }

        /**
         * For a binary join, the left side is written first. The right side goes inside an
         * OPTIONAL block when the join is outer. A join constraint becomes a FILTER after the
         * right side, and so falls inside the OPTIONAL where it acts as the left-join condition.
         * For an n-ary join, the children are written in order.
         */
        private void renderJoin(final PlanNode theNode) {
            if (theNode instanceof JoinPlanNode) {
                final JoinPlanNode aNode = ((JoinPlanNode) theNode);

                aNode.getLeft().accept(this);

                // The indent is taken before OPTIONAL opens, so the FILTER line sits at the outer
                // indent.
                final String aIndent = indent();

                if (aNode.isOuter()) {
                    openBlock(OPTIONAL);
                }

                aNode.getRight().accept(this);

                if (aNode.getConstraint() != null) {
                    mBuilder.append("\n").append(aIndent).append(FILTER).append("(")
                        .append(SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, aNode.getConstraint()))
                        .append(")");
                }

                if (aNode.isOuter()) {
                    closeBlock();
                }
            }
            else if (theNode instanceof NaryJoinPlanNode) {
                NaryJoinPlanNode aNaryNode = ((NaryJoinPlanNode) theNode);

                Collection<? extends PlanNode> aChildNodes = aNaryNode.getChildNodes();
                Iterator<? extends PlanNode> aIter = aChildNodes.iterator();

                int i = 0;

                while (aIter.hasNext()) {
                    PlanNode aNode = aIter.next();

                    aNode.accept(this);

                    // Children are separated by ".\n", except after the last child and after
                    // singleton or empty children. Those already form complete groups or filters
                    // and must not be followed by a dot.
                    if (i != (aChildNodes.size() - 1) &&
                        !(aNode instanceof SingletonNode) &&
                        !(aNode instanceof EmptyNode)) {
                        mBuilder.append(".\n");
                    }
                    i++;
                }
            }
            else {
                throw new IllegalArgumentException(theNode.getClass() + " is not a join node type");
            }
        }
    }

    /**
     * Visitor that writes one expression tree as SPARQL text. Variables found in the inline
     * bindings are replaced by their bound expression. The function registry decides whether a
     * function name is written short or as a full IRI. The body renderer writes EXISTS patterns.
     */
    public static final class SPARQLExpressionRenderer implements ExpressionVisitor {

        private static final String IF = "IF";
        private static final String IN = "IN";
        private static final String EXISTS = "EXISTS";

        private static final String COALESCE = "COALESCE";

        private final StringBuilder mBuilder;

        private final PlanVarInfo mPlanVarInfo;

        private final QueryTermRenderer mTermRenderer;

        private final Map<Integer, Expression> mInlineBindings;

        private final FunctionRegistry mRegistry;

        private final Function<PlanNode, String> mBodyRenderer;

        /* package */ SPARQLExpressionRenderer(final StringBuilder theBuilder, final PlanVarInfo thePlanVarInfo,
                                               final Map<Integer, Expression> theBindings,
                                               final FunctionRegistry theRegistry,
                                               final Function<PlanNode, String> theBodyRenderer) {
            mBuilder = theBuilder;
            mPlanVarInfo = thePlanVarInfo;
            mTermRenderer = new QueryTermRenderer(thePlanVarInfo);
            mInlineBindings = theBindings;
            mRegistry = theRegistry;
            mBodyRenderer = theBodyRenderer;
        }

        /**
         * The public overloads fill in no inline bindings, the global FunctionRegistry.Instance,
         * and defaultBodyRenderer, unless the caller supplies one of them.
         */
        public static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression) {
            return toSPARQLString(theInfo, theExpression, ImmutableMap.of());
        }

        public static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression, final Function<PlanNode, String> theNodeRenderer) {
            return toSPARQLString(theInfo, theExpression, ImmutableMap.of(), theNodeRenderer);
        }

        public static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression,
                                            final FunctionRegistry theRegistry) {
            return toSPARQLString(theInfo, theExpression, ImmutableMap.of(), theRegistry);
        }

        private static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression,
                                             final Map<Integer, Expression> theBindings) {
            return toSPARQLString(theInfo, theExpression, theBindings, FunctionRegistry.Instance);
        }

        private static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression,
                final Map<Integer, Expression> theBindings, final Function<PlanNode, String> theNodeRenderer) {
            return toSPARQLString(theInfo, theExpression, theBindings, FunctionRegistry.Instance, theNodeRenderer);
        }

        private static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression,
                                             final Map<Integer, Expression> theBindings,
                                             final FunctionRegistry theRegistry) {
            return toSPARQLString(theInfo, theExpression, theBindings, theRegistry, defaultBodyRenderer(theInfo));
        }

        /**
         * All overloads end here. A new builder and visitor are made for each call, so nested
         * calls never share output.
         */
        private static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression,
                                             final Map<Integer, Expression> theBindings,
                                             final FunctionRegistry theRegistry,
                                             final Function<PlanNode, String> theNodeRenderer) {
            if (Expressions.isWildcard(theExpression)) {
                // count(*) does not have valid function args so the function
                // call renderer below blows up trying to render it.
                return theExpression.toString();
            }

            StringBuilder aBuilder = new StringBuilder();
            theExpression.accept(new SPARQLExpressionRenderer(aBuilder, theInfo, theBindings, theRegistry, theNodeRenderer));
            return aBuilder.toString();
        }

        /**
         * Supplies a function that renders any expression against one PlanVarInfo with the default
         * settings.
         */
        public static Function<Expression, String> render(PlanVarInfo theInfo) {
            return exp -> toSPARQLString(theInfo, exp);
        }

        @Override
        public void visit(final Aggregate theAggregate) {
            mBuilder.append(Aggregates.toSPARQLString(mPlanVarInfo, theAggregate));
        }

        @Override
        public void visit(final Variable theExpr) {
            final int aVar = theExpr.getName();
            // The bound expression is written through this same visitor, so the inline bindings
            // also apply inside it.
            if (mInlineBindings.containsKey(aVar)) {
                // If this variable is bound in our projection context, then we should inline
                // the expression and not reference the variable
                Expression aExpr = mInlineBindings.get(aVar);
                aExpr.accept(this);
            }
            else {
                mBuilder.append(mTermRenderer.render(aVar));
            }
        }

        @Override
        public void visit(final ErrorExpression theExpr) {
            mBuilder.append("Error");
        }

        @Override
        public void visit(final Constant theExpr) {
            mBuilder.append(mTermRenderer.render(theExpr.getValue().value()));
        }

        @Override
        public void visit(Not theExpr) {
            // The operand is always parenthesised, so "!" applies to the whole operand whatever
            // its precedence.
            mBuilder.append("!(");
            theExpr.getArg().accept(this);
            mBuilder.append(")");
        }

        @Override
        public void visit(final SameTerm theExpr) {
            mBuilder.append("SameTerm(");
            theExpr.getArgs().get(0).accept(this);
            mBuilder.append(", ");
            theExpr.getArgs().get(1).accept(this);
            mBuilder.append(")");
        }

        @Override
        public void visit(final Bound theExpr) {
            mBuilder.append("Bound(");
            theExpr.getArg().accept(this);
            mBuilder.append(")");
        }

        @Override
        public void visit(final And theExpr) {
            // And and Or wrap themselves in parentheses, so nested boolean operators keep their
            // grouping.
            mBuilder.append("(");
            theExpr.getFirstArg().accept(this);
            mBuilder.append(" && ");
            theExpr.getSecondArg().accept(this);
            mBuilder.append(")");
        }

        @Override
        public void visit(final Or theExpr) {
            mBuilder.append("(");
            theExpr.getFirstArg().accept(this);
            mBuilder.append(" || ");
            theExpr.getSecondArg().accept(this);
            mBuilder.append(")");
        }

        @Override
        public void visit(final Compare theExpr) {
            // No parentheses are added here; the operands are written next to the operator string
            // from Compare.
            theExpr.getFirstArg().accept(this);
            mBuilder.append(" ").append(Compare.toOpString(theExpr.getOp())).append(" ");
            theExpr.getSecondArg().accept(this);
        }

        @Override
        public void visit(final If theExpr) {

            // The condition and both branches are each written by a separate static call. That
            // call has no inline bindings and uses the global registry and the default body
            // renderer.
            mBuilder.append(Stream.of(theExpr.getFirstArg(),
                theExpr.getSecondArg(),
                theExpr.getThirdArg())
                .map(theArg -> SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theArg))
                .collect(Collectors.joining(", ", IF + "(", ")")));
        }

        @Override
        public void visit(final Coalesce theExpr) {
            // Each argument is written separately in the same way as IF, and the arguments are
            // joined with commas.
            mBuilder.append(theExpr.getArgs()
                .stream()
                .map(theArg -> SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theArg))
                .collect(Collectors.joining(", ", COALESCE + "(", ")")));
        }

        @Override
        public void visit(final Exists theExists) {
            // The body is written by mBodyRenderer. A body that spans several lines starts on a
            // new line after "EXISTS {".
            String aNode = mBodyRenderer.apply(theExists.getNode());
            // a multi-line body starts on its own line
            boolean isMultiLine = aNode.indexOf("\n") > -1;
            mBuilder.append(EXISTS).append(" { ").append(isMultiLine ? "\n" : "");

            mBuilder.append(aNode).append(" }");
        }

        @Override
        public void visit(final In theExpr) {
            // Writes "expr IN(a, b)". The tested expression is written with this visitor's
            // bindings, but the list items are not.
            theExpr.getExpr().accept(this);
            mBuilder.append(" ")
                .append(theExpr.getExprList()
                    .stream()
                    .map(theArg -> SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theArg))
                    .collect(Collectors.joining(", ", IN + "(", ")")));
        }

        @Override
        public void visit(final Root theExpr) {
            // The root is only a wrapper; its argument is written directly.
            theExpr.getArg().accept(this);
        }

        @Override
        public void visit(CastFunction theExpr) {
            render(theExpr);
        }

        @Override
        public void visit(DateTimeFunction theExpr) {
            render(theExpr);
        }

        @Override
        public void visit(HashFunction theExpr) {
            render(theExpr);
        }

        @Override
        public void visit(MathFunction theExpr) {
            render(theExpr);
        }

        @Override
        public void visit(RDFTermFunction theExpr) {
            render(theExpr);
        }

        @Override
        public void visit(StringFunction theExpr) {
            render(theExpr);
        }

        @Override
        public void visit(GetStatement expr) {
            render(expr);
        }

        @Override
        public void visit(UserDefinedFunction theExpr) {
            render(theExpr);
        }

        @Override
        public void visit(Id theExpr) {
            // Written as "id(arg)".
            mBuilder.append("id(");
            theExpr.getArg().accept(this);
            mBuilder.append(")");
        }

        /**
         * Writes a function call in one of three ways. Arithmetic functions with +, *, / or -
         * become a parenthesised infix form such as "(?a + ?b)". IRIFunction becomes "IRI(arg)"
         * using only its second argument. Every other function becomes "name(args)" with commas
         * between the arguments. Arguments are written with the inline bindings but with the
         * global registry.
         */
        private void render(final com.selrobex.drasator.plan.filter.functions.Function theExpr) {
            // handle infix ops
            boolean aIsInfixOp = false;
            if (theExpr instanceof MathFunction) {
                switch (((MathFunction) theExpr).getOpString()) {
                    case "+":
                    case "*":
                    case "/":
                    case "-":
                        aIsInfixOp = true;
                        break;
                }
            }

            if (aIsInfixOp) {
                mBuilder.append("(").append(theExpr.getArgs().stream()
                    .map(t -> toSPARQLString(mPlanVarInfo, t, mInlineBindings))
                    .collect(Collectors.joining(" " + ((MathFunction) theExpr).getOpString() + " ")))
                    .append(")");
            }
            else if (theExpr instanceof IRIFunction) {
                mBuilder.append("IRI(");
                ((IRIFunction) theExpr).getArgs().get(1).accept(this);
                mBuilder.append(")");
            }
            else {
                String aName = theExpr.getName();

                // A name containing ":" is treated as an IRI. If the registry holds a function
                // under that IRI's local name with exactly this full name, the short local name is
                // written. Otherwise the whole name is written in angle brackets. A name without
                // ":" is written as it stands.
                if (aName.indexOf(':') >= 0) {
                    String aLocalName = Values.iri(aName).localName();

                    FunctionDefinition aDefn = mRegistry.get(aLocalName);
                    if (aLocalName.length() > 0 && aDefn != null && aName.equals(aDefn.getName())) {
                        aName = aLocalName;
                    }
                    else {
                        aName = "<" + aName.toString() + ">";
                    }
                }

                mBuilder.append(aName);
                mBuilder.append(theExpr.getArgs().stream()
                    .map(t -> toSPARQLString(mPlanVarInfo, t, mInlineBindings))
                    .collect(Collectors.joining(", ", "(", ")")));
            }
        }
    }
}
