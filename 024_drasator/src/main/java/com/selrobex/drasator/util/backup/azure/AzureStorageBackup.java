package com.selrobex.drasator.util.backup.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobItem;
import com.selrobex.common.base.Option;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Azure Backup
 *
 */
public class AzureStorageBackup implements Backup {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageBackup.class);

    /**
     * Backup Scheme
     */
    public static final Option<String> AZURE_STORAGE_BACKUP_SCHEME = Option.create("backup.azure.scheme", "https");

    /**
     * Backup Host pattern
     */
    public static final Option<String> AZURE_STORAGE_BACKUP_HOST = Option.create("backup.azure.host", "blob.core.windows.net");

    /**
     * Azure client
     */
    private final BlobServiceClient mClient;

    /**
     * Backup info
     */
    private final AzureStorageBackupInfo mInfo;

    /**
     * Storage container name
     */
    private final String mContainer;


    /**
     * Constructor
     *
     * @param aInfo  Backup info
     */
    public AzureStorageBackup(final AzureStorageBackupInfo aInfo) {
        // The client is built once here and reused by get(), because getClient() builds a new
        // client on every call. keys() still calls getClient() itself.
        mInfo = aInfo;
        mClient = aInfo.getClient();
        mContainer = aInfo.getContainer();
    }

    @Override
    public String toString() {
        return String.format("Backup(%s/%s)", mInfo.getContainer(), mInfo.getPath());
    }

    @Override
    public ByteSource get(final String theKey) {
        LOGGER.debug("Getting an Azure ByteSource with key {}", theKey);
        // The blob name is the backup path, a slash, then the key. Path "backups/db1" and key
        // "data" give "backups/db1/data". An empty path gives "/data".
        return new AzureStorageByteSource(mClient, mInfo.getContainer(), mInfo.getPath() + "/" + theKey);
    }


    /**
     * Return list of keys in the backup path
     *
     * @return List of keys
     */
    @Override
    public List<String> keys() {
        final List<String> aKeyList = new ArrayList<>();

        // listBlobs covers the whole container, so names outside this backup's path are skipped
        // below.
        BlobContainerClient container = mInfo.getClient().getBlobContainerClient(mInfo.getContainer());
        final String aPrefix = mInfo.getPath().isEmpty() ? "" : mInfo.getPath() + "/";

        // get list of blob objects in the container
        PagedIterable<BlobItem> aBlobItemList = container.listBlobs();

        for (final BlobItem aBlobItem : aBlobItemList) {
            String aKey = aBlobItem.getName();

            // Only names that start with path plus slash belong to this backup; that leading part
            // is removed, so "backups/db1/data" becomes "data".
            if (!aKey.startsWith(aPrefix)) {
                continue;
            }
            aKeyList.add(aKey.substring(aPrefix.length()));
        }
        return aKeyList;
    }

    public String getContainer() {
        return mContainer;
    }

    @Override
    public void dispose() throws IOException {
        // no-op
    }

    /**
     * Determine whether or not a backup scheme is supported
     *
     * @param theURI  URI to check
     * @param theScheme Backup scheme pattern (e.g. s3 for AWS S3)
     * @param theBaseHost Partial host name for Backup service (e.g. amazonaws.com for S3)
     *
     * @return {@code true} is the URI scheme is one we know how to handle,
     *         {@code false}, otherwise
     */
    public static boolean isSupportedScheme(final URI theURI, final String theScheme, final String theBaseHost) {
        // The scheme compare ignores case, and a null scheme yields false. The host test is a
        // substring match, so "acct.blob.core.windows.net" passes for "blob.core.windows.net". A
        // URI without a host makes getHost return null, and contains then throws.
        final String scheme = theURI.getScheme();
        final String host = theURI.getHost();
        return theScheme.equalsIgnoreCase(scheme) && host.contains(theBaseHost);
    }
}
