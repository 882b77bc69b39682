/*
 * Checks that an index's selectivity statistics are rebuilt after data is added. With automatic
 * updates on, this depends on how much the data grows; with them off, it happens only on
 * optimize(). Each test runs once with the in-memory loader options and once with the on-disk
 * ones. Each test reads a property's object-object cardinality, which is -1 while the statistics
 * do not yet cover that property.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.index.AbstractIndex;
import com.selrobex.drasator.index.AbstractIndexTests;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests for stats being updated as data is added to the database.
 */
@RunWith(Parameterized.class)
public class StatsUpdateTests extends AbstractIndexTests {

	final Metadata theOptions;
	@Parameterized.Parameters
	public static Collection<Object[]> parameters() throws Exception {

		// Each row supplies the one constructor argument, so every test runs twice.
		Object[][] aParams = new Object[][] { { MEM_LOADER_OPTIONS }, { DISK_LOADER_OPTIONS } };
		return Arrays.asList(aParams);
	}

	public StatsUpdateTests(final Metadata theOptions) {
		super(theOptions);
		this.theOptions = theOptions;
	}

	@Test
	public void autoUpdate() throws Exception {
		Index aIndex = create();
		SelectivityStatistics aStats = aIndex.getStatistics();
		Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));
		// The statistics held before the add are passed in, since an update installs a new
		// statistics object, as the assertSame checks elsewhere rely on.
		waitForStatsUpdate(aIndex, aStats);
		long p = aIndex.getMappings().getID(Values.uri("urn:p"));
		Assert.assertEquals(3, aIndex.getStatistics().getPropertyStatistics().getObjectObjectCardinality(p), .01);
		long p2 = aIndex.getMappings().getID(Values.uri("urn:p2"));
		Assert.assertEquals(1, aIndex.getStatistics().getPropertyStatistics().getObjectObjectCardinality(p2), .01);
	}

	@Test
	public void autoUpdateMultiple() throws Exception {
		// With a minimum database size of 50, loading the 9-triple sample must not start an
		// update, so the original stats object stays and the property still reads -1.
		Index aIndex = createLoader(Metadata.of(IndexOptions.STATS_UPDATE_DB_MIN_SIZE, 50L)).build();
		SelectivityStatistics aStats = aIndex.getStatistics();
		Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/sample.ttl"));
		Assert.assertEquals(9, aIndex.size());
		Assert.assertFalse(((AbstractIndex) aIndex).isStatsUpdating());
		Assert.assertSame(aStats, aIndex.getStatistics());
		long p = aIndex.getMappings().getID(Values.uri("http://pancaketech.com/ont/attune/account/1.0#firstName"));
		Assert.assertEquals(-1, aIndex.getStatistics().getPropertyStatistics().getObjectObjectCardinality(p), .01);

		// Growing to 70 triples gets past the minimum of 50, so an update runs and the property
		// then reads 1.
		Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/default.ttl"));
		waitForStatsUpdate(aIndex, aStats);
		aStats = aIndex.getStatistics();
		Assert.assertEquals(70, aIndex.size());
		Assert.assertEquals(1, aIndex.getStatistics().getPropertyStatistics().getObjectObjectCardinality(p), .01);

		// Adding 5 triples (70 to 75) starts no update: none is running and the same stats object
		// remains, so urn:p2, first loaded here, still reads -1.
		Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));
		Assert.assertEquals(75, aIndex.size());
		Assert.assertFalse(((AbstractIndex) aIndex).isStatsUpdating());
		Assert.assertSame(aStats, aIndex.getStatistics());
		long p2 = aIndex.getMappings().getID(Values.uri("urn:p2"));
		Assert.assertEquals(-1, aStats.getPropertyStatistics().getObjectObjectCardinality(p2), .01);

		// Adding 11 more triples (75 to 86) does start an update, after which urn:p2 reads 1.
		Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/get_data.nt"));
		Assert.assertEquals(86, aIndex.size());
		waitForStatsUpdate(aIndex, aStats);
		aStats = aIndex.getStatistics();
		Assert.assertEquals(1, aStats.getPropertyStatistics().getObjectObjectCardinality(p2), .01);

	}

	@Test
	public void manualUpdate() throws Exception {
		// With automatic updates off, statistics stay at -1 after the load until optimize()
		// rebuilds them; the asserts right after it need no wait.
		Index aIndex = createLoader(Metadata.of(IndexOptions.AUTO_STATS_UPDATE, false)).build();
		Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));

		long p = aIndex.getMappings().getID(Values.uri("urn:p"));
		Assert.assertEquals(-1, aIndex.getStatistics().getPropertyStatistics().getObjectObjectCardinality(p), .01);
		long p2 = aIndex.getMappings().getID(Values.uri("urn:p2"));
		Assert.assertEquals(-1, aIndex.getStatistics().getPropertyStatistics().getObjectObjectCardinality(p2), .01);

		aIndex.optimize();

		Assert.assertEquals(3, aIndex.getStatistics().getPropertyStatistics().getObjectObjectCardinality(p), .01);
		Assert.assertEquals(1, aIndex.getStatistics().getPropertyStatistics().getObjectObjectCardinality(p2), .01);
	}
}
