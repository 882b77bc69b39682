/*
 * Runs the shared loader tests, plus four of its own, against the disk bulk loader. Page size and
 * bulk-loading bucket size come from the parameter rows, and the index limit is unlimited. Each
 * added test loads either one bucket's worth of quads or three, using either random quads or one
 * quad repeated, so both single-bucket and multi-bucket loads are covered.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexLoaderTest;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class DiskIndexLoaderTest extends IndexLoaderTest {

	@Parameterized.Parameters
	public static Collection<Object[]> parameters() {
		try {
			Object[][] aParams =
				{{100, 100} };
			return Arrays.asList(aParams);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private final int bucketSize;
	private final int pageSize;

	@BeforeClass
	public static void init() throws IOException {
		IndexTestUtils.clean();
	}

	public DiskIndexLoaderTest(final int thePageSize, final int theBucketSize) {
		bucketSize = theBucketSize;
		pageSize = thePageSize;
	}

	@Override
	public IndexBulkLoader createLoader() throws Exception {
		Metadata aOpts = DiskOptions.diskDefault(IndexTestUtils.DIRECTORY);
		aOpts.set(DiskOptions.PAGESIZE, pageSize);
		aOpts.set(DiskOptions.BULK_LOADING_BUCKET_SIZE, bucketSize);
		aOpts.set(IndexLimit.KEY, IndexLimit.UNLIMITED);
		return TestUtil.getLoaderFactory().createDiskIndexBulkLoader(aOpts);
	}

	@Override
	@After
	public void after() throws IOException {
		IndexTestUtils.clean();
	}

	@Test
	public void singleBucket() throws IOException, IndexException {
		randomTest(bucketSize);
	}

	@Test
	public void multiBucket() throws IOException, IndexException {
		// With the row above, this loads 300 random quads, three times the bucket size.
		randomTest(bucketSize * 3);
	}

	@Test
	public void duplicatesSingleBucket() throws IOException, IndexException {
		duplicates(bucketSize);
	}

	@Test
	public void duplicatesMultiBucket() throws IOException, IndexException {
		duplicates(bucketSize * 3);
	}

	/**
	 * Adds the same quad size times and expects the built index to hold it just once, so
	 * duplicates must collapse both within one bucket and across buckets.
	 */
	private void duplicates(final int size) throws IOException, IndexException {
		final Quad triple = Quads.create(1L, 1L, 1L);
		for (int i = 0; i < size; i++) {
			loader.add(triple.getX(), triple.getY(), triple.getZ(), triple.getContext());
		}

		final Index index = loader.build();
		Assert.assertNotNull(index);
		
		IndexTestUtils.assertIndexEquals(index, triple);		

		index.close();
	}
}
