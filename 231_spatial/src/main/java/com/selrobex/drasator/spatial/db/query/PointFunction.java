/*
 * Filter function that takes two literals and returns a point shape literal, with the first
 * literal's double value as X and the second's as Y. It is built from one spatial context shared
 * by every instance, and copy makes a new instance through the copy constructor.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.context.SpatialContextFactory;

public final class PointFunction extends AbstractFunction implements UserDefinedFunction {

	private static final SpatialContext mContext = new SpatialContextFactory().newSpatialContext();

	protected PointFunction() {
		// Declares an arity of two.
		super(2, "http://www.opengis.net/def/function/geosparql/point");
	}

    protected PointFunction(final PointFunction theFunction) {
		super(theFunction);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// If either argument is not a literal, the result is an error value and no point is built.
		if (assertLiteral(theArgs[0]) && assertLiteral(theArgs[1])) {
			Literal arg1 = (Literal) theArgs[0];
			Literal arg2 = (Literal) theArgs[1];
			// The order is pointXY, so a call such as (2.5, 48.8) gives a point with X=2.5 and
			// Y=48.8.
			return ValueOrError.General.of(new ShapeLiteral(mContext.getShapeFactory().pointXY(Literal.doubleValue(arg1),
																							   Literal.doubleValue(arg2))));
		} else {
			return ValueOrError.Error;
		}
	}

	@Override
	public Function copy() {
		return new PointFunction(this);
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}
}
