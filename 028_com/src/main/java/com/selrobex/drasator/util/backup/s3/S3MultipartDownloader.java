package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a support class for downloading large files from S3.  For large files, a single request may time-out so this
 * provides piece-meal access allowing the file to be transferred in parts.  In the event of a download error or
 * time-out only the last part is re-transferred. <p>
 * This uses byte ranges to select parts of a larger file for download.  The parts are not done separately in parallel.
 * A set byte range is used to open a stream.  The stream is downloaded in sequence.  If a read fails the request is
 * reopened at the correct range and reattempted for the number of re-tries and if it fails again the exception is
 * propagated. <p>
 * The default part size is 512MB.
 * </p>
 *
 */
public class S3MultipartDownloader extends InputStream {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3MultipartDownloader.class);

    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes, which fits in an int. mEnd is a long, so adding parts
     * cannot overflow.
     */
    public static int DEFAULT_PART_SIZE = 512 * 1024 * 1024;   //512MB part size fetched
    private final String mBucketName;
    private final String mKeyName;
    private final AmazonS3 mS3Client;
    private int mCurrentPart = 0;
    private S3ObjectInputStream mCurrentStream;
    private int mErrorCount = 0;
    /**
     * The error count is never reset, so over the life of the stream one failed read is reopened
     * and retried, and the next failure is thrown.
     */
    private static final int mMaxErrorCount = 1;
    // the end position that is part of the current range
    private long mEnd = 0;
    // the current next position to read from
    private long mCurrentPosition = 0;
    private final long mTotalLength;

    /**
     * Create a multipart reader to fetch the file from S3
     * @param theS3Client  The S3 api client
     * @param theBucketName  The bucket to fetch from
     * @param theKeyName  The keys associated with the file
     */
    public S3MultipartDownloader(AmazonS3 theS3Client, String theBucketName, String theKeyName) throws IOException {
        mBucketName = theBucketName;
        mKeyName = theKeyName;
        mS3Client = theS3Client;
        mTotalLength = mS3Client.getObjectMetadata(theBucketName, theKeyName).getContentLength();
        LOGGER.info("S3MultipartDownloader fetching {}/{} length {}", theBucketName, theKeyName, mTotalLength);

        // A zero-length object opens no stream, and read() returns -1 at once because the position
        // already equals the length.
        if (mTotalLength != 0) {
            getNextPart();
        }
    }

    /**
     * Open the stream making sure to set the range because the stream my be reopening
     */
    private void openCurrentStream() {
        GetObjectRequest aReq = new GetObjectRequest(mBucketName, mKeyName);
        LOGGER.debug("Opening a stream from {} to {} for fetching {}/{} part number {}",
                    mCurrentPosition, mEnd, mBucketName, mKeyName, mCurrentPart);
        // remember request uses inclusive ranges
        aReq.setRange(mCurrentPosition, mEnd - 1);
        mCurrentStream = mS3Client.getObject(aReq).getObjectContent();
    }

    /**
     * Update the key range to read a new chunk of the file.
     */
    private void getNextPart() {
        // For a length of 1,200,000,000 the parts are [0, 536870912), [536870912, 1073741824) and
        // [1073741824, 1200000000), the last clamped to the length.
        mEnd = mEnd + DEFAULT_PART_SIZE;

        if (mEnd >= mTotalLength) {
            LOGGER.debug("Final part for {}/{}", mBucketName, mKeyName);
            mEnd = mTotalLength;
        }

        mCurrentPart++;
        openCurrentStream();
    }

    @Override
    public synchronized int read() throws IOException {
        // return -1 if it is end
        if (mCurrentPosition == mTotalLength) {
            LOGGER.info("EOF for {}/{} hit at {} {}",
                       mBucketName, mKeyName, mCurrentPosition, mTotalLength);
            return -1;
        }

        // this check must be after the first
        if (mCurrentPosition == mEnd) {
            LOGGER.debug("End of part for {}/{} hit at {} {} {}",
                        mBucketName, mKeyName, mCurrentPosition, mEnd, mTotalLength);
            // Only one part stream is held at a time, so the finished one is closed before the
            // next range is opened.
            mCurrentStream.close();
            getNextPart();
        }

        try {
            int rc = mCurrentStream.read();

            // An early end from the part stream is returned as end of file without advancing the
            // position.
            if (rc < 0) {
                // this may be a rare occurrence.  Going for now.
                LOGGER.warn("Read past EOF.  Range should prohibit this.  Object {}/{} mCurrentPosition {}, {}, {}.  part {}",
                            mBucketName, mKeyName, mCurrentPosition, mEnd, mTotalLength, mCurrentPart);
                return -1;
            }

            // The position moves only after a byte is actually read, so a reopen resumes at
            // exactly the byte that failed.
            mCurrentPosition++;
            return rc;
        }
        catch (Exception er) {
            LOGGER.warn("S3 client error at part {} position {} for {}/{}", mCurrentPart, mCurrentPosition, mBucketName, mKeyName, er);
            mErrorCount++;

            if (mErrorCount > mMaxErrorCount) {
                LOGGER.error("Too many retries throwing an error for {}/{}", mBucketName, mKeyName);
                throw er;
            }

            LOGGER.warn("Re-opening the stream for {}/{} from {} to {} part num {}", mBucketName, mKeyName, mCurrentPosition, mEnd, mCurrentPart);
            // Reopens the range from the current position to the part end, then retries the same
            // read once through recursion.
            mCurrentStream.abort();
            openCurrentStream();
            return read();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (mCurrentStream != null) {
            mCurrentStream.close();
        }
    }
}
