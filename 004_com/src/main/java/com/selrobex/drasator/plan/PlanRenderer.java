/*
 * Renders a tree of query and update plan nodes as indented text by double dispatch: each visit
 * method appends its node's text to a shared StringBuilder, then calls accept on its children with
 * this same renderer. The indent counter is also shared state. The helpers raise it by INDENT_STEP
 * before visiting children and lower it after, so depth in the tree becomes leading spaces. Many
 * node kinds print through their own toString, while VALUES, SERVICE, hint and update nodes build
 * their text here. render does not clear the buffer, so reset must be called before rendering
 * another plan with the same instance.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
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
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.stream.Collectors;

/**
 * Visitor for rendering {@link PlanNode}s.
 */
public final class PlanRenderer implements PlanNodeVisitor {

	/**
	 * Output collected across all visit calls; only reset or a new instance starts it empty again.
	 */
	private StringBuilder mBuilder = new StringBuilder();

	/**
	 * Counts spaces rather than levels: indent() emits one space per unit, so each increment adds
	 * INDENT_STEP, which is two spaces.
	 */
	private int mIndent = 0;

	/**
	 * Indent per level
	 */
	private static final int INDENT_STEP = 2;

	/**
	 * Resets the renderer to allow rendering of a new plan
	 */
	public void reset() {
		// Both fields are cleared because render resets neither; without this, a second render
		// would return the first plan's text followed by the second.
		mIndent = 0;
		mBuilder = new StringBuilder();
	}

	/**
	 * Render the plan node and its children as a string
	 * @param theNode the root node to render
	 * @return a string formatting of the plan rooted at the given node
	 */
	public String render(final PlanNode theNode) {
		// A null root yields an empty string and leaves the buffer and indent untouched.
		if (theNode == null) {
			return "";
		}

		// run it
		theNode.accept(this);

		// pop out the String
		return mBuilder.toString();
	}
	
	/**
	 * Set the indentation to be used when rendering
	 * @param theIndent the desired indentation level
	 */
	public void setIndent(final int theIndent) {
		// Takes a space count, not a level count; ModifyPlanNode uses it to start a nested
		// renderer at the caller's current depth.
		mIndent = theIndent;
	}

	/**
	 * Return the indentation string corresponding to the current level
	 */
	private String indent() {

		StringBuilder aBuffer = new StringBuilder();
		for (int i = 0; i < mIndent; i++) {
			aBuffer.append(" ");
		}
		return aBuffer.toString();
	}

	@Override
	public void visit(final ScanNode theNode) {
		// Scans have no children here, so only the node's own line is written.
		singleVisit(theNode);

	}

	private void singleVisit(final PlanNode theNode) {
		// Continuation lines of a multi-line toString get four extra spaces beyond the current
		// indent; for example, at indent 2, "A\nB" becomes "  A" and "      B", each ending in a
		// newline.
		mBuilder.append(indent())
		        .append(theNode.toString().replaceAll("\n", "\n    " + indent()))
		        .append("\n");
	}

	private void binaryVisit(final BinaryPlanNode theNode) {
		singleVisit(theNode);

		// Left is rendered in full before right, both one step deeper, so the two subtrees appear
		// in order beneath their parent.
		incrementIndent();
		theNode.getLeft().accept(this);
		theNode.getRight().accept(this);
		decrementIndent();
	}

