/*
 * Groups seven index test classes so that JUnit's Suite runner executes them together in a single
 * run when this class is run.
 */
package com.selrobex.drasator.db.index;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
    ConnectableIndexTests.class,
    ConnectableIndexConnectionTests.class,
    IndexResourceTransactionTests.class,
    IndexTxFormatTests.class,
    IndexTxObjLoggingTests.class,
    TransactionalIndexTests.class,
    IndexRecoveryTests.class
})
public final class ConnectableIndexTestSuite {
}
