/*
 * Groups index test classes and nested suites into one JUnit 4 suite, so running this empty class
 * runs each listed entry in the order given.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.ValueInlinerTests;
import com.selrobex.drasator.index.disk.DiskTestSuite;
import com.selrobex.drasator.index.disk.IndexIOTests;
import com.selrobex.drasator.index.memory.BATestSuite;
import com.selrobex.drasator.index.memory.MemIndexPersistTest;
import com.selrobex.drasator.index.memory.MemoryMappingDictionaryTest;
import com.selrobex.drasator.index.statistics.StatisticsTestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * <p>A suite for running all index tests</p>
 */
@RunWith (Suite.class)
@Suite.SuiteClasses ( {
		// Entries ending in TestSuite are themselves suites that expand into their own classes.
		// Adding a class both here and inside one of those suites would make it run twice.
		MemoryMappingDictionaryTest.class,
		BATestSuite.class,
		DiskTestSuite.class,
		IndexWriterTests.class,
		AggregateIndexTestSuite.class,
		StatisticsTestSuite.class,
		MiscIndexTests.class,
		MemIndexPersistTest.class,
		ModelTests.class,
		IndexIOTests.class,
		IndexMetadataTests.class,
		ValueInlinerTests.class,
		IteratorBuilderTests.class,
		DrasatorIndexLoaderTest.class,
		IndexLimitTests.class, IndexRepairTests.class
})
public class IndexTestSuite {
}
