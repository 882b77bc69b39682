/*
 * Runs six optimizer test classes as one JUnit suite, in the listed order, after setting up the
 * shared test environment and resetting its home once beforehand.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.TestEnvironment;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses( {
		ScopeOptimizerTests.class,
		JoinOrderOptimizerTests.class,
		PlanOptimizerTests.class,
		PipelineStageTests.class,
		MaterialiseReusableNodesTest.class,
		PushFiltersTest.class
})
public class OptimizerTestSuite {

	@BeforeClass
	public static void beforeClass() {
		TestEnvironment.setUp();
		TestEnvironment.resetHome();
	}
}
