/*
 * Runs the inherited statistics-builder tests against a disk index. Before each test the index
 * storage is cleaned through IndexTestUtils. createIndex then bulk-loads every quad from the
 * inherited DATA into a fresh disk loader and builds the index.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.statistics.BasicStatisticsBuilderTests;

import java.io.IOException;

import org.junit.Before;

public class BasicDiskStatisticsBuilderTests extends BasicStatisticsBuilderTests {

    @Before
    public void init() throws IndexException, IOException {
        // clean the index
        IndexTestUtils.clean();
    }

    @Override
    protected Index createIndex() throws Exception {
        IndexBulkLoader indexLoader = IndexTestUtils.newDiskIndexLoader();
        for (Quad quad : DATA) {
            // Only X, Y and Z are taken from each quad; the fourth argument is always -1L.
            indexLoader.add(quad.getX(), quad.getY(), quad.getZ(), -1L);
        }

        return indexLoader.build();
    }
}
