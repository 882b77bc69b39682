/*
 * Runs the shared index-loader limit tests against the disk bulk loader. The test directory is
 * cleared once before the class and after each test, so every loader starts on empty files.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexLoaderLimitTest;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;

import org.junit.After;
import org.junit.BeforeClass;

public class DiskIndexLoaderLimitTest extends IndexLoaderLimitTest {
	
	@BeforeClass
	public static void init() throws IOException {
		IndexTestUtils.clean();
	}

	@Override
	public IndexBulkLoader createLoader() throws Exception {
		// Disk defaults plus the index limit the superclass test asks for.
		Metadata aOpts = DiskOptions.diskDefault(IndexTestUtils.DIRECTORY);
		aOpts.set(IndexLimit.KEY, getIndexLimit());
		return TestUtil.getLoaderFactory().createDiskIndexBulkLoader(aOpts);
	}
	
	@Override
	@After
	public void after() throws IOException {
		IndexTestUtils.clean();
	}

}
