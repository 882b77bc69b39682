/*
 * Reads log input like DefaultLogDataInput, but instead of copying a payload it records where the
 * payload lies in the source file and skips past it. Later, getData returns TransactionData whose
 * byte source reopens the file at that position. Offsets come from the counting stream, so they
 * match file offsets only if it counts from the file's first byte and the DataInput reads through
 * it without reading ahead.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.ForwardingDataInput;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.CountingInputStream;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public final class FileChannelLogDataInput extends ForwardingDataInput implements LogDataInput, Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileChannelLogDataInput.class);

	private final CountingInputStream mInput;
	private final File mFile;

	/**
	 * Position and length of each payload by id; a repeated id overwrites the earlier entry.
	 */
	private final Map<Long, PositionAndCount> mPayloadRef = Maps.newHashMap();

	private <T extends InputStream & DataInput> FileChannelLogDataInput(T theInput, File theSourceFile, CountingInputStream theCounting) throws IOException {
		super(theInput);

		this.mInput = theCounting;
		this.mFile = theSourceFile;
	}

	/**
	 * Only the counting stream is closed, and a failure is just logged at debug.
	 */
	@Override
	public void close() throws IOException{
		Closer closer = Closer.create();
		closer.register(mInput);
		try {
			closer.close();
		}
		catch (IOException e) {
			LOGGER.debug("There was an error closing one or more streams", e);
		}
	}

	@Override
	public void markDataRef() throws IOException {
		long id = readLong();
		long count = readLong();

		// The count here is taken after the id and length longs, so it is the payload's first
		// byte; for example, at 100 with count 500, the payload spans bytes 100 to 599.
		long position = mInput.getCount();

		// The skip goes straight to the counting stream; a short skip, such as at end of file,
		// throws rather than storing a wrong range.
		long skipped = mInput.skip(count);

		if (skipped != count) {
			throw new IOException(String.format("skipped %d and count %d are different!", skipped, count));
		}

		mPayloadRef.put(id, new PositionAndCount(position, count));
	}

	@Override
	public Optional<TransactionData> getData(long theId) throws IOException {
		if (!mPayloadRef.containsKey(theId)) {
			return Optional.absent();
		}

		final PositionAndCount ref = mPayloadRef.get(theId);

		// Each openStream opens a fresh RandomAccessFile, so a payload can be read many times and
		// independently of the main stream.
		ByteSource source = new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				RandomAccessFile sourceFile = new RandomAccessFile(mFile, "r");
				FileChannel channel = sourceFile.getChannel();
				channel.position(ref.mPosition);
				// Closing the returned stream also closes the file, and the limit stops reading
				// after the payload's count bytes.
				return ByteStreams.limit(new ClosingChannelStream(channel, sourceFile), ref.mCount);
			}
		};

		// No cache is kept here: each call builds a new TransactionData over the same file range.
		TransactionData data = TransactionData.create(source);
		return Optional.<TransactionData>of(data);
	}

	private static class PositionAndCount {

		private final long mPosition;
		private final long mCount;

		private PositionAndCount(final long thePosition, final long theCount) {
			mPosition = thePosition;
			mCount = theCount;
		}
	}

	/**
	 * Closes the channel's stream first, then the RandomAccessFile that owns it.
	 */
	private static class ClosingChannelStream extends java.io.FilterInputStream {
		final RandomAccessFile mFile;

		public ClosingChannelStream(ReadableByteChannel theReadableByteChannel, RandomAccessFile theFile) {
			super(java.nio.channels.Channels.newInputStream(theReadableByteChannel));
			this.mFile = theFile;
		}

		@Override
		public void close() throws IOException {
			super.close();
			mFile.close();
		}
	}

	/**
	 * The arguments go to the constructor in a different order: stream, file, then counting
	 * stream.
	 */
	public static FileChannelLogDataInput of(DataInputStream theStream, CountingInputStream theCountingInputStream, File theFile) throws IOException {
		return new FileChannelLogDataInput(theStream, theFile, theCountingInputStream);
	}
}
