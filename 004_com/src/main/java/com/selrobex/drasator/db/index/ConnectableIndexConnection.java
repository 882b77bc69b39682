package com.selrobex.drasator.db.index;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.Namespaces;

/**
 * <p>
 * A {@link com.selrobex.drasator.db.Connectable} connection providing very limited functionality
 * </p>
 * <p>
 * Where arguments are needed such as for a
 * {@link #optimize(com.selrobex.drasator.plan.optimizer.OptimizationPipeline.OptimizationPipelineBuilder)} this implementation generally ignores them.
 * </p>
 * <p>
 * This implementation doesn't reference a {@link com.selrobex.drasator.db.Database} either (and so its {@link #getConnectionProperties()}) will return an empty instance.
 * </p>
 */
public interface ConnectableIndexConnection extends ConnectableConnection, QueryFactory {

	/**
	 * Returns an estimate on the size of the index's contents
	 *
	 * @return an estimate on the size of the index's contents
	 */
	long size() throws DrasatorException;

	/**
	 * Return the namespace mapping state.
	 */
	Namespaces getNamespaces();

}
