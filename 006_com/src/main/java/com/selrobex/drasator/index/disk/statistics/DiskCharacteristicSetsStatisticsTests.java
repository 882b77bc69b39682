/*
 * Runs the shared characteristic-set statistics test suite against the disk implementation and
 * adds a round-trip check of the on-disk set compressor. The suite calls createIndexLoader to
 * obtain a disk index and createCharacteristicSetsStatistics to obtain statistics. The latter
 * first builds the statistics files through the factory's builder, then replaces that result with
 * a copy read back by the loader, so the assertions run against loaded data. Each test starts from
 * a cleaned index directory.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetsTests;
import com.selrobex.drasator.index.statistics.MemCharacteristicSet;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.google.common.base.Optional;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DiskCharacteristicSetsStatisticsTests extends AbstractCharacteristicSetsTests {
    /**
     * Clears index files left by earlier tests so the builder and loader do not pick up stale
     * statistics.
     */
    @Before
    public void cleanUp() throws IOException {
        IndexTestUtils.clean();
    }

    @Override
    protected IndexBulkLoader createIndexLoader() throws IndexException {
        return IndexTestUtils.newDiskIndexLoader();
    }

    @Override
    protected AbstractCharacteristicSetStatistics createCharacteristicSetsStatistics(final Index theIndex) throws IndexException {
        SelectivityStatistics.Factory aFactory = new DiskCharacteristicSetsStatistics.Factory();
        // build writes statistics into the index directory; its returned object is replaced on the
        // next line by what the loader reads back from that directory.
        AbstractCharacteristicSetStatistics aCSets = (AbstractCharacteristicSetStatistics) aFactory.builder().build(theIndex, Optional.absent());
        aCSets = (AbstractCharacteristicSetStatistics) aFactory.loader().load(theIndex);
        return aCSets;
    }

    @Test
    @Override
    public void testSimple() throws Exception {
        // Delegates to the base-class variant that skips the object-count assertions.
        super.testSimpleDontCheckObjectCounts();
    }

    @Test
    public void testSerializeCharSetToBytes() throws IOException {
        LongIntOpenHashMap aPropMap1 = CarrotUtil.newLongIntOpenHashMap(1L, 10L, 2L, 11L, 3L, 12L, 4L, 15L);
        AbstractCharacteristicSet aSet1 = new MemCharacteristicSet(aPropMap1, 100L);
        DiskCharacteristicSets.DiskCharacteristicSetCompressor aCompressor = new DiskCharacteristicSets().new DiskCharacteristicSetCompressor();
        MemoryByteWriter writer = new MemoryByteWriter();
        aCompressor.compressTo(writer, aSet1);

        LongIntOpenHashMap aPropMap2 = CarrotUtil.newLongIntOpenHashMap(5L, 15L, 6L, 16L, 7L, 17L);
        AbstractCharacteristicSet aSet2 = new MemCharacteristicSet(aPropMap2, 100L);
        // Writing two sets back to back into one buffer checks that each decoded set consumes
        // exactly its own bytes; if the first decode read too much or too little, the second
        // decode would fail or mismatch.
        aCompressor.compressTo(writer, aSet2);

        ByteReader reader = new MemoryByteReader(writer.toArray());

        AbstractCharacteristicSet aRestored = aCompressor.decompressFrom(reader);
        // A decoded set is checked only on its distinct count and its property map.
        Assert.assertEquals(aSet1.getDistinct(), aRestored.getDistinct());
        Assert.assertEquals(aSet1.getPropertyMap(), aRestored.getPropertyMap());

        aRestored = aCompressor.decompressFrom(reader);
        Assert.assertEquals(aSet2.getDistinct(), aRestored.getDistinct());
        Assert.assertEquals(aSet2.getPropertyMap(), aRestored.getPropertyMap());
    }

    @Override
    protected SelectivityStatistics.Factory getStatsFactory() {
        return new DiskCharacteristicSetsStatistics.Factory();
    }
}
