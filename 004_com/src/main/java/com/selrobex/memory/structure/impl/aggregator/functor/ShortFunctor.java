/*
 * Adapts a short-valued combining function to the byte-level Functor contract, so implementers
 * supply only apply. The accept overloads read the current aggregate and the incoming value as
 * 16-bit shorts in the requested byte order, call apply with the current value first, and write
 * the short result to the target.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;

/**
 * The Functor interface for calculating aggregate values
 */
public interface ShortFunctor extends Functor {

	/**
	 * Calculates aggregate
	 *
	 * @param oldValue - aggregate old value
	 * @param newValue - aggregate new value
	 * @return aggregate result value
	 */
	short apply(short oldValue, short newValue);

	/**
	 * Reads each operand at offset 0 of its reader and writes the result at offset 0 of the
	 * writer.
	 */
	@Override
	default void accept(final ByteReader theCurrentSourceByteReader, final ByteReader theNextSourceByteReader,
						final ByteWriter theTargetByteWriter, final boolean theUseBigEndian) throws IOException {
		short oldValue = ByteOrderUtil.readShort(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader,
			0L,
			theUseBigEndian);
		short newValue = ByteOrderUtil.readShort(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0L,
			theUseBigEndian);
		ByteOrderUtil.writeShort(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0,
			apply(oldValue, newValue), theUseBigEndian);
	}

	/**
	 * Seeks each stream right before touching it, so this overload also works when the target is
	 * the current-source reader.
	 */
	@Override
	default void accept(final ByteReader theCurrentSourceByteReader, final long theCurrentSourcePosition,
						final ByteReader theNextSourceByteReader, final long theNextSourcePosition,
						final ByteWriter theTargetByteWriter, final long theTargetPosition,
						final boolean theUseBigEndian) throws IOException {
		theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
		short oldValue = ByteOrderUtil.readShort(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader,
			0L,
			theUseBigEndian);
		theNextSourceByteReader.setPosition(theNextSourcePosition);
		short newValue = ByteOrderUtil.readShort(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0L,
			theUseBigEndian);
		// In the in-place case, target and current source share an object and a position, so this
		// seek makes the write replace the old value.
		theTargetByteWriter.setPosition(theTargetPosition);
		ByteOrderUtil.writeShort(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0,
			apply(oldValue, newValue), theUseBigEndian);
	}
}
