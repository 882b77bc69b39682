/*
 * Pairs each child solution with the shape of the feature whose id is bound at a given variable,
 * and skips solutions for which the index has no feature. The child is consumed lazily, one
 * solution per pair, and index errors surface as OperatorException.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.GeospatialIndexConnection;
import com.google.common.collect.AbstractIterator;

import java.util.Optional;

import org.locationtech.spatial4j.shape.Shape;

final class ShapeIteration extends AbstractIterator<Pair<Shape, Solution>> {

	private final GeospatialIndexConnection mConn;
	private final Operator mArg;
	private final int mVar;
	
	public ShapeIteration(Operator theArg, GeospatialIndexConnection theConn, int theVar) {
		mArg = theArg;
		mConn = theConn;
		mVar = theVar;
	}
	
	@Override
	protected Pair<Shape, Solution> computeNext() throws OperatorException {
		try {
			while (mArg.hasNext()) {
				Solution aSoln = mArg.next();
				// The bound value is used directly as the feature id in the index.
				long aVal = aSoln.get(mVar);
				Optional<Feature> aShape = mConn.get(aVal);
				if (aShape.isPresent()) {	
			        return Pair.create(aShape.get().getShape(), aSoln);
				}
			}
			return endOfData();
		} catch (GeoException theE) { 
			throw new OperatorException(theE);
		}
	}
}
