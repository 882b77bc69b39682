/*
 * Renders a query or update plan tree as indented text for explain output. The class is a
 * PlanNodeVisitor: a render call records the variable info (and, for a whole Plan, the namespace
 * prefixes) and then calls accept on the root node. Each visit method appends its node's line to
 * one shared StringBuilder and then recurses into its children through unaryVisit, binaryVisit or
 * naryVisit, which raise the shared indent by two spaces around the child visits. Output builds up
 * across render calls until reset() replaces the builder, so two renders on one instance are
 * joined together.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderExplainRenderer;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Visitor holding mutable rendering state, so one instance should render one tree at a time;
 * visits depend on mInfo, which only the render overloads set.
 */
public final class ExplainRenderer implements PlanNodeVisitor {

	/**
	 * Node lines end with the platform separator, while the prefix header, VALUES blocks and
	 * update statements use a literal newline character.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	/**
	 * Shared output for every visit; it is only replaced in reset(), so a second render call
	 * appends after the first one's text.
	 */
	private StringBuilder mBuilder = new StringBuilder();
    /**
     * Number of leading spaces that indent() writes; it changes by INDENT_STEP, and each increment
     * is matched by a decrement so it returns to its starting value after a subtree.
     */
    private int mIndent = 0;
    /**
     * Maps integer variable indexes to display names; every visit that prints variables reads it,
     * so it must be set by a render overload before any node is visited.
     */
    private PlanVarInfo mInfo;
    /**
     * Keyed by namespace URI string, not by prefix, so toString can look up a URI's getNamespace()
     * directly and print prefix:localName.
     */
    private Map<String, String> mPrefixes = Maps.newHashMap();


	/**
	 * Clears indent and output only; mInfo and mPrefixes keep their values from the last render.
	 */
	public void reset() {
		mIndent = 0;
		mBuilder = new StringBuilder();
	}

	public int length() {
		return mBuilder.length();
	}

	/**
	 * Lets a caller start a tree at a nested level; because the indent changes come in matched
	 * pairs, the indent is back to this value after each render.
	 */
	public void setIndent(int theIndent) {
		mIndent = theIndent;
	}

	/**
	 * Writes one header line per namespace, in the form "prefix p: <ns>", then the tree, and
	 * returns everything the builder holds so far.
	 */
	public String render(Plan thePlan, Iterable<Namespace> theNamespaces) {
		mInfo = thePlan.getVarInfo();
        // Cleared here so that abbreviations recorded for an earlier plan are not reused for this
        // one.
        mPrefixes.clear();
        for (Namespace aNamespace : theNamespaces) {
            mPrefixes.put(aNamespace.getName(), aNamespace.getPrefix());
            mBuilder.append("prefix ").append(aNamespace.getPrefix()).append(": <").append(aNamespace.getName()).append(">\n");
        }

        // The blank separator line is written only when at least one namespace header was written.
        if (!mPrefixes.isEmpty()) {
        	mBuilder.append("\n");
        }

		thePlan.getNode().accept(this);
		return mBuilder.toString();
	}

	/**
	 * Does not touch mPrefixes, so constant URIs are shortened with whatever prefixes the last
	 * Plan render recorded, or shown in angle brackets if there were none.
	 */
	public String render(PlanNode thePlan, PlanVarInfo theInfo) {
		mInfo = theInfo;
		thePlan.accept(this);
		return mBuilder.toString();
	}

    /**
     * A zero or negative indent gives an empty string.
     */
    private String indent() {
    	StringBuilder aBuffer = new StringBuilder();
    	for (int i = 0; i < mIndent; i++) {
    		aBuffer.append(" ");
    	}

    	return aBuffer.toString();
    }

    /**
     * Fallback line for nodes with no custom format: the node's own toString plus its cardinality.
     */
    private void defaultExplainRender(PlanNode theNode) {
	    mBuilder.append(indent()).append(theNode.toString()).append(toCardinalityString(theNode)).append(NEWLINE);
    }

    private String toCardinalityString(PlanNode theNode) {
		double aCard = theNode.getCardinality();
        // -1 marks an unknown estimate and prints as "?"; other values are truncated to long
        // before formatting, so an estimate of 1234.9 is formatted as 1234.
        final String aCardStr = aCard == -1 ? "?" : Numbers.readable((long)aCard);
	    return String.format(" [cardinality=%s]", aCardStr);
    }

