/*
 * Runs the shared characteristic-set tests from AbstractCharacteristicSetsTests against the
 * in-memory implementation, supplying a memory bulk loader and the in-memory factory. It also adds
 * a round-trip test: known sets are written to a file, read back into a fresh statistics object,
 * and compared set by set.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.procedures.LongIntProcedure;
import com.selrobex.common.io.IOFile;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexTestUtils;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class MemCharacteristicSetStatisticsTests extends AbstractCharacteristicSetsTests {

    @Override
    protected IndexBulkLoader createIndexLoader() throws IndexException {
        return TestUtil.createMemLoader();
    }

    @Override
    protected AbstractCharacteristicSetStatistics createCharacteristicSetsStatistics(final Index theIndex) throws IndexException {
        final SelectivityStatistics.Factory aFactory = new MemCharacteristicSetStatistics.Factory();

        // create returns empty statistics, so rebuild is needed before the inherited tests query
        // them.
        final AbstractCharacteristicSetStatistics aCSets = (AbstractCharacteristicSetStatistics) aFactory.create(theIndex);

        aCSets.rebuild(Optional.<PrintStream>absent());

        return aCSets;
    }

    @Override
    public @Test void testSimple() throws Exception {
        super.testSimple();
    }

    @Test
    public void testReadWrite() throws IndexException, IOException {

        // No index is passed because this test only exercises write and read of characteristic
        // sets.
        AbstractCharacteristicSetStatistics memStats = (AbstractCharacteristicSetStatistics) new MemCharacteristicSetStatistics.Factory().create(null);

        IOFile file = IndexTestUtils.DIR.getFile("mem-stats-file.dat", IOFile.Mode.READ_WRITE);

        // The sets come straight from EXPECTED instead of being rebuilt from an index.
        MemCharacteristicSets aMemSets = new MemCharacteristicSets();
        for (MemCharacteristicSet aSet : EXPECTED) {
            aMemSets.add(aSet);
        }
        memStats.setCharacteristicSets(aMemSets);
        memStats.write(file);

        // The file is flushed and closed before being reopened under the same name, so reading
        // sees every written byte.
        file.flush();
        file.close();

        AbstractCharacteristicSetStatistics readStats = (AbstractCharacteristicSetStatistics) new MemCharacteristicSetStatistics.Factory().create(null);

        file = IndexTestUtils.DIR.getFile("mem-stats-file.dat", IOFile.Mode.READ_WRITE);

        readStats.read(file);
        file.close();

        Collection<AbstractCharacteristicSet> readSets = readStats.getCharacteristicSets().getAllCharacteristicSets();

        // Checking the count first means a lost or extra set fails here, even though the loops
        // below skip unmatched signatures.
        Assert.assertEquals(EXPECTED.size(), readSets.size());

        // Sets are paired by signature, because the read collection's order is not relied on.
        for (final MemCharacteristicSet aExpCSet : EXPECTED) {
            for (final AbstractCharacteristicSet aCSet : readSets) {
                if (aCSet.getSignature().equals(aExpCSet.getSignature())) {
                    Assert.assertEquals(aExpCSet.getDistinct(), aCSet.getDistinct());
                    Assert.assertEquals(aExpCSet.getPropertyMap(), aCSet.getPropertyMap());
                    // Only object ids present in the expected set are checked; extra entries in
                    // the read set would go unnoticed here.
                    aExpCSet.getObjectCounts().forEach(new LongIntProcedure() {
                        @Override
                        public void apply(long objId, int count) {
                            int aStored = aCSet.getObjectCount(objId);
                            Assert.assertEquals(count, aStored);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected SelectivityStatistics.Factory getStatsFactory() {
        return new MemCharacteristicSetStatistics.Factory();
    }

}
