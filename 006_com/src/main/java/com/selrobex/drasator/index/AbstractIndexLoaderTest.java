/*
 * Base for bulk-loader tests, where each subclass supplies the loader before every test. testQuads
 * feeds quads into the loader, builds an index, checks that it holds exactly those quads, and
 * closes it.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.utils.GenerationUtils;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public abstract class AbstractIndexLoaderTest {
    protected IndexBulkLoader loader;

    protected abstract IndexBulkLoader createLoader() throws Exception;

    @Before
    public void before() throws Exception {
        loader = createLoader();
    }

    @After
    public void after() throws IOException {
    }

    protected void randomTest(final int size) throws IOException, IndexException {
        // The generated quads are collected into an array, so the same quads are both loaded and
        // compared.
        final Iterator<Quad> iter = GenerationUtils.random(size, 200000, 32);

        testQuads(Iterators.toArray(iter, Quad.class));
    }


    protected void testQuads(Quad[] theQuads) throws IOException, IndexException {
        for (final Quad aQuad : theQuads) {
            loader.add(aQuad.getX(), aQuad.getY(), aQuad.getZ(), aQuad.getContext());
        }

        final Index index = loader.build();

        Assert.assertNotNull(index);

        try {
            IndexTestUtils.assertIndexEquals(index, theQuads);
        } finally {
            // Reached whether or not the assertions pass.
            index.close();
        }
    }
}
