package com.selrobex.drasator.util.backup.gcp;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.util.backup.Backup;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A backup stored as blobs under one bucket and path prefix.
 */
public class GoogleCloudBackup implements Backup {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudBackup.class);

	public static String SCHEME = "gs";

	private final Storage mStorage;

	private final GoogleCloudBackupInfo mInfo;

	public GoogleCloudBackup(GoogleCloudBackupInfo theInfo) {
		mInfo = theInfo;
		// Builds a new client now, so a missing or unreadable credentials file fails at
		// construction.
		mStorage = theInfo.getStorage();
	}

	@Override
	public String toString() {
		return String.format("Backup(%s/%s)", mInfo.getBucket(), mInfo.getPath());
	}

	@Override
	public ByteSource get(String theKey) {
		LOGGER.debug("Getting a GCP ByteSource with key {}", theKey);
		return new GoogleCloudByteSource(mStorage, mInfo.getBucket(), mInfo.getPath() + theKey);
	}

	@Override
	public List<String> keys() {
		// The prefix listing includes nested blobs; stripping only the prefix keeps their
		// subfolders in the key.
		return Streams.stream(mStorage.list(mInfo.getBucket(), Storage.BlobListOption.prefix(mInfo.getPath())).iterateAll())
			.map(BlobInfo::getName)
			//remove the path (if any) from the blob name, so that keys yielded by this method may be used with the `get()` method
			.map(theName -> theName.startsWith(mInfo.getPath()) ? theName.substring(mInfo.getPath().length()) : theName)
			.collect(Collectors.toList());
	}

	/**
   * Remove any external resources used by this backup.
   */
  @Override
  public void dispose() throws IOException {

  }

}
