/*
 * A JUnit suite that runs the JVM-backed and ZooKeeper-backed cluster state tests together.
 */
package com.selrobex.drasator.pack.replication.impl;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
		JVMClusterStateTests.class,
		ZKClusterStateTests.class
})
public class ClusterStateTests {
}
