/*
 * Turns an iterator of features into a closeable iterator of shape/solution pairs, writing each
 * feature's id into one variable of a single shared solution. Guava's AbstractIterator calls
 * computeNext lazily, and endOfData marks exhaustion.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.common.base.AutoCloseables;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.spatial.Feature;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import org.locationtech.spatial4j.shape.Shape;

import java.util.Collections;
import java.util.Iterator;

/**
 * Iterates over all features, binding each feature's id to a single variable and pairing it with the feature's shape.
 * The same solution instance is reused for every element.
 */
final class AllShapesIteration extends AbstractIterator<Pair<Shape, Solution>> implements CloseableIterator<Pair<Shape, Solution>> {

	private final Iterator<Feature> mIterator;
	private final Solution mSolution;
	private final int mVar;

	public AllShapesIteration(final Iterator<Feature> theConn, final SolutionFactory<?> theSolutionFactory, final int theVar) {
		// Built once over only this variable, so each pair shares it and every advance overwrites
		// the id seen through earlier pairs.
		mSolution = theSolutionFactory.variables(Collections.singleton(theVar))
		                              .newSolution();
		mIterator = theConn;
		mVar = theVar;
	}

	public void close() throws RuntimeException {
		// Plain iterators need no release and are left untouched.
		if (mIterator instanceof AutoCloseable) {
			AutoCloseables.close(((AutoCloseable) mIterator));
		}
	}

	@Override
	protected Pair<Shape, Solution> computeNext() throws OperatorException {
		try {
			if (mIterator.hasNext()) {
				final Feature aShape = mIterator.next();
				mSolution.set(mVar, aShape.getId());

				return Pair.create(aShape.getShape(), mSolution);
			}
			else {
				return endOfData();
			}
		}
		catch (final Throwable e) {
			// OperatorException passes through unchanged so it is not wrapped twice; any other
			// throwable becomes an OperatorException.
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}

	}
}
