/*
 * Multiplexes the items of a backup over one shared output stream and rebuilds them as a directory
 * backup on the receiving side. The sending sink announces each new key with a '$' record binding
 * it to an integer id. Each write to that key's stream becomes an '@' record carrying the id and
 * the chunk, so items may interleave. createBackup writes byte 4 and closes the shared stream, and
 * receive replays the records into files of a temporary directory that it returns as a backup.
 */
package com.selrobex.drasator.util.backup;

import com.selrobex.common.io.ByteSourceOutputStream;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.Files;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;

/**
 * <p>Functionality for backups which will stream to a new destination.</p>
 *
 *
 */
public final class StreamingBackups {

	private static final byte NEW_KEY = (byte) '$';
	private static final byte PACKET = (byte) '@';
	// PACKET layout: int id, int size, then size bytes
	private static byte[] EMPTY = new byte[0];
	
	private StreamingBackups() {
		throw new AssertionError();
	}

	/**
	 * Wraps the pipe in a new PipedOutputStream, so the pipe's reader must drain it on another
	 * thread or writes block once the pipe buffer fills.
	 */
	static PipedBackupSink send(final PipedInputStream thePipe) throws IOException {
		return new PipedBackupSink(thePipe);
	}
	
	public static Backup.BackupSink send(final OutputStream theOutputStream) {
		return new PipedBackupSink(theOutputStream);
	}

	static Backup receive(final InputStream theStream) throws IOException {
		File aDir = Files.createTempDir();
		Backup.BackupSink aSink = Backups.toDirectory(aDir);
		
		Map<Integer, OutputStream> aByteSinks = Maps.newHashMap();
		
		try (ByteSourceOutputStream aOut = ByteSourceOutputStream.deleteOnClose(10485760L)) {
			// The whole input is copied before any record is parsed, so this waits for the
			// sender's stream to reach end of stream, not just the end-of-transmission byte.
			ByteStreams.copy(theStream, aOut);
			try (Closer aCloser = Closer.create();
				DataInputStream aInput = new DataInputStream(aOut.asByteSource().openBufferedStream())) {
				int aType;
				// 4 marks the end of transmission
				while (((aType = aInput.read()) != -1) && aType != 4) {
					switch (aType) {
						case NEW_KEY:
							int aKeyId = aInput.readInt();
							// Ids must be unique; a second announcement of the same id fails
							// instead of reopening and truncating that item's file.
							if (!aByteSinks.containsKey(aKeyId)) {
								String aName = aInput.readUTF();
								// The Closer flushes and closes every item file when the inner try
								// ends, which happens before fromDirectory reads the directory
								// back.
								OutputStream aCurrent = aCloser.register(aSink.get(aName).openBufferedStream());
								aByteSinks.put(aKeyId, aCurrent);
								aCurrent.write(EMPTY);
							}
							else {
								throw new IllegalStateException(String.format("ByteSink for key %d already created!", aKeyId));
							}
							break;
						case PACKET:
							int aId = aInput.readInt();
							// Example: '@', 00 00 00 02, 00 00 00 03 and then three data bytes
							// append those three bytes to the file announced with id 2.
							int aSize = aInput.readInt();
							OutputStream aCurrent = aByteSinks.get(aId);
							ByteStreams.copy(ByteStreams.limit(aInput, aSize), aCurrent);
							break;
						default:
							throw new IllegalStateException("Packet type not recognized " + aType);
					}
				}
			}
		}
		return Backups.fromDirectory(aDir);
	}

	private static final class PipedBackupSink implements Backup.BackupSink {

		private final Map<String, ByteSink> mSinks = Maps.newHashMap();
		private final OutputStream mOutPipe;
		/**
		 * Ids start at 1 and grow by one per distinct key; a repeated get for a key returns the
		 * cached sink with no new announcement.
		 */
		private int mCount = 1;
		private boolean mIsCreated = false;
		private byte[] mEOT = new byte[] { 4 };

