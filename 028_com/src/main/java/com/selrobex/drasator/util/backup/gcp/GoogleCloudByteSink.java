/*
 * Writes one named blob: each call to openStream starts a new upload through a Storage write
 * channel wrapped as an OutputStream, and the upload is finished when that stream is closed.
 */
package com.selrobex.drasator.util.backup.gcp;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.common.io.ByteSink;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;

public class GoogleCloudByteSink extends ByteSink {

	private final Storage mStorage;
	
	private final String mBucketName;
	
	private final String mBlobName;
	
	GoogleCloudByteSink(Storage theStorage, String theBucketName, String theBlobName) {
		mStorage = theStorage;
		mBucketName = theBucketName;
		mBlobName = theBlobName;
	}

	@Override
	public OutputStream openStream() throws IOException {
		BlobId aBlobId = BlobId.of(mBucketName, mBlobName);
		// The BlobInfo carries only the bucket and the blob name, with no content type or other
		// metadata.
		BlobInfo aBlobInfo = BlobInfo.newBuilder(aBlobId).build();
		return Channels.newOutputStream(mStorage.writer(aBlobInfo));
	}
	
}
