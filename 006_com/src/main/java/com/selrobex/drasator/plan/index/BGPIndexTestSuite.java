/*
 * Runs three JUnit 4 test classes together as one suite; the class itself stays empty.
 */
package com.selrobex.drasator.plan.index;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({TestQueryIndex.class, TestScanSorting.class, TestSignatures.class})
public class BGPIndexTestSuite {

}
