/*
 * Multiplexes the named byte streams of a backup over one OutputStream and rebuilds them into a
 * directory backup on the receiving side. PipedBackupSink.get announces each new key with a
 * NEW_KEY record ('$', int id, UTF name). The sink it returns wraps every write in a PACKET record
 * ('@', int id, int length, bytes). createBackup ends the stream with byte 4 and closes it.
 * receive buffers the whole input, replays the records by opening one output per announced id and
 * appending each packet to it, and then loads the resulting directory.
 */
package com.selrobex.drasator.util.backup;

import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.io.Files2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Path;
import java.util.Map;

public final class StreamingBackups {

	private StreamingBackups() {
		throw new AssertionError();
	}

	private static final byte NEW_KEY = '$';

	private static final byte PACKET = '@';

	/**
	 * Written with zero length right after a key's output is opened in receive.
	 */
	private static byte[] EMPTY = new byte[]{};

	/**
	 * Connects a new PipedOutputStream to thePipe, so whatever reads thePipe, such as receive,
	 * sees the records this sink writes.
	 */
	static PipedBackupSink send(PipedInputStream thePipe) throws IOException {
		return new PipedBackupSink(thePipe);
	}

	public static Backup.BackupSink send(OutputStream theOutputStream){
		return new PipedBackupSink(theOutputStream);
	}

	static Backup receive(InputStream theStream) throws IOException {
		Path aDir = Files2.createTempDir();
		Backup.BackupSink aSink = Backups.toDirectory(aDir.toFile());

		Map<Integer, OutputStream> aByteSinks = Maps.newHashMap();

		int aType;

		// The whole input is copied into the buffer (argument 10 × 1024 × 1024 = 10,485,760 bytes)
		// before any record is parsed, so parsing starts only once the sender has closed the
		// stream.
		try (final ByteSourceOutputStream aOut = ByteSourceOutputStream.deleteOnClose(10L * 1024L * 1024L)) {
			ByteStreams.copy(theStream, aOut);

			// The Closer closes every per-key output opened below when parsing ends, including
			// when an exception is thrown.
			try (Closer aCloser = Closer.create()) {
				try (DataInputStream aInput = new DataInputStream(aOut.asByteSource().openBufferedStream())) {
					// Parsing stops at end of data or at byte 4, which createBackup writes; any
					// bytes after it are ignored.
					while ((aType = aInput.read()) != -1 && aType != 4) {
						switch (aType) {
							case PACKET: {
								int aId = aInput.readInt();
								int aSize = aInput.readInt();
								// The id must already have been announced by an earlier NEW_KEY
								// record for this lookup to find its output.
								OutputStream aCurrent = aByteSinks.get(aId);

								// The limit reads exactly aSize payload bytes; for example, '@',
								// 0,0,0,2, 0,0,0,3, then "xyz" appends those three bytes to the
								// output of id 2.
								ByteStreams.copy(ByteStreams.limit(aInput, aSize), aCurrent);
								break;
							}
							case NEW_KEY: {
								int aKeyId = aInput.readInt();
								// A second announcement for the same id is rejected rather than
								// reopening the target.
								if (!aByteSinks.containsKey(aKeyId)) {
									final String aName = aInput.readUTF();
									OutputStream aCurrent = aCloser.register(aSink.get(aName).openBufferedStream());
									aByteSinks.put(aKeyId, aCurrent);

									aCurrent.write(EMPTY);
								} else {
									throw new IllegalStateException(String.format("ByteSink for key %d already created!", aKeyId));
								}
								break;
							}
							default:
								throw new IllegalStateException("Packet type not recognized " + aType);
						}
					}

				}
			}
		}

		return Backups.fromDirectory(aDir.toFile());
	}

	private static final class PipedBackupSink implements Backup.BackupSink {
		private final Map<String, ByteSink> mSinks = Maps.newHashMap();

		private final OutputStream mOutPipe;

		/**
		 * Ids are handed out as 1, 2, 3 and so on, one per distinct key.
		 */
		private int mCount = 1;

