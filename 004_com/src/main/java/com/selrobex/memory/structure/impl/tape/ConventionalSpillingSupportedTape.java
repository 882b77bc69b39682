/*
 * Stores tape elements in a chain of fixed-size memory blocks through a MemoryBlocksDataArea and
 * moves them to a spill file when memory runs out. The public append methods load the caller's
 * reader or object into one of two reusable appender fields and run the shared append routine.
 * They then clear the appender in a finally block. An appender either writes bytes into the data
 * area or, as a last resort, spills that one element as a length-prefixed blob. Tape spilling
 * copies each used block up to the last block's current offset, then resets the chain so its
 * blocks can be refilled. Each spill is wrapped in tracker onStart/onDone calls.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;

public abstract class ConventionalSpillingSupportedTape<T extends Collection> extends DataAreaSpillingSupportedTape<T> {
    /**
     * Every byte and long helper below delegates to this accessor, which is built from the memory
     * context and the chain factory.
     */
    protected final MemoryBlocksDataArea mDataAreaAccessor;

    /**
     * Reused by every append call instead of allocating a new appender each time; the public
     * append methods set their fields and clear them afterwards.
     */
    private final ByteWriterElementAppender mElementByteWriterAppender = new ByteWriterElementAppender();
    private final ByteReaderElementAppender mElementByteReaderAppender = new ByteReaderElementAppender();

    protected ConventionalSpillingSupportedTape(int theSpillingBufferSize,
                                                MemoryContext theMemoryContext,
                                                MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                CollectionFactory<T> theCollectionFactory,
                                                OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
        mDataAreaAccessor = new MemoryBlocksDataArea(theMemoryContext, mMemoryBlockChainFactory);
    }

    /**
     * Remembers the chain position before the first attempt. On OutOfMemoryException it rewinds,
     * spills the whole tape and tries once more. If that also fails, the element is written to
     * disk by itself and only the total count grows, since memory holds nothing new.
     */
    protected void append(ElementAppender theElementAppender) throws IOException {

        int offset = mDataMemoryBlockChain.currentBlockOffset();
        int blockIndex = mDataMemoryBlockChain.currentIndex();
        try {
            theElementAppender.appendElement();
        } catch (OutOfMemoryException e) {
            // Rewinding discards the partial element so the spilled tape ends exactly at the last
            // complete element.
            mDataMemoryBlockChain.setCurrentBlock(blockIndex);
            mDataMemoryBlockChain.setCurrentBlockOffset(offset);
            spillTapeToTheDisk();
            try{
                theElementAppender.appendElement();
            } catch (OutOfMemoryException ee){
                // The memory parameters are reset before the blob is spilled, because the retry
                // may have left partial bytes in the emptied chain.
                mDataMemoryBlockChain.resetMemoryParams();
                theElementAppender.spillElement();
                mDataMemoryBlockChain.incrementTotalElementsCount();
                return;
            }
        }

        incrementElementsCount();
    }

    public void append(ByteReader theDataReader) throws IOException {
        // The reader is set just for this call and cleared in finally, so the shared appender
        // holds no reference afterwards, even when the append throws.
        mElementByteReaderAppender.mByteReader = theDataReader;
        try {
            append(mElementByteReaderAppender);
        } finally {
            mElementByteReaderAppender.reset();
        }
    }

    public <TT> void append(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        // The object and its factory are set just for this call and cleared in finally, as in the
        // reader variant.
        mElementByteWriterAppender.mObject = theObject;
        mElementByteWriterAppender.mFactory = theFactory;
        try {
            append(mElementByteWriterAppender);
        } finally {
            mElementByteWriterAppender.reset();
        }
    }

    @Override
    protected MemoryBlocksDataArea getDataArea() {
        return mDataAreaAccessor;
    }

    protected void appendByte(byte theValue) {
        mDataAreaAccessor.appendByte(theValue);
    }

    protected byte readByte(long theAddress) {
        return mDataAreaAccessor.readByte(theAddress);
    }

    protected byte readByte(int theBlockIndex, int theBlockOffset) {
        return mDataAreaAccessor.readByte(theBlockIndex, theBlockOffset);
    }

    /**
     * Appends 8 bytes for given value
     */
    protected void appendLong(long theValue) {
        mDataAreaAccessor.appendLong(theValue);
    }

    /**
     * Overrides bytes at given position with theValue
     */
    protected void writeLong(int theBlockIndex, int theBlockOffset, long theValue) {
        mDataAreaAccessor.writeLong(theBlockIndex, theBlockOffset, theValue);
    }

    /**
     * Reads value from given address
     */
    protected long readLong(long theAddress) {
        return mDataAreaAccessor.readLong(theAddress);

    }
    protected long readLong(int theBlockIndex, int theBlockOffset) {
        return mDataAreaAccessor.readLong(theBlockIndex, theBlockOffset);
    }

    /**
     * Writes theValue at given address
     */
    protected void writeLong(long theAddress, long theValue) {
        mDataAreaAccessor.writeLong(theAddress, theValue);
    }

    /**
     * In-memory path used by the appenders; an OutOfMemoryException from the data area is what
     * triggers spilling in append.
     */
    protected void writeBytes(ByteReader theReader) throws IOException {
        mDataAreaAccessor.appendBytes(theReader);
    }

    protected <TT> void writeBytes(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        mDataAreaAccessor.appendBytes(theObject, theFactory);
    }

    /**
     * Last-resort path used by the appenders when even an emptied tape cannot hold the element.
     */
    protected abstract void spillBlob(ByteReader theByteReader) throws IOException;

    protected abstract <TT> void spillBlob(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException;

    /**
     * Advances the cursor by a byte count. When the new offset reaches the block end, the block
     * index moves forward by exactly one and the offset is masked with blockSizeMask(). For
     * example, with block size 4096, offset 4090 plus 8 gives 4098, which moves to the next block
     * at 4098 masked. A step is therefore expected to stay within one following block.
     */
    protected void stepToNextOffset(MemoryBlockChain theMemoryBlockChain, int theSizeInBytes) {

        int aNextOffset = theMemoryBlockChain.currentBlockOffset() + theSizeInBytes;

        if (aNextOffset >= blockSize()) {
            theMemoryBlockChain.incrementCurrentBlockIndex();
            theMemoryBlockChain.setCurrentBlockOffset(Utilities.maskIntPowerOfTwoAsInt(aNextOffset, blockSizeMask()));
        } else {
            theMemoryBlockChain.setCurrentBlockOffset(aNextOffset);
        }
    }

    /**
     * These overloads default to the data chain and the data-block reader or writer; SpillingUtil
     * opens them against the tape's spill file.
     */
    protected void openDiskReader() {
        openDiskReader(mDataMemoryBlockChain);
    }

    protected void openDiskReader(MemoryBlockChain theDataMemoryBlockChain) {
        openDiskReader(mDiskDataBlocksReader, theDataMemoryBlockChain);
    }

    protected void openDiskReader(FileReader theDefaultFileReader, MemoryBlockChain theDataMemoryBlockChain) {
        SpillingUtil.openDiskReader(theDefaultFileReader, theDataMemoryBlockChain);
    }

    protected void openDiskWriter() {
        openDiskWriter(mDataMemoryBlockChain);
    }

    protected void openDiskWriter(MemoryBlockChain theDataMemoryBlockChain) {
        openDiskWriter(mDiskDataBlocksWriter, theDataMemoryBlockChain);
    }

    protected void openDiskWriter(FileWriter theDefaultFileWriter, MemoryBlockChain theDataMemoryBlockChain) {
        SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), mId, theDefaultFileWriter, theDataMemoryBlockChain);
    }

    /**
     * Makes sure this tape's spill file exists and points the given writer at it. An IOException
     * becomes an unchecked rethrow, and the file is returned for the caller.
     */
    protected File openDiskWriter(DefaultFileWriter theDefaultFileWriter) {
        File aFile = ensureFile();

        try {
            theDefaultFileWriter.setOutput(aFile);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        return aFile;
    }

    /**
     * Blob layout is an 8-byte length followed by the bytes. The reader is rewound to 0 so the
     * whole content is written whatever was read before. A 100-byte reader adds 108 spilled bytes.
     */
    protected void spillBlobToTheDisk(ByteReader theByteReader) throws IOException {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            logBlobSpilling();
            openDiskWriter();
            try {
                mOperationTracker.onNext(OperationType.SPILLING);
                theByteReader.setPosition(0);
                mDiskDataBlocksWriter.writeLong(theByteReader.length());// write size first
                mDiskDataBlocksWriter.writeByteReader(theByteReader);
            } finally {
                SpillingUtil.close(mDiskDataBlocksWriter);
                mDataMemoryBlockChain.incrementTotalSpilledBytes(8 + theByteReader.length());
            }
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    /**
     * The object's size is unknown until it is written, so the writer skips 8 bytes, writes the
     * object and measures the size from its position. It then seeks back to 0 to fill in the
     * length prefix. For example, ending at position 58 gives size 50 and 58 spilled bytes.
     */
    protected <TT> void spillBlobToTheDisk(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            logBlobSpilling();
            openDiskWriter();
            try {
                mOperationTracker.onNext(OperationType.SPILLING);
                ObjectWriter<TT> aObjectWriter = theFactory.writer(mDiskDataBlocksWriter);
                mDiskDataBlocksWriter.setPosition(8);
                aObjectWriter.write(theObject);
                long aSize = mDiskDataBlocksWriter.getPosition() - 8;
                mDiskDataBlocksWriter.setPosition(0);
                mDiskDataBlocksWriter.writeLong(aSize);// write size first
                mDataMemoryBlockChain.incrementTotalSpilledBytes(8 + aSize);
            } finally {
                SpillingUtil.close(mDiskDataBlocksWriter);
            }
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    protected void logTapeSpilling() {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Collection " + getClass() + " started spilling process ... ");
        }
    }

    protected void logBlobSpilling() {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Not enough memory to write element. Collection " + getClass() + " writes it directly to the disk ... ");
        }
    }

    protected File ensureFile() {
        return SpillingUtil.ensureFile(mId, mMemoryContext.getSpillingDirectory());
    }

    /**
     * Nothing is written when no elements are in memory. The writer is closed and the tracker
     * finished in finally, even if copying fails.
     */
    @Override
    protected void spillTapeToTheDisk() {

        if (mDataMemoryBlockChain.getMemoryElementsCount() <= 0) {
            return;
        }

        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            logTapeSpilling();
            openDiskWriter();
            spillTapeToTheDisk(mDataMemoryBlockChain);
        } finally {
            SpillingUtil.close(mDiskDataBlocksWriter);
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    private void spillTapeToTheDisk(MemoryBlockChain theDataMemoryBlockChain) {
        spillTapeToTheDisk(theDataMemoryBlockChain, false);
    }

    /**
     * All blocks but the last are written in full, the last one up to lastBlockSize, and
     * zero-length blocks are skipped. The loop also stops at the chain size. The finally block
     * resets the chain so it can be refilled even when writing throws.
     */
    private void spillTapeToTheDisk(MemoryBlockChain theDataMemoryBlockChain, boolean theSpillHeader) {
        try {
            int aLastBlockIndex = theDataMemoryBlockChain.getActualBlocksCount() - 1;
            int aBlockSize = blockSize();
            int aLastBlockSize = lastBlockSize(theDataMemoryBlockChain);

            for (int idx = 0; idx <= aLastBlockIndex && idx < theDataMemoryBlockChain.size(); idx++) {
                mOperationTracker.onNext(OperationType.SPILLING);
                int length = idx < aLastBlockIndex ? aBlockSize : aLastBlockSize;
                if(length > 0){
                    spillMemoryBlock(theDataMemoryBlockChain, idx, length, theSpillHeader);
                }
            }

            flushDiskWriter();
        } finally {
            theDataMemoryBlockChain.resetMemoryParams();
        }
    }

    /**
     * A current index at or past the actual block count means the last block is full. Otherwise
     * the current offset is its used length. Offset 0 gives length 0, so that block is not
     * spilled.
     */
    private int lastBlockSize(MemoryBlockChain theDataMemoryBlockChain) {
        if (theDataMemoryBlockChain.currentIndex() >= theDataMemoryBlockChain.getActualBlocksCount()) {
            return blockSize();
        }

        return theDataMemoryBlockChain.currentBlockOffset();
    }

    /**
     * When a header is requested, its 40 bytes precede the block data, and the spilled byte count
     * includes them.
     */
    private void spillMemoryBlock(MemoryBlockChain theDataMemoryBlockChain, int theIdx, int theLength, boolean theSpillHeader) {
        MemoryBlock aMemoryBlock = theDataMemoryBlockChain.get(theIdx);
        if (theSpillHeader) {
            mDiskDataBlocksWriter.writeBlob(aMemoryBlock.getHeader(), 0, 40);
        }
        mDiskDataBlocksWriter.writeBlob(aMemoryBlock, 0, theLength);
        theDataMemoryBlockChain.incrementTotalSpilledBytes(theSpillHeader ? theLength + 40 : theLength);
    }

    protected void resetByteReader(ByteReader theReader) {
        Utilities.resetByteReader(theReader);
    }

    /**
     * The flush's IOException is turned into an unchecked rethrow, so spillTapeToTheDisk declares
     * none.
     */
    private void flushDiskWriter() {
        try {
            mDiskDataBlocksWriter.flush();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Grows the actual block count to cover the current index and never shrinks it. For example,
     * current index 3 with count 3 makes the count 4.
     */
    protected void refreshActualBlocks(MemoryBlockChain theDataMemoryBlockChain) {
        if (theDataMemoryBlockChain.currentIndex() >= theDataMemoryBlockChain.getActualBlocksCount()) {
            theDataMemoryBlockChain.setActualBlocksCount(theDataMemoryBlockChain.currentIndex() + 1);
        }
    }

    class ByteReaderElementAppender implements ElementAppender {

        ByteReader mByteReader;

        @Override
        public void appendElement() throws IOException {
            writeBytes(mByteReader);
        }

        @Override
        public void spillElement() throws IOException {
            spillBlob(mByteReader);
        }

        @Override
        public void reset() {
            mByteReader = null;
        }
    }

    class ByteWriterElementAppender implements ElementAppender {

        Object mObject;
        ObjectWriterFactory mFactory;

        @Override
        public void appendElement() throws IOException {
            writeBytes(mObject, mFactory);
        }

        @Override
        public void spillElement() throws IOException {
            spillBlob(mObject, mFactory);
        }

        @Override
        public void reset() {
            mObject = null;
            mFactory = null;
        }
    }

    /**
     * appendElement writes into memory and may throw OutOfMemoryException; spillElement writes the
     * element straight to disk; reset drops the references held between calls.
     */
    interface ElementAppender{
        void appendElement() throws IOException;
        void spillElement() throws IOException;
        void reset();
    }
}
