package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.spatial.Geosparql;
import com.selrobex.drasator.spatial.io.CRSAwareGeospatialSource;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.text.ParseException;

import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

/**
 * A function implementation of geof:within
 */
public final class WithinFunction extends AbstractFunction implements UserDefinedFunction {

	/**
	 * The shapes are read with JTS, which polygons need.
	 */
	private static final SpatialContext mContext = JtsSpatialContext.GEO;

	/**
	 * Create a new WithinFunction.
	 */
	protected WithinFunction() {
		// The function accepts between 2 and 5 arguments inclusive; calls with fewer or more are
		// rejected by the argument-count range.
		super(Range.closed(2, 5), Geosparql.Functions.within.toString());
	}

	/**
	 * Copy the within function.
	 * @param theFunction the function to copy.
	 */
	protected WithinFunction(final WithinFunction theFunction) {
		super(theFunction);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Shapes and numbers are literals; the shape of a feature's IRI is in the spatial index, which only the
		// property function reads.
		for (Value aArg : theArgs) {
			if (!assertLiteral(aArg)) {
				return ValueOrError.Error;
			}
		}

		try {
			final Shape aShape = shape(theArgs[0]);
			final Shape aArea;
			// The area as WithinPropertyFunction reads its objects: a shape, two corner points, or the latitude and
			// longitude of each corner
			if (theArgs.length == 2) {
				aArea = shape(theArgs[1]);
			}
			else if (theArgs.length == 3) {
				aArea = mContext.makeRectangle(shape(theArgs[1]).getCenter(), shape(theArgs[2]).getCenter());
			}
			else if (theArgs.length == 5) {
				aArea = mContext.makeRectangle(point(theArgs[1], theArgs[2]), point(theArgs[3], theArgs[4]));
			}
			else {
				return ValueOrError.Error;
			}

			// As WithinOperator decides: a shape equal to the area is within it
			final SpatialRelation aRelation = aShape.relate(aArea);
			return ValueOrError.Boolean.of(aRelation == SpatialRelation.WITHIN || (aRelation == SpatialRelation.CONTAINS && aShape.equals(aArea)));
		}
		catch (ParseException e) {
			return ValueOrError.Error;
		}
	}

	static Shape shape(final Value theValue) throws ParseException {
		return theValue instanceof ShapeLiteral ? ((ShapeLiteral) theValue).shape()
		                                        : mContext.readShapeFromWkt(CRSAwareGeospatialSource.scrubCRS(Value.lex(theValue)));
	}

	private static Point point(final Value theLat, final Value theLong) {
		return mContext.makePoint(Literal.doubleValue((Literal) theLong), Literal.doubleValue((Literal) theLat));
	}

	@Override
	public Function copy() {
		// The copy constructor duplicates this function's state.
		return new WithinFunction(this);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
