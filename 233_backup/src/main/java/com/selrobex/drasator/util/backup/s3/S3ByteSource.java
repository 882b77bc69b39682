/*
 * Exposes one S3 object, named by bucket and key, as a Guava ByteSource whose streams come
 * straight from the S3 client.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ByteSource extends ByteSource {


    private static final Logger LOGGER = LoggerFactory.getLogger(S3ByteSource.class);

    private final AmazonS3 mS3Client;

    private final String mBucketName;

    private final String mKeyName;

    S3ByteSource(AmazonS3 theS3Client, String theBucketName, String theKeyName) {
        LOGGER.debug("Creating the byte source bucket: {} key: {}", theBucketName, theKeyName);
        mBucketName = theBucketName;
        mKeyName = theKeyName;
        mS3Client = theS3Client;
    }

    @Override
    public InputStream openStream() throws IOException {
        LOGGER.debug("opening the input stream for bucket: {} key: {}", mBucketName, mKeyName);
        // Every call sends a new GET request, and Guava's default read and size methods go through
        // openStream, so each of them downloads the object again; the caller must close the
        // returned stream.
        S3Object aObj = mS3Client.getObject(mBucketName, mKeyName);
        return aObj.getObjectContent();
    }
}
