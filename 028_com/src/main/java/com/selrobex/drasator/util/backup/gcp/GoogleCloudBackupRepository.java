/*
 * Treats a Cloud Storage prefix as a repository of database backups. databases() lists every blob
 * under the configured prefix and reports the part of each name after its last slash. getDbBackup
 * copies the info, extends its prefix with the database name, and wraps the result in a
 * GoogleCloudBackup.
 */
package com.selrobex.drasator.util.backup.gcp;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupRepository;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleCloudBackupRepository implements BackupRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudBackupRepository.class);

	private final GoogleCloudBackupInfo mInfo;

	public GoogleCloudBackupRepository(GoogleCloudBackupInfo theInfo) {
		mInfo = theInfo;
	}

	@Override
	public Collection<String> databases() {
		return Streams.stream(
			mInfo.getStorage().list(mInfo.getBucket(), Storage.BlobListOption.prefix(mInfo.getPath())).iterateAll()
		).map(BlobInfo::getName)
		  //remove the path (if any) from the blob name, to yield the KB name (which was provided when the `getDbBackup(String dbname)` method was called)
			.map(theName -> theName.contains("/") ? theName.substring(theName.lastIndexOf("/") + 1) : theName)
			.collect(ImmutableCollectors.toList());
	}

	@Override
	public Backup getDbBackup(String theDbName) throws IOException {
		// Copying keeps mInfo's prefix unchanged for later calls.
		GoogleCloudBackupInfo aNewInfo = new GoogleCloudBackupInfo(mInfo);
		// No separator is added: prefix "backups/" and name "db1" give the path "backups/db1".
		aNewInfo.setPath(aNewInfo.getPath() + theDbName);
		return new GoogleCloudBackup(aNewInfo);
	}

}
