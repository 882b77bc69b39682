package com.selrobex.drasator.db;

import com.selrobex.drasator.db.index.ConnectableIndex;

/**
 * <p>A component within a Drasator database.</p>
 *
 */
public interface Connectable extends Initializable {

	/**
	 * Initialize the component
	 */
	@Override
	void initialize() throws Exception;

	/**
	 * Close the component
	 */
	@Override
	void close() throws Exception;

	/**
	 * Open a connection to the component
	 *
	 * @return a connection to the component
	 */
	ConnectableConnection openConnection(ConnectionContext ctx) throws Exception;

	/**
	 * Declares the dependencies of the connectable. Dependencies of a connection are important, as it ends up determining
	 * the order in which the connectables are invoked, along with the types of connections which are passed to the objects.<br>
	 * <br>
	 * By default, this connectable depends on the {@link ConnectableIndex}.
	 *
	 * @return  the order describing the connectables on which this connectable depends
	 */
	default ConnectableOrder dependsOn() {
		// ConnectableOrder.sortConnectables resolves these declarations. Override with
		// ConnectableOrder.NO_DEPS to leave a component unconstrained, or LAST to depend on every
		// other connectable.
		return ConnectableOrder.ofClasses(ConnectableIndex.class);
	}
}
