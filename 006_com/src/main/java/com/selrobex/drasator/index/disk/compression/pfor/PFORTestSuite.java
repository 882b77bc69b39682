/*
 * Groups the PFOR compressor tests and element-to-long iterator tests for the binary, ternary and
 * unary indexes into one JUnit suite.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
	BindexPFORQuadCompressorTest.class,
	BindexQuadToLongIteratorsTest.class,
	TrindexPFORQuadCompressorTest.class,
	TrindexQuadToLongIteratorsTest.class,
	UnindexPFORTripleCompressorTest.class,
	UnindexTripleToLongIteratorsTest.class
})
public class PFORTestSuite {
	
}
