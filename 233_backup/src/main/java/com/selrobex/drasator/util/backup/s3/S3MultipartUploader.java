/*
 * Turns bytes written to this OutputStream into an S3 multipart upload of fixed-size parts. The
 * constructor initiates the upload and submits the object itself as a Callable, so call runs on
 * another thread and uploads the parts the writer hands over through a bounded queue, each part
 * carried by its own pipe. close queues the last part and an end marker, waits for the part tags,
 * and completes the upload, or aborts it if anything failed. Apart from the queue, the upload
 * thread reads only fields set before submission.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.selrobex.common.util.concurrent.SharedExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3MultipartUploader extends OutputStream implements Callable<List<PartETag>> {


    private static final Logger LOGGER = LoggerFactory.getLogger(S3ByteSink.class);

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per part.
     */
    public static int DEFAULT_PART_SIZE = 5 * (1024 * 1024);

    private final int mMaxUploadsAtOnce;

    private final AmazonS3 mS3Client;

    private final String mBucketName;

    private final String mKeyName;

    private final ObjectMetadata mObjectMetadata;

    private final int mPartSize;

    /**
     * Capacity mMaxUploadsAtOnce limits how many finished parts can wait, so put blocks the writer
     * while the uploader is behind.
     */
    private final BlockingQueue<PartStreamPair> mQueue;

    private final Future<List<PartETag>> mFuture;

    private int mCurrentByteCount = 0;

    /**
     * Part number the next part will get; it starts at 1, as S3 part numbers do.
     */
    private int mPartCount;

    private PipedOutputStream mOutputStream;

    private PipedInputStream mInputStream;

    private InitiateMultipartUploadRequest mInitRequest;

    private InitiateMultipartUploadResult mInitResponse;

    private boolean mOpen = true;

    private ExecutorService executor = Executors.newFixedThreadPool(1);

    public S3MultipartUploader(AmazonS3 theS3Client, String theBucketName, String theKeyName, ObjectMetadata theObjectMetadata) throws IOException {
        this(theS3Client, theBucketName, theKeyName, theObjectMetadata, DEFAULT_PART_SIZE, 1);
    }

    public S3MultipartUploader(AmazonS3 theS3Client, String theBucketName, String theKeyName, ObjectMetadata theObjectMetadata, int thePartSize, int theAtOnce) throws IOException {
        mObjectMetadata = theObjectMetadata.clone();
        mS3Client = theS3Client;
        mBucketName = theBucketName;
        mKeyName = theKeyName;
        mPartSize = thePartSize;
        mMaxUploadsAtOnce = theAtOnce;
        mInitRequest = new InitiateMultipartUploadRequest(mBucketName, mKeyName, mObjectMetadata);
        mInitResponse = mS3Client.initiateMultipartUpload(mInitRequest);

        mQueue = new LinkedBlockingQueue<>(mMaxUploadsAtOnce);

        // The pipe buffer is one part long, so a whole part fits without blocking the writer
        // before the uploader reads it.
        mInputStream = new PipedInputStream(mPartSize);
        mOutputStream = new PipedOutputStream(mInputStream);
        mCurrentByteCount = 0;
        mPartCount = 1;
        // Submitted last, once every field that call and doUpload read has been set.
        mFuture = SharedExecutor.get().submit(this);
    }

    @Override
    public List<PartETag> call() throws Exception {


        List<PartETag> aPartETags = new ArrayList<>();
        boolean aEof = false;
        Exception aFailure = null;
        // Runs until the EOF marker has been taken. Any part taken before the marker is uploaded,
        // in queue order, until one upload fails; later parts are then taken but not sent.
        while (!aEof || !mQueue.isEmpty()) {
            PartStreamPair aPair = mQueue.take();
            aEof = aPair.isEOF();
            // Taking parts after a failure keeps the queue draining, so the writer's put does not
            // block behind a stopped uploader; the failure reaches close through mFuture.get.
            if (!aEof && aFailure == null) {
                try {
                    aPartETags.add(aPair.doUpload());
                }
                catch (Exception aEx) {
                    aFailure = aEx;
                }
            }
        }

        if (aFailure != null) {
            throw aFailure;
        }
        return aPartETags;
    }

    private void addNewUpload() throws IOException {
        try {
            // Closing the write end first lets the upload see end of stream after the part's bytes
            // instead of waiting for more.
            mOutputStream.close();
            PartStreamPair aPair = new PartStreamPair(mInputStream, mCurrentByteCount, mPartCount);
            mPartCount++;
            // A fresh pipe is made only after the old one is queued, so each part keeps its own
            // stream.
            mQueue.put(aPair);
            mInputStream = new PipedInputStream(mPartSize);
            mOutputStream = new PipedOutputStream(mInputStream);
            mCurrentByteCount = 0;
        }
        catch (InterruptedException aEx) {
            throw new IOException("A thread interrupt occurred while adding upload data", aEx);
        }
    }

    public void write(int b) throws IOException {
        mOutputStream.write(b);
        mCurrentByteCount++;
        if (mCurrentByteCount == mPartSize) {
            addNewUpload();
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // Example with mPartSize 10 and 7 bytes written: len 8 finds space 3, so 3 bytes end
            // this part, it is handed off, and 5 bytes start the next. A write that exactly fills
            // the part leaves the hand-off to the next write or to close.
            int remainingSpace = mPartSize - mCurrentByteCount;

            if (remainingSpace < len) {
                if (remainingSpace > 0) {
                    mOutputStream.write(b, off, remainingSpace);
                    mCurrentByteCount += remainingSpace;
                    len -= remainingSpace;
                    off += remainingSpace;
                }
                addNewUpload();
            } else {
                mOutputStream.write(b, off, len);
                mCurrentByteCount += len;
                len = 0;
            }
        }
    }

    public void close() throws IOException {
        // A repeated close returns at once; the flag is cleared only after the last part is
        // queued.
        if (!mOpen) {
            return;
        }
        LOGGER.debug("Closing the multipart upload stream for {}", mKeyName);

        // The bytes still in the current pipe, possibly fewer than mPartSize, become the last
        // part; the end marker then stops call.
        try {
            addNewUpload();
            mOpen = false;
            mQueue.put(new PartStreamPair());

            List<PartETag> aPartETags;
            // Tags come back in part order, since one thread uploads parts in queue order.
            aPartETags = mFuture.get();
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(mBucketName, mKeyName, mInitResponse.getUploadId(), aPartETags);

            mS3Client.completeMultipartUpload(compRequest);
        }
        catch (Exception aEx) {
            mS3Client.abortMultipartUpload(new AbortMultipartUploadRequest(mBucketName, mKeyName, mInitResponse.getUploadId()));
            throw new IOException("The S3 upload failed", aEx);
        }

    }

    /**
     * A queued item: a part's pipe read end, byte count and number, or, from the no-arg
     * constructor, the end marker without a stream.
     */
    class PartStreamPair {

        private final PipedInputStream mPartInputStream;

        private final int mSize;

        private final int mPartNumber;

        private final boolean mEOF;

        PartStreamPair(PipedInputStream theInputStream, int theSize, int thePartNumber) {
            mPartInputStream = theInputStream;
            mSize = theSize;
            mPartNumber = thePartNumber;
            mEOF = false;
        }

        PartStreamPair() {
            mEOF = true;
            mSize = 0;
            mPartNumber = 0;
            mPartInputStream = null;
        }


        PartETag doUpload() throws IOException {
            LOGGER.debug("Starting a new segment {} for {} {}", mPartNumber, mBucketName, mKeyName);

            try {
                // uploadPart reads mSize bytes from the closed pipe; errors are logged and
                // wrapped, and call keeps the first one as its failure.
                UploadPartRequest uploadRequest = new UploadPartRequest()
                        .withBucketName(mBucketName)
                        .withKey(mKeyName)
                        .withUploadId(mInitResponse.getUploadId())
                        .withPartNumber(mPartNumber)
                        .withInputStream(mPartInputStream)
                        .withPartSize(mSize);

                UploadPartResult res = mS3Client.uploadPart(uploadRequest);
                return res.getPartETag();
            }
            catch (Exception aEx) {
                LOGGER.error("S3 upload failed: {}", aEx.getMessage());
                throw new IOException("S3 upload failed", aEx);
            }
        }

        public boolean isEOF() {
            return mEOF;
        }
    }

}
