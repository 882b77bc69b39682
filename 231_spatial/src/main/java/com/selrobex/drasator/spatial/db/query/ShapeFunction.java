/*
 * Evaluates the geosparql shape filter function into a ShapeLiteral. One argument is parsed as WKT
 * and keeps its own text as the label, while two or more are read as x, y number pairs forming a
 * polygon. A non-literal argument or a WKT parse failure yields an error value instead of an
 * exception.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.text.ParseException;

import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.context.SpatialContextFactory;
import org.locationtech.spatial4j.shape.ShapeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShapeFunction extends AbstractFunction implements UserDefinedFunction {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShapeFunction.class);
	
	
	/**
	 * One spatial context, built with the factory defaults, shared by all instances and copies.
	 */
	private static final SpatialContext mContext = (new SpatialContextFactory()).newSpatialContext();
	
	protected ShapeFunction() {
		// At least one argument is required, with no upper bound.
		super(Range.atLeast(1), 
		        "http://www.opengis.net/def/function/geosparql/shape");
	}
	
	protected ShapeFunction(ShapeFunction theFunction) {
		super(theFunction);
	}
	  

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		for (Value theArg : theArgs) {
			if (!assertLiteral(theArg)) {
				return ValueOrError.Error;
			}
		}
		
		try {
			ShapeLiteral literal;
			if (theArgs.length == 1) {
				String aLex = Value.lex(theArgs[0]); 
				literal = new ShapeLiteral(mContext.getWktShapeParser().parse(aLex), ()-> aLex);
			} else {
				ShapeFactory.PolygonBuilder aBuilder = mContext.getShapeFactory().polygon();
				
				// Arguments are taken as (x, y) pairs and an odd trailing argument is ignored,
				// e.g. five arguments give two points, from positions 0-1 and 2-3.
				for (int i = 0; i + 1 < theArgs.length; i+=2) {
					aBuilder.pointXY(Literal.doubleValue((Literal)theArgs[i]), Literal.doubleValue((Literal)theArgs[i+1]));
				}
				
				literal = new ShapeLiteral(aBuilder.build());
			}  
			return ValueOrError.General.of(literal);
		} catch (ParseException theE) {
			// Parse failures are logged at debug level and reported to the query as an error
			// value.
			LOGGER.debug("There was an error parsing the shape", theE);
			return ValueOrError.Error;
		}
	}

	
	@Override
	public Function copy() {
	    return new ShapeFunction(this);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
