/*
 * Stores backup entries as S3 objects under a fixed key prefix in the bucket named by an
 * S3BackupInfo. Each entry gets its own ByteSink, and the matching S3Backup is created from the
 * same info. The constructor builds one client, and every sink it returns shares it.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.annotations.Beta;
import com.google.common.io.ByteSink;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3BackupSink implements Backup.BackupSink {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3BackupSink.class);
	private final AmazonS3 mS3Client;
	private final String mBucketName;
	private final String mObjectKey;
	private final ObjectMetadata mObjectMetadata;
	private final S3BackupInfo mS3Info;

	public S3BackupSink(final S3BackupInfo theS3Info, String thePath, final ObjectMetadata theObjectMetadata) {
		mS3Info = theS3Info;
		mObjectKey = thePath;
		mBucketName = theS3Info.getBucket();
		mObjectMetadata = theObjectMetadata;
		mS3Client = theS3Info.getClient();
	}
	
	@Override
	@Beta
	public ByteSink get(String theKey) throws IOException {
		String aKey = theKey;
		// A null prefix uses the entry key as the object key; otherwise prefix "p" and entry "e"
		// give "p/e".
		if (mObjectKey != null) {
			aKey = mObjectKey + '/' + theKey; 
		}
		LOGGER.debug("S3 backup key {}", aKey);
		return new S3ByteSink(mS3Client, mBucketName, aKey, mObjectMetadata);
	}

	@Override
	public Backup createBackup() throws IOException {
		LOGGER.debug("Create S3 backup");
		return new S3Backup(mS3Info);
	}

	@Override
	public File getTarget() {
		// This sink has no file target, so every call throws.
		throw new UnsupportedOperationException();
	}
}
