/*
 * Groups the query-related JUnit 4 test classes and nested suites into one suite, which the Suite
 * runner executes in the order listed in the annotation. Before any member class runs, a
 * class-level hook prepares the shared test environment once.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.index.memory.SortedArrayTest;
import com.selrobex.drasator.plan.aggregates.AggregateTests;
import com.selrobex.drasator.plan.eval.MiscEvalTests;
import com.selrobex.drasator.plan.eval.PlanCacheTests;
import com.selrobex.drasator.plan.eval.operator.SolutionsTestSuite;
import com.selrobex.drasator.plan.eval.operator.impl.BinaryScanIndexTest;
import com.selrobex.drasator.plan.eval.operator.impl.OpTests;
import com.selrobex.drasator.plan.eval.operator.impl.ScanIndexTest;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionTest;
import com.selrobex.drasator.plan.eval.operator.impl.UnaryScanIndexTest;
import com.selrobex.drasator.plan.filter.MathTests;
import com.selrobex.drasator.plan.filter.ValueProviderTests;
import com.selrobex.drasator.plan.filter.functions.FunctionTestSuite;
import com.selrobex.drasator.plan.optimizer.OptimizerTestSuite;
import com.selrobex.drasator.query.paths.PathIteratorsTest;
import com.selrobex.drasator.utils.UtilsTestSuite;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * <p>
 * Testing utility for running query related tests.
 * </p>
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({SortedArrayTest.class,
                     UtilsTestSuite.class,
                     SolutionTest.class,
                     PlanNodeTests.class,
                     EvalUtilTests.class,
                     PlanTests.class,
                     PlanUtilTests.class,
                     PlanCacheTests.class,
                     // Operator tests
                     OpTests.class,
                     ValueProviderTests.class,
                     BinaryScanIndexTest.class,
                     UnaryScanIndexTest.class,
                     ScanIndexTest.class,
                     MathTests.class,
                     // Visitor Tests
                     AlgebraicVisitorTests.class,
                     // Optimizer Tests
                     OptimizerTestSuite.class,
                     // Scope Node Tests
                     ScopeNodeTests.class,
                     // ScopedVarInfo tests
                     PlanVarInfoTests.class,
                     // Function/Computed Expr Tests
                     FunctionTestSuite.class,
                     // Aggregate Tests
                     AggregateTests.class,
                     // Main suite of query evaluation tests
                     SolutionsTestSuite.class,
                     // Other eval specific tests
                     MiscEvalTests.class,
                     // Test for path iterators
                     PathIteratorsTest.class
})
public class DrasatorQueryTestSuite {
	// On a suite class, @BeforeClass runs once before every listed member, so all of them start
	// from the state these two calls leave behind, with setUp called before resetHome.
	@BeforeClass
	public static void beforeClass() {
		TestEnvironment.setUp();
		TestEnvironment.resetHome();
	}
}
