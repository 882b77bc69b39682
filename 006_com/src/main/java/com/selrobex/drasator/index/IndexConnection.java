package com.selrobex.drasator.index;

import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;

/**
 * <p>Interface to a particular index</p>
 *
 */
public interface IndexConnection extends ListenableIndex<Quad> {

	/**
	 * Reports whether close has not yet been called on this connection.
	 */
	public boolean isOpen();

	/**
	 * Obtain an {@link IndexReader} or similar accessor.
	 */
	public IndexReader getReader();

	/**
	 * Obtain an {@link IndexWriter}
	 */
	public IndexWriter getWriter();

	/**
	 * Return the {@link com.selrobex.drasator.plan.cache.PlanCache} to use with this connection.
	 */
	public PlanCache getPlanCache();

	/**
	 * Return the {@link com.selrobex.drasator.plan.index.BGPIndexCache}
	 */
	public BGPIndexCache getBGPIndexCache();

	/**
	 * Closing ends the connection for every reader and writer obtained through it.
	 */
	public void close() throws IndexException;
}
