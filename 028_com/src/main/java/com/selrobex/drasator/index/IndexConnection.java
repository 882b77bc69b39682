package com.selrobex.drasator.index;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;

/**
 * Per-connection access to the reader, the writer and the plan and BGP caches; close when done.
 */
public interface IndexConnection {

	boolean isOpen();

	IndexReader getReader();

	IndexWriter getWriter();

	PlanCache getPlanCache();

	BGPIndexCache getBGPIndexCache();

	void close() throws IndexException;

	Metadata getOptions();
}
