/*
 * Runs the shared index loader tests against a memory index loader that has no index limit, and
 * removes test index files after each test.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexLoaderTest;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;

import org.junit.After;

/**
 * @see com.selrobex.drasator.index.IndexLoaderTest
 */
public class BAIndexLoaderTest extends IndexLoaderTest {

	@Override
	public IndexBulkLoader createLoader() throws Exception {
    final Metadata aOpts = IndexOptions.memory().set(IndexLimit.KEY, IndexLimit.UNLIMITED);
    return TestUtil.getLoaderFactory().createMemIndexBulkLoader(aOpts);
	}

  @Override
  @After
  public void after() throws IOException {
    // Removes files a test left behind, through IndexTestUtils, before the next test runs.
    IndexTestUtils.clean();
  }
}
