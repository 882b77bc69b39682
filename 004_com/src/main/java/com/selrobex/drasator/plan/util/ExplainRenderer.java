/*
 * Walks a query or update plan tree as a visitor and appends a text rendering to one shared
 * StringBuilder: prefix lines for the namespaces, then dataset graph lines, then usually one line
 * per node, drawn as a tree. render(Plan) must be the entry point, because it sets the variable
 * info and term renderer that every node visit uses to print variables and expressions.
 * Indentation is shared state: each child visit is wrapped in an incrementIndent/decrementIndent
 * pair, and a stack of tail flags records which enclosing levels were last children. Text
 * accumulates across render calls until reset() is called.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Streams;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNode;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>Renders a plan in a concise and human-readable format suitable for use in an explain output. This renderer is designed for human
 * consumption and is not intended to produce output parseable by Drasator when formed into a query execution.</p>
 */
public final class ExplainRenderer implements PlanNodeVisitor {

    /**
     * New line constant.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    
    /**
     *  Reasoning operator names.
     */
    private static final Map<ReasoningOperatorType, String> REASONING_OPS = ImmutableMap.<ReasoningOperatorType, String>builder()
            .put(ReasoningOperatorType.Hybrid_Type_Direct, "DirectType")
            .put(ReasoningOperatorType.Hybrid_Type, "Type")
            .put(ReasoningOperatorType.Hybrid_Property, "Property")
            .put(ReasoningOperatorType.TBox, "Schema")
            .put(ReasoningOperatorType.TOP, "Top")
            .put(ReasoningOperatorType.Canonicalize, "Canonicalize")
            .put(ReasoningOperatorType.SameAs, "SameAs")
            .put(ReasoningOperatorType.Expand, "SameAs")
            .put(ReasoningOperatorType.Pellet, "DL")
            .build();
    
    /**
     * The string builder to which the details are rendered.
     */
    private StringBuilder mBuilder = new StringBuilder();

    // Stateful variables
    private PlanVarInfo mInfo;
    /**
     * Built by mTermRendererFactory from the plan's variable info at the start of render, and null
     * before the first render.
     */
    private QueryTermRenderer mTermRenderer;
    /**
     * Read only by renderNamespaces, so a change made through setNamespaces takes effect at the
     * next render.
     */
    private Iterable<Namespace> mNamespaces = Namespaces.DEFAULT;

    /**
     * Current line prefix; each tree level adds exactly three characters, which is why
     * decrementIndent trims three.
     */
    private StringBuilder mIndent = new StringBuilder();

    /**
     * Tail flags of the enclosing levels: incrementIndent pushes the current flag and
     * decrementIndent pops it back, so the two calls must stay paired.
     */
    private LinkedList<Boolean> mIsTailStack = Lists.newLinkedList();

    /**
     * Whether the current level is the last child of its parent. When a deeper level opens, this
     * flag picks its continuation column: blanks when true, a vertical bar when false.
     */
    private boolean mIsTail = true;

    /**
     * Extra details rendered after each node's cardinality (e.g. the profiler's measurements).
     */
    private final Function<PlanNode, String> mNodeDetails;

    /**
     * Makes the renderer of variables and constants for a plan's variable info.
     */
    private Function<PlanVarInfo, QueryTermRenderer> mTermRendererFactory = QueryTermRenderer::new;

    /**
     * With no details function, the text after each node's cardinality is empty.
     */
    public ExplainRenderer() {
        this(theNode -> "");
    }

    /**
     * The function is applied once per node that prints a details suffix, and its result is
     * appended directly after the cardinality text.
     */
    public ExplainRenderer(final Function<PlanNode, String> theNodeDetails) {
        mNodeDetails = theNodeDetails;
    }

    /**
     * Only the output buffer is replaced; namespaces, the term renderer factory and the indent
     * state are kept.
     */
    public void reset() {
        mBuilder = new StringBuilder();
    }

    /**
     * Number of characters rendered so far, since construction or the last reset.
     */
    public int length() {
        return mBuilder.length();
    }

