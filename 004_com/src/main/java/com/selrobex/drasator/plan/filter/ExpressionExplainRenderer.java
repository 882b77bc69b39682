/*
 * Renders a filter expression tree as one line of SPARQL-like text for explain plans. The visitor
 * walks the tree and appends each node to a shared StringBuilder, translating binding names
 * through the PlanVarInfo that render sets before visiting. And, Or, Not, Bound, SameTerm, If and
 * Compare recurse into this same instance. The items of In and Coalesce lists, and function
 * arguments, go through toExplainString on fresh instances, so a wildcard argument prints as "*".
 * An instance holds mutable state, so it must not render two expressions at the same time.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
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
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Renderer for filter expressions using {@link PlanVarInfo} to map the variables names.
 */
public final class ExpressionExplainRenderer implements ExpressionVisitor {
    /**
     * Collects the text of the current expression; reset replaces it with a new builder rather
     * than clearing it.
     */
    private StringBuilder mBuilder = new StringBuilder();
    /**
     * Stays null until render assigns it, and the visit methods that read it rely on render having
     * set it first.
     */
    private PlanVarInfo mInfo;
    /**
     * Formats constant values as Turtle terms with the default namespace prefixes; it is kept
     * across resets.
     */
    private TurtleValueWriter mWriter = new TurtleValueWriter(Namespaces.DEFAULT);

    /**
     * Reset for a new expression, clearing the info.
     */
    public void reset() {
        mBuilder = new StringBuilder();
        mInfo = null;
    }

    /**
     * Main entry point of rendering. After reseting the state,
     * uses the {@link PlanVarInfo} to translate variable names,
     * visits the expression and return the string.
     */
    public String render(PlanVarInfo theInfo, Expression theProvider) {
        // Resetting before storing the new info keeps text from a previous expression out of this
        // result.
        reset();
        mInfo = theInfo;
        theProvider.accept(this);
        return mBuilder.toString();
    }

    /**
     * The wildcard check runs before any visiting, so a wildcard never reaches the visitor; any
     * other expression gets its own new renderer.
     */
    public static String toExplainString(PlanVarInfo theInfo, Expression theProvider) {
        if (Expressions.isWildcard(theProvider)) {
            return "*";
        }
        return new ExpressionExplainRenderer().render(theInfo, theProvider);
    }

    /**
     * This function form maps streams of arguments; each application builds a separate renderer,
     * so it never writes into a caller's builder.
     */
    public static Function<Expression, String> render(PlanVarInfo theInfo) {
        return theExpression -> toExplainString(theInfo, theExpression);
    }

    @Override
    public void visit(VariableBinding theProvider) {
        // A binding with no mapped name falls back to an underscore plus its raw binding name; for
        // binding name X this prints "?_X".
        String aName = mInfo.getName(theProvider.getBindingName());
        mBuilder.append("?").append(aName != null? aName : "_" + theProvider.getBindingName());
    }

    @Override
    public void visit(Exists theExists) {
        // The nested plan node is rendered with the same variable info. It is trimmed so that a
        // trailing newline alone does not make it count as multi-line.
        String aNode = new ExplainRenderer().render(theExists.getNode(), mInfo).trim();

        boolean isMultiLine = aNode.contains("\n");
        // Single-line plans print as "Exists { plan }"; multi-line plans put the braces on lines
        // of their own.
        mBuilder.append("Exists { ").append( isMultiLine ? "\n" : "" );
        mBuilder.append(aNode).append( isMultiLine ? "\n" : " ").append("}");
    }

    @Override
    public void visit(In theExpr) {
        // The tested expression is visited in place, while each list item is rendered separately
        // and joined with ", ".
        theExpr.getExpr().accept(this);

        mBuilder.append(" IN (");

        final List<String> aArgs = Lists.newArrayList();

        theExpr.getExprList()
               .stream()
               .map(theArg -> toExplainString(mInfo, theArg))
               .forEach(aArgs::add);

        mBuilder.append( Joiner.on(", ").join(aArgs) );

        mBuilder.append(")");
    }

