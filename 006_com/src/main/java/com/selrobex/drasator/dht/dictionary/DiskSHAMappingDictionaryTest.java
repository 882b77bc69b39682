/*
 * Runs the disk dictionary tests with useSHA true, so DICT_MINIMIZE is off. It adds a test in
 * which four concurrent tasks map random literals into one shared HashDictionary.Builder, and then
 * checks that each ID a task received equals getID on the built dictionary.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Value;

public class DiskSHAMappingDictionaryTest extends AbstractDiskMappingDictionaryTest {

    public DiskSHAMappingDictionaryTest(Boolean theInlining) throws IOException {
        super(theInlining, true);
    }

    @Test
    public void concurrentBuildTest() throws Exception {
        // Calls the inherited after() first, because this test builds its own dictionary in
        // IndexTestUtils.DIR.
        after();

        // Unlike the parent's builders, this one leaves DICT_MINIMIZE unset.
        final MappingDictionaryBuilder builder = new HashDictionary.Builder(IndexTestUtils.DIR, Metadata.create()
                                                                                         .set(ValueFile.SEGMENT_SIZE, 512));

        int size = 1000;

        long seed = System.currentTimeMillis();
        valueGenerator.getRandom().setSeed(seed);

        int threadCount = 4;
        // Each task writes only to its own map, so the maps are never shared between threads.
        final Map<Value, Long>[] values = new Map[threadCount];

        ExecutionGroup group = ExecutionGroup.concurrent(DrasatorExecutor.get());
        for (int i = 0; i < threadCount; i++) {

            final int thread = i;

            group.add(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    values[thread] = Maps.newHashMap();

                    for (int i = 0; i < 1000; i++) {
                        // All tasks draw from the same valueGenerator while mapping into the same
                        // builder.
                        Value value = valueGenerator.nextLiteral(400);

                        long id = builder.map(value);
                        values[thread].put(value, id);
                    }

                    return null;
                }
            });
        }

        // Blocks until all four tasks finish, since build must not run while map calls are still
        // in progress.
        group.executeAndWait();

        dict = builder.build();

        // A value mapped by several tasks is checked against each of their maps, so every task
        // must have received the same ID for it.
        for (Map<Value, Long> map : values) {
            for (Map.Entry<Value, Long> e : map.entrySet()) {
                Assert.assertEquals(e.getValue().longValue(), dict.getID(e.getKey()));
            }
        }
    }

    public static void main(String[] args) throws IOException, Exception {
        new DiskSHAMappingDictionaryTest(true).concurrentBuildTest();
    }
}
