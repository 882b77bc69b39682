/*
 * Groups the disk-level suites and tests into one JUnit run, covering the B+ tree, disk index,
 * compression, IO, loader, mapping dictionary, hash table, allocator and trie tests.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.IOTestSuite;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.dht.DiskHashTableTest;
import com.selrobex.drasator.dht.dictionary.AllocatorTest;
import com.selrobex.drasator.dht.dictionary.DiskMappingDictionaryTest;
import com.selrobex.drasator.dht.dictionary.DiskSHAMappingDictionaryTest;
import com.selrobex.drasator.index.disk.btree.BTreeTestSuite;
import com.selrobex.drasator.index.disk.compression.CompressionTestSuite;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({BTreeTestSuite.class,
               DiskStoreTestSuite.class,
               CompressionTestSuite.class,
               IOTestSuite.class,
               DiskIndexLoaderTest.class,
               DiskMappingDictionaryTest.class,
               DiskSHAMappingDictionaryTest.class,
               DiskHashTableTest.class,
               AllocatorTest.class,
               DiskIndexLoaderLimitTest.class,
               DiskTrieTest.class})
public class DiskTestSuite {

    @BeforeClass
    public static void beforeClass() throws Exception {
        // Runs once before any listed class runs, so every nested suite and test starts with the
        // environment this call sets up.
        TestEnvironment.setUp();
    }
}
