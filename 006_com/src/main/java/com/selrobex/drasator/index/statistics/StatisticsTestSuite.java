/*
 * Bundles seven statistics-related JUnit 4 test classes, two of them from the disk statistics
 * package, into one suite so they run together.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.disk.statistics.DiskCharSetsRebuildTests;
import com.selrobex.drasator.index.disk.statistics.DiskCharacteristicSetsStatisticsTests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The Suite runner runs each listed class in the order given, and the empty class body exists only
 * to carry these annotations.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({MemCharacteristicSetStatisticsTests.class,
                DiskCharacteristicSetsStatisticsTests.class,
                BasicStatisticsBuilderTests.class,
                JoinGraphTests.class,
                RDFQueryGraphTests.class,
                DiskCharSetsRebuildTests.class,
                StatsUpdateTests.class})
public class StatisticsTestSuite {

}
