package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An input stream which downloads an S3 object in consecutive ranged parts to avoid running out of memory when downloading and copying very large objects.
 * Each part is fetched with a separate S3 download operation when the previous part has been read. The number of parts in which the object will be downloaded is about: <pre>sizeOfObject/chunkSize</pre>
 */
public class S3MultipartDownloader extends InputStream {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3MultipartDownloader.class);
	/**
	 * Default chunk size for part size.
	 */
	public static int DEFAULT_PART_SIZE = 1024 * 512 * 1024; // parts of 0.5GB at a time
	private final String mBucketName;
	private final String mKeyName;
	private final AmazonS3 mS3Client;
	/**
	 * mEnd is the exclusive end of the current part, and mCurrentPosition is the offset of the
	 * next byte to return.
	 */
	private int mCurrentPart = 0;
	private S3ObjectInputStream mCurrentStream;
	private int mErrorCount = 0;
	/**
	 * The error count is never reset, so only one reopen is allowed over the stream's whole life.
	 * A second failure rethrows.
	 */
	private static final int mMaxErrorCount = 1;
	private long mEnd = 0;
	private long mCurrentPosition = 0;
	private final long mTotalLength;

	/**
	 * Reads the length of the object and, if it is not empty, opens the stream for the first part.
	 */
	public S3MultipartDownloader(AmazonS3 theS3Client, String theBucketName, String theKeyName) throws IOException {
		mBucketName = theBucketName;
		mKeyName = theKeyName;
		mS3Client = theS3Client;
		// Get the total length of the object
		mTotalLength = mS3Client.getObjectMetadata(theBucketName, theKeyName).getContentLength();
		LOGGER.info("S3MultipartDownloader fetching {}/{} length {}", theBucketName, theKeyName, mTotalLength);
		// For an empty object no ranged request is made, and read() returns -1 at once because
		// position and length are both 0.
		if (mTotalLength != 0) {
			getNextPart();
		}
	}
    private void openCurrentStream() {
		final GetObjectRequest aReq = new GetObjectRequest(mBucketName, mKeyName);
		LOGGER.debug("Opening a stream from {} to {} for fetching {}/{} part number {}", 
	            mCurrentPosition, mEnd, mBucketName, mKeyName, mCurrentPart);
        // HTTP ranges are inclusive, hence mEnd - 1; the first part is bytes 0 to 536870911.
        aReq.setRange(mCurrentPosition, mEnd - 1);
       	mCurrentStream = mS3Client.getObject(aReq).getObjectContent();
    }
	private void getNextPart() {
		// For 1,200,000,000 bytes the parts end at 536870912, 1073741824 and then 1200000000,
		// which is clamped to the length.
		mEnd += DEFAULT_PART_SIZE;
		if (mEnd >= mTotalLength) {
			LOGGER.debug("Final part for {}/{}", mBucketName, mKeyName);
			mEnd = mTotalLength;
		}
		mCurrentPart++;
		openCurrentStream();
	}

	@Override
	public synchronized int read() throws IOException {
		int rc;
		if (mCurrentPosition == mTotalLength) {
			LOGGER.info("EOF for {}/{} hit at {} {}", mBucketName, mKeyName, mCurrentPosition, mTotalLength);
			rc = -1;
		} else {
			// At a part boundary the finished stream is closed and the next range is opened before
			// reading.
			if (mCurrentPosition == mEnd) {
				LOGGER.debug("End of part for {}/{} hit at {} {} {}", mBucketName, mKeyName, mCurrentPosition, mEnd, mTotalLength);
				mCurrentStream.close();
				getNextPart();
			}
			try {
				rc = mCurrentStream.read();
				// The range should prevent an early end; here an error is raised without advancing the
				// position.
				if (rc < 0) {
					LOGGER.warn("Read past EOF.  Range should prohibit this.  Object {}/{} mCurrentPosition {}, {}, {}.  part {}", 
							mBucketName, mKeyName, mCurrentPosition, mEnd, mTotalLength, mCurrentPart);
					throw new IOException("Unexpected end of stream for " + mBucketName + "/" + mKeyName + " at " + mCurrentPosition);
				} else {
					mCurrentPosition++;
				}
			} catch (Exception ex) {
				// Reopening from mCurrentPosition to mEnd resumes at the first unread byte, so
				// nothing is repeated or skipped.
				LOGGER.warn("S3 client error at part {} position {} for {}/{}", mCurrentPart, mCurrentPosition, mBucketName, mKeyName, ex);
				mErrorCount++;
				if (mErrorCount > mMaxErrorCount) {
					LOGGER.error("Too many retries throwing an error for {}/{}", mBucketName, mKeyName);
					throw ex;
				}
				LOGGER.warn("Re-opening the stream for {}/{} from {} to {} part num {}", mBucketName, mKeyName, mCurrentPosition, mEnd, mCurrentPart);
				// Try to re-open the stream starting from the current mCurrentPosition
				mCurrentStream.abort();
				openCurrentStream();
				return read();
			}
		}
		return rc;
	}

	@Override
	public synchronized void close() throws IOException {
		if (mCurrentStream != null) {
			mCurrentStream.close();
			mCurrentStream = null;
		}
	}
}
