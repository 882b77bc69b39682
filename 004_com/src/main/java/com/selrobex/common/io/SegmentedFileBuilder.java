package com.selrobex.common.io;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Builds a {@link SegmentedFile}.
 */
public final class SegmentedFileBuilder {

	/**
	 * 8 MiB segments unless set.
	 */
	public static final int DEFAULT_SEGMENT_SIZE = 8 << 20;

	private FileChannel mChannel;

	private long mFileOffset = 0;

	private int mSegmentSize = DEFAULT_SEGMENT_SIZE;

	private long mMaxMemory = Long.MAX_VALUE;

	private boolean mCacheLastAccessedSegment = true;

	private boolean mSlicedBuffers = true;

	private SegmentedFileBuilder() {
	}

	public static SegmentedFileBuilder newBuilder() {
		return new SegmentedFileBuilder();
	}

	/**
	 * The channel of the file to map; required.
	 */
	public SegmentedFileBuilder file(FileChannel theChannel) {
		mChannel = theChannel;
		return this;
	}

	/**
	 * The position in the file of offset 0 of the segmented file.
	 */
	public SegmentedFileBuilder fileOffset(long theOffset) {
		mFileOffset = theOffset;
		return this;
	}

	public SegmentedFileBuilder segmentSize(long theSize) {
		Preconditions.checkArgument(theSize > 0 && theSize <= Integer.MAX_VALUE, "Invalid segment size: %s", theSize);
		mSegmentSize = (int) theSize;
		return this;
	}

	/**
	 * The most bytes kept mapped at once; the least recently used segments are let go beyond it.
	 */
	public SegmentedFileBuilder maxMemory(long theMaxMemory) {
		mMaxMemory = theMaxMemory;
		return this;
	}

	/**
	 * Whether the last segment used is kept at hand for the next access.
	 */
	public SegmentedFileBuilder cacheLastAccessedSegment(boolean theCache) {
		mCacheLastAccessedSegment = theCache;
		return this;
	}

	/**
	 * Whether {@link SegmentedFile#getBuffer(long)} returns a buffer whose position 0 is the offset asked
	 * for (true), or the segment's buffer positioned at the offset (false).
	 */
	public SegmentedFileBuilder slicedBuffers(boolean theSliced) {
		mSlicedBuffers = theSliced;
		return this;
	}

	public SegmentedFile build() throws IOException {
		Preconditions.checkState(mChannel != null, "You must set the file of the segmented file");
		long aMaxSegments = Math.max(1, mMaxMemory / mSegmentSize);
		return new SegmentedFile(mChannel, mFileOffset, mSegmentSize, (int) Math.min(Integer.MAX_VALUE, aMaxSegments),
		                         mCacheLastAccessedSegment, mSlicedBuffers);
	}
}
