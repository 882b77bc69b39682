/*
 * Turns an expression tree into readable text for query-plan explain output by visiting each node
 * and appending to one shared builder. render sets the variable-name lookup, and most visit
 * methods recurse on this same instance so nested text lands in order in that builder. In and
 * Coalesce arguments go through toExplainString with fresh renderers, and Exists nodes hand their
 * sub-plan to ExplainRenderer. Constants are written as Turtle terms. An instance keeps state
 * between calls and should be driven through render, which resets it first.
 */
package com.selrobex.drasator.plan.filter;

import com.drasator.stark.Namespaces;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

public final class ExpressionExplainRenderer implements ExpressionVisitor {

	/**
	 * Holds the text built so far. reset replaces it with a new builder rather than clearing it.
	 */
	private StringBuilder mBuilder = new StringBuilder();

	/**
	 * Null until render sets it. visit(Variable) and the nested renderers read it, so it must be
	 * set before any node is visited.
	 */
	private PlanVarInfo mInfo;

	private TurtleValueWriter mWriter = new TurtleValueWriter(Namespaces.DEFAULT);

	public void reset() {
		mBuilder = new StringBuilder();
		mInfo = null;
	}

	/**
	 * Resetting first keeps text from an earlier call out of the result. Unlike toExplainString,
	 * this skips the wildcard shortcut.
	 */
	public String render(PlanVarInfo theInfo, Expression theProvider) {
		reset();
		mInfo = theInfo;
		theProvider.accept(this);
		return mBuilder.toString();
	}

	public static String toExplainString(PlanVarInfo theInfo, Expression theProvider) {
		// A wildcard prints as "*" and is never visited.
		if (Expressions.isWildcard(theProvider)) {
			return "*";
		}
		return new ExpressionExplainRenderer().render(theInfo, theProvider);
	}

	/**
	 * Wraps toExplainString as a Guava Function so a whole list of expressions can be mapped to
	 * strings with the same variable info.
	 */
	public static Function<Expression, String> render(final PlanVarInfo theInfo) {
		return new Function<Expression, String>() {
			@Override
			public String apply(final Expression theExpression) {
				return toExplainString(theInfo, theExpression);
			}
		};
	}

	@Override
	public void visit(Variable theProvider) {
		// The variable's name is looked up through the plan's variable info and prefixed with "?".
		// If the lookup gives "x", this appends "?x".
		mBuilder.append("?" + mInfo.getName(theProvider.getName()));
	}

	@Override
	public void visit(Exists theExists) {
		// The sub-plan comes from ExplainRenderer and is trimmed. A one-line plan gives "Exists {
		// P }". A multi-line plan puts the braces on their own lines.
		String aNode = new ExplainRenderer().render(theExists.getNode(), mInfo).trim();

		boolean isMultiLine = aNode.contains("\n");

		mBuilder.append("Exists { ").append((isMultiLine ? "\n" : ""));

		mBuilder.append(aNode).append(isMultiLine ? "\n" : " ").append("}");
	}

	@Override
	public void visit(In theExpr) {
		theExpr.getExpr().accept(this);
		mBuilder.append(" IN (");
		List<String> aArgs = Lists.newArrayList();
		// Each list element is rendered on its own through toExplainString, so a wildcard there
		// prints as "*". The results are joined with commas, e.g. "?x IN (?a, ?b)".
		for (Expression aArg : theExpr.getExprList()) {
			aArgs.add(toExplainString(mInfo, aArg));
		}
		mBuilder.append(Joiner.on(", ").join(aArgs));
		mBuilder.append(")");
	}

	@Override
	public void visit(And theAnd) {
		// Parentheses around each And and Or keep grouping clear when they nest, e.g. "((?a && ?b)
		// || ?c)".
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
		List<String> aArgs = Lists.newArrayList();
		for (Expression aArg : theExpr.getArgs()) {
			aArgs.add(toExplainString(mInfo, aArg));
		}
		mBuilder.append(Joiner.on(", ").join(aArgs));
		mBuilder.append(")");
	}

	@Override
	public void visit(Compare theCompare) {
		theCompare.getFirstArg().accept(this);
		// The operator text comes from Compare.toOpString and is padded with spaces. Unlike And
		// and Or, no parentheses are added.
		mBuilder.append(" ").append(Compare.toOpString(theCompare.getOp())).append(" ");
		theCompare.getSecondArg().accept(this);
	}

	@Override
	public void visit(Constant theProvider) {
		// An error value prints as the word "Error" and is never given to the Turtle writer.
		mBuilder.append(theProvider.getValue().isError() ? "Error" : mWriter.write(theProvider.getValue().value()));
	}

	@Override
	public void visit(ErrorExpression theExpr) {
		mBuilder.append(theExpr.toString());
	}

	@Override
	public void visit(GetStatement theExpr) {
		mBuilder.append(theExpr.toString());
	}

	@Override
	public void visit(Id theExpr) {
		mBuilder.append("id(");
		// Only the first argument is rendered inside "id(...)".
		theExpr.getArgs().get(0).accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(Root theRoot) {
		// nothing
	}

	/**
	 * Function nodes are not walked by this visitor. Their text is whatever their own toString
	 * returns.
	 */
	private void render(com.selrobex.drasator.plan.filter.functions.Function theFunction) {
		mBuilder.append(theFunction.toString());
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
		// Aggregates are rendered by Aggregates.toExplainString with the same variable info.
		mBuilder.append(Aggregates.toExplainString(mInfo, theAggregate));
	}

	@Override
	public void visit(UserDefinedFunction theExpr) {
		render(theExpr);
	}
}
