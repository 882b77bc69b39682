/*
 * Zero-length marker element returned after each strategy's output, and after each segment in the
 * single-segment iterator, so consumers can split the stream. It has position 0, its setters do
 * nothing, and every read, address, count or clone call throws UnsupportedOperationException. A
 * consumer must therefore test the length before reading.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.secondary;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;

import java.io.IOException;

/**
 * Represents 0-length element to distinguish iterations for each aggregation
 * strategy.
 */
final class SecondaryKeyDelimiter implements HashTableTapeElementInput {

    /**
     * One shared instance is handed out by every iterator here, since it carries no state.
     */
    static final HashTableTapeElementInput INSTANCE = new SecondaryKeyDelimiter();

    private SecondaryKeyDelimiter() {

    }

    @Override
    public long getElementLength() {
        // A length of 0 is what processAggregatedInput uses to treat the previous output as a
        // group boundary.
        return 0;
    }

    @Override
    public long getPosition() throws IOException {
        return 0;
    }

    /**
     * Positioning and reset are accepted silently so generic tape code can call them on the
     * marker.
     */
    @Override
    public void setPosition(long thePosition) throws IOException {

    }

    @Override
    public void reset() {

    }

    @Override
    public int readInt() {
        // No payload exists, so any attempt to read data fails immediately.
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public byte readByte() {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public long readLong() {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public int readInt(long offset) {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public byte readByte(long offset) {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public long readLong(long offset) {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public long readBuffer(long[] theBuffer, long offset, long length) {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public long readBuffer(char[] theBuffer, long theOffset, long length) {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public int readBuffer(byte[] theBuffer, int length) {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public int readBuffer(byte[] theBuffer, int offset, int length) {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public long address() {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public boolean useBigEndian() {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public void setUniquenessMode(boolean theUniquenessMode) {

    }

    @Override
    public void setElementHeader(boolean theIsElementHeader) {

    }

    @Override
    public long getSegmentElementsCount() {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public long readNextElementAddress() {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public HashTableTapeElementInput cloneInput(
            HashTableTapeElementInputFactory theTapeElementInputFactory) {
        // Cloning also throws, so the marker must never become the look-ahead element in
        // processAggregatedInput.
        throw new UnsupportedOperationException("unsupported");
    }
}
