/*
 * Turns a filter expression tree into a one-line text form for query plan explanations. render
 * clears the builder, stores the variable info and calls accept on the root. The visit method for
 * each node type then appends a name or operator and calls accept on its children in argument
 * order, so the text builds depth-first in mBuilder. Variable nodes are named through the stored
 * PlanVarInfo. In and Coalesce render each list element with a fresh renderer and join the results
 * with commas, and Exists hands its sub-plan to ExplainRenderer.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.PlanVarInfo;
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
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Renders a {@link ValueProvider} expression as a string for query plan explanations.</p>
 */
public final class ValueProviderExplainRenderer implements ValueProviderVisitor {

	/**
	 * Collects output across all visit calls of one render; reset replaces it instead of clearing
	 * it.
	 */
	private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Set only by render; visiting a VarBindingProvider calls a method on it, so nodes must be
	 * visited through render, not by calling accept directly on a new instance.
	 */
	private PlanVarInfo mInfo;

	/**
	 * Clears both the text and the variable info so that nothing from an earlier render carries
	 * into the next.
	 */
	public void reset() {
		mBuilder = new StringBuilder();
		mInfo = null;
	}

	/**
	 * reset runs first, so one instance can be reused for many renders and each returned string
	 * holds only this tree.
	 */
	public String render(PlanVarInfo theInfo, ValueProvider theProvider) {
		reset();
		mInfo = theInfo;
		theProvider.accept(this);

		return mBuilder.toString();
	}

	/**
	 * A new instance per call gives it its own builder, which lets In and Coalesce render elements
	 * mid-visit without writing into the caller's output.
	 */
	public static String toExplainString(PlanVarInfo theInfo, ValueProvider theProvider) {
		return new ValueProviderExplainRenderer().render(theInfo, theProvider);
	}

	@Override
	public void visit(Str theStr) {
		mBuilder.append("Str(");
		theStr.getArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(VarBindingProvider theProvider) {
		// Prints the variable's name as PlanVarInfo resolves it from the node's binding name,
		// instead of the raw binding.
		mBuilder.append(mInfo.getName(theProvider.getBindingName()));
	}

	/**
	 * A Root appends nothing and its argument is not visited, so a tree rendered from its Root
	 * gives an empty string.
	 */
	@Override
	public void visit(Root theRoot) {

	}

	@Override
	public void visit(Exists theExists) {
		// The sub-plan text is trimmed so that only the line breaks inside it decide the layout: a
		// single line gives "Exists { plan }", and several lines put each brace on its own line.
		String aNode = new ExplainRenderer().render(theExists.getNode(), mInfo).trim();
		boolean isMultiLine = aNode.contains("\n");
		mBuilder.append("Exists { ").append(isMultiLine ? "\n" : "");
		mBuilder.append(aNode).append(isMultiLine ? "\n" : " ").append("}");
	}

	@Override
	public void visit(In theExpr) {
		// The tested expression comes first, then the list, for example "?x IN (1, 2)"; an empty
		// list gives "?x IN ()".
		theExpr.getExpr().accept(this);
		mBuilder.append(" IN (");
		List<String> aArgs = Lists.newArrayList();
		for (ValueProvider aArg : theExpr.getExprList()) {
			aArgs.add(toExplainString(mInfo, aArg));
		}
		mBuilder.append(Joiner.on(", ").join(aArgs));
		mBuilder.append(")");
	}

	@Override
	public void visit(And theAnd) {
		// Binary logic nodes render in prefix form with both arguments, for example "And(a, b)";
		// Or below does the same.
		mBuilder.append("And(");
		theAnd.getFirstArg().accept(this);
		mBuilder.append(", ");
		theAnd.getSecondArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(Or theOr) {
		mBuilder.append("Or(");
		theOr.getFirstArg().accept(this);
		mBuilder.append(", ");
		theOr.getSecondArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(Not theNot) {
		mBuilder.append("Not(");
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
	public void visit(IsBNode theExpr) {
		mBuilder.append("IsBNode(");
		theExpr.getArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(IsLiteral theExpr) {
		mBuilder.append("IsLiteral(");
		theExpr.getArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(IsResource theExpr) {
		mBuilder.append("IsResource(");
		theExpr.getArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(IsURI theExpr) {
		mBuilder.append("IsURI(");
		theExpr.getArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(Label theExpr) {
		mBuilder.append("Label(");
		theExpr.getArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(Lang theExpr) {
		mBuilder.append("Lang(");
		theExpr.getArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(LangMatches theExpr) {
		mBuilder.append("LangMatches(");
		theExpr.getFirstArg().accept(this);
		mBuilder.append(", ");
		theExpr.getSecondArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(LocalName theExpr) {
		mBuilder.append("LocalName(");
		theExpr.getArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(Datatype theExpr) {
		mBuilder.append("Datatype(");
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
	public void visit(Regex theExpr) {
		mBuilder.append("Regex(");
		theExpr.getArg().accept(this);
		mBuilder.append(")");
	}

	@Override
	public void visit(If theExpr) {
		// Renders as a conditional, for example "If(c ? a : b)", with condition, then-value and
		// else-value in argument order.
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
		// Each argument is rendered separately and joined, so the output reads "Coalesce(a, b,
		// c)", or "Coalesce()" with no arguments.
		mBuilder.append("Coalesce(");
		List<String> aArgs = Lists.newArrayList();
		for (ValueProvider aArg : theExpr.getArgs()) {
			aArgs.add(toExplainString(mInfo, aArg));
		}
		mBuilder.append(Joiner.on(", ").join(aArgs));
		mBuilder.append(")");
	}

	@Override
	public void visit(FunctionProvider theProvider) {
		// Relies entirely on the provider's own toString; its arguments are not visited by this
		// renderer.
		mBuilder.append(theProvider.toString());
	}

	@Override
	public void visit(Compare theCompare) {
		// Renders in infix form with the operator text from Compare.toOpString between single
		// spaces and no parentheses, so nested comparisons appear flat.
		theCompare.getFirstArg().accept(this);
		mBuilder.append(" ").append(Compare.toOpString(theCompare.getOp())).append(" ");
		theCompare.getSecondArg().accept(this);
	}

	@Override
	public void visit(ConstantValueProvider theExpr) {
		// Appends the constant's value through StringBuilder.append, which uses its toString form.
		mBuilder.append(theExpr.get());
	}
}
