/*
 * Gathers the core JUnit 4 test classes and nested suites into one suite, so running this class
 * runs all twelve listed entries in turn. A class-level setup obtains the shared test kernel once,
 * before any of them starts.
 */
package com.selrobex.drasator;

import com.selrobex.common.rdf.DrasatorRDFTestSuite;
import com.selrobex.drasator.db.DatabaseConnectionTests;
import com.selrobex.drasator.db.index.ConnectableIndexTestSuite;
import com.selrobex.drasator.index.IndexTestSuite;
import com.selrobex.drasator.io.TestIO;
import com.selrobex.drasator.plan.DrasatorQueryTestSuite;
import com.selrobex.drasator.plan.index.BGPIndexTestSuite;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({IndexInfoTests.class,
                     QueryManagerTests.class,
                     SystemInfoTests.class,
                     IndexTestSuite.class,
                     DrasatorKernelTests.class,
                     DatabaseConnectionTests.class,
                     ConnectableIndexTestSuite.class,
                     DrasatorLicenseTests.class,
                     DrasatorRDFTestSuite.class,
                     TestIO.class,
                     DrasatorQueryTestSuite.class,
                     BGPIndexTestSuite.class
})
public class CoreTestSuite {
  @BeforeClass
  public static void beforeClass() {
    // The returned kernel is discarded. The call is made only so that obtaining the kernel happens
    // up front, rather than inside whichever listed test first needs it.
    TestUtil.getKernel();
  }

}
