/*
 * Groups the cast, numeric, datetime, hash, string and RDF term function test classes so that
 * JUnit's Suite runner runs them together as one test run.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.functions.cast.CastFunctionTests;
import com.selrobex.drasator.plan.filter.functions.datetime.DatetimeFunctionTests;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunctionTests;
import com.selrobex.drasator.plan.filter.functions.numeric.NumericFunctionTests;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunctionTests;
import com.selrobex.drasator.plan.filter.functions.string.StringFunctionTests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The Suite runner takes its test classes from the SuiteClasses list, so the class body stays
 * empty and holds no tests of its own.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({CastFunctionTests.class,
                     NumericFunctionTests.class,
                     DatetimeFunctionTests.class,
                     HashFunctionTests.class,
                     StringFunctionTests.class,
                     RDFTermFunctionTests.class })
public class FunctionTestSuite {
}