    /**
     * Takes effect at the next render, when renderNamespaces prints these prefixes and hands them
     * to the term renderer.
     */
    public void setNamespaces(Iterable<Namespace> theNamespaces) {
        mNamespaces = theNamespaces;
    }

    /**
     * The factory is stored in a field, so it also applies to later render calls on this instance
     * that do not pass one.
     */
    public String render(Plan thePlan, Function<PlanVarInfo, QueryTermRenderer> theTermRendererFactory) {
        mTermRendererFactory = theTermRendererFactory;
        return render(thePlan);
    }

    /**
     * Variable info and term renderer are set first, because renderNamespaces gives the prefixes
     * to the term renderer and every node visit prints terms through it.
     */
    public String render(Plan thePlan) {
        mInfo = thePlan.getVarInfo();
        mTermRenderer = mTermRendererFactory.apply(mInfo);

        renderNamespaces();
        renderDataset(thePlan.getQueryDataset());

        // The root node's visit method renders the whole tree by recursing into its children.
        thePlan.getNode()
               .accept(this);

        return mBuilder.toString();
    }

    /**
     * Each namespace is printed as a prefix line and stored as iri to prefix. If two namespaces
     * share an IRI, both lines are printed but the later prefix wins in the map. The blank
     * separator line and the term renderer update happen only when there was at least one
     * namespace.
     */
    private void renderNamespaces() {
        Map<String, String> mPrefixes = Maps.newHashMap();

        for (Namespace aNamespace : mNamespaces) {
            mPrefixes.put(aNamespace.iri(), aNamespace.prefix());
            mBuilder.append("prefix ").append(aNamespace.prefix()).append(": <").append(aNamespace.iri()).append(">\n");
        }

        if (!mPrefixes.isEmpty()) {
            mBuilder.append("\n");
            mTermRenderer.setNamespaces(mPrefixes);
        }
    }

    /**
     * Default graphs print as From lines and named graphs as From Named lines. Each group is
     * skipped when it holds only its implicit context.
     */
    private void renderDataset(QueryDataset theQueryDataset) {
        renderDatasetGraphs("From", theQueryDataset.getDefaultGraphs(), Contexts.DEFAULT);
        renderDatasetGraphs("From Named", theQueryDataset.getNamedGraphs(), Contexts.NAMED);
    }

    /**
     * Insert and remove graphs come first. The cast selects the QueryDataset overload for the
     * shared From parts; without it, overload resolution would call this method again without end.
     */
    private void renderDataset(UpdateQueryDataset theQueryDataset) {
        renderDatasetGraph("Insert Into", theQueryDataset.getDefaultInsertGraph(), Contexts.DEFAULT);
        renderDatasetGraphs("Remove From", theQueryDataset.getDefaultRemoveGraphs(), Contexts.DEFAULT);
        renderDataset((QueryDataset) theQueryDataset);
    }

    /**
     * Hides the implicit graph only when it is the sole entry. For example, [Contexts.DEFAULT]
     * prints nothing, while [Contexts.DEFAULT, G] prints both graphs, because null is passed as
     * the hidden graph in the loop. An empty collection prints nothing.
     */
    private void renderDatasetGraphs(String theKeyword, Collection<Resource> theGraphs, Resource theHiddenGraph) {
        if (theGraphs.size() == 1 && theHiddenGraph.equals(theGraphs.iterator().next())) {
            return;
        }

        for (Resource aGraph : theGraphs) {
            renderDatasetGraph(theKeyword, aGraph, null);
        }
    }

    /**
     * A null graph, such as an absent insert graph, prints nothing, and so does a graph equal to
     * the hidden one.
     */
    private void renderDatasetGraph(String theKeyword, Resource theGraph, Resource theHiddenGraph) {
        if (theGraph == null || theGraph.equals(theHiddenGraph)) {
            return;
        }

        mBuilder.append(theKeyword)
                .append(" ")
                .append(toGraphString(theGraph))
                .append("\n");
    }

