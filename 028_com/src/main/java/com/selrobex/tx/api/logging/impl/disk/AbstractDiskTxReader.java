/*
 * Opens a tx log from a Guava ByteSource or a File and reads its header to choose the LogFormat.
 * It leaves the stream, the DataInput, the header, the format and a LogDataInput in protected
 * fields, where subclasses read records from them. A subclass calls one init variant before
 * reading and closes mCloser when it is done.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.PeekingDataInputStream;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.LogRecord;
import com.selrobex.tx.api.logging.impl.DefaultLogDataInput;
import com.selrobex.tx.api.logging.impl.FileChannelLogDataInput;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.google.common.io.ByteSource;
import com.google.common.io.Closer;
import com.google.common.io.CountingInputStream;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for reading tx logs from disk
 */
abstract class AbstractDiskTxReader<T extends LogRecord> {

	protected InputStream mStream;
	protected DataInputStream mInput;
	protected LogHeader<? extends LogFormat> mHeader;
	protected LogFormat<T, DataInput, ?> mFormat;
	protected LogDataInput mRealInput;

	protected Closer mCloser;

	protected void init(ByteSource theInput) throws IOException {
		mStream = theInput.openStream();
		try {
			// The peeking wrapper is what lets the sequential readers cast mInput and call peek()
			// to detect the end of data. The File variant does not provide it.
			mInput = new PeekingDataInputStream(mStream);
			mHeader = LogFormats.readHeader(mInput);
		}
		catch (IOException | RuntimeException e) {
			mStream.close();
			throw e;
		}
		mFormat = mHeader.getFormat();

		mRealInput = new DefaultLogDataInput(mInput);

		// From here on the Closer owns both resources. Guava closes them in reverse order of
		// registration, so mStream closes before mRealInput.
		mCloser = Closer.create();
		mCloser.register((Closeable) mRealInput);
		mCloser.register(mStream);
	}

	protected void init(File theInput) throws IOException {
		mStream = new FileInputStream(theInput);
		// The counting wrapper sits under the DataInputStream, so every byte read is counted, the
		// header included. It is passed to FileChannelLogDataInput together with the file.
		final CountingInputStream aCountingInput = new CountingInputStream(mStream);
		mInput = new DataInputStream(aCountingInput);
		try {
			mHeader = LogFormats.readHeader(mInput);
		}
		catch (IOException | RuntimeException e) {
			mStream.close();
			throw e;
		}
		mFormat = mHeader.getFormat();

		mRealInput = FileChannelLogDataInput.of(mInput, aCountingInput, theInput);

		mCloser = Closer.create();
		mCloser.register((Closeable) mRealInput);
		mCloser.register(mStream);
	}
}
