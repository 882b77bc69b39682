/*
 * Renders an operator tree as indented text by visiting each node and appending to one
 * StringBuilder, with mIndent as the shared nesting depth. Query operators print their own
 * toString on a line, then visit their children two spaces deeper and restore the depth
 * afterwards. Update operators write keyword forms such as ADD, COPY and CLEAR with graph names
 * from PlanRenderer, while ModifyOperator and ServiceOperator hand their sub-plans to PlanRenderer
 * and PlanUtil for the nested text. The renderer keeps its state between calls and render does not
 * clear it, so a reused instance needs reset between trees.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.operator.service.ServiceOperator;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;
import com.google.common.base.Strings;
import com.drasator.stark.Statement;

/**
 * Utility class for rendering {@link Operator logical operators} to their String form.
 *
 *
 */
public final class StringRenderer implements OperatorVisitor {

    /**
     * Spaces added per nesting level; for example, a grandchild line starts with 4 spaces.
     */
    private static final int INDENT_STEP = 2;

    private StringBuilder mBuilder = new StringBuilder();
    private int mIndent = 0;

    /**
     * Restores the just-constructed state so one instance can render another tree without carrying
     * over old text or depth.
     */
    public void reset() {
        mBuilder = new StringBuilder();
        mIndent = 0;
    }

    /**
     * A fresh renderer is used per call, so nothing accumulates across calls.
     */
    public static String toString(Operator theOperator) {
        return new StringRenderer().render(theOperator);
    }

    /**
     * Appends to the current buffer and returns all of it, so a second render on the same instance
     * returns both trees unless reset is called first.
     */
    public String render(Operator theOperator) {
        theOperator.accept(this);
        return mBuilder.toString();
    }

    private String indent() {
        return Strings.repeat(" ", mIndent);
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }

    private void unaryVisit(UnaryOperator theOp) {
        // Example: a FilterOperator over a ScanOperator at depth 0 gives the filter line, then the
        // scan line with 2 leading spaces; the depth is then restored so siblings print at the
        // original level.
        singleVisit(theOp);

        mIndent += INDENT_STEP;
        theOp.getArg().accept(this);
        mIndent -= INDENT_STEP;
    }

    private void binaryVisit(BinaryOperator theOp) {
        singleVisit(theOp);

        mIndent += INDENT_STEP;
        // Left and right children share the same deeper level, left first.
        theOp.getLeftArg().accept(this);
        theOp.getRightArg().accept(this);
        mIndent -= INDENT_STEP;
    }

    private void naryVisit(NaryOperator theOp) {
        singleVisit(theOp);

        mIndent += INDENT_STEP;
        // Operands print in getOperands order, each one level deeper than this operator.
        for (Operator aOp : theOp.getOperands()) {
            aOp.accept(this);
        }
        mIndent -= INDENT_STEP;
    }

    private void singleVisit(Operator theOp) {
        // The operator's own toString supplies the text; a multi-line toString gets the indent
        // only on its first line.
        mBuilder.append(indent()).append(theOp.toString()).append("\n");
    }

