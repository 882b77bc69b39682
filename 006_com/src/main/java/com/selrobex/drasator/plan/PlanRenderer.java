/*
 * Turns a query or update plan tree into indented text by walking it with the visitor pattern.
 * Every visit appends to one shared StringBuilder. The indent counter rises by INDENT_STEP before
 * a node's children and falls back after them, so leading spaces show depth. Most nodes print
 * their own toString on one line and then recurse into any children, while update nodes print
 * keyword forms whose graph names come from renderGraph. ModifyPlanNode and UpdateSequencePlanNode
 * render their sub-plans with separate renderers and splice in the returned strings.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.Contexts;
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
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

/**
 * <p>
 * Renders a PlanNode and its children in a readable hierarchy
 * </p>
 */
public final class PlanRenderer implements PlanNodeVisitor {
    /**
     * Output buffer shared by all visits; render never clears it, so a reused renderer needs reset
     * between trees or render returns the earlier text as well.
     */
    private StringBuilder mBuilder = new StringBuilder();

    /**
     * Number of leading spaces for the next line written; a node three levels below the root gets
     * 6 spaces.
     */
    private int mIndent = 0;

    private static final int INDENT_STEP = 2;

    /**
     * Restores the fresh-instance state (empty buffer, zero indent) so one renderer can be reused
     * for another tree.
     */
    public void reset() {
        mIndent = 0;
        mBuilder = new StringBuilder();
    }

    /**
     * Walks the tree by dispatching through accept, then returns everything in the buffer; a null
     * node returns an empty string and leaves the buffer untouched.
     */
    public String render(PlanNode theNode) {
        if (theNode == null) {
            return "";
        }
        theNode.accept(this);
        return mBuilder.toString();
    }

    /**
     * Sets the starting depth, which lets a nested renderer's lines line up under an outer block,
     * as ModifyPlanNode does.
     */
    public void setIndent(int theIndent) {
        mIndent = theIndent;
    }

    /**
     * Rebuilt on every call from mIndent; a zero or negative indent gives an empty string because
     * the loop body never runs.
     */
    private String indent() {
        StringBuilder aBuffer = new StringBuilder();
        for (int i = 0; i < mIndent; i++) {
            aBuffer.append(" ");
        }
        return aBuffer.toString();
    }

    @Override
    public void visit(ScanNode theNode) {
        singleVisit(theNode);
    }

    /**
     * Shared by leaf nodes and by every node with children, which print their own line first
     * through this method.
     */
    private void singleVisit(PlanNode theNode) {
        mBuilder.append(indent()).append(theNode.toString()).append("\n");
    }

    /**
     * Left is printed fully before right, and the indent is restored only after both, so the two
     * children sit at the same depth; for a join at depth 0, both sides start at 2 spaces.
     */
    private void binaryVisit(BinaryPlanNode theNode) {
        singleVisit(theNode);
        incrementIndent();
        theNode.getLeft().accept(this);
        theNode.getRight().accept(this);
        decrementIndent();
    }

