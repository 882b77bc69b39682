package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * Names a field (column) of the source data in a virtual graph mapping, e.g.
 * <code>sourceField("name")</code>. Mappings replace it with the variable bound to that field before
 * evaluation, so it has no value of its own: evaluated directly it is an error.
 */
public final class SourceFieldFunction extends AbstractFunction implements StringFunction {

	SourceFieldFunction() {
		super(1, "tag:drasator:api:sourceField");
	}

	public SourceFieldFunction(final Expression theFieldName) {
		this();

		setArgs(Lists.newArrayList(theFieldName));
	}

	private SourceFieldFunction(final SourceFieldFunction theExpr) {
		super(theExpr);
	}

	/**
	 * The name of the source field: the label of the constant argument.
	 *
	 * @throws IllegalStateException if the argument is not a constant literal
	 */
	public String getSourceFieldName() {
		final Expression aArg = getArgs().get(0);
		if (!(aArg instanceof Constant) || !((Constant) aArg).isLiteral()) {
			throw new IllegalStateException("The source field name must be a constant literal: " + aArg);
		}
		return ((Literal) ((Constant) aArg).getValue().value()).label();
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		return ValueOrError.Error;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public SourceFieldFunction copy() {
		return new SourceFieldFunction(this);
	}
}
