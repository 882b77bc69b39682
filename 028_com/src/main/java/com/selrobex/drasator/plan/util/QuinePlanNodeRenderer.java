/*
 * Turns a query plan tree into Java source text that rebuilds the same tree through builder calls
 * such as PlanNodes.scan() and ValueProviders.eq(...). The outer visitor walks plan nodes by
 * double dispatch: a visit method appends one builder chain to a shared StringBuilder, and for
 * each child it raises the shared indent by INDENT_STEP, lets the child append into the same
 * buffer, then lowers the indent again. Expressions go to the inner QuineExpressionRenderer, which
 * builds its text bottom-up by rendering each subexpression with a fresh instance and splicing the
 * returned strings in. RDF constants from both visitors pass through renderValueAsCode. The buffer
 * persists between calls, so one instance produces one rendering per reset.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LoopJoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.Variable;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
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
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Holds mutable state (buffer and indent), so an instance serves one render at a time and is not
 * meant to be shared while rendering.
 */
public class QuinePlanNodeRenderer implements PlanNodeVisitor {
    /**
     * Space the indent increases between levels of the plan
     */
    private static final int INDENT_STEP = 4;
    /**
     * Output buffer shared by the whole recursive walk; nested children append here directly
     * rather than returning strings, and render hands back its full contents.
     */
    StringBuilder mBuilder = new StringBuilder();
    /**
     * Current indent level
     */
    private int mIndent = 0;

    /**
     * Reset the renderer to be reused
     */
    public void reset() {
        // Needed between uses because render never clears mBuilder; a second render without reset
        // returns the earlier text followed by the new one.
        mIndent = 0;
        mBuilder = new StringBuilder();
    }

    /**
     * Entry point: a null node yields the empty string, otherwise the node appends itself and the
     * whole accumulated buffer is returned.
     */
    public String render(PlanNode theNode) {
        if (theNode == null) {
            return "";
        }
        else {
            // accept calls back into the matching visit overload below, which appends that node's
            // chain and recurses into its children.
            theNode.accept(this);
            return mBuilder.toString();
        }
    }

    /**
     * Produces mIndent spaces, e.g. 8 spaces for a node two levels below the root (2 ×
     * INDENT_STEP).
     */
    private String indent() {
        return Strings.repeat(" ", mIndent);
    }

