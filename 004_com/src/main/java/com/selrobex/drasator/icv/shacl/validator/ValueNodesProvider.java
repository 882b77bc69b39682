package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.filter.expr.Constant;

/**
 * Provides value nodes for a focus node from a property path
 *
 */
interface ValueNodesProvider extends AutoCloseable {
	/**
	 * Returns the nodes reached from the focus node through this provider's path.
	 */
	CloseableIterator<Constant> getValueNodes(Constant theFocusNode);

	@Override
	void close();
}
