/*
 * Runs the aggregate data and ternary index test classes together as one JUnit suite.
 */
package com.selrobex.drasator.index;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({AggregateIndexDataTests.class, AggregateTernaryIndexTests.class})
public class AggregateIndexTestSuite {
}
