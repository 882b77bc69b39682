package com.selrobex.drasator.util.backup.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupRepository;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azure Repository containing backups for different databases.
 *
 */
public class AzureStorageBackupRepository implements BackupRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageBackupRepository.class);

    private final AzureStorageBackupInfo mInfo;

    public AzureStorageBackupRepository(final AzureStorageBackupInfo theInfo) {
        mInfo = theInfo;
    }

    @Override
    public Collection<String> databases() {
        final Set<String> aDbNameSet = new HashSet<>();

        BlobContainerClient container = mInfo.getClient().getBlobContainerClient(mInfo.getContainer());

        final String aBase = CharMatcher.is('/').trimFrom(Strings.nullToEmpty(mInfo.getPath()));
        final String aPrefix = aBase.isEmpty() ? "" : aBase + "/";

        // get list of blob objects in the container
        PagedIterable<BlobItem> aBlobItemList = container.listBlobs();

        for (final BlobItem aBlobItem : aBlobItemList) {
            String aKey = aBlobItem.getName();
            // A leading slash is dropped so the name compares with the base-path prefix.
            if (aKey.startsWith("/")) {
                aKey = aKey.substring(1);
            }
            // The database name is the first segment below the base path. With base path "b",
            // "b/db1/data" gives "db1"; blobs outside the base path and files directly in it
            // are skipped.
            if (!aKey.startsWith(aPrefix)) {
                continue;
            }
            final String aRest = aKey.substring(aPrefix.length());
            final int aSlash = aRest.indexOf('/');
            if (aSlash <= 0) {
                continue;
            }
            aDbNameSet.add(aRest.substring(0, aSlash));
        }
        LOGGER.debug("Found databases on Azure storage: {}", aDbNameSet);
        return aDbNameSet;
    }

    @Override
    public Backup getDbBackup(final String theDbName) {
        // The path is set on a copy so this repository keeps its base path. An empty base path
        // gives "/db1".
        final AzureStorageBackupInfo aNewInfo = new AzureStorageBackupInfo(mInfo);
        aNewInfo.setPath(mInfo.getPath() + "/" + theDbName);
        return new AzureStorageBackup(aNewInfo);
    }
}
