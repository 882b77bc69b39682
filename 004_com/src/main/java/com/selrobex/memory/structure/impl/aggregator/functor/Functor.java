package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;

import java.io.IOException;

/**
 * The Functor interface for calculating aggregate values
 */
public interface Functor {

	/**
	 * @return aggregate is associative
	 */
	boolean isAssociative();

	/**
	 * Accepts an element to add to the aggregate value for the associative aggregate
	 *
	 * @param theCurrentSourceByteReader - byte reader for current aggregate data
	 * @param theCurrentSourcePosition   - position for current aggregate data
	 * @param theNextSourceByteReader    - byte reader for new data
	 * @param theNextSourcePosition      - position for new data
	 * @param theTargetByteWriter        - byte writer for result
	 * @param theTargetPosition          - position for result
	 * @param theUseBigEndian            - use big endian
	 */
	void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition,
				ByteReader theNextSourceByteReader, long theNextSourcePosition,
				ByteWriter theTargetByteWriter, long theTargetPosition,
				boolean theUseBigEndian) throws IOException;

	/**
	 * Calculates aggregate
	 *
	 * @param theCurrentSourceByteReader - byte reader for current aggregate data
	 * @param theNextSourceByteReader    - byte reader for new data
	 * @param theTargetByteWriter        - byte writer for result
	 * @param theUseBigEndian            - use big endian
	 */
	void accept(ByteReader theCurrentSourceByteReader, ByteReader theNextSourceByteReader,
				ByteWriter theTargetByteWriter, boolean theUseBigEndian) throws IOException;

	default void acceptStreamed(ByteReader theCurrentSourceByteReader, ByteReader theNextSourceByteReader,
				ByteWriter theTargetByteWriter, boolean theUseBigEndian) throws IOException {
		accept(theCurrentSourceByteReader, theNextSourceByteReader, theTargetByteWriter, theUseBigEndian);
	}

	/**
	 * Accepts an element to add to the aggregate value for the associative aggregate
	 *
	 * @param theCurrentSourceByteReader - byte reader for current aggregate data
	 * @param theCurrentPosition         - position for current aggregate data
	 * @param theNextSourceByteReader    - byte reader for new data
	 * @param theNextSourcePosition      - position for new data
	 * @param theUseBigEndian            - use big endian
	 */
	default void accept(MemoryBlockChainByteReaderWriter theCurrentSourceByteReader, long theCurrentPosition,
						ByteReader theNextSourceByteReader, long theNextSourcePosition, boolean theUseBigEndian) throws IOException {
		// The chain is passed both as the current source and as the target, at the same position,
		// so the result overwrites the current aggregate in place. This works because the Int,
		// Long and Short functors read both values before writing the result.
		accept(theCurrentSourceByteReader, theCurrentPosition, theNextSourceByteReader, theNextSourcePosition,
			theCurrentSourceByteReader, theCurrentPosition, theUseBigEndian);
	}
}
