/*
 * Reads one named blob: each call to openStream fetches the blob's metadata and then opens a fresh
 * read channel on it, wrapped as an InputStream.
 */
package com.selrobex.drasator.util.backup.gcp;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleCloudByteSource extends ByteSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudByteSource.class);

	private final Storage mStorage;
	
	private final String mBucketName;
	
	private final String mBlobName;
	
	GoogleCloudByteSource(Storage theStorage, String theBucketName, String theBlobName) {
		mStorage = theStorage;
		mBucketName = theBucketName;
		mBlobName = theBlobName;
	}

	@Override
	public InputStream openStream() throws IOException {
		LOGGER.info("opening the input stream for bucket: {} blob: {}", mBucketName, mBlobName);
		// Storage.get returns null for a missing blob; that case is turned into an IOException so
		// callers see the usual ByteSource I/O failure.
		Blob aBlob = mStorage.get(mBucketName, mBlobName);
		if (aBlob == null){
			throw new IOException(String.format("The GCP blob %s was not found in the bucket %s", mBlobName, mBucketName));
		}
		return Channels.newInputStream(aBlob.reader());
	}
	
}
