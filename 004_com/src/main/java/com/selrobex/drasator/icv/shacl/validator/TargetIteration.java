package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.plan.filter.expr.Constant;

/**
 * Iterates over the focus nodes for a given shape.
 *
 */
interface TargetIteration extends AutoCloseable {

	/**
	 * Callers close the returned iterator; ShaclValidator does this per shape.
	 */
	CloseableIterator<Constant> getTargets(Shape theShape);

	@Override
	void close();
}