    /**
     * Wraps a bare node in a plan with the default dataset, so the usual namespace and dataset
     * header is produced before the tree.
     */
    public String render(PlanNode thePlan, PlanVarInfo theInfo) {
        return render(Plan.create(thePlan, QueryDataset.DEFAULT, theInfo));
    }

    private String indent() {
        return mIndent.toString();
    }

    /**
     * Replaces every non-word character with a space, so the tree markers become blanks of the
     * same width; for example "│  `─ " becomes six spaces.
     */
    private String plainIndent() {
        return mIndent.toString().replaceAll("\\W", " ");
    }

    /**
     * Generic one-line form: the node's own toString, then the cardinality and details suffix.
     */
    private void defaultExplainRender(PlanNode theNode) {
        mBuilder.append(indent()).append(theNode.toString()).append(toDetailsString(theNode)).append(NEWLINE);
    }

    private String toDetailsString(PlanNode theNode) {
        return toCardinalityString(theNode) + mNodeDetails.apply(theNode);
    }

    /**
     * Unknown cardinality gives an empty string. A known value is truncated to a long before
     * formatting, so 1234.9 is formatted from 1234 and wrapped as " [#…]".
     */
    public static String toCardinalityString(PlanNode theNode) {
        if (!theNode.getCardinality().isKnown()) {
            return "";
        }

        double aCard = theNode.getCardinality().value();
        String aCardStr = theNode.getCardinality().isKnown() ? Numbers.readable((long) aCard) : "?";

        return String.format(" [#%s]", aCardStr);
    }

    /**
     * The left child is drawn with the non-tail marker "+─ " and the right child with the tail
     * marker "`─ ". This gives the left subtree's deeper lines a "│  " column that leads down to
     * the right sibling.
     */
    private void binaryVisit(BinaryPlanNode theNode) {
        incrementIndent(false);
        theNode.getLeft().accept(this);
        decrementIndent();

        incrementIndent(true);
        theNode.getRight().accept(this);
        decrementIndent();
    }

