/*
 * Stores a sequence of equal-sized solutions in a file and reads them back by streaming it. The
 * builder serializes each solution into a 1048576-byte heap buffer, writes the buffer to a file
 * channel whenever it cannot take another solution, and on build flushes the rest and hands the
 * file, count and width to a new sequence. The sequence then owns the file: its close deletes it,
 * along with the temporary directory when the builder made one, while a builder closed without
 * build deletes them itself.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.MemoryLongByteBuffer;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class DiskSolutionSequence implements SolutionSequence {

    /**
     * Denotes the size of this cached solution sequence
     */
    private final long mSize;

    /**
     * The backing file for this solution sequence
     */
    private final File mFile;

    /**
     * The size of the solutions stored in this solution sequence
     */
    private final int mSolnSize;

    /**
     * The temporary directory made for this solution sequence, or null if the directory was given
     */
    private File mTempDir;

    /**
     * Size and width are taken as given; isEmpty and size answer from mSize without reading the
     * file.
     */
    public DiskSolutionSequence(final File theFile, final long theSize, final int theSolnSize) {
        mFile = theFile;
        mSize = theSize;
        mSolnSize = theSolnSize;
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        // Scans the whole file in order; the finally block closes the stream even when a match
        // returns early.
        Iteration<Solution, OperatorException> aIter = iteration();

        try {
            while(aIter.hasNext()) {
                if (aIter.next().equals(theSolution)) {
                    return true;
                }
            }
            return false;
        }
        finally {
            aIter.close();
        }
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
        // Deleting the file first lets the directory delete succeed, since File.delete only
        // removes an empty directory.
        mFile.delete();
        if (mTempDir != null) {
            mTempDir.delete();
        }
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() throws OperatorException {
        try {
            // Each call opens its own stream, so several iterations can read the file
            // independently; a missing file surfaces as an OperatorException.
            final DataInputStream aInput = new DataInputStream(new FileInputStream(mFile));

            return new AbstractIteration<Solution, OperatorException>() {
                @Override
                protected Solution computeNext() throws OperatorException {
                    try {
                        // Each record is a long multiplicity, an int value count, then that many
                        // longs; three values make a 36-byte record (8 + 4 + 3 * 8).
                        long aMult = aInput.readLong();

                        int aSize = aInput.readInt();

                        long[] aValues = new long[aSize];

                        for (int i = 0; i < aSize; i++) {
                            aValues[i] = aInput.readLong();
                        }

                        return Solutions.create(aValues, aMult);
                    }
                    catch (EOFException e) {
                        // Running out of bytes marks the end of the sequence.
                        return endOfData();
                    }
                    catch (IOException e) {
                        throw new OperatorException(e);
                    }
                }

                @Override
                public void close() throws OperatorException {
                    try {
                        aInput.close();
                    } catch (IOException e) {
                        throw new OperatorException(e);
                    }
                }
            };
        } catch (IOException e) {
            throw new OperatorException(e);
        }
    }

    public static SolutionSequence.Builder builder() {
        // The directory is recorded on the builder so that whoever ends up owning the file also
        // removes the directory.
        final File aDir = Files.createTempDir();
        final DiskSolutionSequenceBuilder aBuilder = new DiskSolutionSequenceBuilder(aDir);
        aBuilder.mTempDir = aDir;
        return aBuilder;
    }

    public static SolutionSequence.Builder builder(final File theDir) {
        // An existing path must be a directory and a missing one is created; this caller-supplied
        // directory is not recorded, so no close here deletes it.
        Preconditions.checkArgument(!theDir.exists() || theDir.isDirectory(), "File *must* be a directory");

        if (!theDir.exists() && !theDir.mkdirs()) {
            throw new IllegalArgumentException("Directory does not exist and cannot be created");
        }

        return new DiskSolutionSequenceBuilder(theDir);
    }

    private static final class DiskSolutionSequenceBuilder implements SolutionSequence.Builder, Flushable {

        private final File mFile;

        private int mSize = 0;
        private int mSolnSize;

        private final MemoryLongByteBuffer mBuffer = LongByteBuffers.heap(1048576);

        private SolutionSerializer mSerializer;

        private FileChannel mOutput;

        private boolean wasBuilt = false;

        private File mTempDir;

        private DiskSolutionSequenceBuilder(final File theDir) {
            mFile = SortedDiskSolutionSequence.createTempFile(theDir);

            // Writing starts at offset 0, matching flush, which writes the backing array from its
            // start.
            mBuffer.writerIndex(0);
        }

        @Override
        public SolutionSequence.Builder add(final Solution theSolution) throws OperatorException {
            try {

                if (mOutput == null) {
                    // The output channel opens only when the first solution arrives, and that
                    // solution fixes the width; any later one of another size is rejected with
                    // IllegalArgumentException.
                    mSerializer = new SolutionSerializer(theSolution.size());
                    mSolnSize = theSolution.size();
                    mOutput = new FileOutputStream(mFile).getChannel();
                }
                else if (theSolution.size() != mSolnSize) {
                    throw new IllegalArgumentException("Cannot store solutions of different sizes");
                }

                if (mBuffer.writableBytes() < mSerializer.size()) { // buffer is full, so write it to disk and fill it up again
                    flush();
                }

                mSize++;

                mSerializer.write(theSolution, mBuffer);

                return this;
            }
            catch (IOException e) {
                throw new OperatorException(e);
            }
        }

        @Override
        public void flush() throws IOException {
            // Nothing is written before the first add or when the buffer holds no bytes.
            if (mOutput == null || mBuffer.readableBytes() == 0) {
                return;
            }

            // The whole backing array is wrapped and limited to the readable byte count, so only
            // bytes written since the last clear go out; for example 500 buffered bytes write
            // array positions 0 to 499.
            ByteBuffer aBuffer = ByteBuffer.wrap(mBuffer.array());
            aBuffer.limit((int)mBuffer.readableBytes());

            mOutput.write(aBuffer);
            mBuffer.clear();
        }

        @Override
        public SolutionSequence build() throws OperatorException {
            try {
                flush();

                // Marking the builder as built hands the file over to the sequence, so the
                // builder's close no longer deletes it.
                wasBuilt = true;

                DiskSolutionSequence aSequence = new DiskSolutionSequence(mFile, mSize, mSolnSize);
                // Passing the temporary directory on lets the sequence's close remove it.
                aSequence.mTempDir = mTempDir;
                return aSequence;
            }
            catch (IOException e) {
                throw new OperatorException(e);
            }
        }

        @Override
        public void close() throws OperatorException {
            try {
                // the output is only opened once a solution has been added
                if (mOutput != null) {
                    mOutput.close();
                }
            } catch (IOException e) {
                throw new OperatorException("There was an error closing output streams from the disk-cached solution builder", e);
            }

            if (!wasBuilt) {
                // we are cleaning up, so delete the file
                mFile.delete();
                if (mTempDir != null) {
                    mTempDir.delete();
                }
            }
        }
    }
}
