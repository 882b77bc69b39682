/*
 * Runs the inherited loader checks on zero and then one hundred random inputs, and on the fixed
 * quads from IteratorBuilderTests; being abstract, it runs only through concrete subclasses.
 */
package com.selrobex.drasator.index;

import java.io.IOException;

import org.junit.Test;

public abstract class IndexLoaderTest extends AbstractIndexLoaderTest {

	@Test
	public void emptyTest() throws IOException, IndexException {
		randomTest(0);
	}

	@Test
	public void randomTest() throws IOException, IndexException {
		randomTest(100);
	}

    @Test
    public void miscTest() throws IOException, IndexException {
        testQuads(IteratorBuilderTests.QUADS);
    }
}
