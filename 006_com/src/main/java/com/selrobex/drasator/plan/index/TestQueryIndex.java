/*
 * Runs one round-trip test of the BGP index against two directory backends. JUnit's Parameterized
 * runner takes the disk-backed and memory-backed directory suppliers from parameters() and builds
 * the test class once per supplier. testIndex feeds ten fixed five-column solutions to a builder
 * and checks the signature and iteration order on the built index. It then reads the index back
 * from the same directory with BGPIndexReaderImpl and repeats both checks.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.mem.MemDirectory;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolution;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(value = Parameterized.class)
public class TestQueryIndex {

	private final Supplier<Directory> mDir;

	@Parameterized.Parameters
	public static Collection<Object[]> parameters() {
		// Each inner array is the argument list for one constructor call, so every test runs
		// twice, once per backend.
		return Arrays.asList(new Object[][] {{new DiskProvider()}, {new MemProvider()}});
	}

	public TestQueryIndex(Supplier<Directory> theDir) {
		mDir = theDir;
	}

	/**
	 * Column 1 runs 0 through 9 in ascending order, matching aSort; both equality checks expect
	 * solutions back in exactly this list order.
	 */
	private final List<Solution> CONTENTS = Arrays.asList(ArraySolution.createSolutionFactory().newSolution(18, 0, 27, 55, 50),
	                                                      ArraySolution.createSolutionFactory().newSolution(16, 1, 24, 34, 45),
	                                                      ArraySolution.createSolutionFactory().newSolution(14, 2, 21, 21, 40),
	                                                      ArraySolution.createSolutionFactory().newSolution(12, 3, 18, 13, 35),
	                                                      ArraySolution.createSolutionFactory().newSolution(10, 4, 15, 8, 30),
	                                                      ArraySolution.createSolutionFactory().newSolution(8, 5, 12, 5, 25),
	                                                      ArraySolution.createSolutionFactory().newSolution(6, 6, 9, 3, 20),
	                                                      ArraySolution.createSolutionFactory().newSolution(4, 7, 6, 2, 15),
	                                                      ArraySolution.createSolutionFactory().newSolution(2, 8, 3, 1, 10),
	                                                      ArraySolution.createSolutionFactory().newSolution(0, 9, 0, 1, 5));

	@Test
	public void testIndex() throws Exception {
		final Signature aSig = new Signature(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
		int aLen = 5;
		int aSort = 1;
		final Map<Integer, Integer> aMappings = Maps.newHashMap();

		for (int i = 0; i < aLen; i++) {
			aMappings.put(i, i);
		}

		// The same directory instance is used for building and for reading, so the reader sees
		// what the builder wrote.
		Directory aDir = mDir.get();

		BGPIndexBuilder aBuilder = new BGPIndexBuilder(aDir, aLen, aSort, aSig);

		for(Solution aSoln : CONTENTS) {
			aBuilder.add(aSoln);
		}

		BGPIndex aIndex = aBuilder.build();

		Assert.assertEquals(aSig, aIndex.getSignature());

		List<Solution> aResults = Iterations.list(aIndex.iteration());
		Assert.assertEquals(CONTENTS, aResults);

		// Reading anew from the directory checks what the builder stored there, not the builder's
		// returned object.
		aIndex = new BGPIndexReaderImpl().read(aDir);

		Assert.assertEquals(aSig, aIndex.getSignature());

		aResults = Iterations.list(aIndex.iteration());
		Assert.assertEquals(CONTENTS, aResults);
	}

	private static class DiskProvider implements Supplier<Directory> {

		@Override
		public Directory get() {
			try {
				File aFile = Files.createTempDir();
				aFile.deleteOnExit();
				return new DiskDirectory(aFile, new ChannelFile.Factory());
			}
			catch(IOException e) {
				// Supplier.get declares no checked exceptions, so the IOException is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	private static class MemProvider implements Supplier<Directory> {

		@Override
		public Directory get() {
			// Each call returns a new in-memory directory, so that run touches no disk.
			return new MemDirectory();
		}
	}
}
