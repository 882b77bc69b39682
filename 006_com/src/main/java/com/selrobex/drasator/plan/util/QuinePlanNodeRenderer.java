/*
 * Turns a plan tree back into Java source text made of chained PlanNodes builder calls that would
 * rebuild it. The visit methods walk the tree, and each appends its node's builder chain to the
 * shared buffer mBuilder. Child plan nodes are visited by this same instance with mIndent raised
 * by INDENT_STEP and lowered again afterwards, so nested output lines up under the parent's
 * argument. Expressions go through the inner QuineValueProviderRenderer, and variables and RDF
 * values through the render and renderValueAsCode helpers. Each expression and each plan node in
 * an expression position gets a fresh renderer, whose text comes back as a string. The buffer is
 * never cleared by render, so a reused instance needs reset() between trees.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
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
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.Datatype;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.IsBNode;
import com.selrobex.drasator.plan.filter.expr.IsLiteral;
import com.selrobex.drasator.plan.filter.expr.IsResource;
import com.selrobex.drasator.plan.filter.expr.IsURI;
import com.selrobex.drasator.plan.filter.expr.Label;
import com.selrobex.drasator.plan.filter.expr.Lang;
import com.selrobex.drasator.plan.filter.expr.LangMatches;
import com.selrobex.drasator.plan.filter.expr.LocalName;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Regex;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Str;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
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
 * PlanNode visitor which writes out a plan as builder code that recreates it.
 */
public class QuinePlanNodeRenderer implements PlanNodeVisitor {

    /**
     * Number of spaces added to mIndent for each nesting level of child plan nodes; continuation
     * lines then add a tab after these spaces.
     */
    private static final int INDENT_STEP = 4;

    /**
     * Accumulates the generated source for every node visited by this instance since construction
     * or the last reset().
     */
    StringBuilder mBuilder = new StringBuilder();

    /**
     * Current count of leading spaces; each visit of a two-child or one-child node raises it
     * before visiting a child and lowers it by the same step afterwards, so it returns to its
     * previous value once the child is done.
     */
    private int mIndent = 0;

    /**
     * Restores the fresh state, so a later render call returns only the new tree's text rather
     * than that text appended to earlier output.
     */
    public void reset() {
        mIndent = 0;
        mBuilder = new StringBuilder();
    }

    /**
     * Returns the whole buffer, not just this node's part, so calling it twice on one instance
     * without reset() yields both renderings concatenated.
     */
    public String render(PlanNode theNode) {
        // A null tree yields an empty string and leaves the buffer untouched.
        if (theNode == null) {
            return "";
        }

        theNode.accept(this);

        return mBuilder.toString();
    }

    private String indent() {
        return Strings.repeat(" ", mIndent);
    }

