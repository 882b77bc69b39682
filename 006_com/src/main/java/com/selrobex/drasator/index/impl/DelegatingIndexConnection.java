/*
 * Wraps another IndexConnection and forwards every interface call to it unchanged, so a subclass
 * can override only the calls it wants to intercept while the rest still reach the wrapped
 * connection. Subclasses reach the wrapped instance through getConnection. Equality and hashing
 * are defined by the wrapped connection alone.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListenerCollection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;

public class DelegatingIndexConnection implements IndexConnection {

	private final IndexConnection mConnection;

	public DelegatingIndexConnection(final IndexConnection theConnection) {
		mConnection = theConnection;
	}

	protected IndexConnection getConnection() {
		return mConnection;
	}

	// Objects equals/hashCode implementation

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DelegatingIndexConnection that = (DelegatingIndexConnection) o;

		// Two wrappers are equal only when they are of exactly the same class and wrap equal
		// connections. Two wrappers whose connections are both null also count as equal.
		return !(mConnection != null ? !mConnection.equals(that.mConnection) : that.mConnection != null);
	}

	@Override
	public int hashCode() {
		// Uses the wrapped connection's hash so equal wrappers hash alike, as equals requires; a
		// null connection hashes to 0.
		return mConnection != null ? mConnection.hashCode() : 0;
	}

	@Override
	public boolean isOpen() {
		return getConnection().isOpen();
	}

	@Override
	public IndexReader getReader() {
		return getConnection().getReader();
	}

	@Override
	public IndexWriter getWriter() {
		return getConnection().getWriter();
	}

	@Override
	public PlanCache getPlanCache() {
		return getConnection().getPlanCache();
	}

	@Override
	public BGPIndexCache getBGPIndexCache() {
		return getConnection().getBGPIndexCache();
	}

	@Override
	public void close() throws IndexException {
		mConnection.close();
	}

	@Override
	public IndexListenerCollection<Quad> listeners() {
		return mConnection.listeners();
	}
}
