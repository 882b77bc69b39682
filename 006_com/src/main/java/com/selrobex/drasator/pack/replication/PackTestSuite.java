/*
 * Bundles four JUnit 4 test classes so the Suite runner executes them as one run.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.pack.replication.impl.ClusterStateTests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
	// The classes run in the order listed.
	ClusterStateTests.class,
	HolyReplicationBatman.class,
	AdminReplicationTestSuite.class,
	NodeEntryTests.class
})
public class PackTestSuite {
}