	private void unaryVisit(final UnaryPlanNode theNode) {
		singleVisit(theNode);

		incrementIndent();
        // A missing argument is tolerated, and only the node's own line is written.
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }
        decrementIndent();
	}

	private void naryVisit(final NaryPlanNode theNode) {
		singleVisit(theNode);

		incrementIndent();
		// Children appear in the order getChildNodes yields them, all at the same depth.
		for (PlanNode aChild : theNode.getChildNodes()) {
			aChild.accept(this);
		}

		decrementIndent();
	}

	@Override
	public void visit(final GroupPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final UnionPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(final MinusPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(final NestedLoopJoinPlanNode theNode) {
		binaryVisit(theNode);
	}

    @Override
    public void visit(final BindJoinPlanNode theNode) {
        binaryVisit(theNode);
    }

	@Override
	public void visit(final DirectHashJoinPlanNode theNode) {
		binaryVisit(theNode);

	}

	@Override
	public void visit(final MaterializedHashJoinPlanNode theNode) {
		binaryVisit(theNode);

	}

    @Override
    public void visit(final GraceHashJoinPlanNode theNode) {
        binaryVisit(theNode);
    }

	@Override
	public void visit(final MergeJoinPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(final NaryJoinPlanNode theNode) {
		naryVisit(theNode);
	}

	@Override
	public void visit(final FilterPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final SingletonNode theNode) {
		singleVisit(theNode);

	}

	@Override
	public void visit(final EmptyNode theNode) {
		singleVisit(theNode);

	}

	@Override
	public void visit(final OrderPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final SortPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final ReasoningPlanNode theNode) {
		unaryVisit(theNode);

	}

	@Override
	public void visit(final PropertyFunctionPlanNode theNode) {
		singleVisit(theNode);

		// A singleton or empty argument is left out of the output; any other argument is shown one
		// step deeper.
		if (!(theNode.getArg() instanceof SingletonNode) && !(theNode.getArg() instanceof EmptyNode)) {
			incrementIndent();
			theNode.getArg().accept(this);
			decrementIndent();
		}

	}

	@Override
	public void visit(final ScopeNode theNode) {
		singleVisit(theNode);

		incrementIndent();
		// Scans are sorted with ScanComparator before printing, and this::visit binds to the
		// ScanNode overload; joined nodes follow in list order at the same depth.
		Streams.stream(theNode.getScans())
		       .sorted(ScanComparator.instance())
		       .forEach(this::visit);

		for (PlanNode aNode : theNode.getJoined()) {
			aNode.accept(this);
		}
		decrementIndent();
	}

	@Override
	public void visit(final DistinctPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final ReducedPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final SlicePlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final ProjectionPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final BindPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final UnnestPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final PathPlanNode theNode) {
		singleVisit(theNode);

		incrementIndent();
		// The start label sits one step below the path node and its pattern two steps below; each
		// block lowers the indent it raised.
		theNode.getPathStart().accept(new PathTerminalVisitor<Void>() {
			@Override
			public Void visit(final PatternPathTerminal theTerminal) {
				mBuilder.append(indent()).append("start\n");
				incrementIndent();
				theTerminal.getPattern().accept(PlanRenderer.this);
				decrementIndent();
				return null;
			}
		});

		decrementIndent();
		// The end block uses the same layout as the start block, but its indent is left raised for
		// the via section below.
		incrementIndent();
		theNode.getPathEnd().accept(new PathTerminalVisitor<Void>() {
			@Override
			public Void visit(final PatternPathTerminal theTerminal) {
				mBuilder.append(indent()).append("end\n");
				incrementIndent();
				theTerminal.getPattern().accept(PlanRenderer.this);
				decrementIndent();
				return null;
			}
		});
		// "via" stays at the level raised just above, and the path expression is rendered one step
		// deeper; the two decrements below return to the path node's own depth.
		mBuilder.append(indent()).append("via\n");
		incrementIndent();
		theNode.getPath().accept(this);
		decrementIndent();
		decrementIndent();
	}

	@Override
	public void visit(final PropertyPathPlanNode theNode) {
		singleVisit(theNode);

		incrementIndent();
		// Start nodes are optional; when present, they are rendered before the path at the same
		// depth.
		if (theNode.getEvaluationInfo().getPathStartNodes() != null) {
			theNode.getEvaluationInfo().getPathStartNodes().accept(this);
		}
		theNode.getPath().accept(this);
		decrementIndent();
	}

	@Override
	public void visit(final ValuesPlanNode theNode) {

		// Copied once so the header and every row walk the variables in the same order.
		final ImmutableList<Integer> aVars = ImmutableList.copyOf(theNode.getVars());

		mBuilder.append(indent())
		        .append("VALUES (")
		        .append(Joiner.on(", ").join(aVars))
		        .append(") {\n");
		for (final ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
			// Each row lists values in header order, each followed by a space, with an unbound
			// variable shown as UNDEF; for example, vars (1, 2) with only 1 bound to a value whose
			// lexical form is a gives "  (a UNDEF )".
			mBuilder.append(indent()).append("  (");
			for (final Integer aVar : aVars) {
				final Value aValue = aBinding.get(aVar);
				mBuilder.append(aValue == null ? "UNDEF" : Value.lex(aValue));
				mBuilder.append(" ");
			}
			mBuilder.append(")\n");
		}

		mBuilder.append(indent()).append("}\n");
	}

	@Override
	public void visit(final MaterialisationPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(final BGPIndexPlanNode theNode) {
		singleVisit(theNode);
	}
	
	@Override
	public void visit(final ReusePlanNode theNode) {
		singleVisit(theNode);
	}

	public static String renderGraph(final Resource theResource) {
		// Maps the special context resources to fixed keywords and treats a null resource as the
		// default graph; the equals calls on the constants return false for null, so null falls
		// through to DEFAULT.
		if (Contexts.ALL.equals(theResource)) {
			return "ALL";
		} else if (Contexts.DEFAULT.equals(theResource) || theResource == null) {
			return "DEFAULT";
		}
		else if (Contexts.NAMED.equals(theResource)) {
			return "NAMED";
		}
		else {
			return theResource.toString();
		}
	}

	@Override
	public void visit(final AddPlanNode theNode) {
		// Graph update operations write one line with no leading indent and no trailing newline,
		// with the optional SILENT keyword placed right after the operation name.
		mBuilder.append("ADD ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(renderGraph(theNode.getSourceGraph()))
		        .append(" to ")
		        .append(renderGraph(theNode.getDestinationGraph()));
	}

	@Override
	public void visit(final MovePlanNode theNode) {
		mBuilder.append("MOVE ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(renderGraph(theNode.getSourceGraph()))
		        .append(" to ")
		        .append(renderGraph(theNode.getDestinationGraph()));
	}

	@Override
	public void visit(final CopyPlanNode theNode) {
		mBuilder.append("COPY ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(renderGraph(theNode.getSourceGraph()))
		        .append(" to ")
		        .append(renderGraph(theNode.getDestinationGraph()));
	}

	@Override
	public void visit(final LoadPlanNode theNode) {
		mBuilder.append("LOAD ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(renderGraph(theNode.getSourceGraph()))
		        .append(" to ")
		        .append(renderGraph(theNode.getDestinationGraph()));
	}

	@Override
	public void visit(final CreatePlanNode theNode) {
		mBuilder.append("CREATE ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(renderGraph(theNode.getSourceGraph()));
	}

	@Override
	public void visit(final ClearPlanNode theNode) {
		// ClearPlanNode is written with the DROP keyword.
		mBuilder.append("DROP ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(renderGraph(theNode.getSourceGraph()));
	}

	@Override
	public void visit(final DeleteDataPlanNode theNode) {
		// The header has no indent, but each statement line takes the current indent and ends with
		// its own newline.
		mBuilder.append("DELETE DATA\n");
		for (final Statement aStmt : theNode.getGraph()) {
			mBuilder.append(indent()).append(aStmt).append("\n");
		}
	}

	@Override
	public void visit(final InsertDataPlanNode theNode) {
		mBuilder.append("INSERT DATA\n");
		for (final Statement aStmt : theNode.getGraph()) {
			mBuilder.append(indent()).append(aStmt).append("\n");
		}
	}

    @Override
    public void visit(final DescribePlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
	public void visit(final ModifyPlanNode theNode) {

		// A separate renderer produces each section's text at a chosen starting indent, and that
		// text is then appended here as one block.
		PlanRenderer aRenderer = new PlanRenderer();

		if (theNode.getDelete() != null) {
			mBuilder.append(indent()).append("DELETE\n");
			incrementIndent();
			// The nested renderer starts one step deeper than the DELETE label.
			aRenderer.setIndent(mIndent);
			mBuilder.append(indent()).append(aRenderer.render(theNode.getDelete()));
			decrementIndent();
		}

		if (theNode.getInsert() != null) {
			// Reset so that the DELETE section's text is not returned again with the INSERT
			// section.
			aRenderer.reset();
			mBuilder.append(indent()).append("INSERT\n");

			incrementIndent();
			aRenderer.setIndent(mIndent);
			mBuilder.append(indent()).append(aRenderer.render(theNode.getInsert()));
			decrementIndent();
		}

		aRenderer.reset();
		// The WHERE pattern is always rendered, one step below its label, and appended without an
		// extra indent prefix.
		aRenderer.setIndent(mIndent + INDENT_STEP);
		mBuilder.append(indent()).append("WHERE\n");
		mBuilder.append(aRenderer.render(theNode.getWhere()));
		decrementIndent();
	}

	private void decrementIndent() {
		mIndent += -INDENT_STEP;
	}

	private void incrementIndent() {
		mIndent += INDENT_STEP;
	}

	/**
	 * Updates are joined by single newlines with nothing after the last one, and each starts at
	 * indent zero whatever this renderer's depth.
	 */
	@Override
	public void visit(final UpdateSequencePlanNode theNode) {
	    // each update gets its own renderer so earlier output is not repeated
	    com.google.common.base.Joiner.on("\n").appendTo(mBuilder, Iterables.transform(theNode.getUpdates(), aUpdate -> new PlanRenderer().render(aUpdate)));
	}

	@Override
	public void visit(ServicePlanNode theNode) {
		 // The header line holds SERVICE, an optional SILENT, the service term, the input bindings
		 // and unbound outputs as comma-separated lists such as in=[x, y] out=[z], and an opening
		 // brace.
		 mBuilder.append(indent()).append("SERVICE ");
		 if (theNode.isSilent()) {
			 mBuilder.append("SILENT ");
		 }
		 ServiceQuery q = theNode.getQuery();
		 mBuilder.append(q.serviceTerm()).append(
				 String.format(" in=[%s] out=[%s]",
						 q.getRequiredInputBindings()
						  .stream()
						  .map(Object::toString)
						  .collect(Collectors.joining(", ")),
						 q.getRequiredUnboundOutputs()
						  .stream()
						  .map(Object::toString)
						  .collect(Collectors.joining(", ")))).append(" {\n");
		incrementIndent();
		// A service whose body is a plan is rendered as a subtree. Otherwise the query's explain
		// text is printed with every newline followed by the current indent, so continuation lines
		// line up inside the braces.
		if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
			((PlanNodeBodyServiceQuery) theNode.getQuery()).body().accept(this);
		}
		 else {
            mBuilder.append(indent())
                    .append(theNode.getQuery()
                                   .explain(PlanVarInfo.create(theNode))
                                   .replaceAll("(?m)\n", "\n" + indent()))
                    .append("\n");
        }
        decrementIndent();
		// The closing brace returns to the depth of the SERVICE line.
		mBuilder.append(indent()).append("}\n");
		return;
	}

	@Override
	public void visit(final HintNode theNode) {
		// Hints print as key:value pairs separated by spaces inside "Hint( ... )", in the order
		// hints() iterates them, and the hinted plan follows one step deeper.
		mBuilder.append(indent()).append("Hint( ");
		theNode.hints().forEach((k,v) -> mBuilder.append(k).append(":").append(v).append(" "));
		mBuilder.append(")\n");
		incrementIndent();
		theNode.getArg().accept(this);
		decrementIndent();
	}

    @Override
    public void visit(final ServiceJoinPlanNode theNode) {
        // The join's own line comes first, then the service node through the ServicePlanNode
        // overload, then the argument, both one step deeper.
        singleVisit(theNode);

        incrementIndent();
        visit(theNode.getServiceNode());
        theNode.getArg().accept(this);
        decrementIndent();
    }
}
