package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ByteSource implementation which reads from S3.
 *
 */
public class S3ByteSource extends ByteSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3ByteSource.class);

    private final AmazonS3 mS3Client;
    private final String mBucketName;
    private final String mKeyName;

    /**
     * Package-private; these are handed out by S3Backup.get.
     */
    S3ByteSource(AmazonS3 theS3Client, String theBucketName, String theKeyName) {
        LOGGER.debug("Creating the byte source bucket: {} key: {}", theBucketName, theKeyName);
        mBucketName = theBucketName;
        mKeyName = theKeyName;
        mS3Client = theS3Client;
    }

    @Override
    public InputStream openStream() throws IOException {
        LOGGER.debug("opening the input stream for bucket: {} key: {}", mBucketName, mKeyName);
        // Each call creates a new downloader, which fetches the object once to learn its length.
        return new S3MultipartDownloader(mS3Client, mBucketName, mKeyName);
    }

    @Override
    public Optional<Long> sizeIfKnown() {
        // This sends a metadata request on every call just to read the content length, so it
        // reflects the object at call time.
        return Optional.of(mS3Client.getObjectMetadata(mBucketName, mKeyName).getContentLength());
    }
}
