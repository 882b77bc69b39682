/*
 * Writes backup entries as blobs in the configured bucket. Each key is placed under an optional
 * path prefix, and the Storage client built at construction is shared by all the sinks this object
 * returns. createBackup returns a GoogleCloudBackup over the info's own bucket and path, not over
 * mPath.
 */
package com.selrobex.drasator.util.backup.gcp;

import com.selrobex.drasator.util.backup.Backup;
import com.google.cloud.storage.Storage;
import com.google.common.io.ByteSink;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleCloudBackupSink implements Backup.BackupSink {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudBackupSink.class);

	private final Storage mStorage;

	private final String mBucketName;

	private final String mPath;

	private final GoogleCloudBackupInfo mBackupInfo;

	public GoogleCloudBackupSink(GoogleCloudBackupInfo theInfo, String thePath) {
		mBackupInfo = theInfo;
		mBucketName = theInfo.getBucket();
		mPath = thePath;
		mStorage = theInfo.getStorage();
	}

	@Override
	public ByteSink get(String theKey) throws IOException {
		String aKey = theKey;
		if (mPath != null) {
			// A slash is inserted only when missing: mPath "runs" or "runs/" with key "data.bin"
			// both give "runs/data.bin", and a null mPath leaves the key unchanged.
			aKey = mPath + (mPath.endsWith("/") ? "" : "/") + theKey;
		}
		LOGGER.debug("GCP backup key {}", aKey);
		return new GoogleCloudByteSink(mStorage, mBucketName, aKey);
	}

	@Override
	public Backup createBackup() throws IOException {
		return new GoogleCloudBackup(mBackupInfo);
	}

	@Override
	public File getTarget() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTargetLocation() {
		return mBackupInfo.getUri();
	}
}