    /**
     * The left child is printed before the right, so the left subtree is listed first under its
     * parent, one level deeper.
     */
    private void binaryVisit(BinaryPlanNode theNode) {
        incrementIndent();
        theNode.getLeft().accept(this);
        theNode.getRight().accept(this);
        decrementIndent();
    }

    private void unaryVisit(UnaryPlanNode theNode) {
        incrementIndent();
        // A null argument is skipped, so the node's line appears with no child lines.
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }
        decrementIndent();
    }

    private void naryVisit(NaryPlanNode theNode) {
        incrementIndent();
        for (PlanNode aChild : theNode.getChildNodes()) {
        	aChild.accept(this);
        }
        decrementIndent();
    }

    @Override
	public void visit(GroupPlanNode theNode) {
        // aArgs starts with a space when there are no group variables but there are aggregates;
        // the trim at the append removes it, giving "Group(aggregates=[...])".
        StringBuilder aArgs = new StringBuilder();

        if (!theNode.getGroupVars().isEmpty()) {
            aArgs.append("by=[").append(Joiner.on(", ").join(Iterables.transform(theNode.getGroupVars(), PlanUtil.indexToName(mInfo)))).append("]");
        }

        if (!theNode.getAggregates().isEmpty()) {
            List<String> aggs = Lists.newArrayList();
            for (final Map.Entry<Integer, Aggregate<?>> aEntry : theNode.getAggregates().entrySet()) {
                // Each aggregate is shown as the name of its output variable, then AS, then the
                // aggregate's own explain form.
                aggs.add(mInfo.getName(aEntry.getKey()) + " AS " + Aggregates.toExplainString(mInfo, aEntry.getValue()));
            }

            aArgs.append(" aggregates=[").append(Joiner.on(", ").join(aggs)).append("]");
        }

        mBuilder.append(indent()).append("Group(").append(aArgs.toString().trim()).append(")").append(toCardinalityString(theNode)).append(NEWLINE);
        unaryVisit(theNode);
	}
    @Override
    public void visit(ScanNode theNode) {
        // Scans are leaves, so no recursion follows.
        mBuilder.append(indent()).append(toExplainString(theNode)).append(toCardinalityString(theNode)).append(NEWLINE);
    }
    @Override
    public void visit(JoinPlanNode theNode) {
        mBuilder.append(indent()).append(toExplainString(theNode)).append(toCardinalityString(theNode)).append(NEWLINE);
        binaryVisit(theNode);
    }

	@Override
	public void visit(UnionPlanNode theNode) {
        mBuilder.append(indent()).append("Union").append(toCardinalityString(theNode)).append(NEWLINE);
        binaryVisit(theNode);
	}

	@Override
	public void visit(MinusPlanNode theNode) {
		defaultExplainRender(theNode);
        binaryVisit(theNode);
	}

	@Override
	public void visit(SortPlanNode theNode) {
		mBuilder.append(indent());
        // Sort keys are variable indexes, which PlanUtil.indexToName turns into names in key
        // order.
        mBuilder.append("Sort(")
                .append(Joiner.on(", ").join(Iterables.transform(theNode.getSortType().getSortKeys(), PlanUtil.indexToName(mInfo))))
                .append(")").append(toCardinalityString(theNode)).append(NEWLINE);
		unaryVisit(theNode);
	}

	@Override
	public void visit(FilterPlanNode theNode) {
		// Newlines inside the rendered condition become spaces so the filter stays on one line; a
		// null condition prints as "Filter()".
		mBuilder.append(indent())
		        .append("Filter(" + (theNode.getCondition() != null ? ValueProviderExplainRenderer.toExplainString(mInfo, theNode.getCondition()).replaceAll("\n", " ") : "") + ")").append(toCardinalityString(theNode)).append(NEWLINE);
		unaryVisit(theNode);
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
		mBuilder.append(indent()).append(toExplainString(theNode)).append(toCardinalityString(theNode)).append(NEWLINE);
		unaryVisit(theNode);
	}

	@Override
	public void visit(ReasoningPlanNode theNode) {
		// The four named reasoning types print their input and output variables and no
		// cardinality; every other type uses the default line, which does include cardinality.
		switch (theNode.getReasoningOpType()) {
			case Hybrid_Type_Direct:
				mBuilder.append(indent()).append("DirectTypeOf(").append(toString(mInfo, theNode.getInputs())).append(", ").append(toString(mInfo, theNode.getOutputs())).append(")").append(NEWLINE);
				break;
			case Hybrid_Type:
				mBuilder.append(indent()).append("TypeOf(").append(toString(mInfo, theNode.getInputs())).append(", ").append(toString(mInfo, theNode.getOutputs())).append(")").append(NEWLINE);
				break;
			case TBox:
				mBuilder.append(indent()).append(theNode.toString()).append("(").append(toString(mInfo, theNode.getInputs())).append(", ").append(toString(mInfo, theNode.getOutputs())).append(")").append(NEWLINE);
				break;
			case TOP:
				mBuilder.append(indent()).append("TOP(").append(toString(mInfo, theNode.getOutputs())).append(")").append(NEWLINE);
				break;
			default:
				defaultExplainRender(theNode);
				break;
		}

		// A SingletonNode argument is not visited, so it never appears under this node.
		if (!(theNode.getArg() instanceof SingletonNode)) {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(MaterialisationPlanNode theNode) {
		defaultExplainRender(theNode);
		unaryVisit(theNode);
	}

	@Override
	public void visit(ReusePlanNode theNode) {
		// Printed as a leaf: its input is not visited.
		defaultExplainRender(theNode);
	}


	@Override
	public void visit(BGPIndexPlanNode theNode) {
		defaultExplainRender(theNode);
	}


	@Override
	public void visit(BindPlanNode theNode) {
		// Collected into a HashMap, so the bindings come out in hash order; they are joined by a
		// bare comma, e.g. "Bind(x AS e1,y AS e2)".
		Map<String, String> aMap = Maps.newHashMap();
		for (Map.Entry<Integer, ValueProvider> aEntry : theNode.getBindings().entrySet()) {
			aMap.put(mInfo.getName(aEntry.getKey()), ValueProviderExplainRenderer.toExplainString(mInfo, aEntry.getValue()));
		}

		mBuilder.append(indent()).append("Bind(").append(Joiner.on(',').withKeyValueSeparator(" AS ").join(aMap)).append(")").append(toCardinalityString(theNode)).append(NEWLINE);
		if (!(theNode.getArg() instanceof SingletonNode)) {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(PropertyFunctionPlanNode theNode) {
		defaultExplainRender(theNode);
	}

	/**
	 * Writes no line of its own: the orders, then the scans, then the joined nodes are printed at
	 * the current indent rather than one level deeper.
	 */
	@Override
	public void visit(ScopeNode theNode) {
		for (OrderPlanNode aNode : theNode.getOrders()) {
			visit(aNode);
		}
		for (ScanNode aNode : theNode.getScans()) {
			visit(aNode);
		}
		for (PlanNode aNode : theNode.getJoined()) {
			aNode.accept(this);
		}
	}

	@Override
	public void visit(PropertyPathPlanNode theNode) {
		// The line shows start -> end, an optional graph after "in", minLength, and the sort
		// variable only when the node is sorted; it has no cardinality.
		mBuilder.append(indent());
        mBuilder.append("PropertyPath(").
        		append(toString(mInfo, theNode.getPathStart())).
		        append(" -> ").
        		append(toString(mInfo, theNode.getPathEnd())).
        		append(theNode.getContext() != null ? " in " + toString(mInfo, theNode.getContext()) : "").
                append(", minLength=").
                append(theNode.getMinLength()).
                append(theNode.getSortType().isSorted() ? ", sorted by=" + toString(mInfo, getSortVariable(theNode)) : "").
                append(")").append(NEWLINE);

        // The path subtree is indented directly here, because this node is not passed to
        // unaryVisit.
        incrementIndent();
        theNode.getPath().accept(this);
        decrementIndent();
	}

    /**
     * Compares the single sort key index with the start and end variable indexes; when neither
     * matches it returns null, which toString prints as "_".
     */
    private Variable getSortVariable(PropertyPathPlanNode theNode) {
        final int aSortKey = theNode.getSortType().getSingleSortKey();
        if (aSortKey == theNode.getPathStart().getName()) {
            return theNode.getPathStart();
        }
        else if (aSortKey == theNode.getPathEnd().getName()) {
            return theNode.getPathEnd();
        }
        return null;
    }

	/**
	 * The output has the form Scan(S, P, O), with ", C" added when there is a graph context; the
	 * S, P and O parts go through the index-order check and the context does not.
	 */
	private String toExplainString(ScanNode theNode) {
		StringBuilder aBuilder = new StringBuilder("Scan(");

        aBuilder.append(toString(mInfo, theNode.getSubject(), IndexOrder.Field.S, theNode.getOrder()));
        aBuilder.append(", ").append(toString(mInfo, theNode.getPredicate(), IndexOrder.Field.P, theNode.getOrder()));
        aBuilder.append(", ").append(toString(mInfo, theNode.getObject(), IndexOrder.Field.O, theNode.getOrder()));

        if (theNode.getContext() != null) {
            aBuilder.append(", ").append(toString(mInfo, theNode.getContext()));
        }

		aBuilder.append(")");
		return aBuilder.toString();
	}

    // fields outside the bound prefix of the index order are shown as "_"
    private String toString(final PlanVarInfo theInfo, Variable theVar, IndexOrder.Field theField, IndexOrder theOrder) {
        // Only the leading arity+1 fields of the order are searched: with arity 1, a field in
        // third position prints as "_" even if the variable is bound.
        if (ArrayUtil.sequentialSearch(theOrder.getFields(), theOrder.getArity() + 1, theField) < 0) {
            return "_";
        }

        return toString(theInfo, theVar);
    }

    /**
     * Null gives "_"; a constant URI becomes prefix:localName when its namespace was recorded and
     * <uri> when it was not; any other constant uses its toString; an unbound variable prints its
     * name from theInfo.
     */
    private String toString(final PlanVarInfo theInfo, Variable theVar) {
        if (theVar == null) {
            return "_";
        }
        if (theVar.hasValue()) {
            final Value aValue = theVar.getValue();
            if (aValue instanceof URI) {
                URI aURI = (URI) aValue;
                String aPrefix = mPrefixes.get(aURI.getNamespace());
                if (aPrefix != null) {
                    return aPrefix + ":" + aURI.getLocalName();
                }
                else {
                    return "<" + aValue + ">";
                }
            }
            else {
                return aValue.toString();
            }
        }
        else {
            return theInfo.getName(theVar.getName());
        }
    }

    private String toExplainString(ProjectionPlanNode theNode) {
        // Names come from the projection itself, resolved through mInfo, joined with ", ".
        return "Projection(" + Joiner.on(", ").join(theNode.getProjection().getProjectedVariableNames(mInfo)) + ")";

    }

	/**
	 * Type name, then "Join", and parentheses only when the join is outer or has a condition: an
	 * outer join without a condition gives "<type>Join(Outer)", and a conditioned inner join gives
	 * "<type>Join( cond)" with a space before the condition.
	 */
	private String toExplainString(JoinPlanNode theNode) {
		return theNode.getJoinType() +
		       "Join" +
			   ((theNode.isOuter() || theNode.getCondition() != null) ? "(" : "") +
		       (theNode.isOuter() ? "Outer" : "") +
		       (theNode.getCondition() != null ? " " + ValueProviderExplainRenderer.toExplainString(mInfo, theNode.getCondition()) : "") +
		       ((theNode.isOuter() || theNode.getCondition() != null) ? ")" : "");
	}

    private String toExplainString(OrderPlanNode theNode) {
        StringBuilder aBuilder = new StringBuilder("OrderBy(");

        List<String> aStrings = Lists.newArrayList();
        for (OrderBy aOrderBy : theNode.getOrder()) {
            aStrings.add(toExplainString(aOrderBy));
        }
        aBuilder.append(Joiner.on(", ").join(aStrings));

        // Order nodes that are also Slices add their offset, and their limit only when hasLimit()
        // is true, e.g. "OrderBy(ASC(x), offset=0, limit=10)".
        if (theNode instanceof Slice) {
            Slice aSlice = (Slice) theNode;
            aBuilder.append(", offset=" + aSlice.getOffset() + (aSlice.hasLimit() ? ", limit=" + aSlice.getLimit() : ""));
        }
        aBuilder.append(")");

        return aBuilder.toString();
    }

    private String toString(final PlanVarInfo theInfo, Collection<Variable> theVars) {
        // Collections2.transform yields a lazy view, so each variable is converted while the
        // joiner iterates over it; the qualified call reaches the outer two-argument toString.
        return Joiner.on(", ").join(Collections2.transform(theVars, new Function<Variable, String>(){
            @Override
            public String apply(Variable theVariable) {
                return ExplainRenderer.this.toString(theInfo, theVariable);
            }
        }));
    }

    private String toExplainString(OrderBy theOrderBy) {
        // Each key is its direction, then the value provider's explain string in parentheses.
        return (theOrderBy.isAscending() ? "ASC" : "DESC") + "(" + ValueProviderExplainRenderer.toExplainString(mInfo, theOrderBy.getProvider()) + ")";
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
		mBuilder.append(indent()).append(toExplainString(theNode)).append(toCardinalityString(theNode)).append(NEWLINE);
		unaryVisit(theNode);
	}

	@Override
	public void visit(ValuesPlanNode theNode) {
		// Copied once so that the header and every row list the columns in the same order.
		ImmutableList<Integer> aVars = ImmutableList.copyOf(theNode.getVars());
		mBuilder.append(indent()).append("VALUES (").append(Joiner.on(", ").join(Iterables.transform(aVars, PlanUtil.indexToName(mInfo)))).append(") {\n");
		for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
			// Each row lists every column's string value followed by a space, with UNDEF for a
			// missing binding, e.g. "  (a UNDEF )"; the block has no cardinality and no children.
			mBuilder.append(indent()).append("  (");
			for (int aVar : aVars) {
				Value aValue = aBinding.get(aVar);
				mBuilder.append(aValue != null ? aValue.stringValue() : "UNDEF");
				mBuilder.append(" ");
			}
			mBuilder.append(")\n");
		}
		mBuilder.append(indent()).append("}\n");
	}

	@Override
	public void visit(NaryJoinPlanNode theNode) {
		// The children follow in getChildNodes order, one level deeper.
		mBuilder.append(indent()).append("NaryJoin").append(toCardinalityString(theNode)).append(NEWLINE);
		naryVisit(theNode);
	}

	@Override
	public void visit(AddPlanNode theNode) {
		// Update operations write no indent or line ending; when they are in a sequence,
		// UpdateSequencePlanNode puts a newline between them.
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
		// CREATE and CLEAR name only the source graph.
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
		// Each statement goes on its own line, indented one step deeper than the current level.
		mBuilder.append("DELETE DATA\n");
		incrementIndent();
		for (Statement aStmt : theNode.getGraph()) {
			mBuilder.append(indent()).append(aStmt).append("\n");
		}
		decrementIndent();
	}

	@Override
	public void visit(InsertDataPlanNode theNode) {
		mBuilder.append("INSERT DATA\n");
		incrementIndent();
		for (Statement aStmt : theNode.getGraph()) {
			mBuilder.append(indent()).append(aStmt).append("\n");
		}
		decrementIndent();
	}

	@Override
	public void visit(ModifyPlanNode theNode) {
		// The DELETE and INSERT templates are optional and printed only when present; WHERE is
		// always printed, so getWhere() must not be null.
		if (theNode.getDelete() != null) {
			mBuilder.append(indent()).append("DELETE\n");
			incrementIndent();
			theNode.getDelete().accept(this);
			decrementIndent();
		}
		if (theNode.getInsert() != null) {
			mBuilder.append(indent()).append("INSERT\n");
			incrementIndent();
			theNode.getInsert().accept(this);
			decrementIndent();
		}
		mBuilder.append(indent()).append("WHERE\n");
		incrementIndent();
		theNode.getWhere().accept(this);
		decrementIndent();
	}
	
	/**
	 * Must be paired with incrementIndent around every child visit, otherwise the lines that
	 * follow drift left or right.
	 */
	private void decrementIndent() {
		mIndent -= INDENT_STEP;
	}

	private void incrementIndent() {
		mIndent += INDENT_STEP;
	}

	/**
	 * Each nesting level adds two spaces.
	 */
	private static final int INDENT_STEP = 2;

	@Override
	public void visit(UpdateSequencePlanNode theNode) {
		// The flag puts a newline before every update except the first, so the updates do not run
		// together on one line.
		boolean first = true;
		for (UpdatePlanNode aNode : theNode.getUpdates()) {
			if (first) {
				first = false;
			}
			else {
				mBuilder.append("\n");
			}
			aNode.accept(this);
		}
	}
}
