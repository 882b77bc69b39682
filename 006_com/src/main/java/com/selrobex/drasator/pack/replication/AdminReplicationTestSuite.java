package com.selrobex.drasator.pack.replication;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the tests of the admin operations (databases, users, roles) replicated across the cluster.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
	AdminReplicationTests.class,
	AdminReplicationUserManagerTests.class,
	AdminReplicationRoleManagerTests.class
})
public class AdminReplicationTestSuite {
}
