/*
 * Writes solutions of one fixed width to a temporary file through an in-memory buffer, then reads
 * them back in the order they were added. The private builder serializes each added solution into
 * a 1 MiB heap buffer. It writes the buffer to a file channel whenever there is no room for
 * another solution. On build it hands the file, the count and the width to a new sequence. Each
 * iteration of that sequence opens its own stream over the file, and closing the sequence deletes
 * the file. Until build is called, the builder owns the file and deletes it on close.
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

/**
 * <p>A simple solution sequence that stores all solutions in the order that they are added.</p>
 *
 * <p>Once the sequence with this operator is created, there is no way to add additional solutions to it.</p>
 *
 * <p>The solutions are serialized in the order that they are added to the builder to disk.  Once saved to disk, the builder
 * does not maintain any references to the added solutions, meaning that many large sets of solutions can be stored without holding all of them in memory.</p>
 *
 */
public final class DiskSolutionSequence implements SolutionSequence {

	/**
	 * Number of solutions the builder wrote; size and isEmpty answer from it without reading the
	 * file.
	 */
	private final long mSize;

	private final File mFile;

	private final int mSolnSize;

	public DiskSolutionSequence(final File theFile, final long theSize, final int theSolnSize) {
		mFile = theFile;
		mSize = theSize;
		mSolnSize = theSolnSize;
	}

	@Override
	public boolean contains(final Solution theSolution) throws OperatorException {
		// Scans the whole file record by record until a match; the finally closes the stream
		// whether a match returns early or reading throws.
		Iteration<Solution, OperatorException> aIter = iteration();
		try {
			while (aIter.hasNext()) {
				if (aIter.next().equals(theSolution)) {
					return true;
				}
			}
		}
		finally {
			aIter.close();
		}

		return false;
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
		// Deletes the backing file; the boolean result of delete is ignored, so a failed delete is
		// not reported.
		mFile.delete();
	}

	@Override
	public Iteration<Solution, OperatorException> iteration() throws OperatorException {
		try {
			// Each call opens a fresh stream at the start of the file, and the caller must close
			// the returned iteration to release it.
			final DataInputStream aInput = new DataInputStream(new FileInputStream(mFile));
			return new AbstractIteration<Solution, OperatorException>() {
				@Override
				protected Solution computeNext() throws OperatorException {
					try {
						// Each record is read as a long multiplicity, then an int value count,
						// then that many long values; an EOFException at the start of a record
						// marks the normal end of data.
						final long aMult = aInput.readLong();

						int aSize = aInput.readInt();
						long[] aValues = new long[aSize];

						for(int i = 0; i < aSize; i++) {
							aValues[i] = aInput.readLong();
						}

						return Solutions.create(aValues, aMult);
					}
					catch (EOFException e) {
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
					}
					catch (IOException e) {
						throw new OperatorException(e);
					}
				}
			};
		}
		catch (IOException e) {
			throw new OperatorException(e);
		}
	}

	public static Builder builder() {
		// Places the backing file in a new directory from Guava's createTempDir.
		return builder(Files.createTempDir());
	}

	public static Builder builder(File theDir) {
		Preconditions.checkArgument(theDir.isDirectory(), "File *must* be a directory");
		if (!theDir.exists() && !theDir.mkdirs()) {
			throw new IllegalArgumentException("Directory does not exist and cannot be created");
		}

		return new DiskSolutionSequenceBuilder(theDir);
	}

	private static final class DiskSolutionSequenceBuilder implements Builder, Flushable {

		private final File mFile;

		private int mSize = 0;

		private int mSolnSize;

		/**
		 * 1mb buffer
		 */
		private final MemoryLongByteBuffer mBuffer = LongByteBuffers.heap(1024L * 1024L);

		private SolutionSerializer mSerializer;

		private FileChannel mOutput;

		private boolean wasBuilt = false;

		private DiskSolutionSequenceBuilder(File theDir) {
			// The file is only named here; the FileOutputStream opened on the first add is what
			// creates it.
			mFile = SortedDiskSolutionSequence.createTempFile(theDir);
			mBuffer.writerIndex(0);
		}

		@Override
		public boolean add(Solution theSolution) throws OperatorException {
			try {
				// The first solution fixes the width for every later one and opens the output
				// channel, so a builder that gets no solutions never creates the file.
				if (mOutput == null) {
					mSerializer = new SolutionSerializer(theSolution.size());

					mSolnSize = theSolution.size();

					mOutput = new FileOutputStream(mFile).getChannel();
				}
				else if (theSolution.size() != mSolnSize) {
					throw new IllegalArgumentException("Cannot store solutions of different sizes");
				}

				// Flushing before the write keeps room for one whole serialized solution, so a
				// record is never split by a full buffer.
				if (mBuffer.writableBytes() < mSerializer.size()) {
					flush();
				}

				mSize++;

				mSerializer.write(theSolution, mBuffer);

				return true;
			}
			catch (IOException e) {
				throw new OperatorException(e);
			}
		}

		@Override
		public void flush() throws IOException {
			if (mOutput != null && mBuffer.readableBytes() != 0) {
				// Writes from the start of the backing array up to the readable byte count; clear
				// then resets the indices so the next add fills the buffer from the beginning
				// again.
				ByteBuffer aBuffer = ByteBuffer.wrap(mBuffer.array());
				aBuffer.limit((int) mBuffer.readableBytes());
				mOutput.write(aBuffer);

				mBuffer.clear();
			}
		}

		@Override
		public SolutionSequence build() throws OperatorException {
			try {
				flush();

				// From here the new sequence owns the file, so close below must not delete it.
				wasBuilt = true;

				return new DiskSolutionSequence(mFile, mSize, mSolnSize);
			}
			catch (IOException e) {
				throw new OperatorException(e);
			}
		}

		@Override
		public void close() throws OperatorException {
			try {
				// the output is only opened once the first solution is added
				if (mOutput != null) {
					mOutput.close();
				}
			} catch (IOException e) {
				throw new OperatorException("There was an error closing output streams from the disk-cached solution builder", e);
			}

			// An unbuilt builder deletes its own file; a built one leaves deletion to the
			// sequence's close.
			if (!wasBuilt) {
				mFile.delete();
			}
		}
	}
}