    /**
     * Writes the scan builder chain: subject, predicate and object always, context only when
     * present, then index order and the active graph ids.
     */
    @Override
    public void visit(ScanNode theNode) {
        // Each line starts with the current indent, and the builder call itself is followed by
        // continuation lines that begin with a tab.
        mBuilder.append(indent()).append("PlanNodes.scan()\n");
        // Which render overload handles subject, predicate, object and context is chosen by their
        // static type.
        mBuilder.append(indent()).append("\t.subject(").append(render(theNode.getSubject())).append(")\n");
        mBuilder.append(indent()).append("\t.predicate(").append(render(theNode.getPredicate())).append(")\n");
        mBuilder.append(indent()).append("\t.object(").append(render(theNode.getObject())).append(")\n");
        if (theNode.getContext() != null) {
            mBuilder.append(indent()).append("\t.context(").append(render(theNode.getContext())).append(")\n");
        }
        mBuilder.append(indent()).append("\t.order(IndexOrder.").append(theNode.getOrder()).append(")\n");

        // The named graph ids are boxed into a list so Joiner can print them; for ids 3 and 7 the
        // line becomes .activeGraph(new long[] {3,7}), and none gives new long[] {}.
        List<Long> graphs = Lists.newArrayList();
        for (long aLong : theNode.getNamedGraphs()) {
            graphs.add(aLong);
        }
        mBuilder.append(indent()).append("\t.activeGraph(new long[] {").append(Joiner.on(',').join(graphs)).append("})\n");

        // No trailing newline after build(), so a parent's closing parenthesis lands on the same
        // line.
        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * A new inner renderer per call keeps each expression's text separate from this renderer's
     * buffer; a null provider gives an empty string.
     */
    private String render(ValueProvider theProvider) {
        return new QuineValueProviderRenderer().render(theProvider);
    }

    /**
     * Writes a join: optional condition, join key, join and outer types, then the left and right
     * subtrees in that order.
     */
    @Override
    public void visit(JoinPlanNode theNode) {

        mBuilder.append(indent()).append("PlanNodes.join()\n");
        if (theNode.getCondition() != null) {
            mBuilder.append(indent()).append("\t.condition(").append(render(theNode.getCondition())).append(")\n");
        }

        // The key elements are joined with commas and every '[' and ']' is then removed from the
        // text, so an element printed as [1, 2] is emitted as 1, 2.
        mBuilder.append(indent()).append("\t.joinKey(").append(Joiner.on(',').join(Arrays.asList(theNode.getJoinKey())).replaceAll("\\[", "").replaceAll("]", "")).append(")\n");
        mBuilder.append(indent()).append("\t.joinType(JoinType.").append(theNode.getJoinType()).append(")\n");
        mBuilder.append(indent()).append("\t.outer(OuterType.").append(theNode.getOuterType()).append(")\n");

        // The left child is visited at one deeper indent level; its text ends with build() and no
        // newline, so the following ")\n" closes the .left( call on that same line.
        mBuilder.append(indent()).append("\t.left(\n");
        mIndent += INDENT_STEP;
        theNode.getLeft().accept(this);
        mIndent -= INDENT_STEP;
        // The closing parenthesis is appended without indent, because it continues the child's
        // last line.
        mBuilder.append(")\n");

        mBuilder.append(indent()).append("\t.right(\n");
        mIndent += INDENT_STEP;
        theNode.getRight().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");

        mBuilder.append(indent()).append("\t.build()");
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        throw new RuntimeException("NYI");
    }

    /**
     * Writes a union of two subtrees, adding a sort clause only when the node's sort type reports
     * it is sorted.
     */
    @Override
    public void visit(UnionPlanNode theNode) {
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

        if (theNode.getSortType().isSorted()) {
            // The single sort key is printed as its own text inside new SortType(...).
            mBuilder.append(indent()).append("\t.sort(new SortType(").append(theNode.getSortType().getSingleSortKey()).append("))\n");
        }

        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * Writes a minus with left then right subtree, using the same indent raise and lower around
     * each child as join and union.
     */
    @Override
    public void visit(MinusPlanNode theNode) {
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
     * Generic fallback for operands whose static type is Object; it checks null, Variable,
     * PlanNode, ValueProvider and Value in that order, and anything else falls back to toString().
     */
    private String render(Object theObj) {
        if (theObj == null) {
            // Unlike render(PlanNode), a null operand here becomes the literal text null so the
            // generated call still has an argument.
            return "null";
        }
        if (theObj instanceof Variable) {
            Variable v = (Variable) theObj;
            // A variable that already holds a value is written with that value's code and its
            // index, e.g. Variable.of(Values.uri("..."), 2); otherwise only its name is emitted,
            // unquoted, inside PlanNodes.var(...).
            if (v.hasValue()) {
                return "Variable.of(" + renderValueAsCode(v.getValue()) + ", " + v.getIndex() + ")";
            }
            return "PlanNodes.var(" + v.getName() + ")";
        }
        if (theObj instanceof PlanNode) {
            // A nested plan node is rendered by a fresh renderer so its text starts at indent zero
            // and does not append to this renderer's buffer.
            return new QuinePlanNodeRenderer().render((PlanNode) theObj);
        }
        if (theObj instanceof ValueProvider) {
            return render((ValueProvider) theObj);
        }
        if (theObj instanceof Value) {
            return renderValueAsCode((Value) theObj);
        }
        return theObj.toString();
    }

    /**
     * Anything that is neither a URI nor a BNode is cast to Literal, so any other Value type
     * throws ClassCastException. IRIs are placed between quotes as they are, and labels are
     * escaped for a Java string literal.
     */
    private String renderValueAsCode(Value theValue) {
        // The IRI text is inserted between quotes as it is.
        if (theValue instanceof org.openrdf.model.URI) {
            return "Values.uri(\"" + ((org.openrdf.model.URI) theValue).stringValue() + "\")";
        }
        // A BNode's ID is written inside the same Values.uri(...) call form used for IRIs.
        if (theValue instanceof org.openrdf.model.BNode) {
            return "Values.uri(\"" + ((org.openrdf.model.BNode) theValue).getID() + "\")";
        }
        org.openrdf.model.Literal aLiteral = (org.openrdf.model.Literal) theValue;
        // The language tag is checked first, so a literal with both a language and a datatype is
        // written in the two-string form with the language.
        if (aLiteral.getLanguage() != null) {
            return "Values.literal(\"" + escape(aLiteral.getLabel()) + "\", \"" + aLiteral.getLanguage() + "\")";
        }
        if (aLiteral.getDatatype() != null) {
            // The datatype IRI is rendered by recursion into the URI branch, giving e.g.
            // Values.literal("5", Values.uri("...")).
            return "Values.literal(\"" + escape(aLiteral.getLabel()) + "\", " + renderValueAsCode(aLiteral.getDatatype()) + ")";
        }
        return "Values.literal(\"" + escape(aLiteral.getLabel()) + "\")";
    }

    /**
     * Backslashes must be doubled first; otherwise the backslashes added for quotes would be
     * doubled again. For input a"b\ the steps give a"b\\ and then a\"b\\. Tabs and other control
     * characters pass through unchanged.
     */
    private static String escape(String theText) {
        return theText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Writes a filter with its condition on one line and its single child as the arg at one deeper
     * level.
     */
    @Override
    public void visit(FilterPlanNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.filter()\n");
        mBuilder.append(indent()).append("\t.condition(").append(render(theNode.getCondition())).append(")\n");
        mBuilder.append(indent()).append("\t.arg(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");

        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * Leaf nodes emit a single call with no continuation lines and no build().
     */
    @Override
    public void visit(SingletonNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.singleton()");
    }

    @Override
    public void visit(EmptyNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.empty()");
    }

    /**
     * Each sort key becomes OrderBy.asc(...) or OrderBy.desc(...) wrapped around its rendered
     * provider.
     */
    private String render(List<OrderBy> theOrderBy) {
        List<String> aRendered = Lists.newArrayList();
        for (OrderBy aOrderBy : theOrderBy) {
            aRendered.add(aOrderBy.isAscending() ? "OrderBy.asc(" + render(aOrderBy.getProvider()) + ")" : "OrderBy.desc(" + render(aOrderBy.getProvider()) + ")");
        }

        // After joining with ", ", every '[' and ']' in the whole text is removed, including any
        // inside a rendered provider or literal label.
        return Joiner.on(", ").join(aRendered).replaceAll("\\[", "").replaceAll("]", "");
    }

    /**
     * Writes an order node with its comma-separated OrderBy list and one child.
     */
    @Override
    public void visit(OrderPlanNode theNode) {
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
        // The sort key is printed as its own text directly inside .sort(...).
        mBuilder.append(indent()).append("\t.sort(").append(theNode.getSortType().getSingleSortKey()).append(")\n");
        mBuilder.append(indent()).append("\t.arg(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");

        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * The child is the sole argument of distinct(...), and the chain ends with that closing
     * parenthesis and no build() call.
     */
    @Override
    public void visit(DistinctPlanNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.distinct(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -=  INDENT_STEP;
        mBuilder.append(")\n");
    }

    /**
     * The child is the argument of reduced(...), and a separate build() line follows the closing
     * parenthesis.
     */
    @Override
    public void visit(ReducedPlanNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.reduced(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -=  INDENT_STEP;
        mBuilder.append(")\n");

        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * Offset and limit are printed as the numbers the node returns, followed by the single child.
     */
    @Override
    public void visit(SlicePlanNode theNode) {
        mBuilder.append(indent()).append("PlanNodes.slice()\n");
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
        // One bindTo line per map entry, in the map's iteration order, pairing the integer key
        // with the rendered expression.
        for (Map.Entry<Integer, ValueProvider> aEntry : theNode.getBindings().entrySet()) {
            mBuilder.append(indent()).append("\t.bindTo(").append(aEntry.getKey()).append(", ").append(render(aEntry.getValue())).append(")\n");
        }

        mBuilder.append(indent()).append("\t.arg(\n");
        mIndent += INDENT_STEP;
        theNode.getArg().accept(this);
        mIndent -= INDENT_STEP;
        mBuilder.append(")\n");

        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * Writes a property path: minimum length, start and end operands, the path subtree, optional
     * context, active graphs and an optional sort key.
     */
    @Override
    public void visit(PropertyPathPlanNode theNode) {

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
        // Longs.asList wraps the primitive array so Joiner can join it; an empty array gives new
        // long[] {}.
        mBuilder.append(indent()).append("\t.activeGraph(new long[] {").append(Joiner.on(',').join(Longs.asList(theNode.getActiveGraph()))).append("})\n");
        // The sort clause is added only when the node's sort type reports it is sorted.
        if (theNode.getSortType().isSorted()) {
            mBuilder.append(indent()).append("\t.sort(").append(theNode.getSortType().getSingleSortKey()).append(")\n");
        }

        mBuilder.append(indent()).append("\t.build()");
    }

    /**
     * Builds the projection argument as one inline expression in a separate builder, then writes
     * the call and the single child.
     */
    @Override
    public void visit(ProjectionPlanNode theNode) {
        // A multiplexed projection is not supported yet. Only a single-expression projection is
        // rendered below.
        if (theNode.getProjection().isMultiplexed()) {
            throw new RuntimeException("NYI");
        }

        StringBuilder sb = new StringBuilder("new Projection(ProjectionExpression.builder()");
        // Only the first element from the projection's iterator is read, and it is cast to
        // ProjectionExpression; each of its elements adds one .add(source,target) call.
        for (ProjectionElement c : (ProjectionExpression) theNode.getProjection().iterator().next()) {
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

    /**
     * Expression counterpart of the outer visitor; as a non-static inner class it reuses the
     * enclosing renderer's renderValueAsCode for constants and has its own buffer and indent.
     */
    private final class QuineValueProviderRenderer implements ValueProviderVisitor {
        /**
         * Holds only the text of the expression this instance was asked to render.
         */
        StringBuilder mBuilder = new StringBuilder();

        private int mIndent = 0;

        public void reset() {
            mIndent = 0;
            mBuilder = new StringBuilder();
        }

        /**
         * As with the outer render, a null expression gives an empty string and the whole buffer
         * is returned.
         */
        public String render(ValueProvider theNode) {
            if (theNode == null) {
                return "";
            }
            theNode.accept(this);
            return mBuilder.toString();
        }

        private String indent() {
            return Strings.repeat(" ", mIndent);
        }

        /**
         * Each sub-expression gets a fresh renderer, so its string holds only that sub-expression;
         * a null argument becomes the text null to keep the call's argument count.
         */
        private String _render(ValueProvider theProvider) {
            if (theProvider == null) {
                return "null";
            }
            return new QuineValueProviderRenderer().render(theProvider);
        }

        /**
         * Writes the tested expression first, then the candidate list inside
         * ImmutableList.of(...), joined with commas.
         */
        @Override
        public void visit(In theExpr) {
            List<String> aArgs = Lists.newArrayList();
            for (ValueProvider aProvider : theExpr.getExprList()) {
                aArgs.add(_render(aProvider));
            }
            mBuilder.append(indent()).append("ValueProviders.in(").append(_render(theExpr.getExpr())).append(", ImmutableList.of(").append(Joiner.on(",").join(aArgs)).append("))");
        }

        @Override
        public void visit(Str theExpr) {
            mBuilder.append(indent()).append("ValueProviders.str(").append(_render(theExpr.getArg())).append(")");
        }

        /**
         * The binding name is inserted as it is, without quotes.
         */
        @Override
        public void visit(VarBindingProvider theExpr) {
            mBuilder.append(indent()).append("ValueProviders.variable(").append(theExpr.getBindingName()).append(")");
        }

        /**
         * Emits both the RDF value's code and the provider's long value as two arguments.
         */
        @Override
        public void visit(ConstantValueProvider theExpr) {
            mBuilder.append(indent()).append("ValueProviders.constant(").append(renderValueAsCode(theExpr.get())).append(", ").append(theExpr.longValue()).append(")");
        }

        @Override
        public void visit(Not theExpr) {
            mBuilder.append(indent()).append("ValueProviders.not(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(LangMatches theExpr) {
            mBuilder.append(indent()).append("ValueProviders.langMatches(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
        }

        @Override
        public void visit(LocalName theExpr) {
            mBuilder.append(indent()).append("ValueProviders.localName(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(Label theExpr) {
            mBuilder.append(indent()).append("ValueProviders.label(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(Lang theExpr) {
            mBuilder.append(indent()).append("ValueProviders.lang(").append(_render(theExpr.getArg())).append(")");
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
        public void visit(Datatype theExpr) {
            mBuilder.append(indent()).append("ValueProviders.datatype(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(FunctionProvider theExpr) {
            throw new RuntimeException("NYI");
        }

        @Override
        public void visit(Exists theExpr) {
            // a fresh renderer, so the enclosing renderer's output is left untouched
            mBuilder.append(indent()).append("ValueProviders.exists(").append(new QuinePlanNodeRenderer().render(theExpr.getNode())).append(")");
        }

        @Override
        public void visit(IsBNode theExpr) {
            mBuilder.append(indent()).append("ValueProviders.isBNode(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(IsURI theExpr) {
            mBuilder.append(indent()).append("ValueProviders.isURI(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(IsResource theExpr) {
            mBuilder.append(indent()).append("ValueProviders.isResource(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(IsLiteral theExpr) {
            mBuilder.append(indent()).append("ValueProviders.isLiteral(").append(_render(theExpr.getArg())).append(")");
        }

        @Override
        public void visit(And theExpr) {
            mBuilder.append(indent()).append("ValueProviders.and(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
        }

        @Override
        public void visit(Or theExpr) {
            mBuilder.append(indent()).append("ValueProviders.or(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(")");
        }

        /**
         * Emits the three arguments in order: condition, then the two branches.
         */
        @Override
        public void visit(If theExpr) {
            mBuilder.append(indent()).append("ValueProviders.If(").append(_render(theExpr.getFirstArg())).append(", ").append(_render(theExpr.getSecondArg())).append(", ").append(_render(theExpr.getThirdArg())).append(")");
        }

        /**
         * All arguments are joined with ", " in list order; an empty list gives coalesce().
         */
        @Override
        public void visit(Coalesce theExpr) {
            List<String> aArgs = Lists.newArrayList();
            for (ValueProvider aProvider : theExpr.getArgs()) {
                aArgs.add(_render(aProvider));
            }
            mBuilder.append(indent()).append("ValueProviders.coalesce(").append(Joiner.on(", ").join(aArgs)).append(")");
        }

        /**
         * Maps each of the six comparison operators to the method of the same name, e.g. GT
         * becomes ValueProviders.gt(a, b); any other operator throws.
         */
        @Override
        public void visit(Compare theExpr) {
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
         * Writes the text argument, pattern and flags; a null flags expression renders as the text
         * null.
         */
        @Override
        public void visit(Regex theExpr) {
            mBuilder.append(indent()).append("ValueProviders.regex(").append(_render(theExpr.getArg())).append(", ").append(_render(theExpr.getPattern())).append(", ").append(_render(theExpr.getFlags())).append(")");
        }

        @Override
        public void visit(Root root) {

        }
    }

    public static void main(String[] args) {
    }
}