    /**
     * A single child is always drawn as the tail. A null argument still gets a paired push and
     * pop, so the indent stays balanced.
     */
    private void unaryVisit(UnaryPlanNode theNode) {
        incrementIndent(true);
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }
        decrementIndent();
    }

    private void naryVisit(NaryPlanNode theNode) {
        renderChildren(theNode.getChildNodes());
    }

    /**
     * Every child except the last is drawn as non-tail. Before the last child, the level is popped
     * and pushed again as tail. With three children, children 1 and 2 get "+─ " and child 3 gets
     * "`─ ". With one child, the switch happens at once. An empty collection prints nothing and
     * leaves the indent as it was.
     */
    private void renderChildren(Collection<? extends PlanNode> theNodes) {
        incrementIndent(false);
        int aSize = theNodes.size();
        int i = 0;
        for (PlanNode aChild : theNodes) {
            i++;

            if (i >= aSize) {
                decrementIndent();
                incrementIndent(true);
            }

            aChild.accept(this);
        }

        decrementIndent();
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        // Produces "Group(by=[…] aggregates=[…])". The space between the two parts appears only
        // when both are present, and an empty node prints "Group()".
        mBuilder.append(indent()).append("Group(");

        if (!theNode.getGroupVars().isEmpty()) {
            mBuilder.append("by=[");
            appendVars(theNode.getGroupVars());
            mBuilder.append("]");
        }

        if (!theNode.getAggregates().isEmpty()) {
            if (!theNode.getGroupVars().isEmpty()) {
                mBuilder.append(" ");
            }
            mBuilder.append("aggregates=[");
            appendBindings(theNode.getAggregates());
            mBuilder.append("]");
        }

        mBuilder.append(")").append(toDetailsString(theNode)).append(NEWLINE);
        unaryVisit(theNode);
    }

    @Override
    public void visit(ScanNode theNode) {
        mBuilder.append(indent()).append(toExplainString(theNode)).append(toDetailsString(theNode)).append(NEWLINE);
    }

    /**
     * Shared by all six join visit methods: one line built from the join type, key and constraint,
     * then the left and right inputs.
     */
    public void visitJoin(JoinPlanNode theNode) {
        mBuilder.append(indent()).append(toExplainString(theNode)).append(toDetailsString(theNode)).append(NEWLINE);
        binaryVisit(theNode);
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        mBuilder.append(indent()).append("Union").append(toDetailsString(theNode)).append(NEWLINE);
        binaryVisit(theNode);
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        mBuilder.append(indent());
        // The evaluation, when set, is shown in parentheses through its toString.
        mBuilder.append("Minus")
                .append(theNode.getEvaluation() == null ? "" : "(" + theNode.getEvaluation() + ")")
                .append(toDetailsString(theNode))
                .append(NEWLINE);
        binaryVisit(theNode);
    }

    @Override
    public void visit(SortPlanNode theNode) {
        mBuilder.append(indent());
        // Only the single sort key of the sort type is printed.
        mBuilder.append("Sort(").append(toVarString(theNode.getSortType().getSingleSortKey())).append(")").append(toDetailsString(theNode)).append(NEWLINE);
        unaryVisit(theNode);
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        // Line breaks in the rendered SPARQL constraint become spaces so the node stays on one
        // line. A null constraint prints "Filter()".
        mBuilder.append(indent()).append("Filter(" + (theNode.getConstraint() != null ? SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theNode.getConstraint()).replaceAll("\n", " ") : "") + ")")
                .append(toDetailsString(theNode))
                .append(NEWLINE);
        unaryVisit(theNode);
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        // The remote query's explain text is split on "\n" and indented as a block.
        String aExplain = theNode.getQuery().explain(mInfo);
        String[] lines = aExplain.split("\n");

        // With two or more lines, the first and last stay at the current indent and the middle
        // lines go one level deeper, each with a "+─ " marker. For example, lines A, B, C print A,
        // then "+─ B", then C. The details suffix appears only in the single-line case, and the
        // node's inputs are not visited in either case.
        if (lines.length >= 2) {
            mBuilder.append(indent()).append(lines[0]).append(NEWLINE);
            incrementIndent(false);

            for (int i = 1; i < lines.length - 1; i++) {
                mBuilder.append(indent()).append(lines[i]).append(NEWLINE);
            }

            decrementIndent();
            mBuilder.append(indent()).append(lines[lines.length - 1]).append(NEWLINE);
        }
        else {
            mBuilder.append(indent()).append(aExplain).append(toDetailsString(theNode)).append(NEWLINE);
        }
    }

    @Override
    public void visit(SingletonNode theNode) {
        defaultExplainRender(theNode);
    }

    @Override
    public void visit(EmptyNode theNode) {
        defaultExplainRender(theNode);
    }

    @Override
    public void visit(OrderPlanNode theNode) {
        mBuilder.append(indent()).append(toExplainString(theNode)).append(toDetailsString(theNode)).append(NEWLINE);
        unaryVisit(theNode);
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        // The operator name comes from REASONING_OPS; a type without a mapping is printed as
        // "null" by StringBuilder. No cardinality or details suffix is printed for this node.
        mBuilder.append(indent()).append(REASONING_OPS.get(theNode.getReasoningOpType())).append("(").append(toVarString(theNode.getTerms())).append(")").append(NEWLINE);

        // For DL reasoning, show the node's query with variable ids replaced by their names
        if (theNode.getReasoningOpType() == ReasoningOperatorType.Pellet) {
            // Continuation lines of the node text get the current indent so they line up under the
            // header. Each id from getMaxVarId() down to 0 inclusive is replaced by its name.
            String aQuery = theNode.toString().replace("\n", "\n" + indent());
            // Going from the highest id down replaces longer numbers first. For example, "?12"
            // becomes a name before "?1" is processed, so "?1" cannot match the first two
            // characters of "?12".
            for (int i = mInfo.getMaxVarId(); i >= 0; i--) {
                aQuery = aQuery.replace("?" + i, "?" + mInfo.getName(i));
            }
            mBuilder.append(indent()).append(aQuery).append(NEWLINE);
        }

        // A Singleton input adds no information, so the subtree is omitted.
        if (theNode.getArg().getType() != PlanNodeType.Singleton) {
            unaryVisit(theNode);
        }
    }

    @Override
    public void visit(MaterialisationPlanNode theNode) {
        defaultExplainRender(theNode);
        unaryVisit(theNode);
    }

    /**
     * Printed on one line only; no input is visited.
     */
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
        // Bindings follow "Bind" with no space, as in "Bind(expr AS ?x) (expr2 AS ?y)".
        mBuilder.append(indent()).append("Bind");
        appendBindings(theNode.getBindings());
        mBuilder.append(toDetailsString(theNode)).append(NEWLINE);

        // Unlike the reasoning node, this checks the runtime class rather than the node type.
        if (! (theNode.getArg() instanceof SingletonNode)) {
            unaryVisit(theNode);
        }
    }

    @Override
    public void visit(UnnestPlanNode theNode) {
        // Produces "Unnest(<source> AS ?v)" followed by the details suffix.
        mBuilder.append(indent()).append("Unnest(").append(SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theNode.getSource()))
                .append(" AS ").append(toVarString(theNode.getTargetVar())).append(")");
        mBuilder.append(toDetailsString(theNode)).append(NEWLINE);
        unaryVisit(theNode);
    }

    @Override
    public void visit(PropertyFunctionPlanNode theNode) {
        // The line text comes entirely from PropertyFunctions.explain, with no details suffix. The
        // input is skipped when it is null or an EmptyNode.
        mBuilder.append(indent()).append(PropertyFunctions.explain(theNode, mTermRenderer)).append(NEWLINE);
        if (theNode.getArg() != null && !(theNode.getArg() instanceof EmptyNode)) {
            unaryVisit(theNode);
        }
    }

    @Override
    public void visit(ScopeNode theNode) {
        // Contents are drawn between brace lines, one level deeper, under a single tail level, so
        // every content line gets "`─ ". Scans come first, ordered by ScanComparator and rendered
        // through visit(ScanNode), then the joined nodes in their own order.
        mBuilder.append(indent()).append("{").append(NEWLINE);
        incrementIndent(true);

        Streams.stream(theNode.getScans())
                .sorted(ScanComparator.instance())
                .forEach(this::visit);

        for (PlanNode aNode : theNode.getJoined()) {
            aNode.accept(this);
        }

        decrementIndent();
        mBuilder.append(indent()).append("}").append(NEWLINE);
    }

    @Override
    public void visit(PathPlanNode theNode) {
        mBuilder.append(indent());
        // The name is built from flags, for example "ShortestCyclicPaths(" or "AllPaths(".
        mBuilder.append(theNode.isShortest() ? "Shortest" : "All");
        mBuilder.append(theNode.isCyclic() ? "Cyclic" : "");
        mBuilder.append("Paths(");
        
        renderPathTerminal(theNode.getPathStart());

        mBuilder.append(" -> ");

        renderPathTerminal(theNode.getPathEnd());

        mBuilder.append(")")
                .append(toDetailsString(theNode))
                .append(NEWLINE);

        // Children are the start pattern, the path, and the end pattern, in that order. A pattern
        // is added only when its terminal is a PatternPathTerminal, so there are between one and
        // three children.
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
     * A variable terminal prints its variable, and a constant terminal prints "(?v = const)". A
     * pattern terminal prints only its variable, because its pattern is drawn as a child node by
     * the path visit.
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
        // The context is shown only when it is non-null and the scope is not Default. The sort
        // variable is shown only when the sort type is sorted.
        mBuilder.append("PropertyPath(")
                .append(toVarString(theNode.getPathStart()))
                .append(" -> ")
                .append(toVarString(theNode.getPathEnd()))
                .append(theNode.getContext() != null && theNode.getScope() != QueryDataset.Scope.Default ? " in " + toVarString(theNode.getContext()) : "")
                .append(", minLength=")
                .append(theNode.getMinLength())
                .append(theNode.getSortType().isSorted() ? ", sorted by=" + toVarString(getSortVariable(theNode)) : "")
                .append(")").append(toDetailsString(theNode)).append(NEWLINE);

        incrementIndent(true);
        theNode.getPath().accept(this);
        decrementIndent();
    }

    /**
     * The sort key is matched against the start variable first, then the end variable. A key that
     * matches neither gives null.
     */
    private QueryTerm getSortVariable(PropertyPathPlanNode theNode) {
        int aSortKey = theNode.getSortType().getSingleSortKey();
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

    /**
     * Produces "Scan[<order>](s, p, o)", with "{c}" appended only when there is a context and the
     * scope is not Default. Any position whose field is not part of the index order prints as "_".
     */
    private String toExplainString(ScanNode theNode) {
        StringBuilder aBuilder = new StringBuilder("Scan");
        aBuilder.append("[").append(theNode.getOrder()).append("]");
        aBuilder.append("(").append(toVarString(theNode.getSubject(), IndexOrder.Field.S, theNode.getOrder()));
        aBuilder.append(", ").append(toVarString(theNode.getPredicate(), IndexOrder.Field.P, theNode.getOrder()));
        aBuilder.append(", ").append(toVarString(theNode.getObject(), IndexOrder.Field.O, theNode.getOrder()));
        aBuilder.append(")");
        if (theNode.getContext() != null
                && theNode.getScope() != QueryDataset.Scope.Default) {
            aBuilder.append("{").append(toVarString(theNode.getContext(), IndexOrder.Field.C, theNode.getOrder())).append("}");
        }

        return aBuilder.toString();
    }

    /**
     * Renders the term, or "_" when the field is not part of the index order.
     */
    private String toVarString(QueryTerm theVar, IndexOrder.Field theField, IndexOrder theOrder) {
        // A negative result from the search is treated as the field being absent from the order.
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
     * Produces "<type>Join", then "Outer" for outer joins, then the key in parentheses, where a
     * key of -1 prints as "_". A non-null constraint follows in a second pair of parentheses.
     * Unlike Filter, line breaks in the constraint are not replaced.
     */
    private String toExplainString(JoinPlanNode theNode) {
        StringBuilder aBuilder = new StringBuilder();

        aBuilder.append(theNode.getJoinType()).append("Join");
        if (theNode.isOuter()) {
            aBuilder.append("Outer");
        }

        aBuilder.append("(").append(theNode.getJoinKey() == -1 ? "_" : toVarString(theNode.getJoinKey())).append(")");

        if (theNode.getConstraint() != null) {
            aBuilder.append("(");
            aBuilder.append(SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theNode.getConstraint()));
            aBuilder.append(")");
        }

        return aBuilder.toString();
    }

    private String toExplainString(OrderPlanNode theNode) {
        StringBuilder aBuilder = new StringBuilder("OrderBy(");
        aBuilder.append(theNode.getOrder().stream().map(this::toExplainString).collect(Collectors.joining(", ")));
        // Order nodes that are also a Slice add the offset and, only when there is a limit, the
        // limit. For example: "OrderBy(ASC(?x), DESC(?y), offset=0, limit=10)".
        if (theNode instanceof Slice) {
            Slice aSlice = (Slice) theNode;
            aBuilder.append(", offset=" + aSlice.getOffset() + (aSlice.hasLimit() ? ", limit=" + aSlice.getLimit() : ""));
        }
        aBuilder.append(")");
        return aBuilder.toString();
    }

    private String toVarString(Collection<QueryTerm> theVars) {
        return mTermRenderer.render(theVars);
    }

    /**
     * Each entry becomes "(expr AS ?v)", with entries separated by one space and printed in the
     * map's iteration order. Aggregates are formatted by Aggregates rather than as SPARQL.
     */
    private void appendBindings(Map<Integer, ? extends Expression> theMap) {
        boolean aFirst = true;

        for (Map.Entry<Integer, ? extends Expression> aEntry : theMap.entrySet()) {
            Expression aObj = aEntry.getValue();

            String aExprString = aObj instanceof Aggregate ? Aggregates.toExplainString(mInfo, (Aggregate) aObj) : SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, aObj);
            String aVarString = toVarString(aEntry.getKey());
            mBuilder.append(aFirst ? "(" : " (").append(aExprString).append(" AS ").append(aVarString).append(")");
            aFirst = false;
        }
    }

    private void appendVars(Iterable<Integer> theVars) {
        // Writes the variables comma-separated straight into the output buffer.
        Joiner.on(", ").appendTo(mBuilder, Iterables.transform(theVars, aVar -> toVarString(aVar)));
    }

    private String toExplainString(OrderBy theOrderBy) {
        return (theOrderBy.isAscending() ? "ASC" : "DESC") + "(" + SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theOrderBy.getExpression()) + ")";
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
        // Elements within one projection expression are comma-joined. Expressions are separated by
        // ";" and a line break, and the next line starts with the indent of one deeper non-tail
        // level plus eight spaces. The level is popped again after each expression, so the indent
        // is unchanged when the input is visited.
        mBuilder.append(indent()).append("Projection(");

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

        mBuilder.append(")")
                .append(toDetailsString(theNode))
                .append(NEWLINE);
        unaryVisit(theNode);
    }

    /**
     * An identity projection, where a variable is projected onto the same id, prints just the
     * variable; every other element prints "expr AS ?v".
     */
    private String formatProjectionElement(ProjectionElement theElement) {
        Expression aSource = theElement.getProjectionSource();
        int aTarget = theElement.getProjectionTarget();
        String aVar = toVarString(aTarget);

        if (aSource instanceof Variable && ((Variable)aSource).getName() == aTarget) {
            return aVar;
        }
        else {
            return SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, aSource) + " AS " + aVar;
        }
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        // The variables are copied into a list so each row can be read by position in the same
        // order as the header.
        ImmutableList<Integer> aVars = ImmutableList.copyOf(theNode.getVars());

        int i = 0;

        mBuilder.append(indent()).append("VALUES (");
        appendVars(aVars);
        mBuilder.append(") {\n");

        for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {

            i++;
            // Each row is one level deeper, and only the last row is drawn as the tail. A variable
            // with no value in a row prints UNDEF, as in "( 1, UNDEF )".
            incrementIndent(i >= theNode.getBindings().size());

            mBuilder.append(indent()).append("( ");

            for (int j = 0; j < aVars.size(); j++) {
                Value aValue = aBinding.get(aVars.get(j));

                mBuilder.append(aValue == null ? "UNDEF" : mTermRenderer.render(aValue));

                if (j < aVars.size() - 1) {
                    mBuilder.append(", ");
                }
            }

            mBuilder.append(" )\n");

            decrementIndent();
        }

        mBuilder.append(indent()).append("}\n");
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        // The n-ary join line is followed by all children through renderChildren, where the last
        // child is the tail.
        mBuilder.append(indent()).append("NaryJoin(").append(toVarString(theNode.getJoinKey())).append(")").append(toDetailsString(theNode)).append(NEWLINE);

        naryVisit(theNode);
    }

    @Override
    public void visit(AddPlanNode theNode) {
        // Update operations are written with no indent, trailing line break or details.
        // Consecutive updates are separated by the UpdateSequencePlanNode visit.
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
        // The header is followed by the graph's elements, one per line, through visitWithIndent.
        mBuilder.append("DELETE DATA\n");
        visitWithIndent(theNode.getGraph());
    }

    @Override
    public void visit(InsertDataPlanNode theNode) {
        mBuilder.append("INSERT DATA\n");
        visitWithIndent(theNode.getGraph());
    }

    /**
     * Each object is printed with its toString. The lookahead after next() marks only the final
     * object as tail, so three objects get "+─ ", "+─ ", "`─ ".
     */
    private void visitWithIndent(Iterable<?> theObjects) {
        Iterator<?> aIter = theObjects.iterator();
        while (aIter.hasNext()) {
            Object aNext = aIter.next();
            incrementIndent(!aIter.hasNext());
            mBuilder.append(indent())
                    .append(aNext)
                    .append("\n");
            decrementIndent();
        }
    }

    @Override
    public void visit(ModifyPlanNode theNode) {
        // Dataset lines come first. DELETE and INSERT are printed only when present, each with its
        // subtree one level deeper as tail, and WHERE is always printed.
        this.renderDataset(theNode.getDataset());

        if (theNode.getDelete() != null) {
            mBuilder.append(indent()).append("DELETE\n");
            incrementIndent(true);
            theNode.getDelete()
                    .accept(this);
            decrementIndent();
        }

        if (theNode.getInsert() != null) {
            mBuilder.append(indent()).append("INSERT\n");
            incrementIndent(true);
            theNode.getInsert()
                    .accept(this);
            decrementIndent();
        }

        mBuilder.append(indent()).append("WHERE\n");
        incrementIndent(true);
        theNode.getWhere()
               .accept(this);
        decrementIndent();
    }

    /**
     * Restores the enclosing level's tail flag and drops the last three prefix characters. Called
     * without a matching increment, pop on the empty LinkedList throws NoSuchElementException.
     */
    private void decrementIndent() {
        mIsTail = mIsTailStack.pop();
        mIndent.setLength(mIndent.length() - 3);
    }

    /**
     * At the first level, only the marker is added. Deeper, the current level's three-character
     * marker is first replaced by its continuation column: blanks if that level was tail, "│  "
     * otherwise. For example, from "+─ ", opening a tail child gives "│  `─ ".
     */
    private void incrementIndent(boolean theIsTail) {
        if (!mIsTailStack.isEmpty()) {
            mIndent.setLength(mIndent.length() - 3);
            mIndent.append(mIsTail ? "   " : "│  ");
        }

        mIndent.append(theIsTail ? "`─ " : "+─ ");
        mIsTailStack.push(mIsTail);
        mIsTail = theIsTail;
    }

    /**
     * Adds three blanks and pushes the current flag without changing it, so a matching
     * decrementIndent undoes it.
     */
    private void incrementIndent() {
        mIsTailStack.push(mIsTail);
        mIndent.append("   ");
    }

    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        // A single "\n" is written between updates, not before the first one, because the update
        // visits end without a line break.
        boolean first = true;
        for (PlanNode aNode : theNode.getUpdates()) {
            if (first) {
                first = false;
            }
            else {
                mBuilder.append("\n");
            }
            aNode.accept(this);
        }
    }

    /**
     * Each join algorithm is rendered by visitJoin; the algorithm shows through the join type in
     * the node's line.
     */
    @Override
    public void visit(NestedLoopJoinPlanNode theNestedLoopJoin) {
        visitJoin(theNestedLoopJoin);
    }

    @Override
    public void visit(BindJoinPlanNode theIndexJoin) {
        visitJoin(theIndexJoin);
    }

    @Override
    public void visit(MergeJoinPlanNode theMergeJoin) {
        visitJoin(theMergeJoin);
    }

    @Override
    public void visit(MaterializedHashJoinPlanNode theMatHashJoin) {
        visitJoin(theMatHashJoin);
    }

    @Override
    public void visit(GraceHashJoinPlanNode theGraceHashJoin) {
        visitJoin(theGraceHashJoin);
    }

    @Override
    public void visit(DirectHashJoinPlanNode theDirectHashJoin) {
        visitJoin(theDirectHashJoin);
    }

    @Override
    public void visit(HintNode theHintNode) {
        // The hint itself prints nothing; its input is rendered at the same indent, in the hint's
        // place.
        theHintNode.getArg().accept(this);
    }

    @Override
    public void visit(ServiceJoinPlanNode theServiceJoin) {
        // The service node is drawn as the first, non-tail child through visit(ServicePlanNode)
        // directly, and the join's input as the tail child.
        mBuilder.append(indent()).append("ServiceJoin").append(toDetailsString(theServiceJoin)).append(NEWLINE);
        incrementIndent(false);
        visit(theServiceJoin.getServiceNode());
        decrementIndent();
        incrementIndent(true);
        theServiceJoin.getArg().accept(this);
        decrementIndent();
    }
}
