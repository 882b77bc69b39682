/*
 * Turns a query plan tree back into SPARQL text. Each public entry point picks a query form and
 * returns a fixed string for an EmptyNode root. Otherwise it runs a Renderer visitor over the
 * root, and the visitor appends everything to one StringBuilder. The first chain of
 * solution-modifier nodes the Renderer meets becomes the query head: SELECT, ASK, CONSTRUCT or
 * DESCRIBE, then projection, dataset, WHERE, GROUP BY, HAVING, ORDER BY and LIMIT/OFFSET. Any
 * later chain is written as a braced subquery by a fresh Renderer. Filter, order, bind and
 * aggregate expressions become text through SPARQLExpressionRenderer, which can inline bound
 * expressions wherever their variables appear.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.SPARQLUtil.QueryType;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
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
import com.selrobex.drasator.plan.QueryDataset.Scope;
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
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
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
 * <p>
 * Renders the given plan as SPARQL.
 * </p>
 */
public final class SPARQLRenderer {

	/**
	 * Renders the plan with the specified type.
	 */
	public static String render(final Plan thePlan, final SPARQLUtil.QueryType theType) {
		// GRAPH covers both CONSTRUCT and DESCRIBE output. Any type without a case here, such as a
		// new enum constant, throws a RuntimeException with no message.
		switch (theType) {
			case SELECT:
				return renderSelect(thePlan);
			case ASK:
				return renderAsk(thePlan);
			case GRAPH:
				// DESCRIBE is chosen when PlanNodes.any finds a DescribePlanNode anywhere in the
				// tree, not just at the root. Otherwise the graph form renders as CONSTRUCT.
				if (PlanNodes.any(thePlan.getNode(), PlanNodes.is(DescribePlanNode.class))) {
					return renderDescribe(thePlan);
				}
				else {
					return renderGraph(thePlan);
				}
			case UPDATE:
				// The plan's dataset is not passed on for updates, so renderUpdate gives the
				// Renderer a null dataset and no FROM clauses are written.
				return renderUpdate(thePlan.getNode(), thePlan.getVarInfo());
			default:
				throw new RuntimeException();
		}

	}

	/**
	 * Render the given plan node and variable info to a SPARQL query string.
	 * 
	 * @param addProjectionIfNecessary
	 *            whether to add an explicit projection node to the plan
	 */
	public static String renderSelect(final PlanNode theNode, final PlanVarInfo theVarInfo,
			final boolean addProjectionIfNecessary) {
		// The wrapping matters because the SELECT keyword is only written when a solution-modifier
		// node is visited. A bare ScanNode root would otherwise produce just its triple, with no
		// head. Passing false, as the EXISTS rendering does, keeps the output as a plain group
		// pattern.
		PlanNode aNode = theNode;
		if (addProjectionIfNecessary) {
			// An existing projection is kept as is. Any other root gets a projection over every
			// variable reported by getAllVars.
			aNode = aNode instanceof ProjectionPlanNode ? aNode : PlanNodes.projection(Projection.of(aNode.getAllVars()),
					aNode);
		}
		// The synthetic plan always uses QueryDataset.DEFAULT, which render(QueryDataset) skips,
		// so the result never contains FROM clauses.
		return renderSelect(Plan.create(aNode, QueryDataset.DEFAULT, theVarInfo));
	}

	/**
	 * Render the given plan to a SPARQL query string
	 */
	public static String renderSelect(final Plan thePlan) {
		// An empty plan cannot yield solutions, so a query whose only pattern is FILTER(false) is
		// returned without visiting anything.
		if (thePlan.getNode() instanceof EmptyNode) {
			return "SELECT * WHERE { FILTER(false) }";
		}

		final StringBuilder aBuilder = new StringBuilder();
		final PlanNode aRoot = thePlan.getNode();
		// The text begins with SELECT only if the visit reaches a solution-modifier node before
		// any pattern node. A bare pattern root renders as pattern text alone.
		aRoot.accept(new Renderer(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), QueryType.SELECT));