    @Override
    public void visit(And theAnd) {
        // Every And and Or is fully parenthesised, so nesting is unambiguous without precedence
        // rules, e.g. "(?a && (?b || ?c))".
        mBuilder.append("(");
        theAnd.getFirstArg().accept(this);
        mBuilder.append(" && ");
        theAnd.getSecondArg().accept(this);
        mBuilder.append(")");
    }

    @Override
    public void visit(Or theOr) {
        mBuilder.append("(");
        theOr.getFirstArg().accept(this);
        mBuilder.append(" || ");
        theOr.getSecondArg().accept(this);
        mBuilder.append(")");
    }

    @Override
    public void visit(Not theNot) {
        mBuilder.append("!(");
        theNot.getArg().accept(this);
        mBuilder.append(")");
    }

    @Override
    public void visit(Bound theExpr) {
        mBuilder.append("Bound(");
        theExpr.getArg().accept(this);
        mBuilder.append(")");
    }

    @Override
    public void visit(SameTerm theExpr) {
        mBuilder.append("SameTerm(");
        theExpr.getFirstArg().accept(this);
        mBuilder.append(", ");
        theExpr.getSecondArg().accept(this);
        mBuilder.append(")");
    }

    @Override
    public void visit(If theExpr) {
        mBuilder.append("If(");
        theExpr.getFirstArg().accept(this);
        mBuilder.append(" ? ");
        theExpr.getSecondArg().accept(this);
        mBuilder.append(" : ");
        theExpr.getThirdArg().accept(this);
        mBuilder.append(")");
    }

    @Override
    public void visit(Coalesce theExpr) {
        mBuilder.append("Coalesce(");

        final List<String> aArgs = Lists.newArrayList();

        for (Expression aArg : theExpr.getArgs()) {
            aArgs.add(toExplainString(mInfo, aArg));
        }

        mBuilder.append( Joiner.on(", ").join(aArgs) );

        mBuilder.append(")");
    }

    @Override
    public void visit(Compare theCompare) {
        // Comparisons add no parentheses of their own; inside And or Or they take that node's
        // brackets.
        theCompare.getFirstArg().accept(this);
        mBuilder.append(" ").append(Compare.toOpString(theCompare.getOp())).append(" ");
        theCompare.getSecondArg().accept(this);
    }

    @Override
    public void visit(ConstantExpression theProvider) {
        mBuilder.append( mWriter.write(theProvider.get()) );
    }

    /**
     * Root appends nothing, so it adds no text to the output.
     */
    @Override
    public void visit(Root theRoot) {
        // not surfaced in the explain plan
    }

    private void render(final com.selrobex.drasator.plan.filter.functions.Function theFunction) {
        mBuilder.append(theFunction.getName());

        // A function with no arguments prints as its bare name, without an empty "()".
        if (!theFunction.getArgs().isEmpty()){

            // render(mInfo) resolves to the static overload that returns a Function, so each
            // argument is rendered by a fresh renderer and its wildcard check.
            mBuilder.append( theFunction.getArgs()
                                        .stream()
                                        .map(render(mInfo))
                                        .collect(Collectors.joining(", ", "(", ")")));
        }
    }

    @Override
    public void visit(CastFunction theExpr) {
        render(theExpr);
    }

    @Override
    public void visit(DateTimeFunction theExpr) {
        render(theExpr);
    }

    @Override
    public void visit(HashFunction theExpr) {
        render(theExpr);
    }

    @Override
    public void visit(MathFunction theExpr) {
        render(theExpr);
    }

    @Override
    public void visit(RDFTermFunction theExpr) {
        render(theExpr);
    }

    @Override
    public void visit(StringFunction theExpr) {
        render(theExpr);
    }

    @Override
    public void visit(Aggregate theAggregate) {
        // The Aggregates helper formats the whole aggregate with the same variable info, instead
        // of this visitor walking its arguments.
        mBuilder.append(Aggregates.toExplainString(mInfo, theAggregate));
    }

    @Override
    public void visit(UserDefinedFunction theExpr) {
        render(theExpr);
    }
}