		private PipedBackupSink(final PipedInputStream theInputStream) throws IOException {
			mOutPipe = new PipedOutputStream(theInputStream);
		}
		
		public PipedBackupSink(final OutputStream theOut) {
			mOutPipe = theOut;
		}

		@Override
		public ByteSink get(final String theKey) throws IOException {
			if (mSinks.containsKey(theKey)) {
				return mSinks.get(theKey);
			}
			else {
				// Announce the new key and its id to the receiver
				final int aId = mCount++;
				ByteArrayDataOutput aData = ByteStreams.newDataOutput();
				aData.write(NEW_KEY);
				aData.writeInt(aId);
				aData.writeUTF(theKey);
				byte[] aBytes = aData.toByteArray();
				// The announcement goes out before the sink is returned, so the receiver always
				// learns an id before any packet that uses it.
				mOutPipe.write(aBytes);
				ByteSink aSink = new MultiplexedByteSink(aId, mOutPipe);
				mSinks.put(theKey, aSink);
				return aSink;
			}
		}

		@Override
		public Backup createBackup() throws IOException {
			Preconditions.checkState(!mIsCreated, "Backup already created!");
			mIsCreated = true;
			try {
				// This is the only place the shared stream is closed, since item streams ignore
				// close; closing it lets receive's copy reach end of stream.
				mOutPipe.write(mEOT);
				mOutPipe.flush();
			}
			finally {
				mOutPipe.close();
			}
			return null;
		}
	}

	/**
	 * <p>A ByteSink whose stream multiplexes writes across a shared stream.</p>
	 *
	 *
	 */
	private static final class MultiplexedByteSink extends ByteSink {

		private final MultiplexedOutputStream mOutputStream;
		
		private MultiplexedByteSink(final int theId, final OutputStream theOutputStream) throws IOException {
			mOutputStream = new MultiplexedOutputStream(theId, theOutputStream);
		}
		
		@Override
		public OutputStream openStream() throws IOException {
			// Every call hands back the same stream object for this key.
			return mOutputStream;
		}
		
	}

	private static class NoCloseOutputStream extends FilterOutputStream {
		public NoCloseOutputStream(final OutputStream theOut) {
			super(theOut);
		}

		/**
		 * Lets callers such as ByteSink.writeFrom close one item's stream without closing the
		 * shared stream that other keys still write to.
		 */
		@Override
		public void close() throws IOException {
			// do nothing
		}
		
		public void doClose() throws IOException {
			out.close();
		}
	}

	/**
	 * <p>An {@link OutputStream} which writes to another stream.  The resource will not be actually closed.</p>
	 *
	 *
	 */
	private static final class MultiplexedOutputStream extends NoCloseOutputStream {
		
		private final byte[] mBuf = new byte[1];
		private final int mId;

		public MultiplexedOutputStream(final int theId, final OutputStream theOut) {
			super(theOut);
			mId = theId;
		}

		@Override
		public void write(final byte b[]) throws IOException {
			write(b, 0, b.length);
		}


		@Override
		public void write(final byte b[], int off, int len) throws IOException {
			// Write the packet marker, ID, size and then the chunk
			out.write(PACKET);
			writeInt(mId);
			final int aSize = len;
			writeInt(aSize);
			out.write(b, off, len);
		}

		@Override
		public void write(int b) throws IOException {
			mBuf[0] = (byte) b;
			write(mBuf, 0, 1);
		}

		/**
		 * Big-endian, the same layout DataOutput.writeInt produces and DataInputStream.readInt in
		 * receive expects.
		 */
		private void writeInt(int theInt) throws IOException {
			out.write((theInt >>> 24) & 0xFF);
			out.write((theInt >>> 16) & 0xFF);
			out.write((theInt >>>  8) & 0xFF);
			out.write((theInt >>>  0) & 0xFF);
		}
	}
}
