/*
 * Runs the binary, ternary and unary compressor tests together with the PFOR suite as one JUnit
 * suite, setting up the shared test environment once beforehand.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.index.disk.compression.pfor.PFORTestSuite;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
	BindexCompressorTest.class,
	TrindexCompressorTest.class,
	UnindexCompressorTest.class,
	PFORTestSuite.class
})
public class CompressionTestSuite {
	
	// Runs once before any class in the suite, so every listed test class finds the environment
	// already prepared.
	@BeforeClass
	public static void beforeClass() throws Exception {
		TestEnvironment.setUp();
	}
}
