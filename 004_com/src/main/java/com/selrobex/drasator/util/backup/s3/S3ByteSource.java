/*
 * Presents one S3 object as a Guava ByteSource. Each openStream call returns a new
 * S3MultipartDownloader that reads the object in ranged parts, and sizeIfKnown asks S3 for the
 * content length.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.google.common.base.Optional;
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
       	// Each new stream fetches the object's metadata again for its length and, unless the
       	// object is empty, starts the first ranged request at once.
       	return new S3MultipartDownloader(mS3Client, mBucketName, mKeyName);
	}

    /**
     * Makes a metadata request on every call, so the size is always reported, taken from the
     * content length.
     */
    public Optional<Long> sizeIfKnown() {
 		return Optional.of(mS3Client.getObjectMetadata(mBucketName, mKeyName).getContentLength());
    }
}