    @Override
    public void visit(ScanNode theNode) {
        // Each builder line gets the current spaces plus a tab, so setter lines sit one tab right
        // of the factory call they belong to.
        mBuilder.append(indent()).append("PlanNodes.scan()\n");
        mBuilder.append(indent()).append("\t.subject(").append(render(theNode.getSubject())).append(")\n");
        mBuilder.append(indent()).append("\t.predicate(").append(render(theNode.getPredicate())).append(")\n");
        mBuilder.append(indent()).append("\t.object(").append(render(theNode.getObject())).append(")\n");
        // The context setter is written only when a context exists, so the generated code leaves
        // it at the builder's default otherwise.
        if (theNode.getContext() != null) {
            mBuilder.append(indent()).append("\t.context(").append(render(theNode.getContext())).append(")\n");
        }
        mBuilder.append(indent()).append("\t.order(IndexOrder.").append(theNode.getOrder()).append(")\n");
        // Boxes the primitive graph ids into a List<Long> so Joiner can join them.
        List<Long> graphList = Lists.newArrayList();
        for (final long graph : theNode.getNamedGraphs()) {
            graphList.add(graph);
        }
        // Graph ids 3 and 7 become "new long[] {3,7}"; with no graphs the line becomes "new long[]
        // {}".
        mBuilder.append(indent()).append("\t.activeGraph(new long[] {").append(Joiner.on(',').join(graphList)).append("})\n");
        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * Uses a new expression renderer per call so the returned text holds only this expression,
     * never earlier output.
     */
    private String render(com.selrobex.drasator.plan.filter.Expression theProvider) {
        return new QuineExpressionRenderer().render(theProvider);
    }

    /**
     * Shared by the four binary join visitors: writes condition (when present), key, join type and
     * outer type, then the left and right inputs as nested chains.
     */
    public void visitJoin(JoinPlanNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.join()\n");
        if (theNode.getConstraint() != null) {
            mBuilder.append(indent()).append("\t.condition(").append(render(theNode.getConstraint())).append(")\n");
        }
        // The key elements are comma-joined and every square bracket is then removed from the
        // result, so any brackets in the elements' toString text do not reach the generated code.
        mBuilder.append(indent()).append("\t.joinKey(").append(Joiner.on(',').join(Arrays.asList(theNode.getJoinKey())).replaceAll("\\[", "").replaceAll("]", "")).append(")\n");
        mBuilder.append(indent()).append("\t.joinType(JoinType.").append(theNode.getJoinType()).append(")\n");
        mBuilder.append(indent()).append("\t.outer(OuterType.").append(theNode.getOuterType()).append(")\n");
        mBuilder.append(indent()).append("\t.left(\n");
        // The indent is raised only while the child renders and restored right after, so siblings
        // and later setter lines return to this node's depth.
        mIndent += INDENT_STEP;
        theNode.getLeft().accept(this);
        mIndent -= INDENT_STEP;
        // The closing parenthesis goes straight after the child's text, which ends in ".build()"
        // without a newline, giving "\t.build())" on the child's last line.
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.right(\n");
        mIndent += INDENT_STEP;
        theNode.getRight().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * Loop, merge, materialized-hash and direct-hash joins all render identically through
     * visitJoin; the generated code tells them apart only by the JoinType value.
     */
    @Override
    public void visit(LoopJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(MergeJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(MaterializedHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(DirectHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        // TODO: Implement
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        // Union has the same left/right nesting as joins but no key or condition.
        mBuilder.append(indent()).append("PlanNodes.union()\n");
        mBuilder.append(indent()).append("\t.left(\n");
        mIndent += INDENT_STEP;
        theNode.getLeft().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.right(\n");
        mIndent += INDENT_STEP;
        theNode.getRight().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        // The sort setter is emitted only for sorted unions, wrapping the single sort key in a
        // SortType constructor call.
        if (theNode.getSortType().isSorted()) {
            mBuilder.append(indent()).append("\t.sort(new SortType(").append(theNode.getSortType().getSingleSortKey()).append("))\n");
        }
        mBuilder.append(indent()).append("\t.build()");
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        // Same two-child layout as union, with no sort setter.
        mBuilder.append(indent()).append("PlanNodes.minus()\n");
        mBuilder.append(indent()).append("\t.left(\n");
        mIndent += INDENT_STEP;
        theNode.getLeft().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.right(\n");
        mIndent += INDENT_STEP;
        theNode.getRight().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * Chooses the rendering by runtime type: variables, plan nodes, expressions and RDF values get
     * builder code, null becomes the literal text "null", and anything else falls back to
     * toString.
     */
    private String render(Object theObj) {
        if (theObj == null) {
            return "null";
        }
        else if (theObj instanceof Variable) {
            Variable v = (Variable) theObj;
            if (v.isConstant()) {
                // A constant variable is rebuilt from its value and index, e.g.
                // Variables.of(Values.uri("..."), 2).
                return "Variables.of(" + renderValueAsCode(v.getValue()) + ", " + v.getIndex() + ")";
            }
            else {
                // The variable name is inserted as is, without quotes, so the generated call
                // receives whatever the name's text reads as in Java.
                return "PlanNodes.var(" + v.getName() + ")";
            }
        }
        else if (theObj instanceof PlanNode) {
            // A nested plan found here goes to a fresh renderer, so its indentation restarts at
            // zero instead of following this node's depth.
            return new QuinePlanNodeRenderer().render((PlanNode) theObj);
        }
        else if (theObj instanceof Expression) {
            return render((Expression) theObj);
        }
        else if (theObj instanceof Value) {
            return renderValueAsCode((Value)theObj);
        }
        else {
            return theObj.toString();
        }
    }

    /**
     * Escapes a literal label so it can sit inside a Java string literal in the generated code.
     */
    private static String escapeLabel(String theLabel) {
        // The backslash is doubled first so the backslashes added for quotes and line breaks are
        // not doubled again: a"b becomes a\"b and c:\x becomes c:\\x.
        return theLabel.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * URIs and blank nodes become Values.uri calls; any other value is treated as a Literal, so a
     * value of another kind fails on the cast.
     */
    private String renderValueAsCode(Value theValue) {
        if (theValue instanceof URI) {
            return "Values.uri(\"" + ((URI) theValue).stringValue() + "\")";
        }
        else if (theValue instanceof BNode) {
            // A blank node is written as a URI call carrying its identifier.
            return "Values.uri(\"" + ((BNode) theValue).getID() + "\")";
        }
        else {
            Literal aLiteral = (Literal) theValue;
            // A language tag takes precedence over a datatype; only the label is escaped, the tag
            // is inserted as is.
            if (aLiteral.getLanguage() != null) {
                return "Values.literal(\"" + escapeLabel(aLiteral.getLabel()) + "\", \"" + aLiteral.getLanguage() + "\")";
            }
            else {
                if (aLiteral.getDatatype() != null) {
                    return "Values.literal(\"" + escapeLabel(aLiteral.getLabel()) + "\", " + renderValueAsCode(aLiteral.getDatatype()) + ")";
                }
                else {
                    return "Values.literal(\"" + escapeLabel(aLiteral.getLabel()) + "\")";
                }
            }
        }
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        // The condition goes through the outer render overloads, so a null constraint yields
        // whatever the chosen overload returns for null.
        mBuilder.append(indent()).append("PlanNodes.filter()\n");
        mBuilder.append(indent()).append("\t.condition(").append(render(theNode.getConstraint())).append(")\n");
        mBuilder.append(indent()).append("\t.arg(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.build()");
    }

    @Override
    public void visit(SingletonNode theNode) {
        // Leaf nodes emit a single call with no newline, so the parent's closing parenthesis lands
        // on the same line.
        mBuilder.append(indent()).append("PlanNodes.singleton()");
    }

    @Override
    public void visit(EmptyNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.empty()");
    }

    /**
     * Turns each sort key into OrderBy.asc(...) or OrderBy.desc(...) around its rendered
     * expression, keeping list order.
     */
    private String render(List<OrderBy> theOrderBy) {
        List<String> aRendered = Lists.newArrayList();
        for (OrderBy aOrderBy : theOrderBy) {
            aRendered.add(aOrderBy.isAscending()
                          ? ("OrderBy.asc(" + render(aOrderBy.getExpression()) + ")")
                          : ("OrderBy.desc(" + render(aOrderBy.getExpression()) + ")"));
        }
        // Two keys render as "OrderBy.asc(A), OrderBy.desc(B)"; all square brackets are then
        // removed from the joined text.
        return Joiner.on(", ").join(aRendered).replaceAll("\\[", "").replaceAll("]", "");
    }

    @Override
    public void visit(OrderPlanNode theNode) {
        // Order nodes carry expression-based sort keys, unlike sort nodes, which carry a single
        // key written as is.
        mBuilder.append(indent()).append("PlanNodes.order()\n");
        mBuilder.append(indent()).append("\t.orderBy(").append(render(theNode.getOrder())).append(")\n");
        mBuilder.append(indent()).append("\t.arg(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.build()");
    }

    @Override
    public void visit(SortPlanNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.sort()\n");
        // The single sort key is appended through its toString.
        mBuilder.append(indent()).append("\t.sort(").append(theNode.getSortType().getSingleSortKey()).append(")\n");
        mBuilder.append(indent()).append("\t.arg(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.build()");
    }

    @Override
    public void visit(DistinctPlanNode theNode) {
        // Distinct wraps its child directly in the factory call's parentheses and emits no build()
        // line; its text ends with a newline.
        mBuilder.append(indent()).append("PlanNodes.distinct(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
    }

    @Override
    public void visit(ReducedPlanNode theNode) {
        // Same wrapping as distinct, followed by a build() call on its own line.
        mBuilder.append(indent()).append("PlanNodes.reduced(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.build()");
    }

    @Override
    public void visit(SlicePlanNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.slice()\n");
        // Offset and limit are written as the numbers the node holds.
        mBuilder.append(indent()).append("\t.offset(").append(theNode.getOffset()).append(")\n");
        mBuilder.append(indent()).append("\t.limit(").append(theNode.getLimit()).append(")\n");
        mBuilder.append(indent()).append("\t.arg(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.build()");
    }

    @Override
    public void visit(BindPlanNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.bind()\n");
        // One bindTo line per binding, in the map's iteration order, pairing the target key with
        // the rendered expression.
        for (Map.Entry<Integer, com.selrobex.drasator.plan.filter.Expression> aEntry : theNode.getBindings().entrySet()) {
            mBuilder.append(indent()).append("\t.bindTo(").append(aEntry.getKey()).append(", ").append(render(aEntry.getValue())).append(")\n");
        }
        mBuilder.append(indent()).append("\t.arg(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        mBuilder.append(indent()).append("\t.build()");
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        // The path itself is a nested plan node rendered inside path(...), while start and end are
        // rendered inline through the render overloads.
        mBuilder.append(indent()).append("PlanNodes.propertyPath()\n");
        mBuilder.append(indent()).append("\t.minLength(").append(theNode.getMinLength()).append(")\n");
        mBuilder.append(indent()).append("\t.pathStart(").append(render(theNode.getPathStart())).append(")\n");
        mBuilder.append(indent()).append("\t.pathEnd(").append(render(theNode.getPathEnd())).append(")\n");
        mBuilder.append(indent()).append("\t.path(\n");
        mIndent += INDENT_STEP;
        theNode.getPath().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");
        if (theNode.getContext() != null) {
            mBuilder.append(indent()).append("\t.context(").append(render(theNode.getContext())).append(")\n");
        }
        // The active graph array is joined straight from the node's long[] through Longs.asList.
        mBuilder.append(indent()).append("\t.activeGraph(new long[] {").append(Joiner.on(',').join(Longs.asList(theNode.getActiveGraph()))).append("})\n");
        // Unlike union, the path's sort key is written bare, without a SortType wrapper.
        if (theNode.getSortType().isSorted()) {
            mBuilder.append(indent()).append("\t.sort(").append(theNode.getSortType().getSingleSortKey()).append(")\n");
        }
        mBuilder.append(indent()).append("\t.build()");
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {
        // A multiplexed projection appends nothing, so the parent's surrounding text ends up with
        // an empty argument here.
        if (theNode.getProjection().isMultiplexed()) {
            return;
        }
        else { // render simple
            StringBuilder sb = new StringBuilder("new Projection(ProjectionExpression.builder()");
            // Only the first projection expression is read, and it is cast to
            // ProjectionExpression.
            for (ProjectionElement c : (ProjectionExpression) theNode.getProjection().iterator().next()) {
                // Each element becomes .add(source,target), the source via the render overloads
                // and the target via toString.
                sb.append(".add(").append(render(c.getProjectionSource())).append(",").append(c.getProjectionTarget()).append(")");
            }
            sb.append(".build())");
            mBuilder.append(indent()).append("PlanNodes.projection(").append(sb.toString()).append(")\n");
            mBuilder.append(indent()).append("\t.arg(\n");
            mIndent += INDENT_STEP;
            theNode.getArg().accept(this);
            mIndent -= INDENT_STEP;
            mBuilder.append(")\n");
            mBuilder.append(indent()).append("\t.build()");
        }
    }

    @Override
    public void visit(ScopeNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(PropertyFunctionPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(MaterialisationPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(BGPIndexPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(ReusePlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(AddPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(ClearPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(MovePlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(CopyPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(CreatePlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(DeleteDataPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(InsertDataPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(ModifyPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(LoadPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(DescribePlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    /**
     * Non-static inner class so it can call the outer renderValueAsCode for constants; it keeps
     * its own buffer and indent that shadow the outer ones.
     */
    private final class QuineExpressionRenderer implements ExpressionVisitor {
        /**
         * Collects the text of the single expression this instance renders; subexpressions never
         * write into it.
         */
        StringBuilder mBuilder = new StringBuilder();
        /**
         * Current indent level
         */
        private int mIndent = 0;

        /**
         * Reset the renderer to be reused
         */
        public void reset() {
            mIndent = 0;
            mBuilder = new StringBuilder();
        }

        /**
         * A null expression yields the empty string; otherwise the expression appends itself and
         * the buffer is returned.
         */
        public String render(Expression theNode) {
            if (theNode == null) {
                return "";
            }
            else {
                theNode.accept(this);
                return mBuilder.toString();
            }
        }

        /**
         * Nothing in this class raises mIndent from zero, so expression text carries no leading
         * spaces.
         */
        private String indent() {
            return Strings.repeat(" ", mIndent);
        }

        /**
         * Unlike render, a null subexpression becomes the text "null" so the generated call keeps
         * its argument count.
         */
        private String _render(Expression theProvider) {
            if (theProvider == null) {
                return "null";
            }
            // A fresh instance per subexpression keeps each returned string limited to that
            // subtree, which is what makes the string splicing in the visit methods work.
            return new QuineExpressionRenderer().render(theProvider);
        }

        @Override
        public void visit(In theExpr) {
            // With target x and candidates a and b the output is ValueProviders.in(X,
            // ImmutableList.copyOf(A,B)), each part rendered separately.
            List<String> aArgs = Lists.newArrayList();
            for (Expression aProvider : theExpr.getExprList()) {
                aArgs.add(_render(aProvider));
            }
            mBuilder.append(indent()).append("ValueProviders.in(").append(_render(theExpr.getExpr())).append(", ImmutableList.copyOf(").append(Joiner.on(",").join(aArgs)).append("))");
        }

        @Override
        public void visit(VariableBinding theExpr) {
            // The binding name is inserted unquoted, the same way outer variables are.
            mBuilder.append(indent()).append("ValueProviders.variable(").append(theExpr.getBindingName()).append(")");
        }

        @Override
        public void visit(ConstantExpression theExpr) {
            // The constant is written as its RDF value plus its long value, both taken from the
            // same expression.
            mBuilder.append(indent()).append("ValueProviders.constant(").append(renderValueAsCode(theExpr.get())).append(", ").append(theExpr.longValue()).append(")");
        }

        @Override
        public void visit(Not theExpr) {
            mBuilder.append(indent()).append("ValueProviders.not(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(SameTerm theExpr) {
            mBuilder.append(indent()).append("ValueProviders.sameTerm(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
        }

        @Override
        public void visit(Bound theExpr) {
            mBuilder.append(indent()).append("ValueProviders.bound(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(Exists theExpr) {
            // The nested pattern is rendered by a new outer renderer, so its indentation starts at
            // zero inside the exists call.
            mBuilder.append(indent()).append("ValueProviders.exists(").append(new QuinePlanNodeRenderer().render(theExpr.getNode())).append(")");
        }

        @Override
        public void visit(And theExpr) {
            // Binary operators render both arguments independently and join them with ", ", e.g.
            // ValueProviders.and(A, B).
            mBuilder.append(indent()).append("ValueProviders.and(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
        }

        @Override
        public void visit(Or theExpr) {
            mBuilder.append(indent()).append("ValueProviders.or(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
        }

        @Override
        public void visit(If theExpr) {
            // Condition, then-branch and else-branch are passed in that order as three arguments.
            mBuilder.append(indent()).append("ValueProviders.If(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(", ").append(_render(theExpr.getThirdArg())).append(")");
        }

        @Override
        public void visit(Coalesce theExpr) {
            // The arguments keep their order, so the first listed stays first in the generated
            // coalesce call.
            List<String> aArgs = Lists.newArrayList();
            for (Expression aProvider : theExpr.getArgs()) {
                aArgs.add(_render(aProvider));
            }
            mBuilder.append(indent()).append("ValueProviders.coalesce(").append(Joiner.on(", ").join(aArgs)).append(")");
        }

        @Override
        public void visit(Compare theExpr) {
            // Each comparison operator maps to the same-named lowercase helper, e.g. GTE becomes
            // ValueProviders.gte(A, B).
            switch (theExpr.getOp()) {
                case EQ:
                    mBuilder.append(indent()).append("ValueProviders.eq(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
                    break;
                case NE:
                    mBuilder.append(indent()).append("ValueProviders.ne(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
                    break;
                case GT:
                    mBuilder.append(indent()).append("ValueProviders.gt(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
                    break;
                case GTE:
                    mBuilder.append(indent()).append("ValueProviders.gte(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
                    break;
                case LT:
                    mBuilder.append(indent()).append("ValueProviders.lt(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
                    break;
                case LTE:
                    mBuilder.append(indent()).append("ValueProviders.lte(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
                    break;
                default:
                    throw new RuntimeException("NYI");
            }
        }

        /**
         * Appends nothing, so rendering a Root on its own returns the empty string.
         */
        @Override
        public void visit(Root theRoot) {
            // no-op
        }

        @Override
        public void visit(Aggregate theAggregate) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void visit(CastFunction theExpr) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void visit(DateTimeFunction theExpr) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void visit(HashFunction theFunction) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void visit(MathFunction theExpr) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void visit(RDFTermFunction theExpr) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void visit(StringFunction theExpr) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void visit(UserDefinedFunction theExpr) {
            throw new UnsupportedOperationException();
        }
    }
}