    private void unaryVisit(UnaryPlanNode theNode) {
        singleVisit(theNode);
        incrementIndent();
        // A missing argument is skipped, so the node prints as a single line with no children.
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }
        decrementIndent();
    }

    private void naryVisit(NaryPlanNode theNode) {
        singleVisit(theNode);
        incrementIndent();
        // Children print in the order getChildNodes returns them, all one level deeper than this
        // node.
        for (PlanNode aChild : theNode.getChildNodes()) {
            aChild.accept(this);
        }
        decrementIndent();
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(JoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        naryVisit(theNode);
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SingletonNode theNode) {
        singleVisit(theNode);
    }

    @Override
    public void visit(EmptyNode theNode) {
        singleVisit(theNode);
    }

    @Override
    public void visit(OrderPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SortPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(PropertyFunctionPlanNode theNode) {
        singleVisit(theNode);
    }

    /**
     * Prints the scope's orders first, then its scans, then its joined nodes, all one level
     * deeper; orders and scans call visit directly, while joined nodes go through accept for
     * dispatch.
     */
    @Override
    public void visit(ScopeNode theNode) {
        singleVisit(theNode);
        incrementIndent();
        for (OrderPlanNode aNode : theNode.getOrders()) {
            visit(aNode);
        }
        for (ScanNode aNode : theNode.getScans()) {
            visit(aNode);
        }
        for (PlanNode aNode : theNode.getJoined()) {
            aNode.accept(this);
        }
        decrementIndent();
    }

    @Override
    public void visit(DistinctPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ReducedPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SlicePlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(BindPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        // The path is treated as the node's only child, one level deeper.
        singleVisit(theNode);
        incrementIndent();
        theNode.getPath().accept(this);
        decrementIndent();
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        // The variables are copied once so that the header and every row use the same order; each
        // value is followed by a space and an unbound variable prints UNDEF. With vars [1, 2] and
        // a row binding only 1, the row ends as "(x UNDEF )".
        ImmutableList<Integer> aVars = ImmutableList.copyOf(theNode.getVars());
        mBuilder.append(indent()).append("VALUES (").append(Joiner.on(", ").join(aVars)).append(") {\n");
        for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
            mBuilder.append(indent()).append("  (");
            for (int aVar : aVars) {
                Value aValue = aBinding.get(aVar);
                mBuilder.append(aValue == null ? "UNDEF" : aValue.stringValue());
                mBuilder.append(" ");
            }
            mBuilder.append(")\n");
        }

        mBuilder.append(indent()).append("}\n");
    }

    @Override
    public void visit(MaterialisationPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(BGPIndexPlanNode theNode) {
        singleVisit(theNode);
    }

    @Override
    public void visit(ReusePlanNode theNode) {
        singleVisit(theNode);
    }

    /**
     * Checks ALL, then DEFAULT or null, then NAMED, and otherwise prints the resource's own string
     * value, so a null graph is shown as DEFAULT.
     */
    public static String renderGraph(Resource theResource) {
        if (Contexts.ALL.equals(theResource)) {
            return "ALL";
        }
        else if (Contexts.DEFAULT.equals(theResource) || theResource == null) {
            return "DEFAULT";
        }
        else if (Contexts.NAMED.equals(theResource)) {
            return "NAMED";
        }
        else {
            return theResource.stringValue();
        }
    }

    @Override
    public void visit(AddPlanNode theNode) {
        // The one-line update forms here and below add no indent and no trailing newline, unlike
        // the query nodes above.
        mBuilder.append("ADD ").append(theNode.isSilent() ? "SILENT " : "").append(renderGraph(theNode.getSourceGraph())).append(" to ")
                .append(renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(MovePlanNode theNode) {
        mBuilder.append("MOVE ").append(theNode.isSilent() ? "SILENT " : "").append(renderGraph(theNode.getSourceGraph())).append(" to ")
                .append(renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(CopyPlanNode theNode) {
        mBuilder.append("COPY ").append(theNode.isSilent() ? "SILENT " : "").append(renderGraph(theNode.getSourceGraph())).append(" to ")
                .append(renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(LoadPlanNode theNode) {
        mBuilder.append("LOAD ").append(theNode.isSilent() ? "SILENT " : "").append(renderGraph(theNode.getSourceGraph())).append(" to ")
                .append(renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(CreatePlanNode theNode) {
        mBuilder.append("CREATE ").append(theNode.isSilent() ? "SILENT " : "").append(renderGraph(theNode.getSourceGraph()));
    }

    @Override
    public void visit(ClearPlanNode theNode) {
        mBuilder.append("DROP ").append(theNode.isSilent() ? "SILENT " : "").append(renderGraph(theNode.getSourceGraph()));
    }

    @Override
    public void visit(DeleteDataPlanNode theNode) {
        // The header takes no indent, while each statement is printed with Statement's toString at
        // the current indent.
        mBuilder.append("DELETE DATA\n");
        for (Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(InsertDataPlanNode theNode) {
        mBuilder.append("INSERT DATA\n");
        for (Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(DescribePlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ModifyPlanNode theNode) {
        // A separate renderer is used so each sub-plan's text comes back as a string that can be
        // placed after this node's keyword and indent.
        PlanRenderer aRenderer = new PlanRenderer();
        if (theNode.getDelete() != null) {
            mBuilder.append(indent()).append("DELETE\n");
            incrementIndent();
            // The nested renderer starts at the already increased indent, so its lines sit one
            // step under the DELETE header.
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getDelete()));
            decrementIndent();
        }
        if (theNode.getInsert() != null) {
            // Clears the DELETE text first; render returns the whole buffer, so without this the
            // INSERT section would repeat it.
            aRenderer.reset();
            mBuilder.append(indent()).append("INSERT\n");
            incrementIndent();
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getInsert()));
            decrementIndent();
        }
        // WHERE is always written, even when both DELETE and INSERT are absent; a null where plan
        // renders as an empty string.
        aRenderer.reset();
        aRenderer.setIndent(mIndent);
        mBuilder.append(indent()).append("WHERE\n");
        incrementIndent();
        mBuilder.append(indent()).append(aRenderer.render(theNode.getWhere()));
        decrementIndent();
    }

    private void decrementIndent() {
        // Each step is 2 spaces, so every increment must be matched by a decrement after a node's
        // children to keep sibling depths equal.
        mIndent -= INDENT_STEP;
    }

    private void incrementIndent() {
        mIndent += INDENT_STEP;
    }

    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        // Each update is rendered by a fresh renderer starting at indent 0, and the results are
        // joined with newlines straight into this buffer.
        Joiner.on("\n").appendTo(
                mBuilder,
                Iterables.transform(theNode.getUpdates(), new Function<PlanNode, String>() {
                    @Override
                    public String apply(PlanNode thePlanNode) {
                        return new PlanRenderer().render(thePlanNode);
                    }
                }));
    }
}
