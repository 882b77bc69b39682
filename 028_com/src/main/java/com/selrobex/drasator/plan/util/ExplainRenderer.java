/*
 * Renders query and update plan trees as indented text for explain output. The class is a plan
 * visitor: render or renderNode resets the output buffer and the term renderer, then each visit
 * method appends its node's line and descends into children through binaryVisit, unaryVisit or
 * renderChildren. Indentation is shared state (mIndent, mIsTail and mIsTailStack) that
 * incrementIndent and decrementIndent must change in matched pairs around each child, drawing "+─
 * " before a child with later siblings and "`─ " before the last one. Plans nested inside
 * expressions are drawn by a fresh renderer made in renderer(), and verbose mode adds a header and
 * extra detail.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Streams;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.AllNodesPlanNode;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNode;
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
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.NestedLoopJoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.index.ScanComparator;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class ExplainRenderer implements PlanNodeVisitor {

	/**
	 * Platform line separator that ends most node lines; some update and VALUES output writes "\n"
	 * directly instead.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");
	/**
	 * Utility maps to map the operator types to a nicer string
	 */
	private static final Map<ReasoningOperatorType, String> REASONING_OPS = ImmutableMap.<ReasoningOperatorType, String>builder()
			                                                                                      .put(ReasoningOperatorType.Hybrid_Type_Direct, "DirectType")
			                                                                                      .put(ReasoningOperatorType.Hybrid_Type, "Type")
			                                                                                      .put(ReasoningOperatorType.Hybrid_Property, "Property")
			                                                                                      .put(ReasoningOperatorType.TBox, "Schema")
			                                                                                      .put(ReasoningOperatorType.TOP, "Top")
			                                                                                      .put(ReasoningOperatorType.Canonicalize, "Canonicalize")
			                                                                                      .put(ReasoningOperatorType.SameAs, "SameAs")
			                                                                                      .put(ReasoningOperatorType.Expand, "SameAsExpand")
			                                                                                      .put(ReasoningOperatorType.Pellet, "DL")
			                                                                                      .build();

	/**
	 * The string builder we use to build our string
	 */
	private StringBuilder mBuilder;

	/**
	 * The variable information for how to print variables
	 */
	private PlanVarInfo mInfo;

	/**
	 * Turns variable ids, query terms, values and graphs into text. It is rebuilt from the current
	 * variable info on every render or renderNode call, and it only receives a prefix map when at
	 * least one namespace was printed.
	 */
	private QueryTermRenderer mTermRenderer;

	/**
	 * Namespaces
	 */
	private Iterable<Namespace> mNamespaces = Namespaces.DEFAULT;

	/** indent used to print indentation */
	private final StringBuilder mIndent = new StringBuilder();

	/** stack from which isTail is determined */
	private final LinkedList<Boolean> mIsTailStack = Lists.newLinkedList();

	/**
	 * Whether the innermost indent level belongs to a last child. incrementIndent saves it on
	 * mIsTailStack and decrementIndent restores it.
	 */
	private boolean mIsTail = true;
	
	/**
	 * boolean indicating whether we are rendering a compact or verbose plan.
	 */
	private boolean mIsVerbose = false;

	/**
	 * The verbose flag adds the "QueryPlan" header, the scope of scan contexts, the sort key of
	 * Bind nodes, and verbose explain text for service queries.
	 */
	public ExplainRenderer(boolean theIsVerbose) {
		mIsVerbose = theIsVerbose;
	}

	public ExplainRenderer() {
		this(false);
	}

	/**
	 * Reports the size of the most recent output, so render or renderNode must have run first,
	 * because mBuilder is only created there.
	 */
	public int length() {
		return mBuilder.length();
	}

	/**
	 * Takes effect on the next render call, where these namespaces are printed as prefix lines and
	 * handed to the term renderer.
	 */
	public void setNamespaces(Iterable<Namespace> theNamespaces) {
		mNamespaces = theNamespaces;
	}

	/**
	 * Appends to the existing indent rather than replacing it. At the top level the tail stack is
	 * empty, so the first incrementIndent adds its connector after this prefix instead of
	 * overwriting its last three characters.
	 */
	public void setIndent(String indent) {
		mIndent.append(indent);
	}
	
	public void setVerbose(boolean theIsVerbose) {
		mIsVerbose = theIsVerbose;
	}

	/**
	 * The output buffer, variable info and term renderer are replaced on each call, but the indent
	 * state is not reset. It returns to its starting value only because every increment below is
	 * paired with a decrement.
	 */
	public String render(Plan thePlan) {
		mInfo = thePlan.getVarInfo();
		mTermRenderer = new QueryTermRenderer(mInfo);
		mBuilder = new StringBuilder();
		// The term renderer must already exist here, because renderNamespaces passes the prefix
		// map to it.
		renderHeader();
		renderNamespaces();
		renderDataset(thePlan.getQueryDataset());
		thePlan.getNode().accept(this);

		return mBuilder.toString();
	}
	
	/**
	 * Renders a single subtree without header, prefixes or dataset lines. The fresh term renderer
	 * therefore has no prefix map.
	 */
	public String renderNode(PlanNode theNode, PlanVarInfo theInfo) {
		mInfo = theInfo;
		mTermRenderer = new QueryTermRenderer(mInfo);
		mBuilder = new StringBuilder();
		theNode.accept(this);
		return mBuilder.toString();
	}

	private void renderHeader() {
		if (mIsVerbose) {
			mBuilder.append("QueryPlan")
			        .append('\n');
		}
	}

	private void renderNamespaces() {
		// The map is keyed by IRI so the term renderer can swap a full IRI for its prefix.
		Map<String, String> mPrefixes = Maps.newHashMap();
		for (Namespace aNamespace : mNamespaces) {
			mPrefixes.put(aNamespace.iri(), aNamespace.prefix());
			mBuilder.append("prefix ")
			        .append(aNamespace.prefix())
			        .append(": <")
			        .append(aNamespace.iri())
			        .append(">\n");
		}
		// A blank line separates the prefixes from the plan only when at least one prefix was
		// written.
		if (!mPrefixes.isEmpty()) {
			mBuilder.append("\n");
			mTermRenderer.setNamespaces(mPrefixes);
		}
	}

	private void renderDataset(QueryDataset theQueryDataset) {
		// Dataset lines appear only when the dataset differs from QueryDataset.DEFAULT, so
		// ordinary queries print no From lines.
		if (!QueryDataset.equal(QueryDataset.DEFAULT, theQueryDataset)) {
			renderDatasetGraphs("From", theQueryDataset.getDefaultGraphs());
			renderDatasetGraphs("From named", theQueryDataset.getNamedGraphs());
		}
	}

	/**
	 * Renders the dataset in the given query.
	 */
	private void renderDataset(UpdateQueryDataset theQueryDataset) {

		// Insert and remove graphs are printed only when they differ from the defaults: the insert
		// graph is not Contexts.DEFAULT, or the remove graphs are not exactly the single
		// named-graph context. The second test is Set equality, so it matches only when
		// getDefaultRemoveGraphs returns a Set.
		if (!Contexts.DEFAULT.equals(theQueryDataset.getDefaultInsertGraph())
			|| !Collections.singleton(Contexts.NAMED).equals(theQueryDataset.getDefaultRemoveGraphs())) {
			renderDatasetGraph("Insert into", theQueryDataset.getDefaultInsertGraph());
			renderDatasetGraphs("Remove from", theQueryDataset.getDefaultRemoveGraphs());
		}

		// The update dataset is also a query dataset, so its From and From named graphs are
		// handled by the same path as for queries.
		renderDataset((QueryDataset) theQueryDataset);
	}

	private void renderDatasetGraphs(String theKeyword, Collection<Resource> theGraphs) {
		for (Resource aGraph : theGraphs) {
			renderDatasetGraph(theKeyword, aGraph);
		}
	}

	private void renderDatasetGraph(String theKeyword, Resource theGraph) {
		// A null graph writes nothing, which lets callers pass an unset insert graph without
		// checking.
		if (theGraph != null) {
			mBuilder.append(theKeyword)
			        .append(" ")
			        .append(toGraphString(theGraph))
			        .append("\n");
		}
	}

	/**
	 * Render a plan directly from a PlanNode
	 */
	public String render(PlanNode thePlan, PlanVarInfo theInfo) {
		// Wrapping the node with QueryDataset.DEFAULT ensures that no dataset lines are printed.
		return render(Plan.create(thePlan, QueryDataset.DEFAULT, theInfo));
	}

	/**
	 * Get the current indent used for children
	 */
	private String indent() {
		return mIndent.toString();
	}

	/**
	 * Get the indent with all non-word characters replaced by spaces.
	 */
	private String plainIndent() {
		return mIndent.toString()
				      .replaceAll("\\W", " ");
	}

	/**
	 * Fallback line for nodes without a custom format: the current indent, the node's own
	 * toString, and the cardinality when it is known.
	 */
	private void defaultExplainRender(PlanNode theNode) {
		mBuilder.append(indent())
		        .append(theNode.toString())
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
	}

	/**
	 * Render a cardinality in square brackets if its known. Otherwise just return an empty string.
	 */
	public static String toCardinalityString(PlanNode theNode) {
		// Returns an empty string when the cardinality is missing or unknown, so callers can
		// append the result unconditionally.
		if (theNode.getCardinality() == null || !theNode.getCardinality().isKnown()) {
			return "";
		}

		double aCard = theNode.getCardinality().value();
		// The estimate is truncated to a long before formatting. For example, 1234.7 becomes 1234,
		// which Numbers.readable formats inside " [#...]".
		String aCardStr = !theNode.getCardinality().isKnown() ? "?" : Numbers.readable((long) aCard);

		return String.format(" [#%s]", aCardStr);
	}

	/**
	 * Register visit with indents for binary nodes
	 */
	private void binaryVisit(BinaryPlanNode theNode) {
		// The left child gets a "+─ " connector and the right child gets "`─ ", so the right child
		// is always drawn as the last branch.
		incrementIndent(false);
		theNode.getLeft()
		       .accept(this);
		decrementIndent();
		incrementIndent(true);
		theNode.getRight()
		       .accept(this);
		decrementIndent();
	}

	/**
	 * Register visit with indents for unary nodes
	 */
	private void unaryVisit(UnaryPlanNode theNode) {
		// The indent level is pushed and popped even when the argument is null, which keeps the
		// tail stack balanced.
		incrementIndent(true);
		if (theNode.getArg() != null) {
			theNode.getArg()
		           .accept(this);
		}
		decrementIndent();
	}

	/**
	 * Handle visit with indents for n-ary nodes
	 */
	private void naryVisit(NaryPlanNode theNode) {
		renderChildren(theNode.getChildNodes());
	}

	private void renderChildren(Collection<? extends PlanNode> theNodes) {
	    // Children start at a non-tail level. Just before the last child, the level is swapped for
	    // a tail level so that only the last child gets "`─ ". With a single child, that swap
	    // happens before it is drawn.
	    incrementIndent(false);
	    int aSize = theNodes.size();
	    int i = 0;
		
	    for (PlanNode aChild : theNodes) {
	    	if (++i >= aSize) {
	    		decrementIndent();
	    		incrementIndent(true);
	    	}
	        aChild.accept(this);
	    }
	    
	    decrementIndent();
    }

	@Override
	public void visit(final GroupPlanNode theNode) {
		mBuilder.append(indent())
		        .append("Group(");
		// The output looks like "Group(by=[?a, ?b] aggregates=[(... AS ?c)])". The separating
		// space is added only when both parts are present, and with neither part the line is
		// "Group()".
		if (!theNode.getGroupVars()
		            .isEmpty()) {
			mBuilder.append("by=[");
			appendVars(theNode.getGroupVars());
			mBuilder.append("]");
		}
		if (!theNode.getAggregates()
		            .isEmpty()) {
			if (!theNode.getGroupVars()
			            .isEmpty()) {
				mBuilder.append(" ");
			}
			mBuilder.append("aggregates=[");
			appendBindings(theNode.getAggregates());
			mBuilder.append("]");
		}
		mBuilder.append(")")
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
		unaryVisit(theNode);
	}

	@Override
	public void visit(final ScanNode theNode) {
		mBuilder.append(indent())
				.append(toExplainString(theNode))
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
	}
	
	/**
	 * Used for every binary join kind: first one line made from the join type, key and constraint,
	 * then the left and right inputs as branches.
	 */
	public void visitJoin(JoinPlanNode theNode) {
		mBuilder.append(indent())
				.append(toExplainString(theNode))
				.append(toCardinalityString(theNode))
				.append(NEWLINE);
		binaryVisit(theNode);	
	}
	
	public void visit(NestedLoopJoinPlanNode theNode) {
		visitJoin(theNode);
	}
	
	public void visit(BindJoinPlanNode theNode) {
		visitJoin(theNode);
	}
	
	public void visit(MergeJoinPlanNode theNode) {
		visitJoin(theNode);
		
	}
	
	@Override
	public void visit(final UnionPlanNode theNode) {
		mBuilder.append(indent())
		        .append("Union")
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
		binaryVisit(theNode);
	}

	@Override
	public void visit(final MinusPlanNode theNode) {
		mBuilder.append(indent());
		
		mBuilder
		        .append("Minus")
				.append(theNode.getEvaluation() == null ? "" : "(" + theNode.getEvaluation() + ")")
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
		
		binaryVisit(theNode);
	}

	@Override
	public void visit(final SortPlanNode theNode) {
		mBuilder.append(indent());
		// Only the single sort key is shown, even if the sort type carries more.
		mBuilder.append("Sort(")
				.append(toVarString(theNode.getSortType()
						.getSingleSortKey()))
				.append(")")
				.append(toCardinalityString(theNode))
				.append(NEWLINE);
		unaryVisit(theNode);
	}

	@Override
	public void visit(final FilterPlanNode theNode) {
		// The constraint is rendered as SPARQL text, and plans nested in it (for example inside
		// EXISTS) are drawn by renderer(). A null constraint yields "Filter()".
		mBuilder.append(indent())
		        .append("Filter("
		                + (theNode.getConstraint() != null
		                   ? SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theNode.getConstraint(),
		                                    renderer())
		                   : "")
		                + ")")
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
		unaryVisit(theNode);
	}

	@Override
	public void visit(final ServicePlanNode theNode) {
		// Sets the namespaces on the service query itself so that its explain text uses the same
		// prefixes as this plan.
		theNode.getQuery()
		       .setNamespaces(mNamespaces);
	    String aExplain = mIsVerbose ? theNode.getQuery().explainVerbose(mInfo) : theNode.getQuery().explain(mInfo);
		// Splitting on an optional carriage return followed by a newline handles both line ending
		// styles.
		String[] lines = aExplain.split("\r?\n");
		if (lines.length >= 2) {
			mBuilder.append(indent())
			        .append(lines[0])
			        .append(NEWLINE);
			incrementIndent(false);
			for (int i = 1; i < lines.length - 1; i++) {
				mBuilder.append(indent())
				        .append(lines[i])
				        .append(NEWLINE);
			}
			decrementIndent();
			mBuilder.append(indent())
			        .append(lines[lines.length - 1])
			        .append(NEWLINE);
		}
		else {
			mBuilder.append(indent())
			        .append(aExplain)
			        .append(toCardinalityString(theNode))
			        .append(NEWLINE);
		}
	}

	@Override
	public void visit(final SingletonNode theNode) {
		defaultExplainRender(theNode);
	}

	@Override
	public void visit(final EmptyNode theNode) {
		defaultExplainRender(theNode);
	}

	@Override
	public void visit(final OrderPlanNode theNode) {
		mBuilder.append(indent())
				.append(toExplainString(theNode))
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
		unaryVisit(theNode);
	}

	@Override
	public void visit(final ReasoningPlanNode theNode) {
		// The operator type is looked up in REASONING_OPS. A type missing from that map is
		// appended by StringBuilder as "null".
		mBuilder.append(indent())
		        .append(REASONING_OPS.get(theNode.getReasoningOpType()))
		        .append("(")
		        .append(toVarString(theNode.getTerms()))
		        .append(")")
		        .append(NEWLINE);

		if (theNode.getReasoningOpType() == ReasoningOperatorType.Pellet) {
			// Continuation lines of the multi-line node text get the current indent. Numeric
			// variable references "?<id>" are replaced by names for every id from getMaxVarId
			// down to 0.
			String aQuery = theNode.toString()
			                       .replace("\n", "\n" + indent());
			// Ids are replaced from highest to lowest so that a longer reference is renamed before
			// its prefix. For example, "?12" is handled before "?1", which would otherwise rewrite
			// it as the name of variable 1 followed by "2".
			for (int i = mInfo.getMaxVarId(); i >= 0; i--) {
				aQuery = aQuery.replace("?" + i, "?" + mInfo.getName(i));
			}
			mBuilder.append(indent())
			        .append(aQuery)
			        .append(NEWLINE);
		}

		// A Singleton argument is left out of the tree. getArg is dereferenced here, so this node
		// requires a non-null argument.
		if (theNode.getArg().getType() != PlanNodeType.Singleton) {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(final MaterialisationPlanNode theNode) {
		defaultExplainRender(theNode);
		unaryVisit(theNode);
	}

	@Override
	public void visit(ReusePlanNode theNode) {
		defaultExplainRender(theNode);
	}

	@Override
	public void visit(BGPIndexPlanNode theNode) {
		defaultExplainRender(theNode);
	}

	@Override
	public void visit(BindPlanNode theNode) {
		// The bindings follow "Bind" with no separator, giving for example "Bind(?x + 1 AS ?y)".
		mBuilder.append(indent())
		        .append("Bind");
		appendBindings(theNode.getBindings());

		// The sort key is shown only in verbose mode and only for a simple sort on one key.
		if (mIsVerbose && theNode.getSortType().isSimpleSorted()) {
			mBuilder.append(" sortedBy=")
			        .append(toVarString(theNode.getSortType()
					        .getSingleSortKey()));
		}
		
		mBuilder.append(toCardinalityString(theNode))
		        .append(NEWLINE);

		// A Singleton input adds nothing to the tree, so it is not drawn.
		if (!(theNode.getArg() instanceof SingletonNode)) {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(final PropertyFunctionPlanNode theNode) {
		mBuilder.append(indent())
		        .append(PropertyFunctions.explain(theNode, mTermRenderer))
		        .append(NEWLINE);
		// The argument is drawn only when it is non-null and not an EmptyNode.
		if (theNode.getArg() != null && !(theNode.getArg() instanceof EmptyNode)) {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(ScopeNode theNode) {
		mBuilder.append(indent())
		        .append("{")
		        .append(NEWLINE);
		// All scans and joined nodes are drawn under one tail level between the braces. Scans come
		// first, in ScanComparator order, and joined nodes follow in their own order.
		incrementIndent(true);
		Streams.stream(theNode.getScans())
		       .sorted(ScanComparator.instance())
		       .forEach(this::visit);
		for (PlanNode aNode : theNode.getJoined()) {
			aNode.accept(this);
		}
		decrementIndent();
		mBuilder.append(indent())
		        .append("}")
		        .append(NEWLINE);
	}

	@Override
    public void visit(PathPlanNode theNode) {
		mBuilder.append(indent());

		// The name is built from flags, for example "ShortestCyclicPaths(?s -> ?o)" or
		// "AllPaths(...)".
		mBuilder.append(theNode.isShortest() ? "Shortest" : "All");
		mBuilder.append(theNode.isCyclic() ? "Cyclic" : "");
		mBuilder.append("Paths(");

		renderPathTerminal(theNode.getPathStart());

		mBuilder.append(" -> ");
		
		renderPathTerminal(theNode.getPathEnd());
		
		mBuilder.append(")")
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
		
		// There are at most three children: the start pattern, the path subplan, and the end
		// pattern. Only the path is always present, and the patterns are added only for pattern
		// terminals.
		List<PlanNode> aChildren = Lists.newArrayListWithExpectedSize(3);
		
		if (theNode.getPathStart() instanceof PatternPathTerminal) {
			aChildren.add(((PatternPathTerminal) theNode.getPathStart()).getPattern());
		}
		aChildren.add(theNode.getPath());
		if (theNode.getPathEnd() instanceof PatternPathTerminal) {
			aChildren.add(((PatternPathTerminal) theNode.getPathEnd()).getPattern());
		}
		
		renderChildren(aChildren);
    }

	/**
	 * Writes one endpoint of a path node: a variable terminal writes the variable, a constant
	 * terminal writes "(?v = constant)", and a pattern terminal writes only its variable, since
	 * its pattern is drawn as a child.
	 */
	private void renderPathTerminal(PathTerminal theTerminal) {
		theTerminal.accept(new PathTerminalVisitor<Void>() {
			@Override
			public Void visit(VariablePathTerminal theTerminal) {
				mBuilder.append(toVarString(theTerminal.getVariable()));
				return null;
			}

			@Override
			public Void visit(ConstantPathTerminal theTerminal) {
				mBuilder.append("(")
						.append(toVarString(theTerminal.getVariable()))
						.append(" = ")
						.append(toVarString(theTerminal.getConstant()))
						.append(")");
				
				return null;
			}

			@Override
			public Void visit(PatternPathTerminal theTerminal) {
				mBuilder.append(toVarString(theTerminal.getVariable()));
				return null;
			}
		});
		
	}
	
	@Override
    public void visit(PropertyPathPlanNode theNode) {
		mBuilder.append(indent());
		mBuilder.append("PropertyPath(")
		        .append(toVarString(theNode.getPathStart()))
		        .append(" -> ")
		        .append(toVarString(theNode.getPathEnd()))
		        .append(theNode.getContext() != null && theNode.getScope() != QueryDataset.Scope.Default ?
		                " in " + toVarString(theNode.getContext()) : "")
		        .append(", minLength=")
		        .append(theNode.getMinLength())
				.append(theNode.getMaxLength() >= 0 ? ", maxLength=" + theNode.getMaxLength() : "")
				.append(theNode.getSortType()
						.isSorted() ? ", sortedBy=" + toVarString(getSortVariable(theNode)) : "")
				.append(theNode.getEvaluationInfo()
						.isReversed() ? ", reversed" : "")
		        .append(")")
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
		incrementIndent(true);
		theNode.getPath()
		       .accept(this);
		decrementIndent();
    }

	/**
	 * Finds which endpoint the single sort key refers to by comparing the key with each endpoint's
	 * variable id. It returns null when neither endpoint matches.
	 */
	private QueryTerm getSortVariable(PropertyPathPlanNode theNode) {
		int aSortKey = theNode.getSortType()
				.getSingleSortKey();
		if (aSortKey == theNode.getPathStart().getName()) {
			return theNode.getPathStart();
		}
		else if (aSortKey == theNode.getPathEnd().getName()) {
			return theNode.getPathEnd();
		}
		else {
			return null;
		}
	}
	
	private String toExplainString(ScanNode theNode) {
		// The output looks like "Scan[order](s, p, o)". Any field not covered by the scan's index
		// order is drawn as "_".
		StringBuilder aBuilder = new StringBuilder("Scan");
		aBuilder
		        .append("[").append(theNode.getOrder()).append("]")
		        .append("(")
		        .append(toVarString(theNode.getSubject(), IndexOrder.Field.S, theNode.getOrder()));
		aBuilder.append(", ")
			    .append(toVarString(theNode.getPredicate(), IndexOrder.Field.P, theNode.getOrder()));
		aBuilder.append(", ")
			    .append(toVarString(theNode.getObject(), IndexOrder.Field.O, theNode.getOrder()))
			    .append(")");
		
		// The context block is printed when a context exists and either verbose mode is on or the
		// scope is not Default. Verbose mode also adds the scope inside the braces.
		if (theNode.getContext() != null && (mIsVerbose || theNode.getScope() != QueryDataset.Scope.Default)) {
			aBuilder.append("{")
					.append(toVarString(theNode.getContext(), IndexOrder.Field.C, theNode.getOrder()))
					.append(mIsVerbose ? ", " + theNode.getScope() : "")
					.append("}");
		}

		return aBuilder.toString();
	}

	private String toVarString(QueryTerm theVar, IndexOrder.Field theField, IndexOrder theOrder) {
		// A negative search result means the field is not part of this index order, so the
		// position is shown as the placeholder "_".
		if (ArrayUtil.sequentialSearch(theOrder.getFields(), theField) < 0) {
			return "_";
		}
		
		return toVarString(theVar);
	}

	
	private String toVarString(QueryTerm theVar) {
		return mTermRenderer.render(theVar);
	}

	private String toVarString(int theVar) {
		return mTermRenderer.render(theVar);
	}

	private String toGraphString(Resource theGraph) {
		return mTermRenderer.renderContext(theGraph);
	}

	/**
	 * The output looks like "<joinType>Join", then "Outer" for outer joins, then the join key in
	 * parentheses, with "_" when the key is -1, and finally the constraint in its own parentheses
	 * when one is set.
	 */
	private String toExplainString(JoinPlanNode theNode) {
		StringBuilder aBuilder = new StringBuilder();
		aBuilder
		        .append(theNode.getJoinType())
		        .append("Join");
		if (theNode.isOuter()) {
			aBuilder.append("Outer");
		}
		aBuilder.append("(")
		        .append(theNode.getJoinKey() == -1 ? "_" : toVarString(theNode.getJoinKey()))
		        .append(")");
		if (theNode.getConstraint() != null) {
			aBuilder.append("(");
			aBuilder.append(SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theNode.getConstraint(), renderer()));
			aBuilder.append(")");
		}
		return aBuilder.toString();
	}
	
	private String toExplainString(OrderPlanNode theNode) {
		StringBuilder aBuilder = new StringBuilder("OrderBy(");
		aBuilder
				.append(theNode.getOrder()
						.stream()
						.map(this::toExplainString)
						.collect(Collectors.joining(", ")));

		// When the order node is also a Slice, the offset is always added and the limit only when
		// one exists, for example "OrderBy(ASC(?x), offset=0, limit=10)".
		if (theNode instanceof Slice) {
			Slice aSlice = (Slice) theNode;
			aBuilder.append(", offset=" + aSlice.getOffset() + 
							(aSlice.hasLimit() ? ", limit=" + aSlice.getLimit() : ""));
		}
		aBuilder.append(")");
		
		return aBuilder.toString();
	}
	
    private String toVarString(Collection<QueryTerm> theVars) {
	    return mTermRenderer.render(theVars);
    }

    /**
     * Each map entry becomes "(expr AS ?var)". Entries are joined by one space in the map's
     * iteration order.
     */
    private void appendBindings(Map<Integer, ? extends Expression> theMap) {
	    mBuilder.append(theMap.entrySet()
	                          .stream()
	                          .map(Functional.mapEntryBiFunction(this::renderBinding))
	                          .collect(Collectors.joining(" ")));
    }

	/**
	 * aKey holds the rendered expression and aValue the target variable. Aggregates use their own
	 * explain format, and every other expression is rendered as SPARQL.
	 */
	private String renderBinding(int var, Expression expr) {
		String aKey = expr instanceof Aggregate
						? Aggregates.toExplainString(mInfo, (Aggregate) expr)
						: SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, expr, renderer());
		String aValue = toVarString(var);

		return String.format("(%s AS %s)", aKey, aValue);
	}

    private void appendVars(Iterable<Integer> theVars) {
	    // Variable ids are rendered through the term renderer and separated by ", ", written
	    // straight into the output buffer.
	    Joiner.on(", ").appendTo(mBuilder, Iterables.transform(theVars, aVar -> toVarString(aVar.intValue())));
    }

    private String toExplainString(OrderBy theOrderBy) {
	    return (theOrderBy.isAscending() ? "ASC" : "DESC") + "("
	            + SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theOrderBy.getExpression(), renderer())
	            + ")";
    }

	/**
	 * Draws a plan nested inside an expression with a new non-verbose renderer. Its starting
	 * indent is spaces matching the current indent's length, so the subtree sits under the current
	 * line without copying the connector characters.
	 */
	private Function<PlanNode, String> renderer() {
		return body -> {
			ExplainRenderer renderer = new ExplainRenderer();
			renderer.setIndent(StringUtils.leftPad("", mIndent.length()));
			return renderer.renderNode(body, mInfo);
		};
	}
    
	@Override
    public void visit(DistinctPlanNode theNode) {
		defaultExplainRender(theNode);
        unaryVisit(theNode);
    }

	@Override
    public void visit(ReducedPlanNode theNode) {
		defaultExplainRender(theNode);
        unaryVisit(theNode);
    }

	@Override
    public void visit(DescribePlanNode theNode) {
		defaultExplainRender(theNode);
        unaryVisit(theNode);
    }

	@Override
    public void visit(SlicePlanNode theNode) {
		defaultExplainRender(theNode);
		unaryVisit(theNode);
    }

	@Override
    public void visit(ProjectionPlanNode theNode) {
        mBuilder.append(indent())
                .append("Projection(");

        Iterator<ProjectionExpression> aIter = theNode.getProjection().iterator();
        while (aIter.hasNext()) {
        	ProjectionExpression aExpr = aIter.next();
        	incrementIndent(false);
        	mBuilder.append(Joiner.on(", ").join(Iterables.transform(aExpr, this::formatProjectionElement)));
            if (aIter.hasNext()) {
                mBuilder.append(";");
                mBuilder.append(NEWLINE)
                        .append(indent())
                        .append("        ");
            }
            decrementIndent();
        }

        mBuilder.append(")").append(toCardinalityString(theNode)).append(NEWLINE);

        unaryVisit(theNode);
    }

    /**
     * A variable projected onto itself prints as just the variable, so "?x" instead of "?x AS ?x".
     * Any other source prints as "expr AS ?var".
     */
    private String formatProjectionElement(ProjectionElement theElement) {
    	Expression aSource = theElement.getProjectionSource();
		int aTarget = theElement.getProjectionTarget();

        String aVar = toVarString(aTarget);
        if (aSource instanceof Variable && ((Variable) aSource).getName() == aTarget) {
        	return aVar;
        }
        else {
            return SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, aSource, renderer()) + " AS " + aVar;
        }
	}

    @Override
    public void visit(ValuesPlanNode theNode) {
        // The variables are copied into a list so that every row's values are looked up in the
        // same column order as the header.
        ImmutableList<Integer> aVars = ImmutableList.copyOf(theNode.getVars());
        int i = 0;
	    mBuilder.append(indent())
                .append("VALUES (");
		appendVars(aVars);
		mBuilder.append(") {\n");
        for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
            i++;
            // Only the last row gets the tail connector, because i reaches the number of rows only
            // on the final iteration.
            incrementIndent(i >= theNode.getBindings().size());
            mBuilder.append(indent())
                    .append("( ");
	        for (int j = 0; j < aVars.size(); j++) {
		        Value aValue = aBinding.get(aVars.get(j));
		        // A variable with no value in a row prints as UNDEF. For example, with vars (?a,
		        // ?b) and a row binding only ?a, the row is "( <a>, UNDEF )".
		        mBuilder.append(aValue == null ? "UNDEF" : mTermRenderer.render(aValue));
                if (j < aVars.size() - 1) {
                    mBuilder.append(", ");
                }
            }
            mBuilder.append(" )\n");
            decrementIndent();
        }
        mBuilder.append(indent())
                .append("}\n");
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        mBuilder.append(indent())
	        .append("NaryJoin(")
                .append(toVarString(theNode.getJoinKey()))
                .append(")")
                .append(toCardinalityString(theNode))
                .append(NEWLINE);

        naryVisit(theNode);
    }

    @Override
    public void visit(AddPlanNode theNode) {
	    // Graph-management updates write a single line with no indent or line ending.
	    // UpdateSequencePlanNode supplies the line breaks between them.
	    mBuilder.append("ADD ")
	            .append(theNode.isSilent() ? "SILENT " : "")
	            .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
	            .append(" INTO ")
	            .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
	}

    @Override
    public void visit(MovePlanNode theNode) {
	    mBuilder.append("MOVE ")
	            .append(theNode.isSilent() ? "SILENT " : "")
	            .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
	            .append(" INTO ")
	            .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
	}

    @Override
    public void visit(CreatePlanNode theNode) {
	    mBuilder.append("CREATE ")
	            .append(theNode.isSilent() ? "SILENT " : "")
	            .append(PlanRenderer.renderGraph(theNode.getSourceGraph()));
	}

	@Override
	public void visit(ClearPlanNode theNode) {
		mBuilder.append("CLEAR ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(PlanRenderer.renderGraph(theNode.getSourceGraph()));
	}

    @Override
    public void visit(CopyPlanNode theNode) {
	    mBuilder.append("COPY ")
	            .append(theNode.isSilent() ? "SILENT " : "")
	            .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
	            .append(" INTO ")
	            .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
	}

    @Override
    public void visit(LoadPlanNode theNode) {
	    mBuilder.append("LOAD ")
	            .append(theNode.isSilent() ? "SILENT " : "")
	            .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
	            .append(" INTO ")
	            .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
	}

    @Override
    public void visit(DeleteDataPlanNode theNode) {
        // Each item of the data graph is listed under the header on its own line, using the item's
        // toString.
        mBuilder.append("DELETE DATA\n");
        visitWithIndent(theNode.getGraph());
	}

    @Override
    public void visit(InsertDataPlanNode theNode) {
        mBuilder.append("INSERT DATA\n");
        visitWithIndent(theNode.getGraph());
    }

    private void visitWithIndent(Iterable<?> theObjects) {
        Iterator<?> aIter = theObjects.iterator();
        while (aIter.hasNext()) {
            Object aNext = aIter.next();
            // The last item is found by checking that no next element remains, so it alone gets
            // the tail connector.
            incrementIndent(!aIter.hasNext());
            mBuilder.append(indent())
                    .append(aNext).append("\n");
            decrementIndent();
        }
    }

    @Override
    public void visit(ModifyPlanNode theNode) {
        // The dataset is printed first, then the optional DELETE and INSERT templates, then the
        // WHERE clause. Each template and the WHERE clause is drawn as the single tail child of
        // its keyword line.
        renderDataset(theNode.getDataset());

	    if (theNode.getDelete() != null) {
		    mBuilder.append(indent())
		            .append("DELETE\n");
            incrementIndent(true);
		    theNode.getDelete().accept(this);
		    decrementIndent();
	    }

        if (theNode.getInsert() != null) {
            mBuilder.append(indent())
                    .append("INSERT\n");
            incrementIndent(true);
            theNode.getInsert().accept(this);
            decrementIndent();
	    }

        mBuilder.append(indent())
                .append("WHERE\n");
        incrementIndent(true);
        theNode.getWhere().accept(this);
        decrementIndent();
    }

	/**
	 * Undoes one incrementIndent: it restores the enclosing level's tail flag and drops the three
	 * connector characters. Calling it without a matching increment would pop an empty stack.
	 */
	private void decrementIndent() {
		mIsTail = mIsTailStack.pop();
		mIndent.setLength(mIndent.length() - 3);
	}

	/**
	 * Adds one level. If a level is already open, its connector is first redrawn as blank space
	 * when it was a last child, or as a vertical bar when siblings follow. For example, from "+─
	 * ", incrementIndent(true) gives "│  `─ ", while from "`─ " it gives "   `─ ".
	 */
	private void incrementIndent(boolean theIsTail) {
		if (!mIsTailStack.isEmpty()) {
			mIndent.setLength(mIndent.length() - 3);
			mIndent.append(mIsTail ? "   " : "\u2502  ");
		}
		mIndent.append(theIsTail ? "`\u2500 " : "+\u2500 ");
		mIsTailStack.push(mIsTail);
		mIsTail = theIsTail;
	}

	private void incrementIndent() {
		mIsTailStack.push(mIsTail);
		mIndent.append("   ");
	}

	@Override
	public void visit(UpdateSequencePlanNode theNode) {
		// A newline is written only between updates, so one update produces no extra line and two
		// updates produce "ADD ... INTO ...\nCLEAR ...".
		boolean first = true;
		for (PlanNode aNode : theNode.getUpdates()) {
			if (first) {
				first = false;
			} else {
				mBuilder.append("\n");
			}
			aNode.accept(this);
		}
	}
	
	public void visit(DirectHashJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(HintNode theNode) {
		// Hints are not shown: the argument is drawn in place of the hint node, at the same
		// indent.
		theNode.getArg().accept(this);
    }

	@Override
	public void visit(ServiceJoinPlanNode theNode) {
		mBuilder.append(indent())
		        .append("ServiceJoin")
		        .append(toCardinalityString(theNode))
		        .append(NEWLINE);
		
		// The service node is the non-tail first branch and the argument is the last branch. The
		// service node is visited directly because it is held as a ServicePlanNode rather than
		// reached through accept.
		incrementIndent(false);
		visit(theNode.getServiceNode());
		decrementIndent();
		
		incrementIndent(true);
		theNode.getArg().accept(this);
		decrementIndent();
	}

	@Override
	public void visit(UnnestPlanNode theNode) {
		mBuilder.append(indent()).append("Unnest");
		// The source expression and target variable are formatted like a Bind entry, giving
		// "Unnest(expr AS ?var)".
		mBuilder.append(renderBinding(theNode.getTargetVar(), theNode.getSource()));
		mBuilder.append(toCardinalityString(theNode))
				.append(NEWLINE);

		if (!(theNode.getArg() instanceof SingletonNode)) {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(AllNodesPlanNode theNode) {
		// Only the node's own text is written, with no indent, cardinality or line ending.
		mBuilder.append(theNode.toString());		
	}

	@Override
	public void visit(GraceHashJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(MaterializedHashJoinPlanNode theNode) {
		visitJoin(theNode);
	}
}
