/*
 * Guava ByteSink that targets one object key in one bucket with fixed metadata. Each openStream
 * call starts a separate S3MultipartUploader over the shared client.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.io.ByteSink;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ByteSink implementation which writes to S3.
 *
 */
public class S3ByteSink extends ByteSink {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3ByteSink.class);

    private final AmazonS3 mS3Client;
    private final String mBucketName;
    private final String mKeyName;
    private final ObjectMetadata mObjectMetadata;

    /**
     * Package-private; the client passed in is shared and is not closed here.
     */
    S3ByteSink(AmazonS3 theS3Client,
               String theBucketName, String theKeyName, ObjectMetadata theObjectMetadata) {
        mBucketName = theBucketName;
        mKeyName = theKeyName;
        mS3Client = theS3Client;
        mObjectMetadata = theObjectMetadata;
    }

    @Override
    public OutputStream openStream() throws IOException {
        LOGGER.debug("Starting new multipart uploader");
        return new S3MultipartUploader(mS3Client, mBucketName, mKeyName, mObjectMetadata);
    }
}