    @Override
    public void visit(PropertyPathOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(ScanOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(JoinOperator theOp) {
        binaryVisit(theOp);
    }

    @Override
    public void visit(NaryJoinOperator theOp) {
        naryVisit(theOp);
    }

    @Override
    public void visit(MinusOperator theOp) {
        binaryVisit(theOp);
    }

    @Override
    public void visit(UnionOperator theOp) {
        binaryVisit(theOp);
    }

    @Override
    public void visit(ProjectionOperator theOp) {
        unaryVisit(theOp);

    }

    @Override
    public void visit(FilterOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(OrderByOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(SliceOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(EmptyOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(SingletonOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(GroupByOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(DistinctOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(BindOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(UnnestOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(SortOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(ReasoningOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(PropertyFunctionOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(ValuesOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(IteratorOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(MaterialisationOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(BGPIndexOperator theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(AddOperator theOp) {
        // Example: a silent add yields ADD SILENT, the rendered source graph, " to ", then the
        // rendered destination graph; when isSilent is false the SILENT word is left out. These
        // update renderings write no indent and no trailing newline.
        mBuilder.append("ADD ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph())).append(" to ").append(PlanRenderer.renderGraph(theOp.getDestinationGraph()));
    }

    @Override
    public void visit(MoveOperator theOp) {
        mBuilder.append("MOVE ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph())).append(" to ").append(PlanRenderer.renderGraph(theOp.getDestinationGraph()));
    }

    @Override
    public void visit(ClearOperator theOp) {
        mBuilder.append("CLEAR ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph()));
    }

    @Override
    public void visit(CopyOperator theOp) {
        mBuilder.append("COPY ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph())).append(" to ").append(PlanRenderer.renderGraph(theOp.getDestinationGraph()));
    }

    @Override
    public void visit(CreateOperator theOp) {
        mBuilder.append("CREATE ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph()));
    }

    @Override
    public void visit(LoadOperator theNode) {
        mBuilder.append("LOAD ").append(theNode.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theNode.getSourceGraph())).append(" to ").append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));

    }

    @Override
    public void visit(DeleteDataOperator theNode) {
        // The header has no indent, while each statement gets the current indent and its own line,
        // with no extra depth.
        mBuilder.append("DELETE DATA\n");

        for (Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(InsertDataOperator theNode) {
        mBuilder.append("INSERT DATA\n");

        for (Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(DescribeOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(ModifyOperator theNode) {
        // One PlanRenderer serves all three sections; reset clears its output before each reuse so
        // text from an earlier section is not repeated.
        PlanRenderer aRenderer = new PlanRenderer();

        // DELETE and INSERT sections appear only when the node has them; WHERE is always rendered.
        if (theNode.getDelete() != null) {
            mBuilder.append(indent()).append("DELETE\n");
            incrementIndent();
            // Section bodies go to PlanRenderer at the inner depth, for example 2 when the modify
            // itself is at depth 0.
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getDelete()));
            decrementIndent();
        }

        if (theNode.getInsert() != null) {
            aRenderer.reset();
            mBuilder.append(indent()).append("INSERT\n");
            incrementIndent();
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getInsert()));
            decrementIndent();
        }

        aRenderer.reset();
        // Here the indent is set before incrementIndent, so PlanRenderer gets the outer depth
        // while the prefix of the first line uses the inner one.
        aRenderer.setIndent(mIndent);
        mBuilder.append(indent()).append("WHERE\n");
        incrementIndent();
        mBuilder.append(indent()).append(aRenderer.render(theNode.getWhere()));
        decrementIndent();
    }

    private void decrementIndent() {
        // Each increment must be matched by a decrement, or every later line shifts.
        mIndent -= INDENT_STEP;
    }

    private void incrementIndent() {
        mIndent += INDENT_STEP;
    }

    @Override
    public void visit(UpdateSequenceOperator theOp) {
        // Updates render in list order; no separator is added between them here.
        for (UpdateOperator aOp : theOp.getUpdates()) {
            aOp.accept(this);
        }
    }

    @Override
    public void visit(ServiceOperator theNode) {
        // The first replace removes each newline followed by another newline or the end of the
        // text, dropping the trailing newline and blank lines; the second indents every remaining
        // line. Example at depth 2: "A\nB\n" becomes "A\n  B", then gets the leading indent and
        // one closing newline.
        mBuilder.append(indent()).append(PlanUtil.toString(PlanNodes.serviceOf(theNode.getServiceQuery())).replaceAll("(?m)\n$", "").replaceAll("(?m)\n", "\n" + indent())).append("\n");
        // The argument is optional; when present it prints one level deeper than the service text.
        if (theNode.getArg() != null) {
            incrementIndent();
            theNode.getArg().accept(this);
            decrementIndent();
        }
    }

    @Override
    public void visit(PathOperator theNode) {
        // Prints the node and an opening brace, then the path one level deeper, then a closing
        // brace at the node's own level; the path text gets no newline of its own here.
        mBuilder.append(indent()).append(theNode).append(" {\n");
        incrementIndent();
        mBuilder.append(indent()).append(theNode.getPath());
        decrementIndent();
        mBuilder.append(indent()).append("}\n");
    }
}
