/*
 * Renders an operator tree as indented text by visiting each node as an OperatorVisitor. Two
 * pieces of state are shared by every visit: mBuilder collects the output, and mIndent holds the
 * current depth in spaces. Query nodes print their own toString on a line of their own. Nodes with
 * children then raise mIndent by INDENT_STEP, visit the children, and lower it again, so each
 * level of nesting shifts two spaces to the right. Update operators instead append a SPARQL-like
 * statement. ModifyOperator hands its DELETE, INSERT and WHERE subtrees to a PlanRenderer at the
 * current depth.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.operator.impl.PredicatePlusPathOp;
import com.selrobex.drasator.plan.eval.operator.impl.PredicateStarPathOp;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;
import com.google.common.base.Strings;

import org.openrdf.model.Statement;

/**
 * A single instance keeps its buffer between render calls, so one renderer builds up one text
 * unless reset is called.
 */
public final class StringRenderer implements OperatorVisitor {
    /**
     * Indentation step
     */
    private static final int INDENT_STEP = 2;

    /**
     * Rendering buffer
     */
    private StringBuilder mBuilder = new StringBuilder();

    /**
     * Current indentation level
     */
    private int mIndent = 0;

    public StringRenderer() {
    }

    /**
     * Drops the buffer and the depth so that the next render starts from an empty text at column
     * zero; without this, reusing an instance appends to the earlier output.
     */
    public void reset() {
        mBuilder = new StringBuilder();
        mIndent = 0;
    }

    /**
     * Render the operator tree starting at the specified root
     * @param theOperator   The operator tree root
     * @return  The rendered query plan tree.
     */
    public static String toString(final Operator theOperator) {
        // Uses a fresh instance each time, so no text left over from an earlier render can leak
        // into the result.
        StringRenderer aRenderer = new StringRenderer();
        return aRenderer.render(theOperator);
    }

    /**
     * Render the operation tree starting at the specified root.
     */
    public String render(final Operator theOperator) {
        // accept dispatches to the matching visit overload, which appends to mBuilder; the return
        // value is the whole buffer, including any text from earlier calls on this instance.
        theOperator.accept(this);
        return mBuilder.toString();
    }

    /**
     * Returns the current identation string
     */
    private String indent() {
        // One space per unit of mIndent, so depth 4 gives four spaces.
        return Strings.repeat(" ", mIndent);
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }

    /**
     * Prints the node at the current depth, then its single argument two spaces deeper, then
     * restores the depth so the next sibling lines up with this node.
     */
    private void unaryVisit(final UnaryOperator theOp) {
        singleVisit(theOp);

        mIndent += INDENT_STEP;

        theOp.getArg().accept(this);

        mIndent -= INDENT_STEP;
    }

    /**
     * The left argument is rendered in full before the right one, so the left subtree always
     * appears first under its parent.
     */
    private void binaryVisit(final BinaryOperator theOp) {
        singleVisit(theOp);

        mIndent += INDENT_STEP;

        theOp.getLeftArg().accept(this);
        theOp.getRightArg().accept(this);

        mIndent -= INDENT_STEP;
    }

    /**
     * Operands are printed in the order getOperands returns them, all at the same depth one step
     * below the node.
     */
    private void naryVisit(final NaryOperator theOp) {
        singleVisit(theOp);

        mIndent += INDENT_STEP;

        for (Operator aOp : theOp.getOperands()) {
            aOp.accept(this);
        }

        mIndent -= INDENT_STEP;
    }

    /**
     * Visit an operator node thats isn't unary or binary.
     */
    private void singleVisit(final Operator theOp) {
        // Every node line ends with a newline, which keeps the next node on its own line.
        mBuilder.append(indent())
                .append(theOp.toString())
                .append("\n");
    }

    /**
     * The path is rendered by PlanUtil as text of its own, and this method re-indents that text to
     * sit one step under the operator's line.
     */
    @Override
    public void visit(final PropertyPathOperator theOp) {
        singleVisit(theOp);

        mIndent += INDENT_STEP;
        String aStr = PlanUtil.toString(theOp.getPath());
        // Cuts the text at its last newline, which drops the trailing line break, so the path text
        // must contain at least one newline.
        aStr = aStr.substring(0, aStr.lastIndexOf("\n"));
        // Puts the current indent after every remaining newline. For example, "a\nb" at depth 2
        // becomes "a\n  b", and the prefix added below turns it into "  a\n  b".
        aStr = aStr.replaceAll("\n", "\n" + indent());
        mBuilder.append(indent())
                .append(aStr)
                .append("\n");

        mIndent -= INDENT_STEP;
    }

