package com.selrobex.common.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file memory-mapped in segments of a fixed size, mapped when first used. Values must not cross a
 * segment boundary, except through {@link #getBuffer(long, int)}. Mapping past the end of a writable
 * file makes it longer. Made with {@link SegmentedFileBuilder}.
 */
public final class SegmentedFile implements Flushable, Closeable {

	private final FileChannel mChannel;

	private final long mFileOffset;

	private final int mSegmentSize;

	private final int mMaxSegments;

	private final boolean mCacheLastAccessedSegment;

	private final boolean mSlicedBuffers;

	/**
	 * The mapped segments by index, least recently used first.
	 */
	private final LinkedHashMap<Long, MappedByteBuffer> mSegments = new LinkedHashMap<>(16, 0.75f, true);

	private long mLastSegmentIndex = -1;

	private MappedByteBuffer mLastSegment;

	private FileChannel.MapMode mMapMode = FileChannel.MapMode.READ_WRITE;

	private long mMappings = 0;

	private boolean mClosed = false;

	SegmentedFile(FileChannel theChannel, long theFileOffset, int theSegmentSize, int theMaxSegments,
	              boolean theCacheLastAccessedSegment, boolean theSlicedBuffers) {
		mChannel = theChannel;
		mFileOffset = theFileOffset;
		mSegmentSize = theSegmentSize;
		mMaxSegments = theMaxSegments;
		mCacheLastAccessedSegment = theCacheLastAccessedSegment;
		mSlicedBuffers = theSlicedBuffers;
	}

	public int getSegmentSize() {
		return mSegmentSize;
	}

	/**
	 * The length of the file, in bytes.
	 */
	public long length() {
		try {
			return mChannel.size();
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A buffer over the segment holding the offset, up to the end of the segment: with sliced buffers its
	 * position 0 is the offset, else it is positioned at the offset. Writes to it reach the file.
	 */
	public ByteBuffer getBuffer(long theOffset) throws IOException {
		final int aInSegment = (int) (theOffset % mSegmentSize);
		final ByteBuffer aBuffer = segment(theOffset / mSegmentSize).duplicate();
		aBuffer.position(aInSegment);
		return mSlicedBuffers ? aBuffer.slice() : aBuffer;
	}

	/**
	 * A buffer of {@code theLength} bytes whose position 0 is the offset. A region crossing a segment
	 * boundary is mapped on its own.
	 */
	public ByteBuffer getBuffer(long theOffset, int theLength) throws IOException {
		final long aIndex = theOffset / mSegmentSize;
		final int aInSegment = (int) (theOffset % mSegmentSize);
		if (aInSegment + (long) theLength > mSegmentSize) {
			return map(mFileOffset + theOffset, theLength);
		}
		final ByteBuffer aBuffer = segment(aIndex).duplicate();
		aBuffer.position(aInSegment);
		aBuffer.limit(aInSegment + theLength);
		return aBuffer.slice();
	}

	private synchronized MappedByteBuffer segment(long theIndex) throws IOException {
		if (mClosed) {
			throw new IOException("The segmented file is closed");
		}
		if (mCacheLastAccessedSegment && theIndex == mLastSegmentIndex) {
			return mLastSegment;
		}
		MappedByteBuffer aSegment = mSegments.get(theIndex);
		if (aSegment == null) {
			aSegment = map(mFileOffset + theIndex * mSegmentSize, mSegmentSize);
			mSegments.put(theIndex, aSegment);
			evict();
		}
		mLastSegmentIndex = theIndex;
		mLastSegment = aSegment;
		return aSegment;
	}

	/**
	 * Lets go of the least recently used segments beyond the maximum; their changes are forced to disk
	 * and the mapping is released once no buffer refers to it.
	 */
	private void evict() {
		Iterator<Map.Entry<Long, MappedByteBuffer>> aIter = mSegments.entrySet().iterator();
		while (mSegments.size() > mMaxSegments && aIter.hasNext()) {
			Map.Entry<Long, MappedByteBuffer> aEntry = aIter.next();
			if (aEntry.getKey() == mLastSegmentIndex) {
				continue;
			}
			force(aEntry.getValue());
			aIter.remove();
		}
	}

	private MappedByteBuffer map(long thePosition, int theLength) throws IOException {
		mMappings++;
		if (mMapMode == FileChannel.MapMode.READ_WRITE) {
			try {
				return mChannel.map(FileChannel.MapMode.READ_WRITE, thePosition, theLength);
			}
			catch (NonWritableChannelException e) {
				mMapMode = FileChannel.MapMode.READ_ONLY;
			}
		}
		// a read-only mapping cannot pass the end of the file
		long aLength = Math.max(0, Math.min(theLength, mChannel.size() - thePosition));
		return mChannel.map(FileChannel.MapMode.READ_ONLY, thePosition, aLength);
	}

	private void force(MappedByteBuffer theBuffer) {
		if (!theBuffer.isReadOnly()) {
			theBuffer.force();
		}
	}

	/**
	 * Forces the changes of all mapped segments to disk.
	 */
	@Override
	public synchronized void flush() throws IOException {
		for (MappedByteBuffer aSegment : mSegments.values()) {
			force(aSegment);
		}
		if (mLastSegment != null && !mSegments.containsValue(mLastSegment)) {
			force(mLastSegment);
		}
	}

	/**
	 * Flushes and lets go of all segments; the channel stays open.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (mClosed) {
			return;
		}
		flush();
		mSegments.clear();
		mLastSegment = null;
		mLastSegmentIndex = -1;
		mClosed = true;
	}

	/**
	 * The state of the mapping, for logs.
	 */
	public synchronized String debugString() {
		return String.format("segment size: %d, mapped segments: %d (max %d), mappings made: %d, file length: %d",
		                     mSegmentSize, mSegments.size(), mMaxSegments, mMappings, length());
	}
}
