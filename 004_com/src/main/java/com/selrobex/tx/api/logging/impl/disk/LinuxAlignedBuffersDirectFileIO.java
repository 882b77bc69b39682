package com.selrobex.tx.api.logging.impl.disk;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

/**
 * File I/O with O_DIRECT through {@link LinuxNativeIoLibrary}: writes go from address-aligned direct
 * buffers straight to the file, bypassing the page cache. The buffers and write positions must be
 * aligned to the file system block size. Where the native library is not available the file is
 * written through a {@link FileChannel} instead, with the same results on disk.
 */
final class LinuxAlignedBuffersDirectFileIO implements Closeable {
	private final Path mFile;
	private final int mFd;
	private final FileChannel mChannel;
	private boolean mClosed;

	LinuxAlignedBuffersDirectFileIO(final Path theFile, final Set<? extends OpenOption> theOptions) throws IOException {
		mFile = theFile;
		if (LinuxNativeIoLibrary.isJnaAvailable()) {
			int aFlags = LinuxNativeIoLibrary.O_DIRECT;
			aFlags |= theOptions.contains(StandardOpenOption.READ) && theOptions.contains(StandardOpenOption.WRITE)
			          ? LinuxNativeIoLibrary.O_RDWR
			          : theOptions.contains(StandardOpenOption.WRITE) ? LinuxNativeIoLibrary.O_WRONLY : LinuxNativeIoLibrary.O_RDONLY;
			if (theOptions.contains(StandardOpenOption.CREATE) || theOptions.contains(StandardOpenOption.CREATE_NEW)) {
				aFlags |= LinuxNativeIoLibrary.O_CREAT;
			}
			if (theOptions.contains(StandardOpenOption.CREATE_NEW)) {
				aFlags |= LinuxNativeIoLibrary.O_EXCL;
			}
			if (theOptions.contains(StandardOpenOption.TRUNCATE_EXISTING)) {
				aFlags |= LinuxNativeIoLibrary.O_TRUNC;
			}
			final int aFd = LinuxNativeIoLibrary.open(theFile.toString(), aFlags, LinuxNativeIoLibrary.DEFAULT_OPEN_MODE);
			if (aFd < 0) {
				throw new IOException("Cannot open " + theFile + " for direct I/O: " + LinuxNativeIoLibrary.strerror(Native.getLastError()));
			}
			mFd = aFd;
			mChannel = null;
		}
		else {
			mFd = -1;
			mChannel = FileChannel.open(theFile, theOptions);
		}
	}

	/**
	 * Write the remaining bytes of the buffer at the given file position. The buffer's position is
	 * not moved.
	 *
	 * @return the number of bytes written
	 */
	int write(final ByteBuffer theBuffer, final long thePosition) throws IOException {
		checkOpen();
		if (mChannel != null) {
			return mChannel.write(theBuffer.duplicate(), thePosition);
		}

		final Pointer aPointer = Native.getDirectBufferPointer(theBuffer).share(theBuffer.position());
		final long aWritten = LinuxNativeIoLibrary.pwrite(mFd, aPointer, new NativeLong(theBuffer.remaining()), new NativeLong(thePosition)).longValue();
		if (aWritten < 0) {
			throw new IOException("Cannot write to " + mFile + ": " + LinuxNativeIoLibrary.strerror(Native.getLastError()));
		}
		return (int) aWritten;
	}

	/**
	 * Cut the file to the given length.
	 */
	void truncate(final long theLength) throws IOException {
		checkOpen();
		if (mChannel != null) {
			mChannel.truncate(theLength);
		}
		else if (LinuxNativeIoLibrary.ftruncate(mFd, theLength) != 0) {
			throw new IOException("Cannot truncate " + mFile + ": " + LinuxNativeIoLibrary.strerror(Native.getLastError()));
		}
	}

	/**
	 * Force the written data to the device; with {@code theMetaData} also the file's metadata.
	 */
	void force(final boolean theMetaData) throws IOException {
		checkOpen();
		if (mChannel != null) {
			mChannel.force(theMetaData);
		}
		else {
			final int aResult = theMetaData ? LinuxNativeIoLibrary.fsync(mFd) : LinuxNativeIoLibrary.fdatasync(mFd);
			if (aResult != 0) {
				throw new IOException("Cannot sync " + mFile + ": " + LinuxNativeIoLibrary.strerror(Native.getLastError()));
			}
		}
	}

	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}
		mClosed = true;
		if (mChannel != null) {
			mChannel.close();
		}
		else if (LinuxNativeIoLibrary.close(mFd) != 0) {
			throw new IOException("Cannot close " + mFile + ": " + LinuxNativeIoLibrary.strerror(Native.getLastError()));
		}
	}

	private void checkOpen() throws IOException {
		if (mClosed) {
			throw new IOException(mFile + " is closed");
		}
	}
}
