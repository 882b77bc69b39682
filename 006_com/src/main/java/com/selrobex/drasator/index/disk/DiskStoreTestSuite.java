package com.selrobex.drasator.index.disk;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Run all the <code>Disk</code>-related test classes.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ DiskBindexTest.class,
                DiskUnindexTest.class,
                DiskTrindexTest.class })
public class DiskStoreTestSuite {
}