		private boolean mIsCreated = false;

		private byte[] mEOT = {4};

		private PipedBackupSink(PipedInputStream theInputStream) throws IOException {
			mOutPipe = new PipedOutputStream(theInputStream);
		}

		public PipedBackupSink(OutputStream theOut) {
			mOutPipe = theOut;
		}

		@Override
		public ByteSink get(String theKey) throws IOException {
			// Asking for the same key again returns the cached sink and sends no second
			// announcement.
			if (mSinks.containsKey(theKey)) {
				return mSinks.get(theKey);
			}
			else {
				int aId = mCount++;
				ByteArrayDataOutput aData = ByteStreams.newDataOutput();
				aData.write(NEW_KEY);
				aData.writeInt(aId);
				aData.writeUTF(theKey);
				// The header is built in memory and written with one call.
				byte[] aBytes = aData.toByteArray();

				mOutPipe.write(aBytes);

				// Every key's sink writes to the same mOutPipe, so records for different keys
				// interleave, each as a whole record.
				ByteSink aByteSink = new MultiplexedByteSink(aId, mOutPipe);
				mSinks.put(theKey, aByteSink);
				return aByteSink;
			}
		}

		@Override
		public Backup createBackup() throws IOException {
			// A second call throws IllegalStateException, so the end byte and the close happen
			// once.
			Preconditions.checkState(!mIsCreated, "Backup already created!");

			mIsCreated = true;
			try {
				mOutPipe.write(mEOT);

				mOutPipe.flush();
			}
			finally {
				// The close sits in finally, so the stream is closed even when writing the end
				// byte fails.
				mOutPipe.close();
			}

			// This sink returns no Backup; the receiving side builds one from the stream.
			return null;
		}

		@Override
		public File getTarget() {
			throw new UnsupportedOperationException("Unsupported");
		}

		@Override
		public String getTargetLocation() {
			return null;
		}
	}

	private static final class MultiplexedByteSink extends ByteSink {
		private final MultiplexedOutputStream mOutputStream;

		private MultiplexedByteSink(int theId, OutputStream theOutputStream) throws IOException {
			mOutputStream = new MultiplexedOutputStream(theId, theOutputStream);
		}

		@Override
		public OutputStream openStream() throws IOException {
			// Every call returns the same stream instance for this key.
			return mOutputStream;
		}
	}

	/**
	 * close() does nothing, so closing a per-key stream leaves the shared underlying stream open;
	 * doClose() closes the underlying stream.
	 */
	private static class NoCloseOutputStream extends FilterOutputStream {

		public NoCloseOutputStream(OutputStream theOut) {
			super(theOut);
		}

		public void close() throws IOException {
		}

		public void doClose() throws IOException {
			out.close();
		}
	}
	private static final class MultiplexedOutputStream extends NoCloseOutputStream {

		private final byte[] mBuf = new byte[1];

		private final int mId;

		public MultiplexedOutputStream(int theId, OutputStream theOut) {
			super(theOut);
			mId = theId;
		}

		@Override
		public void write(byte[] theBytes) throws IOException {
			write(theBytes, 0, theBytes.length);
		}

		@Override
		public void write(byte[] theBytes, int theOffset, int theLength) throws IOException {
			out.write(PACKET);
			writeInt(mId);

			int aSize = theLength;

			writeInt(aSize);

			out.write(theBytes, theOffset, theLength);
		}

		@Override
		public void write(int theByte) throws IOException {
			mBuf[0] = (byte) theByte;

			this.write(mBuf, 0, 1);
		}

		/**
		 * Writes the value big-endian, the byte order DataInputStream.readInt expects in receive.
		 */
		private void writeInt(final int theInt) throws IOException {
			out.write((theInt >>> 24) & 0xFF);
			out.write((theInt >>> 16) & 0xFF);
			out.write((theInt >>> 8)  & 0xFF);
			out.write((theInt)        & 0xFF);
		}
	}
}
