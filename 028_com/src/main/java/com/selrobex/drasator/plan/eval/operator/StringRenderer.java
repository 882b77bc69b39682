/*
 * Renders an operator tree as indented text by walking it as a visitor. Each visit appends lines
 * to one shared StringBuilder, and the nesting depth is kept in an indent counter that composite
 * visits raise by INDENT_STEP before visiting their children and lower again afterwards. Leaf
 * operators print their own toString on one line, while unary, binary and n-ary operators print
 * themselves and then their arguments one level deeper. Update operators are written as keyword
 * text, and modify and service operators get their bodies from PlanRenderer or from the operator's
 * stored service text. Because the buffer and indent persist between calls, render appends to
 * earlier output unless reset is called first.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.operator.impl.PredicatePlusPathOp;
import com.selrobex.drasator.plan.eval.operator.impl.PredicateStarPathOp;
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

import org.openrdf.model.Statement;

public final class StringRenderer implements OperatorVisitor {
    /**
     * Spaces added per nesting level, so a grandchild of the root is printed with 4 leading
     * spaces.
     */
    private static final int INDENT_STEP = 2;

    /**
     * Collects output across all visits; reset replaces it with a new builder rather than clearing
     * it.
     */
    private StringBuilder mBuilder = new StringBuilder();

    /**
     * Current depth in spaces; each increase inside a visit is matched by a decrease, so sibling
     * operators start in the same column.
     */
    private int mIndent = 0;

    /**
     * Lets one renderer be reused for a fresh tree without the previous text or depth.
     */
    public void reset() {
        mBuilder = new StringBuilder();
        mIndent = 0;
    }

    /**
     * A new renderer is created on each call, so the result never contains earlier renders.
     */
    public static String toString(Operator theOperator) {
        StringRenderer aRenderer = new StringRenderer();
        return aRenderer.render(theOperator);
    }

    /**
     * Returns the whole buffer, so two render calls on one instance without reset return both
     * trees concatenated.
     */
    public String render(Operator theOperator) {
        theOperator.accept(this);
        return mBuilder.toString();
    }

    private String indent() {
        return Strings.repeat(" ", mIndent);
    }

    public String toString() {
        return mBuilder.toString();
    }

    private void unaryVisit(UnaryOperator theOp) {
        singleVisit(theOp);
        mIndent += INDENT_STEP;
        theOp.getArg().accept(this);
        mIndent -= INDENT_STEP;
    }

    /**
     * The left argument is printed before the right, and both sit at the same deeper indent.
     */
    private void binaryVisit(BinaryOperator theOp) {
        singleVisit(theOp);
        mIndent += INDENT_STEP;
        theOp.getLeftArg().accept(this);
        theOp.getRightArg().accept(this);
        mIndent -= INDENT_STEP;
    }

    private void naryVisit(NaryOperator theOp) {
        singleVisit(theOp);
        mIndent += INDENT_STEP;
        for (Operator aOp : theOp.getOperands()) {
            aOp.accept(this);
        }
        mIndent -= INDENT_STEP;
    }

    /**
     * Every line written here ends in a newline, so the next visit always starts at the beginning
     * of a line.
     */
    private void singleVisit(Operator theOp) {
        mBuilder.append(indent()).append(theOp.toString()).append("\n");
    }

    public void visit(PropertyPathOperator theOp) {
        singleVisit(theOp);
        mIndent += INDENT_STEP;
        String aStr = PlanUtil.toString(theOp.getPath());
        // Trim out the last new line
        aStr = aStr.substring(0, aStr.lastIndexOf("\n"));
        // Re-indents the inner lines of the path text to the child depth; the first line gets its
        // indent from the append below. With mIndent at 4, "a\nb" becomes "a\n    b", and the
        // first line then gets the same 4 spaces.
        aStr = aStr.replaceAll("\n", "\n" + indent());
        mBuilder.append(indent()).append(aStr).append("\n");
        mIndent -= INDENT_STEP;
    }

    public void visit(ScanOperator theOp) {
        singleVisit(theOp);
    }

    public void visit(JoinOperator theOp) {
        binaryVisit(theOp);
    }

    public void visit(NaryJoinOperator theOp) {
        naryVisit(theOp);
    }

    public void visit(MinusOperator theOp) {
        binaryVisit(theOp);
    }

    public void visit(UnionOperator theOp) {
        binaryVisit(theOp);
    }

    public void visit(ProjectionOperator theOp) {
        unaryVisit(theOp);
    }

    public void visit(FilterOperator theOp) {
        unaryVisit(theOp);
    }

    public void visit(OrderByOperator theOp) {
        unaryVisit(theOp);
    }

    public void visit(SliceOperator theOp) {
        unaryVisit(theOp);
    }

    public void visit(EmptyOperator theOp) {
        singleVisit(theOp);
    }

    public void visit(SingletonOperator theOp) {
        singleVisit(theOp);
    }

    public void visit(GroupByOperator theOp) {
        unaryVisit(theOp);
    }

    public void visit(DistinctOperator theOp) {
        unaryVisit(theOp);
    }

    public void visit(BindOperator theOp) {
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
        // Unlike singleVisit, the graph-level update visits append no leading indent and no
        // trailing newline.
        mBuilder.append("ADD ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph()))
                .append(" to ").append(PlanRenderer.renderGraph(theOp.getDestinationGraph()));
    }

    @Override
    public void visit(MoveOperator theOp) {
        mBuilder.append("MOVE ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph()))
                .append(" to ").append(PlanRenderer.renderGraph(theOp.getDestinationGraph()));
    }

    @Override
    public void visit(ClearOperator theOp) {
        mBuilder.append("CLEAR ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph()));
    }

    @Override
    public void visit(CopyOperator theOp) {
        mBuilder.append("COPY ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph()))
                .append(" to ").append(PlanRenderer.renderGraph(theOp.getDestinationGraph()));
    }

    @Override
    public void visit(CreateOperator theOp) {
        mBuilder.append("CREATE ").append(theOp.isSilent() ? "SILENT " : "").append(PlanRenderer.renderGraph(theOp.getSourceGraph()));
    }

    @Override
    public void visit(LoadOperator theNode) {
        mBuilder.append("LOAD ")
                .append(theNode.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
                .append(" to ").append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(DeleteDataOperator theNode) {
        // The header is written without indent, while each statement line uses the current indent
        // and the statement's own toString.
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
        // One PlanRenderer serves the delete, insert and where parts; it is reset before each
        // later use so each render returns only its own part.
        PlanRenderer aRenderer = new PlanRenderer();

        // The DELETE and INSERT sections are each skipped when null, while WHERE below is written
        // unconditionally.
        if (theNode.getDelete() != null) {
            mBuilder.append(indent()).append("DELETE\n");
            incrementIndent();
            // Passes the child depth to the plan renderer, so its output lines up under the
            // section header written above.
            aRenderer.setIndent(mIndent);
            // Only the first line of the rendered pattern gets its indent from this append.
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
        // setIndent comes after reset so the where body is rendered at the current depth.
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
    public void visit(UpdateSequenceOperator theOp) {
        // Each update is visited in order at the current depth and appends straight into the same
        // buffer.
        for (UpdateOperator aOp : theOp.getUpdates()) {
            aOp.accept(this);
        }
    }

    @Override
    public void visit(PredicatePlusPathOp theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(PredicateStarPathOp theOp) {
        singleVisit(theOp);
    }

    @Override
    public void visit(ServiceOperator theNode) {
        // The service body is the operator's stored text, written as-is one level deeper; no
        // newline is added after it before the closing brace.
        mBuilder.append(indent()).append("SERVICE ").append(theNode.getServiceVar()).append(" {\n");
        incrementIndent();
        mBuilder.append(indent()).append(theNode.getServiceString());
        decrementIndent();
        mBuilder.append(indent()).append("}\n");
    }
}
