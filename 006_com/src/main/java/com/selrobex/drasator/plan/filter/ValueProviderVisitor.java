/*
 * Declares one visit overload for each concrete value provider kind, so code can walk a provider
 * tree by double dispatch. A provider's accept picks the overload that matches its own type, as
 * isResource in ValueProviderFactory does with its own visitor.
 */
package com.selrobex.drasator.plan.filter;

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

/**
 * An implementation must handle every listed provider kind, because each overload is abstract and
 * has no default body.
 */
public interface ValueProviderVisitor {
	void visit(Str theProvider);

	/**
	 * VarBindingProvider and ConstantValueProvider are leaves with no child providers.
	 * IsResourceValueVisitor in the factory acts only on these two overloads.
	 */
	void visit(VarBindingProvider theProvider);

	void visit(ConstantValueProvider theProvider);

	void visit(Not theProvider);

	void visit(LangMatches theProvider);

	void visit(LocalName theProvider);

	void visit(Label theProvider);

	void visit(Lang theProvider);

	void visit(SameTerm theProvider);

	void visit(Bound theProvider);

	void visit(Datatype theProvider);

	void visit(FunctionProvider theFunctionProvider);

	void visit(IsBNode theProvider);

	void visit(IsURI theProvider);

	void visit(IsResource theProvider);

	void visit(IsLiteral theProvider);

	void visit(And theProvider);

	void visit(Or theProvider);

	void visit(Compare theProvider);

	void visit(Regex theProvider);

	void visit(If theProvider);

	void visit(Coalesce theProvider);

	void visit(Exists theProvider);

	void visit(In theProvider);

	/**
	 * Root is the only provider here that no conversion in ValueProviderFactory creates.
	 */
	void visit(Root theProvider);
}