		return aBuilder.toString();
	}

	/**
	 * Works like renderSelect but in ASK mode. In this mode renderSlice drops a LIMIT 1 with zero
	 * offset, and the root's own REDUCED node is still treated as a head.
	 */
	private static String renderAsk(final Plan thePlan) {
		if (thePlan.getNode() instanceof EmptyNode) {
			return "ASK WHERE { FILTER(false) }";
		}

		final StringBuilder aBuilder = new StringBuilder();
		final PlanNode aRoot = thePlan.getNode();
		aRoot.accept(new Renderer(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), QueryType.ASK));
		return aBuilder.toString();
	}

	/**
	 * An empty plan becomes a CONSTRUCT with an empty template and an empty WHERE group.
	 */
	private static String renderGraph(final Plan thePlan) {

		if (thePlan.getNode() instanceof EmptyNode) {
			return "CONSTRUCT {} WHERE {}";
		}

		final StringBuilder aBuilder = new StringBuilder();
		final PlanNode aRoot = thePlan.getNode();

		aRoot.accept(new Renderer(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), QueryType.GRAPH));

		return aBuilder.toString();
	}

	/**
	 * There is no EmptyNode short cut here. The DESCRIBE head and its projection come from
	 * renderSolutionModifiers, which rewrites targets named subject, predicate, object or context
	 * back to their source variables.
	 */
	private static String renderDescribe(final Plan thePlan) {
		final StringBuilder aBuilder = new StringBuilder();
		final PlanNode aRoot = thePlan.getNode();

		aRoot.accept(new Renderer(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), QueryType.DESCRIBE));

		return aBuilder.toString();
	}

	/**
	 * The Renderer constructor marks update renderers as having already written a head. Each
	 * update visitor then writes its own keywords, and modifier chains inside a WHERE become
	 * subqueries.
	 */
	private static String renderUpdate(final PlanNode theNode, final PlanVarInfo theVarInfo) {
		final StringBuilder aBuilder = new StringBuilder();

		theNode.accept(new Renderer(aBuilder, null, theVarInfo, QueryType.UPDATE));

		return aBuilder.toString();
	}

	/**
	 * Plan-node visitor that appends SPARQL text to mBuilder while tracking the current indent.
	 * Its head-related state is mutable and lives per instance: mRenderedQuery, mBindings and
	 * mGroupVars. Subqueries and sequence members therefore each get a new instance rather than
	 * sharing this one.
	 */
	private static final class Renderer implements PlanNodeVisitor {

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
		private static final String PATH = "PATHS";
		private static final String PATH_START = "START";
		private static final String PATH_END = "END";
		private static final String DELETE_DATA = "DELETE DATA";
		private static final String INSERT_DATA = "INSERT DATA";
		private static final String INSERT = "INSERT";
		private static final String DELETE = "DELETE";

		private static final String SELECT = "SELECT";
		private static final String DESCRIBE = "DESCRIBE";
		private static final String ASK = "ASK";
		private static final String CONSTRUCT = "CONSTRUCT";

		/**
		 * Quantifier suffixes that renderPropertyPath appends after a parenthesised path, chosen
		 * from the node's minimum length.
		 */
		private static final String ZLP = "*";
		private static final String OLP = "+";
		private static final String ZOLP = "?";
		private static final String INV = "^";

		/**
		 * Syntax characters for property paths
		 */
		private static final String PATH_ALT = "|";
		private static final String PATH_SEQ = "/";

		/**
		 * Shared output buffer. Nested visitors for path terminals and property paths append to
		 * this same buffer.
		 */
		private final StringBuilder mBuilder;
		private final PlanVarInfo mPlanVarInfo;
		private int mIndent = 0;
		private final QueryTermRenderer mTermRenderer;
		private final QueryType mQueryType;

		/**
		 * Flags for renderVariableBind's inlineOk parameter. Only INLINE_OK lets a constant bound
		 * to a variable named with "_describe" or "const" be written as the bare value.
		 */
		private static final boolean INLINE_OK = true;
		private static final boolean NO_INLINE = false;

		/**
		 * Maps a variable id to its BIND or aggregate expression, collected under the current
		 * head. renderProjectionVariable removes entries as they are written, so each binding
		 * becomes "(expr AS ?v)" at most once through that path.
		 */
		private Map<Integer, Expression> mBindings = ImmutableMap.of();
		/**
		 * Group variables of the head's GroupPlanNode. The projection writes these as plain names,
		 * so their bindings remain in mBindings for the GROUP BY line.
		 */
		private Collection<Integer> mGroupVars = ImmutableSet.of();

		/**
		 * Set to true once a head has been written, or from the start for updates. After that,
		 * every solution-modifier node goes through renderSubquery instead.
		 */
		private boolean mRenderedQuery = false;
		/**
		 * Dataset whose FROM clauses follow the projection. It is null for updates and subqueries,
		 * and in that case nothing is written.
		 */
		private final QueryDataset mQueryDataset;

		private Renderer(final StringBuilder theBuilder, final QueryDataset theGraph, final PlanVarInfo thePlanVarInfo,
				final QueryType theType) {
			mBuilder = theBuilder;
			mQueryDataset = theGraph;
			mPlanVarInfo = thePlanVarInfo;
			mTermRenderer = new QueryTermRenderer(mPlanVarInfo);
			mQueryType = theType;

			// render updates from the top-down
			if (mQueryType == QueryType.UPDATE) {
				// Update keywords such as DELETE or INSERT are written by the update visitors
				// themselves. Starting with the flag set keeps a modifier chain inside an update's
				// WHERE from adding a second head.
				mRenderedQuery = true;
			}
		}

		/**
		 * Builds mIndent spaces. For example, an mIndent of 4 gives four spaces, and an mIndent of
		 * 0 gives an empty string.
		 */
		private String indent() {
			final StringBuilder aBuilder = new StringBuilder(mIndent);
			IntStream.range(0, mIndent).forEach(theIndex -> aBuilder.append(" "));

			return aBuilder.toString();
		}

		private void setIndent(final int theIndent) {
			mIndent = theIndent;
		}

		/**
		 * Starts on a new line, writes the name and " {", then raises the indent by INDENT_STEP.
		 * Each call must be paired with closeBlock. For example, at indent 2 "WHERE {" sits at 2
		 * spaces, its contents at 4, and the closing brace back at 2.
		 */
		private void openBlock(final String theBlockName) {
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
		 * The indent is lowered before the brace is written, so the closing brace lines up with
		 * the line that opened the block.
		 */
		private void closeBlock() {
			mIndent -= INDENT_STEP;
			mBuilder.append("\n");
			mBuilder.append(indent()).append("}");
		}

		/**
		 * The DEFAULT and EMPTY datasets are matched by reference and write nothing. Each default
		 * graph becomes " FROM g" and each named graph " FROM NAMED g". Graphs in the same group
		 * are joined by newlines.
		 */
		private void render(final QueryDataset theGraph) {
			if (theGraph != QueryDataset.DEFAULT && theGraph != QueryDataset.EMPTY) {
				if (!theGraph.getDefaultGraphs().isEmpty()) {
					mBuilder.append(theGraph.getDefaultGraphs().stream().map(theGraphURI -> String.format(" FROM %s", mTermRenderer.render(theGraphURI))).collect(Collectors.joining("\n")));
				}
				if (!theGraph.getNamedGraphs().isEmpty()) {
					mBuilder.append(theGraph.getNamedGraphs().stream().map(theGraphURI -> String.format(" FROM NAMED %s", mTermRenderer.render(theGraphURI))).collect(Collectors.joining("\n")));
				}
			}
		}

		@Override
		public void visit(final MinusPlanNode theNode) {
			// Writes the left pattern first, then the right side inside a MINUS block, which
			// mirrors SPARQL's "left MINUS { right }".
			theNode.getLeft().accept(this);
			openBlock(MINUS);
			theNode.getRight().accept(this);
			closeBlock();
		}

		/**
		 * Only a variable can count as unused, and only if it is neither projected nor marked as
		 * used in the PlanVarInfo. Constants always make this false.
		 */
		private boolean isUnusedVariable(final QueryTerm t) {
			return t.isVariable() && !mPlanVarInfo.isInProjection(t.getName()) && !mPlanVarInfo.isUsed(t.getName());
		}

		@Override
		public void visit(final ScanNode theNode) {

			String aIndent = indent();
			// A GRAPH wrapper is written only when the scan has a context and its scope is
			// something other than Default.
			boolean aGraphClause = theNode.getContext() != null && theNode.getScope() != Scope.Default;

			if (aGraphClause) {
				mBuilder.append(aIndent).append(GRAPH).append(" ").append(mTermRenderer.render(theNode.getContext()))
						.append(" {\n");
				// The triple is indented two extra spaces, but mIndent itself is left unchanged.
				// That is why the closing brace below uses indent(), the outer level.
				aIndent += "  ";
			}

			// if we have a context but all the variables in the pattern are unused we just don't render
			// the contents
			if (theNode.getContext() == null || !(isUnusedVariable(theNode.getSubject()) && isUnusedVariable(theNode.getPredicate()) && isUnusedVariable(theNode.getObject()))) {
				// Each triple ends with " . ", so consecutive scans in a group stay separate
				// statements without extra separators.
				mBuilder.append(aIndent).append(mTermRenderer.render(theNode.getSubject())).append(" ")
						.append(mTermRenderer.render(theNode.getPredicate())).append(" ")
						.append(mTermRenderer.render(theNode.getObject())).append(" . ");
			}

			if (aGraphClause) {
				mBuilder.append("\n");
				mBuilder.append(indent()).append("}");
			}
		}

		/**
		 * The physical join strategy does not change SPARQL syntax, so every join node type shares
		 * renderJoin.
		 */
		@Override
		public void visit(final NestedLoopJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(final BindJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(final MergeJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(final MaterializedHashJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(final GraceHashJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(final DirectHashJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(final UnionPlanNode theNode) {
			// When one side of a union passes PlanNodes.isZLP, the pair is written as one property
			// path. That side supplies the node and the other side becomes the path body. Because
			// the body is then not the node's own path, a minimum length of 0 yields "(body)?"
			// rather than "(body)*".
			if (PlanNodes.isZLP(theNode.getLeft()) || PlanNodes.isZLP(theNode.getRight())) {
				renderPropertyPath((PropertyPathPlanNode) (PlanNodes.isZLP(theNode.getLeft()) ? theNode.getLeft()
						: theNode.getRight()), PlanNodes.isZLP(theNode.getLeft()) ? theNode.getRight() : theNode.getLeft(),
						false);
			}
			else {
				// Otherwise the union is written as "{ left }" followed by "UNION { right }", each
				// side in its own braced group.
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
			// The singleton solution is written as an empty group, which matches exactly one empty
			// solution.
			mBuilder.append(indent()).append("{}");
		}

		@Override
		public void visit(final EmptyNode theNode) {
			// The empty relation is written as a filter that rejects every solution.
			mBuilder.append(indent()).append("FILTER false");
		}

		@Override
		public void visit(final DistinctPlanNode theNode) {
			renderSolutionModifiers(theNode);
		}

		@Override
		public void visit(final ReducedPlanNode theNode) {
			// REDUCED is only kept as a modifier in SELECT mode. In the other modes the node is
			// stepped over, so its argument's text appears without REDUCED.
			if (mQueryType == QueryType.SELECT) {
				renderSolutionModifiers(theNode);
			}
			else {
				theNode.getArg().accept(this);
			}
		}

		@Override
		public void visit(final SortPlanNode theNode) {
			// A sort node writes nothing of its own. Any ORDER BY text comes from an OrderPlanNode
			// handled as a solution modifier.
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
		 * Render the LIMIT and OFFSET of the slice node.
		 * 
		 * @param theNode
		 */
		private void renderSlice(final SlicePlanNode theNode) {

			// just don't render LIMIT 1 on ASK queries
			if (theNode.hasLimit() && (theNode.getLimit() == 1) && (theNode.getOffset() == 0)
					&& mQueryType == QueryType.ASK) {
				// For ASK, LIMIT 1 with no offset changes nothing about the answer, so that slice
				// is dropped.
				return;
			}

			// LIMIT comes before OFFSET, with a space between them only when both are present. For
			// example, limit 10 and offset 5 give "LIMIT 10 OFFSET 5", and offset 5 with no limit
			// gives "OFFSET 5".
			mBuilder.append("\n");
			mBuilder.append(indent());

			if (theNode.hasLimit()) {
				mBuilder.append(LIMIT).append(" ").append(theNode.getLimit());
			}

			if (theNode.getOffset() != 0) {
				mBuilder.append(theNode.hasLimit() ? " " : "").append(OFFSET).append(" ").append(theNode.getOffset());
			}
		}

		/**
		 * Render the order by clause
		 *
		 * @param theNode
		 */
		private void renderOrderBy(final OrderPlanNode theNode) {
			final String aIndent = indent();

			mBuilder.append("\n");
			mBuilder.append(aIndent).append(ORDER_BY).append(" ");

			// Each key is wrapped in parentheses and prefixed with DESC when descending, with no
			// prefix when ascending, and keys are joined by spaces. For example, a ascending and b
			// descending give "(a) DESC(b)", with each expression written by the expression
			// renderer.
			mBuilder.append(aIndent).append(
					theNode
							.getOrder()
							.stream()
							.map(theOrder -> (theOrder.isAscending() ? "" : DESC) + "("
									+ SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theOrder.getExpression()) + ")")
							.collect(Collectors.joining(" ")));

			// An order node that is also a slice carries its own LIMIT/OFFSET, which is written
			// straight after the ORDER BY keys.
			if (theNode instanceof SlicePlanNode) {
				renderSlice((SlicePlanNode) theNode);
			}
		}

		/**
		 * Render the projection - making the assumption that the query type is type graph
		 */
		private void renderQuadPattern(final ProjectionPlanNode theProjection, final Resource theGraph) {

			// A non-null graph wraps the template in a GRAPH block, and a null graph writes the
			// triples bare.
			if (theGraph != null) {
				mBuilder.append(indent()).append(GRAPH).append(" ").append(mTermRenderer.render(theGraph)).append(" {\n");
			}

			// Each projection expression becomes one template line: its element sources are joined
			// by spaces and the line ends with ".". For example, sources s, p and o give "s p o.".
			// Variables with entries in mBindings are inlined.
			theProjection.getProjection().forEach(
					theExpr -> mBuilder
							.append(indent())
							.append(
									Streams.stream(theExpr.iterator())
											.map(ProjectionElement::getProjectionSource)
											.map(this::renderProjectionExpression)
											.collect(Collectors.joining(" ", "", "."))).append("\n"));

			if (theGraph != null) {
				mBuilder.append("}");
			}
		}

		/**
		 * Render the projection of variables or expressions/aggregates
		 *
		 * @param theProjection
		 */
		private void renderProjection(final ProjectionPlanNode theProjection) {
			// A multiplexed projection is written as a braced block with one template line per
			// projection expression, built the same way as in renderQuadPattern.
			if (theProjection.getProjection().isMultiplexed()) {
				openBlock();

				theProjection.getProjection()
						.forEach(
								theExpr -> mBuilder
										.append(indent())
										.append(
												Streams.stream(theExpr.iterator())
														.map(ProjectionElement::getProjectionSource)
														.map(this::renderProjectionExpression)
														.collect(Collectors.joining(" ", "", "."))).append("\n"));
				closeBlock();
			}
			else {
				// In GRAPH mode a non-multiplexed projection list is also enclosed in braces.
				if (mQueryType == QueryType.GRAPH) {
					openBlock();
				}

				// A projection with no projected variables is written as "*".
				if (theProjection.getProjection().getProjectedVariables().isEmpty()) {
					mBuilder.append(" * ");
				}
				else {
					// Only the first projection expression supplies the variable list, and each of
					// its elements is written in order, followed by a space.
					theProjection.getProjection().iterator().next().forEach(theProjElem -> {
						int aVar = theProjElem.getProjectionTarget();
						// In GRAPH and DESCRIBE mode, a target named subject, predicate, object or
						// context is swapped for the variable that feeds it. The search covers
						// every projection expression and stops at the first element with that
						// target and a Variable source.
						if (mQueryType == QueryType.GRAPH || mQueryType == QueryType.DESCRIBE) {
							final String aName = mPlanVarInfo.getName(aVar);
							// for construct queries, the projection maps ?s -> subject, so the source variable
							// is rendered instead
							if ("subject".equals(aName) || "predicate".equals(aName) || "object".equals(aName)
									|| "context".equals(aName)) {
								findSource:
								for (ProjectionExpression aExpr : theProjection.getProjection()) {
									for (ProjectionElement aElem : aExpr) {
										if (aElem.getProjectionTarget() == aVar
												&& aElem.getProjectionSource() instanceof Variable) {
											aVar = ((Variable) aElem.getProjectionSource()).getName();
											break findSource;
										}
									}
								}
							}
						}

						final String aStr;
						// A bound variable that is also a group variable is written as a plain
						// name, leaving its binding for GROUP BY. Any other bound variable becomes
						// "(expr AS ?v)" and its binding is consumed.
						if (mBindings.containsKey(aVar)) {
							if (mGroupVars.contains(aVar)) {
								aStr = mTermRenderer.render(aVar);
							}
							else {
								aStr = renderProjectionVariable(aVar);
							}
						}
						else {
							// Handle the case where we have a projection like "subj as ?s" and this is just literally projecting ?s
							// Since we need to add a bind for things like count(?) as ?c, we want to make sure we don't erroneously add a bind
							if (theProjElem.getProjectionSource() instanceof Variable
									&& ((Variable) theProjElem.getProjectionSource()).getName() == aVar) {
								aStr = mTermRenderer.render(aVar);
							}
							else {
								// A differing source is written as "(source AS ?target)", or as
								// the bare constant when renderVariableBind's inlining rule
								// applies.
								aStr = renderVariableBind(aVar, theProjElem.getProjectionSource(), INLINE_OK);
							}
						}
						mBuilder.append(aStr).append(" ");
					});
				}

				if (mQueryType == QueryType.GRAPH) {
					closeBlock();
				}
			}
		}

		/**
		 * Removing the entry means a variable is written as "(expr AS ?v)" only the first time it
		 * is reached through this method. Later calls, for example from the GROUP BY line, write
		 * just its name.
		 */
		private String renderProjectionVariable(final int theVar) {
			if (mBindings.containsKey(theVar)) {
				return renderVariableBind(theVar, mBindings.remove(theVar), INLINE_OK);
			}
			else {
				return mTermRenderer.render(theVar);
			}
		}

		/**
		 * Renders an expression with the head's bindings inlined, so a HAVING constraint on an
		 * aggregate variable shows the aggregate text itself.
		 */
		private String renderProjectionExpression(final Expression theExpression) {
			return SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theExpression, mBindings);
		}

		/**
		 * With inlining allowed, a Constant bound to a variable whose name starts with "_describe"
		 * or "const" is written as the constant alone. Otherwise an Aggregate goes through
		 * Aggregates and any other expression through the expression renderer with inlining.
		 * Either result is wrapped as "(key AS ?var)".
		 */
		private String renderVariableBind(final int theVar, final Expression theExpr, final boolean inlineOk) {
			if (inlineOk && theExpr instanceof Constant && mPlanVarInfo.getName(theVar) != null
					&& (mPlanVarInfo.getName(theVar).startsWith("_describe") || mPlanVarInfo.getName(theVar).startsWith("const"))) {
				return mTermRenderer.render(((Constant) theExpr).getValue().value());
			}

			final String aKey = theExpr instanceof Aggregate ? Aggregates.toSPARQLString(mPlanVarInfo, (Aggregate) theExpr)
					: SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theExpr, mBindings);

			return "(" + aKey + " AS " + mTermRenderer.render(theVar) + ")";
		}

		/**
		 * Render the node as a subquery in its own block
		 *
		 * @param theNode
		 */
		private void renderSubquery(final PlanNode theNode) {
			// The nested Renderer runs in SELECT mode with a null dataset and fresh state, so it
			// writes its own SELECT head and no FROM. Its indent is one step deeper, so its text
			// sits inside the braces that openBlock and closeBlock write around it.
			final StringBuilder aBuilder = new StringBuilder();
			final Renderer aRenderer = new Renderer(aBuilder, null, mPlanVarInfo, QueryType.SELECT);
			aRenderer.setIndent(mIndent + INDENT_STEP);

			theNode.accept(aRenderer);

			openBlock();
			mBuilder.append(aBuilder.toString());
			closeBlock();
		}

		/**
		 * The first call writes the query head and the whole modifier chain below it. Any later
		 * call, or any call in update mode, is rendered as a braced subquery instead.
		 */
		private void renderSolutionModifiers(final SolutionModifierPlanNode theNode) {
			if (mRenderedQuery) {
				renderSubquery(theNode);
				return;
			}
			else {
				mRenderedQuery = true;
			}

			// Update mode has no case here, so no keyword is written.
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

			// see what solution modifiers we can find
			ProjectionPlanNode aProjection = null;
			GroupPlanNode aGroupNode = null;
			OrderPlanNode aOrder = null;
			BindPlanNode aBind = null;
			FilterPlanNode aHaving = null;
			SlicePlanNode aSlice = null;
			boolean isDistinct = false;
			boolean isReduced = false;

			// Walks down the chain and keeps the first node of each kind. A second node of an
			// already-seen kind ends the walk, so it and everything below render inside WHERE.
			// There, visiting it triggers a subquery. For example, Projection over Slice over
			// Projection over Scan gives a WHERE whose body is a subquery. Modifier kinds not
			// listed are stepped over without being recorded.
			PlanNode aNextToRender = theNode;

			while (aNextToRender instanceof SolutionModifierPlanNode) {
				if (aNextToRender instanceof ProjectionPlanNode) {
					if (aProjection != null) {
						break;
					}
					aProjection = (ProjectionPlanNode) aNextToRender;
				}
				else if (aNextToRender instanceof OrderPlanNode) {
					if (aOrder != null) {
						break;
					}
					aOrder = (OrderPlanNode) aNextToRender;
				}
				else if (aNextToRender instanceof DistinctPlanNode) {
					if (isDistinct) {
						// we've already seen a distinct node
						break;
					}
					isDistinct = true;
				}
				else if (aNextToRender instanceof ReducedPlanNode) {
					if (isReduced) {
						// we've already seen a reduced node
						break;
					}
					isReduced = true;
				}
				else if (aNextToRender instanceof SlicePlanNode) {
					if (aSlice != null) {
						// we've already seen a slice node
						break;
					}
					aSlice = (SlicePlanNode) aNextToRender;
				}
				aNextToRender = ((SolutionModifierPlanNode) aNextToRender).getArg();
			}

			// If both DISTINCT and REDUCED are seen, only DISTINCT is written.
			if (isDistinct) {
				mBuilder.append(" ").append(DISTINCT);
			}
			else if (isReduced) {
				mBuilder.append(" ").append(REDUCED);
			}
			mBuilder.append(" ");

			final Map<Integer, Expression> aBindings = Maps.newHashMap();
			// BIND nodes directly under the chain are merged into the bindings while every
			// variable they bind is projected. Those binds then appear in the projection as "(expr
			// AS ?v)". The first bind that fails this test, or any bind when there is no
			// projection, stays in the WHERE body.
			while (aNextToRender instanceof BindPlanNode) {
				aBind = (BindPlanNode) aNextToRender;

				if (aProjection == null || !aProjection.getProjection().getProjectedVariables().containsAll(aBind.getBindings().keySet())) {
					break;
				}

				aBindings.putAll(aBind.getBindings());

				aNextToRender = aBind.getArg();
			}

			// A filter directly over a group is a HAVING constraint. It is taken out of the body
			// so it is written after GROUP BY.
			if (aNextToRender instanceof FilterPlanNode && ((FilterPlanNode) aNextToRender).getArg() instanceof GroupPlanNode) {
				aHaving = (FilterPlanNode) aNextToRender;
				aNextToRender = ((FilterPlanNode) aNextToRender).getArg();
			}

			// The group node is absorbed into the head: its variables are recorded and its
			// aggregates added to the bindings. Only its argument is rendered in WHERE.
			if (aNextToRender instanceof GroupPlanNode) {
				aGroupNode = (GroupPlanNode) aNextToRender;
				mGroupVars = aGroupNode.getGroupVars();
				aBindings.putAll(aGroupNode.getAggregates());

				aNextToRender = ((GroupPlanNode) aNextToRender).getArg();
			}

			// Bindings are replaced before the projection is rendered, because renderProjection
			// looks them up and consumes them.
			mBindings = aBindings;

			if (aProjection != null) {
				renderProjection(aProjection);
			}

			// FROM clauses come after the projection and before WHERE, which is the order SPARQL
			// requires.
			if (mQueryDataset != null) {
				render(mQueryDataset);
			}

			openBlock(WHERE);
			aNextToRender.accept(this);
			closeBlock();

			// GROUP BY follows the WHERE block. Each group variable goes through
			// renderProjectionVariable, so one that still holds a binding is written as "(expr AS
			// ?v)".
			if (aGroupNode != null && !aGroupNode.getGroupVars().isEmpty()) {
				mBuilder.append("\n").append(indent())
						.append(aGroupNode.getGroupVars().stream().map(this::renderProjectionVariable).collect(Collectors.joining(" ", GROUP_BY + " ", "")));
			}

			// The HAVING constraint is rendered with the head's bindings, so aggregate variables
			// are replaced by their aggregate expressions.
			if (aHaving != null) {
				mBuilder.append("\n");
				mBuilder.append(HAVING).append("(").append(renderProjectionExpression(aHaving.getConstraint())).append(")");
			}

			if (aOrder != null) {
				renderOrderBy(aOrder);
			}

			// The slice is written last, after ORDER BY, matching SPARQL's modifier order.
			if (aSlice != null) {
				renderSlice(aSlice);
			}
		}

		@Override
		public void visit(final ProjectionPlanNode theNode) {
			renderSolutionModifiers(theNode);
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			// The argument comes first and the FILTER line is appended after it, without inlining
			// bindings.
			theNode.getArg().accept(this);
			mBuilder.append("\n");
			mBuilder.append(indent()).append(FILTER).append(" (")
					.append(SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theNode.getConstraint())).append(")");
		}

		@Override
		public void visit(final OrderPlanNode theNode) {
			renderSolutionModifiers(theNode);
		}

		@Override
		public void visit(final ScopeNode theNode) {
			// Every child goes into one braced group, with no separators written between them.
			openBlock();
			theNode.getAllNodes().forEach(n -> n.accept(this));
			closeBlock();
		}

		@Override
		public void visit(final PropertyFunctionPlanNode theNode) {
			String aIndent = indent();

			// A single subject is written bare. Any other count is written as a parenthesised,
			// space-separated list, so zero subjects give "()" and subjects a and b give "(a b)".
			// Objects follow the same rule.
			if (theNode.getSubjects().size() == 1) {
				mBuilder.append(aIndent).append(mTermRenderer.render(theNode.getSubjects().get(0)));
			}
			else {
				mBuilder.append(aIndent)
						.append(theNode.getSubjects().stream().map(mTermRenderer::render).collect(Collectors.joining(" ", "(", ")")));
			}

			mBuilder.append(" ").append(mTermRenderer.render(theNode.getURI())).append(" ");

			if (theNode.getObjects().size() == 1) {
				mBuilder.append(mTermRenderer.render(theNode.getObjects().get(0)));
			}
			else {
				mBuilder.append(theNode.getObjects().stream().map(mTermRenderer::render).collect(Collectors.joining(" ", "(", ")")));
			}
		}

		@Override
		public void visit(final ReasoningPlanNode theNode) {
			// Rewritten plans cannot be turned back into SPARQL, so rendering stops with an
			// exception.
			throw new RuntimeException("Cannot render re-written plans");
		}

		@Override
		public void visit(final BindPlanNode theNode) {
			// The indent is captured before openBlock, so each BIND line sits at the outer level
			// while the argument is indented inside the block.
			String aIndent = indent();

			openBlock();
			// A singleton argument contributes nothing, so it is skipped along with its trailing
			// newline.
			if (!(theNode.getArg() instanceof SingletonNode)) {
				theNode.getArg().accept(this);
				mBuilder.append("\n");
			}

			// With NO_INLINE each binding is always written in full, for example "BIND(expr AS
			// ?v)", and bindings are joined by a newline plus the captured indent.
			mBuilder.append(aIndent).append(theNode.getBindings().entrySet().stream()
					.map(theEntry -> (BIND + renderVariableBind(theEntry.getKey(), theEntry.getValue(), NO_INLINE)))
					.collect(Collectors.joining("\n" + aIndent)));
			closeBlock();
		}

		@Override
		public void visit(final UnnestPlanNode theNode) {
			// as BIND: the argument's patterns, then UNNEST(expr AS ?v)
			String aIndent = indent();

			openBlock();
			if (!(theNode.getArg() instanceof SingletonNode)) {
				theNode.getArg().accept(this);
				mBuilder.append("\n");
			}

			// The source expression is rendered with the current head bindings inlined, and the
			// target is written as a variable.
			mBuilder.append(aIndent).append("UNNEST(").append(SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theNode.getSource(), mBindings))
			        .append(" AS ").append(mTermRenderer.render(theNode.getTargetVar())).append(")");
			closeBlock();
		}

		@Override
		public void visit(final GroupPlanNode theNode) {
			// This path runs only when a group node is visited directly, not absorbed by a head.
			// The argument is written first, then GROUP BY with its variables, then one
			// "(aggregate AS ?v)" for each aggregate.
			theNode.getArg().accept(this);
			mBuilder.append(indent()).append(GROUP_BY).append(" ")
					.append(theNode.getGroupVars().stream().map(mTermRenderer::render).collect(Collectors.joining(" ")));

			if (!theNode.getAggregates().isEmpty()) {
				mBuilder.append(" ");
				mBuilder.append(theNode
						.getAggregates()
						.entrySet()
						.stream()
						.map(theEntry -> {
							final String aAggregateString = Aggregates.toSPARQLString(mPlanVarInfo, theEntry.getValue());
							return "(" + aAggregateString + " AS " + mTermRenderer.render(theEntry.getKey()) + ")";
						})
						.collect(Collectors.joining(" ")));
			}
		}

		@Override
		public void visit(final ValuesPlanNode theNode) {
			final String aIndent = indent();
			// The variable order is fixed once by copying, and every row writes its values in that
			// same order.
			final ImmutableList<Integer> aVars = ImmutableList.copyOf(theNode.getVars());
			mBuilder.append(aIndent).append(VALUES).append(" (");
			mBuilder.append(aVars.stream().map(mTermRenderer::render).collect(Collectors.joining(" ")));
			mBuilder.append(") {\n");
			for (final ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
				mBuilder.append(aIndent).append("  (");
				int i = 0;
				for (final int aVar : aVars) {
					final Value aValue = aBinding.get(aVar);
					// A variable with no value in a row is written as UNDEF. For example,
					// variables x and y with only x bound give "(x-value UNDEF)".
					mBuilder.append(aValue == null ? "UNDEF" : mTermRenderer.render(aValue));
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
			// Writes "PATHS START", the start terminal, the path in a braced block, then " END"
			// and the end terminal. Each terminal is appended right after its keyword.
			mBuilder.append("PATHS ");

			mBuilder.append(PATH_START);
			renderPathTerminal(theNode.getPathStart());

			mBuilder.append(" ");

			openBlock();
			theNode.getPath().accept(this);
			closeBlock();

			mBuilder.append(" ").append(PATH_END);
			renderPathTerminal(theNode.getPathEnd());
		}

		/**
		 * The visitor's String return is unused: every case appends directly to mBuilder and
		 * returns null. A variable terminal writes its name, a constant terminal writes "(constant
		 * AS ?v)" with no inlining, and a pattern terminal writes a braced group rendered by the
		 * enclosing Renderer.
		 */
		private void renderPathTerminal(final PathTerminal theTerminal) {
			theTerminal.accept(new PathTerminalVisitor<String>() {

				@Override
				public String visit(final VariablePathTerminal theTerminal) {
					mBuilder.append(mTermRenderer.render(theTerminal.getVariable()));
					return null;
				}

				@Override
				public String visit(final ConstantPathTerminal theTerminal) {
					mBuilder.append(renderVariableBind(theTerminal.getVariable(), theTerminal.getConstant(), NO_INLINE));
					return null;
				}

				@Override
				public String visit(final PatternPathTerminal theTerminal) {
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
		 * With theNested false, this writes the subject, the path, the object and an optional
		 * GRAPH block. With theNested true, only the parenthesised path and its quantifier are
		 * written. Inside the path, a scan contributes its predicate, a union joins its sides with
		 * "|", a scope joins its children with "/", and an inner property path recurses as nested.
		 */
		private void renderPropertyPath(final PropertyPathPlanNode theNode, final PlanNode thePath,
				final boolean theNested) {

			// A GRAPH block is only written for a top-level path whose node has a context and a
			// scope other than Default.
			final boolean aGraphClause = !theNested && theNode.getContext() != null
					&& theNode.getScope() != Scope.Default;

			if (!theNested) {
				if (aGraphClause) {
					openBlock(GRAPH + " " + mTermRenderer.render(theNode.getContext()));
				}
				mBuilder.append(indent());
				mBuilder.append(mTermRenderer.render(theNode.getPathStart()))
						.append(" ");
			}

			mBuilder.append("(");
			thePath.accept(new BasePlanNodeVisitor() {
				@Override
				public void visit(final ScanNode theNode) {
					mBuilder.append(mTermRenderer.render(theNode.getPredicate()));
				}

				@Override
				public void visit(final UnionPlanNode theNode) {
					theNode.getLeft().accept(this);
					mBuilder.append(PATH_ALT);
					theNode.getRight().accept(this);
				}

				@Override
				public void visit(final PropertyPathPlanNode theNode) {
					renderPropertyPath(theNode, theNode.getPath(), true);
				}

				@Override
				public void visit(final ScopeNode theNode) {
					boolean seenFirst = false;
					for (PlanNode node : theNode.getAllNodes()) {
						if (seenFirst) {
							mBuilder.append(PATH_SEQ);
						}
						node.accept(this);
						seenFirst = true;
					}
				}

			});
			mBuilder.append(")");

			// A minimum length of 0 gives "*" when the body is the node's own path, and "?" when
			// the body was substituted by the union case. A minimum of 1 gives "+", and any other
			// minimum adds no suffix. For example, predicate p with minimum 1 gives "(p)+".
			if (theNode.getMinLength() == 0) {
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
			theNode.getArg().accept(this);
		}

		@Override
		public void visit(final ServicePlanNode theNode) {
			// Writes "SERVICE", then "SILENT " or a single space, then the service term, and opens
			// a block. Only a query whose body is a plan node can be written as SPARQL. Any other
			// query kind throws after the block has been opened.
			openBlock(SERVICE + " " + (theNode.isSilent() ? "SILENT " : " ")
					+ mTermRenderer.render(theNode.getQuery().serviceTerm()));
			mBuilder.append(indent());

			if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
				((PlanNodeBodyServiceQuery)theNode.getQuery()).body()
						.accept(this);

				closeBlock();
			} else {
				throw new IllegalArgumentException("Service query cannot be represented as SPARQL: " + theNode.getQuery().getClass().getCanonicalName());
			}
		}

		@Override
		public void visit(final DeleteDataPlanNode theNode) {
			// The data to delete is a set of concrete statements, rendered one per line inside the
			// block.
			openBlock(DELETE_DATA);
			render(theNode.getGraph());
			closeBlock();
		}

		@Override
		public void visit(final InsertDataPlanNode theNode) {
			// The inserted statements are written the same way as for DELETE DATA.
			openBlock(INSERT_DATA);
			render(theNode.getGraph());
			closeBlock();
		}

		@Override
		public void visit(final ModifyPlanNode theNode) {

			// The DELETE template uses the last of the dataset's default remove graphs as its
			// GRAPH. Guava's Iterables.getLast throws when that collection is empty. The INSERT
			// template uses the default insert graph, and null writes no GRAPH. The WHERE block is
			// always written, after the templates.
			if (theNode.getDelete() != null) {
				openBlock(DELETE);

				mBuilder.append(indent());
				renderQuadPattern(theNode.getDelete(), Iterables.getLast(theNode.getDataset().getDefaultRemoveGraphs()));
				closeBlock();
			}

			if (theNode.getInsert() != null) {
				openBlock(INSERT);

				mBuilder.append(indent());
				renderQuadPattern(theNode.getInsert(), theNode.getDataset().getDefaultInsertGraph());
				closeBlock();
			}

			openBlock(WHERE);

			theNode.getWhere().accept(this);
			closeBlock();
		}

		@Override
		public void visit(final MovePlanNode theNode) {

			// A null source or destination, or the default graph, is written as DEFAULT. Any other
			// graph is written as "GRAPH g". ADD and COPY use the same rules.
			mBuilder.append("MOVE").append(theNode.isSilent() ? " SILENT " : " ");

			if (theNode.getSourceGraph() == null || Values.isDefaultGraph(theNode.getSourceGraph())) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
			}

			mBuilder.append(" TO ");

			if (theNode.getDestinationGraph() == null || Values.isDefaultGraph(theNode.getDestinationGraph())) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}
			mBuilder.append("\n");
		}

		@Override
		public void visit(final AddPlanNode theNode) {

			mBuilder.append("ADD").append(theNode.isSilent() ? " SILENT " : " ");

			if (theNode.getSourceGraph() == null || Values.isDefaultGraph(theNode.getSourceGraph())) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
			}

			mBuilder.append(" TO ");

			if (theNode.getDestinationGraph() == null || Values.isDefaultGraph(theNode.getDestinationGraph())) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}
			mBuilder.append("\n");
		}

		@Override
		public void visit(final ClearPlanNode theNode) {

			// Checks are made in order: default graph, then the marker for all graphs, then the
			// marker for named graphs. Anything else is written as a specific GRAPH target.
			mBuilder.append("CLEAR ").append(theNode.isSilent() ? "SILENT " : "");

			if (Values.isDefaultGraph(theNode.getSourceGraph())) {
				mBuilder.append("DEFAULT");
			}
			else if (Contexts.isAll(theNode.getSourceGraph())) {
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
		public void visit(final CopyPlanNode theNode) {
			mBuilder.append("COPY").append(theNode.isSilent() ? " SILENT " : " ");

			if (theNode.getSourceGraph() == null || Values.isDefaultGraph(theNode.getSourceGraph())) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
			}

			mBuilder.append(" TO ");

			if (theNode.getDestinationGraph() == null || Values.isDefaultGraph(theNode.getDestinationGraph())) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}
			mBuilder.append("\n");
		}

		@Override
		public void visit(final CreatePlanNode theNode) {
			// The source graph is written first. A destination is only appended when it is
			// non-null and not the default graph.
			mBuilder.append("CREATE").append(theNode.isSilent() ? " SILENT " : " ");

			if (theNode.getSourceGraph() == null || Values.isDefaultGraph(theNode.getSourceGraph())) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
			}

			if (theNode.getDestinationGraph() != null && !Values.isDefaultGraph(theNode.getDestinationGraph())) {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}
			mBuilder.append("\n");
		}

		@Override
		public void visit(final LoadPlanNode theNode) {

			// The source is written as a term. A non-default, non-null destination adds "INTO
			// GRAPH g".
			mBuilder.append("LOAD").append(theNode.isSilent() ? " SILENT " : " ")
					.append(mTermRenderer.render(theNode.getSourceGraph()));

			if (theNode.getDestinationGraph() != null && !Values.isDefaultGraph(theNode.getDestinationGraph())) {
				mBuilder.append("INTO GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}

			mBuilder.append("\n");
		}

		@Override
		public void visit(final UpdateSequencePlanNode theNode) {
			// Each update is rendered by a separate renderUpdate call with its own Renderer. The
			// results are joined with ";\n", the SPARQL separator between update operations.
			mBuilder.append(Streams.stream(theNode.getUpdates()).map(aNode -> renderUpdate(aNode, mPlanVarInfo)).collect(Collectors.joining(";\n")));
			mBuilder.append("\n");
		}

		@Override
		public void visit(final HintNode theNode) {
			theNode.hints().forEach((k,v) -> mBuilder.append("#pragma ").append(k).append(" ").append(v).append("\n"));
			theNode.getArg().accept(this);
		}

		@Override
		public void visit(final MaterialisationPlanNode theNode) {
			// This node type has no SPARQL form, so rendering stops with an exception. The same
			// holds for the next two visitors.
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
			// The SERVICE block is written first, followed by the pattern it is joined with.
			theNode.getServiceNode().accept(this);
			theNode.getArg().accept(this);
		}

		/**
		 * Writes one statement per line, with a newline before every statement except the first. A
		 * statement outside the default graph is wrapped as "GRAPH c { s p o } ", and every
		 * statement ends with " .".
		 */
		private void render(final Set<Statement> theGraph) {
			int i = 0;
			for (final Statement aStmt : theGraph) {
				if (i++ > 0) {
					mBuilder.append("\n");
				}

				mBuilder.append(indent());
				final boolean aWriteGraph = !Values.isDefaultGraph(aStmt.context());

				if (aWriteGraph) {
					mBuilder.append(GRAPH).append(" ").append(mTermRenderer.render(aStmt.context())).append(" { ");
				}

				mBuilder.append(mTermRenderer.render(aStmt.subject())).append(" ")
						.append(mTermRenderer.render(aStmt.predicate())).append(" ")
						.append(mTermRenderer.render(aStmt.object()));

				if (aWriteGraph) {
					mBuilder.append(" } ");
				}
				mBuilder.append(" .");
			}
		}

		/**
		 * A binary join writes its left side first, then its right side. An outer join puts the
		 * right side in an OPTIONAL block. A join constraint becomes a FILTER placed after the
		 * right side, inside the OPTIONAL block when the join is outer. The FILTER uses the indent
		 * captured before the block was opened.
		 */
		private void renderJoin(final PlanNode theNode) {

			if (theNode instanceof JoinPlanNode) {
				final JoinPlanNode aNode = (JoinPlanNode) theNode;

				aNode.getLeft().accept(this);

				final String aIndent = indent();

				if (aNode.isOuter()) {
					openBlock(OPTIONAL);
				}
				aNode.getRight().accept(this);

				if (aNode.getConstraint() != null) {
					mBuilder.append("\n").append(aIndent).append(FILTER).append("(")
							.append(SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, aNode.getConstraint())).append(")");
				}

				if (aNode.isOuter()) {
					closeBlock();
				}
			}
			else if (theNode instanceof NaryJoinPlanNode) {
				final NaryJoinPlanNode aNaryNode = (NaryJoinPlanNode) theNode;
				final Collection<? extends PlanNode> aChildNodes = aNaryNode.getChildNodes();
				final Iterator<? extends PlanNode> aIter = aChildNodes.iterator();
				int i = 0;
				while (aIter.hasNext()) {
					final PlanNode aNode = aIter.next();
					aNode.accept(this);
					// N-ary children are separated by ".\n", except after the last child and after
					// singleton or empty children. For three scans this gives "a .\n", then "b
					// .\n", then "c . " with no trailing separator.
					if (i != aChildNodes.size() - 1 && !(aNode instanceof SingletonNode)
							&& !(aNode instanceof EmptyNode)) {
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
	 * Expression visitor that builds one string per expression in its own buffer. Variables found
	 * in mInlineBindings are replaced by their bound expressions. Function names are shortened to
	 * a local name only when mRegistry confirms that the local name maps back to the same full
	 * name.
	 */
	public static final class SPARQLExpressionRenderer implements ExpressionVisitor {
		private static final String IF = "IF";
		private static final String IN = "IN";
		private static final String EXISTS = "EXISTS";
		private static final String COALESCE = "COALESCE";

		private final StringBuilder mBuilder;
		private final PlanVarInfo mPlanVarInfo;
		private final QueryTermRenderer mTermRenderer;
		/**
		 * Bound expressions to write in place of their variables. An empty map writes every
		 * variable as a plain name.
		 */
		private final Map<Integer, Expression> mInlineBindings;
		private final FunctionRegistry mRegistry;

		SPARQLExpressionRenderer(final StringBuilder theBuilder, final PlanVarInfo thePlanVarInfo,
				final Map<Integer, Expression> theBindings, final FunctionRegistry theRegistry) {
			mBuilder = theBuilder;
			mPlanVarInfo = thePlanVarInfo;
			mTermRenderer = new QueryTermRenderer(thePlanVarInfo);
			mInlineBindings = theBindings;
			mRegistry = theRegistry;
		}

		/**
		 * The public overloads start with no inline bindings. Those without a registry argument
		 * use FunctionRegistry.Instance.
		 */
		public static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression) {
			return toSPARQLString(theInfo, theExpression, ImmutableMap.<Integer, Expression>of());
		}

		public static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression,
				final FunctionRegistry theRegistry) {
			return toSPARQLString(theInfo, theExpression, ImmutableMap.<Integer, Expression>of(), theRegistry);
		}

		private static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression,
				final Map<Integer, Expression> theBindings) {
			return toSPARQLString(theInfo, theExpression, theBindings, FunctionRegistry.Instance);
		}

		private static String toSPARQLString(final PlanVarInfo theInfo, final Expression theExpression,
				final Map<Integer, Expression> theBindings, final FunctionRegistry theRegistry) {
			// A wildcard expression is written with its own toString, without visiting it.
			if (Expressions.isWildcard(theExpression)) {
				return theExpression.toString();
			}

			StringBuilder aBuilder = new StringBuilder();
			theExpression.accept(new SPARQLExpressionRenderer(aBuilder, theInfo, theBindings, theRegistry));

			return aBuilder.toString();
		}

		/**
		 * Return a function which can render the given expressions as SPARQL string
		 *
		 * @param theInfo
		 */
		public static Function<Expression, String> render(final PlanVarInfo theInfo) {
			// Binds the variable info into a reusable function, with no inline bindings and the
			// default registry.
			return theExpression -> SPARQLExpressionRenderer.toSPARQLString(theInfo, theExpression);
		}

		@Override
		public void visit(final Aggregate theAggregate) {
			mBuilder.append(Aggregates.toSPARQLString(mPlanVarInfo, theAggregate));
		}

		@Override
		public void visit(final Variable theExpr) {
			final int aVar = theExpr.getName();
			// The bound expression is visited with this same renderer, so variables inside it are
			// inlined too. For example, with c bound to an aggregate, "c > 1" is written as the
			// aggregate text followed by " > 1".
			if (mInlineBindings.containsKey(aVar)) {
				final Expression aExpr = mInlineBindings.get(aVar);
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
		public void visit(final GetStatement theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(final Id theExpr) {
			mBuilder.append("id(");
			theExpr.getArg().accept(this);
			mBuilder.append(")");
		}

		@Override
		public void visit(final Not theExpr) {
			mBuilder.append("!(");
			theExpr.getArg().accept(this);
			mBuilder.append(")");
		}

		@Override
		public void visit(final SameTerm theExpr) {
			// Only the first two arguments are written, separated by a comma.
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
			// Parentheses around each conjunction and disjunction keep nesting explicit. For
			// example, Or(And(a, b), c) gives "((a && b) || c)".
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
			// Comparisons are written without parentheses. The operator text comes from
			// Compare.toOpString.
			theExpr.getFirstArg().accept(this);
			mBuilder.append(" ").append(Compare.toOpString(theExpr.getOp())).append(" ");
			theExpr.getSecondArg().accept(this);
		}

		@Override
		public void visit(final If theExpr) {
			// Each IF argument is rendered by a fresh renderer with no inline bindings and the
			// default registry, and the arguments are joined by ", ". COALESCE and the IN list
			// below are rendered the same way.
			mBuilder.append(Stream.of(theExpr.getFirstArg(), theExpr.getSecondArg(),
					theExpr.getThirdArg())
					.map(theArg -> toSPARQLString(mPlanVarInfo, theArg))
					.collect(Collectors.joining(", ", IF + "(", ")")));
		}

		@Override
		public void visit(final Coalesce theExpr) {
			mBuilder.append(theExpr.getArgs().stream()
					.map(theArg -> toSPARQLString(mPlanVarInfo, theArg))
					.collect(Collectors.joining(", ", COALESCE + "(", ")")));
		}

		@Override
		public void visit(final Exists theExists) {
			// The pattern is rendered without an added projection and then trimmed. Multi-line
			// output goes on its own lines between the braces, while single-line output sits
			// between "{ " and " }".
			String aNode = renderSelect(theExists.getNode(), mPlanVarInfo, false).trim();
			boolean isMultiLine = aNode.contains("\n");
			mBuilder.append(EXISTS).append(" { ").append(isMultiLine ? "\n" : "");
			mBuilder.append(aNode).append(isMultiLine ? "\n" : " ").append("}");
		}

		@Override
		public void visit(final In theExpr) {
			// The tested expression uses this renderer with its inline bindings, and only the IN
			// list is rendered fresh.
			theExpr.getExpr().accept(this);

			mBuilder.append(" ").append(theExpr.getExprList().stream().map(theArg -> toSPARQLString(mPlanVarInfo, theArg)).collect(Collectors.joining(", ", IN + "(", ")")));
		}

		@Override
		public void visit(final Root theExpr) {
			// The root wrapper adds no text, and only its argument is written.
			theExpr.getArg().accept(this);
		}

		@Override
		public void visit(final CastFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(final DateTimeFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(final HashFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(final MathFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(final RDFTermFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(final StringFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(final UserDefinedFunction theExpr) {
			render(theExpr);
		}

		/**
		 * A MathFunction whose operator is +, *, / or - is written in infix form with every
		 * argument. For example, + with a, b and c gives "(a + b + c)". IRIFunction and all other
		 * functions are handled by the next two branches.
		 */
		private void render(final com.selrobex.drasator.plan.filter.functions.Function theExpr) {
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
				// Each argument is rendered by a fresh renderer that keeps the inline bindings but
				// uses the default registry.
				mBuilder
						.append("(")
						.append(theExpr
								.getArgs()
								.stream()
								.map(
										theArg -> toSPARQLString(mPlanVarInfo, theArg, mInlineBindings))
								.collect(
										Collectors.joining(" " + ((MathFunction) theExpr).getOpString() + " ")))
						.append(")");
			}
			else if (theExpr instanceof IRIFunction) {
				// only the second argument of the IRI function is rendered
				mBuilder.append("IRI(");
				theExpr.getArgs().get(1).accept(this);
				mBuilder.append(")");
			}
			else {
				String aName = theExpr.getName();
				// A name containing ':' is treated as an IRI. Its local name is used only if it is
				// non-empty and the registry's definition for it has exactly this full name.
				// Otherwise the whole name is written in angle brackets.
				if (aName.indexOf(':') >= 0) {
					final String aLocalName = Values.iri(aName).localName();
					final FunctionDefinition aDefn = mRegistry.get(aLocalName);
					if (aLocalName.length() > 0 && aDefn != null && aName.equals(aDefn.getName())) {
						aName = aLocalName;
					}
					else {
						aName = "<" + aName.toString() + ">";
					}
				}

				mBuilder.append(aName);
				// Arguments are written comma-separated inside parentheses after the name, each
				// keeping the inline bindings. No arguments give "()".
				mBuilder.append(theExpr
						.getArgs()
						.stream()
						.map(
								theArg -> {
									return toSPARQLString(mPlanVarInfo, theArg, mInlineBindings);
								})
						.collect(Collectors.joining(", ", "(", ")")));
			}
		}
	}
}
