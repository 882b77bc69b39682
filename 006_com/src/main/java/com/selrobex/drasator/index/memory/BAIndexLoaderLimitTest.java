/*
 * Runs the shared loader limit tests against a memory index loader, setting the index limit from
 * getIndexLimit() in the memory options before the loader is created.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexLoaderLimitTest;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;

public class BAIndexLoaderLimitTest extends IndexLoaderLimitTest {


	@Override
	public IndexBulkLoader createLoader() throws Exception {
		final Metadata aOpts = IndexOptions.memory().set(IndexLimit.KEY, getIndexLimit());
		return TestUtil.getLoaderFactory().createMemIndexBulkLoader(aOpts);
	}
}