    @Override
    public void visit(final ScanOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(final JoinOperator theOp) {
        binaryVisit(theOp);
    }

    @Override
    public void visit(final NaryJoinOperator theOp) {
        naryVisit(theOp);
    }

    @Override
    public void visit(final MinusOperator theOp) {
        binaryVisit(theOp);
    }

    @Override
    public void visit(final UnionOperator theOp) {
        binaryVisit(theOp);
    }

    @Override
    public void visit(final ProjectionOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final FilterOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final OrderByOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final SliceOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final EmptyOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(final SingletonOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(final GroupByOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final DistinctOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final BindOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final SortOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final ReasoningOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final PropertyFunctionOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(final ValuesOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(final IteratorOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(final MaterialisationOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final BGPIndexOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(final AddOperator theOp) {
        // Update statements are written with no leading indent and no trailing newline, for
        // example "ADD SILENT <src> to <dest>"; the SILENT word appears only when the operator is
        // silent.
        mBuilder.append("ADD ")
                .append(theOp.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(theOp.getSourceGraph()))
                .append(" to ")
                .append(PlanRenderer.renderGraph(theOp.getDestinationGraph()));
    }

    @Override
    public void visit(final MoveOperator theOp) {
        mBuilder.append("MOVE ")
                .append(theOp.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(theOp.getSourceGraph()))
                .append(" to ")
                .append(PlanRenderer.renderGraph(theOp.getDestinationGraph()));
    }

    @Override
    public void visit(final ClearOperator theOp) {
        // CLEAR names only the source graph, because no destination is involved.
        mBuilder.append("CLEAR ")
                .append(theOp.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(theOp.getSourceGraph()));
    }

    @Override
    public void visit(final CopyOperator theOp) {
        mBuilder.append("COPY ")
                .append(theOp.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(theOp.getSourceGraph()))
                .append(" to ")
                .append(PlanRenderer.renderGraph(theOp.getDestinationGraph()));
    }

    @Override
    public void visit(final CreateOperator theOp) {
        mBuilder.append("CREATE ")
                .append(theOp.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(theOp.getSourceGraph()));
    }

    @Override
    public void visit(final LoadOperator theNode) {
        mBuilder.append("LOAD ")
                .append(theNode.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
                .append(" to ")
                .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(final DeleteDataOperator theNode) {
        // The header starts at the current buffer position without indent; each statement of the
        // data graph then follows on its own line at the current depth.
        mBuilder.append("DELETE DATA\n");
        for (Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(final InsertDataOperator theNode) {
        mBuilder.append("INSERT DATA\n");
        for (Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(final DescribeOperator theOp) {
        unaryVisit(theOp);
    }

    /**
     * Each section appends a header line at the current depth and then the PlanRenderer output one
     * step deeper. DELETE and INSERT appear only when present, but WHERE is written every time.
     */
    @Override
    public void visit(final ModifyOperator theNode) {
        PlanRenderer aRenderer = new PlanRenderer();

        if (theNode.getDelete() != null) {
            mBuilder.append(indent()).append("DELETE\n");
            incrementIndent();
            // Gives the plan renderer the raised depth so its lines align with the section they
            // belong to.
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getDelete()));
            decrementIndent();
        }

        if (theNode.getInsert() != null) {
            // Clears what the shared PlanRenderer produced for DELETE so that it does not repeat
            // inside the INSERT section.
            aRenderer.reset();
            mBuilder.append(indent()).append("INSERT\n");
            incrementIndent();
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getInsert()));
            decrementIndent();
        }

        aRenderer.reset();
        aRenderer.setIndent(mIndent);
        mBuilder.append(indent()).append("WHERE\n");
        incrementIndent();
        mBuilder.append(indent()).append(aRenderer.render(theNode.getWhere()));
        decrementIndent();
    }

    private void decrementIndent() {
        mIndent -= INDENT_STEP;
    }

    private void incrementIndent() {
        mIndent += INDENT_STEP;
    }

    @Override
    public void visit(final UpdateSequenceOperator theOp) {
        // Printed as a single line; the operators in the sequence are not visited here.
        singleVisit(theOp);
    }

    @Override
    public void visit(PredicatePlusPathOp theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(PredicateStarPathOp theOp) {
        singleVisit(theOp);
    }
}
