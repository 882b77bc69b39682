package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.MemoryLongByteBuffer;
import com.selrobex.drasator.plan.eval.operator.CopyingSolutionSequenceBuilders;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.io.Files;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A store for (unordered) solutions that stores the solutions on disk.
 *
 */
public final class DiskSolutionSequence implements SolutionSequence {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskSolutionSequence.class);

    /**
     * Number of solutions added, not bytes.
     */
    private final long mSize;

    private final File mFile;

    private final SolutionSerializer mSerializer;

    private DiskSolutionSequence(File theFile, long theSize, SolutionSerializer theSerializer) {
        mFile = theFile;
        mSize = theSize;
        mSerializer = theSerializer;
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void close() throws OperatorException {
        try {
            // Removes the whole parent directory, so that directory should hold nothing but this
            // sequence's file.
            FileUtils.deleteDirectory(mFile.getParentFile());
        } catch (IOException theE) {
            LOGGER.error("Error deleting temp dir for a disk solution sequence");
        }
    }

    @Override
    public Iter iterator() {
        try {
            // Each call opens a new stream over the file; the returned iterator must be closed by
            // the caller.
            return new Iter(new DataInputStream(new FileInputStream(mFile)));
        } catch (IOException e) {
            throw new OperatorException(e);
        }
    }

    /**
     * Convenience method for {@code builder(Files.createTempDir(), theSerializer)}
     *
     * @param theSerializer the solution serializer
     */
    public static SolutionSequence.Builder builder(FixedSizeSolutionSerializer theSerializer) {
        // each sequence gets its own temp dir, which is deleted when the sequence is closed
        File aTmpDir = Files.createTempDir();
        return builder(aTmpDir, theSerializer);
    }


    /**
     * Create a sequence builder for storing solutions on disk in the given directory.
     *
     * Note: The whole directory is deleted when the built sequence is closed, or when the builder
     * is closed without a sequence having been built. It is best to use an empty temp dir for this.
     *
     * @param theDir the directory where the disk files will be created
     * @param theSerializer the solution serializer
     *
     * @throws IllegalArgumentException if the given file does not exist or is not a directory
     */
    public static DiskSolutionSequenceBuilder builder(File theDir, FixedSizeSolutionSerializer theSerializer) {
        Preconditions.checkArgument(theDir.isDirectory(), "File *must* be a directory");
        if (! theDir.exists()) {
            if (! theDir.mkdirs()) {
                throw new IllegalArgumentException("Directory does not exist and cannot be created");
            }
        }
        return new DiskSolutionSequenceBuilder(theDir, theSerializer);
    }

    private static final class DiskSolutionSequenceBuilder implements CopyingSolutionSequenceBuilders.SequenceBuilder, Flushable {

        /**
         * Cap of 16 MiB (2^24 bytes). Buffers start at 64 KiB and double: 64K, 128K, ..., 16M
         * after 8 doublings. The reader uses the same cap.
         */
        static final long MAX_BUFFER_SIZE = 16777216L;

        private final File mDir;

        private final File mFile;

        private int mSize = 0;

        private final SolutionSerializer mSerializer;

        private MemoryLongByteBuffer mBuffer = LongByteBuffers.heap(65536L);

        private FileChannel mOutput;

        private boolean wasBuilt = false;

        private DiskSolutionSequenceBuilder(File theDir, FixedSizeSolutionSerializer theSerializer) {
            mDir = theDir;
            mFile = SortedDiskSolutionSequence.createTempFile(theDir);
            // Start with nothing written so that readableBytes() is 0.
            mBuffer.writerIndex(0);
            mSerializer = theSerializer;
        }

        private void init() {
            try {
                mOutput = new FileOutputStream(mFile).getChannel();
            } catch (FileNotFoundException theE) {
                throw new OperatorException(theE);
            }
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            // The output channel is opened lazily on the first add.
            if (mOutput == null) {
                init();
            }
            long aWriterIndex = 0;
            // Each pass either writes and returns, flushes earlier data and retries, or grows an
            // empty buffer and retries.
            while (true) {
                try {
                    aWriterIndex = mBuffer.writerIndex();
                    mSerializer.write(theSolution, mBuffer);
                } catch (IndexOutOfBoundsException oob) {
                    // A non-empty buffer may simply be full. An empty one means this solution
                    // alone does not fit.
                    if (aWriterIndex > 0) {
                        // the buffer holds earlier solutions; drop the partial write and flush them
                        try {
                            // Rewinds past the partial write so only complete solutions are
                            // flushed.
                            mBuffer.writerIndex(aWriterIndex);
                            flush();
                            aWriterIndex = 0;
                            // retry now that we have cleared the buffer
                            continue;
                        } catch (Exception e) {
                            throw new OperatorException(e);
                        }
                    } else {
                        // the buffer isn't big enough to hold this result
                        if (mBuffer.capacity() < MAX_BUFFER_SIZE) {
                            // Doubles up to the cap, e.g. 65536 becomes 131072. The old buffer
                            // holds no earlier solutions here, so nothing is lost by disposing it.
                            long aNextBufSize = Math.min(MAX_BUFFER_SIZE, 2L * mBuffer.capacity());
                            mBuffer.dispose();
                            mBuffer = LongByteBuffers.heap(aNextBufSize);
                            mBuffer.writerIndex(0);
                            // retry with the larger buffer
                            continue;
                        } else {
                            // the buffer was empty and is already the *biggest* buffer,
                            // but we still can't serialize it, so that is bad
                            throw new OperatorException("Solution " + theSolution + " exceeds the maximal buffer size of " + Numbers.readable(MAX_BUFFER_SIZE));
                        }
                    }
                } catch (Exception e) {
                    // OperatorExceptions are rethrown as they are; anything else gets wrapped.
                    Throwables.propagateIfInstanceOf(e, OperatorException.class);
                    throw new OperatorException(e);
                }

                // Counted only after the solution was fully written to the buffer.
                mSize++;

                return true;
            }
        }


        @Override
        public void flush() throws IOException {
            if (mOutput != null && mBuffer.readableBytes() != 0) {
                // Writes readableBytes() from array index 0, which relies on the reader index
                // staying at 0; this builder only ever resets it through clear().
                ByteBuffer aBuffer = ByteBuffer.wrap(mBuffer.array());
                aBuffer.limit((int) mBuffer.readableBytes());
                mOutput.write(aBuffer);
                // Resets both indexes so the next solution is written from the start of the array.
                mBuffer.clear();
            }
        }

        @Override
        public SolutionSequence build() throws OperatorException {
            try {
                // The tail of the buffer must reach the file before the sequence reads it; the
                // channel itself is closed only in close().
                flush();
                wasBuilt = true;
                return new DiskSolutionSequence(mFile, mSize, mSerializer);
            } catch (IOException e) {
                throw new OperatorException(e);
            }
        }

        @Override
        public void close() throws OperatorException {
            try {
                if (mOutput != null) {
                    mOutput.close();
                }
            } catch (IOException e) {
                throw new OperatorException("There was an error closing output streams from the disk-cached solution builder", e);
            }
            if (! wasBuilt) {
                // once a sequence is built, it deletes the directory when closed;
                // otherwise the builder cleans up the directory itself
                try {
                    FileUtils.deleteDirectory(mDir);
                } catch (IOException theE) {
                    LOGGER.error("Error deleting temp dir for a disk solution sequence");
                }
            }
        }
    }

    /**
     * Reads the file in chunks; a solution cut off at the end of a chunk is retried after shifting
     * the leftover bytes down and reading more.
     */
    private final class Iter extends AbstractIterator<Solution> implements CloseableIterator<Solution> {

        private final DataInputStream mInput;

        private MemoryLongByteBuffer mLongBuffer;

        public Iter(DataInputStream theInputStream) {
            mInput = theInputStream;
            mLongBuffer = LongByteBuffers.heap(65536L);
            // set up the buffer so it knows how many bytes it contains
            mLongBuffer.writerIndex(0);
        }

        private long readFromInput() {
            try {
                // shift leftover bytes and try to re-read from the stream
                byte[] aByteBuffer = mLongBuffer.array();
                // Safe to narrow because buffers never exceed 16 MiB.
                final int aBytesRemaining = (int) mLongBuffer.readableBytes();

                // shift the bytes remaining up against the bytes about to be read
                if (mLongBuffer.readerIndex() > 0) {
                    // Leftover bytes move to the front so the next read appends directly after
                    // them.
                    System.arraycopy(aByteBuffer, (int) mLongBuffer.readerIndex(), aByteBuffer, 0, aBytesRemaining);
                }

                int aBytesRead = mInput.read(aByteBuffer, aBytesRemaining, aByteBuffer.length - aBytesRemaining);
                int aAvailable = aBytesRemaining + aBytesRead;

                if (aAvailable <= 0) {
                    // we have no bytes or we read a negative number (Java stream API),
                    // meaning the stream is closed
                    mLongBuffer.clear();
                    return 0;
                } else {

                    mLongBuffer.readerIndex(0);
                    mLongBuffer.writerIndex(aAvailable);
                    return aBytesRemaining + aBytesRead;
                }
            } catch (IOException theE) {
                throw new OperatorException(theE);
            }
        }

        @Override
        protected Solution computeNext() {
            while (true) {
                long aReaderIndex = 0;
                // Taken before the read attempt so a failure can tell whether the buffer was
                // completely full.
                long aDataLength = mLongBuffer.readableBytes();

                try {
                    aReaderIndex = mLongBuffer.readerIndex();
                    return (Solution) DiskSolutionSequence.this.mSerializer.read(mLongBuffer);
                } catch (IndexOutOfBoundsException e) {
                    // reset the reader index so we can read later if we need to
                    mLongBuffer.readerIndex(aReaderIndex);

                    // A full buffer that still cannot hold one solution means the solution is
                    // larger than the buffer, so more input alone will not help.
                    if (aDataLength == mLongBuffer.capacity()) {
                        if (mLongBuffer.capacity() < DiskSolutionSequenceBuilder.MAX_BUFFER_SIZE) {
                            // carry the bytes read so far over into the larger buffer
                            MemoryLongByteBuffer aLarger = LongByteBuffers.heap(2 * mLongBuffer.capacity());
                            System.arraycopy(mLongBuffer.array(), 0, aLarger.array(), 0, (int) aDataLength);
                            aLarger.readerIndex(0);
                            aLarger.writerIndex(aDataLength);
                            mLongBuffer = aLarger;
                        } else {
                            throw new OperatorException("Failed to read solution from disk into a buffer of the max size");
                        }
                    }

                    // Reached with a buffer that has room again, either because it was not full or
                    // because it was just enlarged.
                    long aBytesRead = readFromInput();
                    if (0 >= aBytesRead) {
                        // read an empty count means we are at the end of the stream
                        return endOfData();
                    }
                }
            }
        }

        @Override
        public void close() throws OperatorException {
            try {
                mInput.close();
            } catch (IOException e) {
                throw new OperatorException(e);
            }
        }
    }
}
