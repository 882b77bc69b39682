package com.selrobex.drasator.util.backup.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupRepository;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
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

        // get list of blob objects in the container
        PagedIterable<BlobItem> aBlobItemList = container.listBlobs();

        for (final BlobItem aBlobItem : aBlobItemList) {
            String aKey = aBlobItem.getName();
            // Without this, a leading slash would make the first split segment empty.
            if (aKey.startsWith("/")) {
                aKey = aKey.substring(1);
            }
            // The database name is the second-to-last segment when there are more than two
            // segments, otherwise the first. "b/db1/data" and "db1/data" both give "db1", and
            // "data" gives "data". The whole container is scanned, whatever the path.
            List<String> aPath = Arrays.asList(aKey.split("/"));
            int dbNameIndex = 0;
            if (aPath.size() > 2) {
                dbNameIndex = aPath.size() - 2;
            }
            aDbNameSet.add(aPath.get(dbNameIndex));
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
