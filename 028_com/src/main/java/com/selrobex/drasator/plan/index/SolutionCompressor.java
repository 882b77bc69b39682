/*
 * Encodes a solution as the variable-length values of a fixed list of variables followed by its
 * multiplicity, and decodes records into solutions made by the factory. The previous-solution
 * variants ignore the previous solution, so every record stands alone and no difference is taken.
 * Encoding and decoding must use the same variable list in the same order.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Collection;

public final class SolutionCompressor extends AbstractDataCompressor<Solution> implements SortedDataCompressor<Solution> {

	/**
	 * Variable order comes from the collection's iteration order and fixes the field order of
	 * every encoded record.
	 */
	private final int[] mVariables;

	private final SolutionFactory<?> mFactory;

	/**
	 * Compress an array of solutions under the assumption that the variables above are sorted in the order needed
	 * @param theFactory the factory to use to create new solutions
	 * @param theVars the variables
	 */
	public SolutionCompressor(SolutionFactory theFactory, Collection<Integer> theVars) {
		mVariables = new int[theVars.size()];
		int i = 0;
		for (int theVar : theVars) {
			mVariables[i++] = theVar;
		}
		mFactory = theFactory;
	}

	@Override
	protected void compressTo(ByteWriter writer, Solution theCurrent) throws IOException {
		for (int theVar : mVariables) {
			writer.writeVLong(theCurrent.get(theVar));
		}
		// Multiplicity is written last, so each record holds the variable count plus one values.
		writer.writeVLong(theCurrent.getMultiplicity());
	}

	@Override
    protected void compressTo(ByteWriter writer, Solution thePrevious, Solution theCurrent) throws IOException {
        // The previous solution is unused; each solution is encoded independently.
        compressTo(writer, theCurrent);
    }

	@Override
	protected Solution decompressFrom(ByteReader reader) throws IOException {
		Solution result = mFactory.newSolution();
		for (int theVar : mVariables) {
			result.set(theVar, reader.readVLong());
		}
		result.setMultiplicity(reader.readVLong());
		return result;
	}

	@Override
    protected Solution decompressFrom(ByteReader reader, Solution thePrevious) throws IOException {
        return decompressFrom(reader);
    }

	@Override
	protected Solution[] array(int theSize) {
		// Slots are left null for the caller to fill, unlike the long[] compressor's preallocated
		// rows.
		return new Solution[theSize];
	}

    @Override
    public int compressedMinSize() {
        // Two bytes per value; for example, three variables plus the multiplicity give 2 * 4 = 8.
        return 2 * (mVariables.length + 1);
    }

    @Override
    public int compressedMaxSize() {
        // Eight bytes per value; for example, three variables plus the multiplicity give 8 * 4 =
        // 32.
        return Longs.BYTES * (mVariables.length + 1);
    }
}
