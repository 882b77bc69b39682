package com.selrobex.drasator.util.backup.azure;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.google.common.annotations.VisibleForTesting;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Azure Backup Info
 *
 */
public class AzureStorageBackupInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageBackupInfo.class);

    private final URI mURI;
    private String mContainer;
    private String mPath;

    /**
     * Copy Constructor
     *
     * @param aSrc  backup info to copy
     */
    public AzureStorageBackupInfo(final AzureStorageBackupInfo aSrc) {
        // All fields are copied so that setPath on the copy leaves the source unchanged. URI is
        // immutable, so sharing it is fine.
        mURI = aSrc.mURI;
        mContainer = aSrc.mContainer;
        mPath = aSrc.mPath;
    }

    /**
     * Constructor
     *
     * @param theURI    URI source of backup data
     */
    public AzureStorageBackupInfo(final URI theURI) {
        mURI = theURI;
        String aPath = theURI.getPath();
        // The first path segment is the container. A URI with an empty path gives an empty container.
        if (aPath.startsWith("/")) {
            aPath = aPath.substring(1);
        }

        // The path is split at the first slash. "/cont/backups/db1" gives container "cont" and
        // path "backups/db1". With no slash the path is "".
        final int aSlashNdx = aPath.indexOf('/');
        if (aSlashNdx == -1) {
            mContainer = aPath;
            mPath = "";
        }
        else {
            mContainer = aPath.substring(0, aSlashNdx);
            mPath = aPath.substring(aSlashNdx + 1);
        }
        LOGGER.debug("Created Azure backup object for Azure container {} and path {}", mContainer, mPath);
    }

    /**
     * @return
     *      an Azure Client
     */
    public BlobServiceClient getClient() {

        // A new client is built on every call, with the full URI as the endpoint. Callers that
        // need one client should keep the result.
        return new BlobServiceClientBuilder()
                .endpoint(mURI.toString())
                .buildClient();
    }

    /**
     * @return
     *      the Azure container name for this backup
     */
    public String getContainer() {
        return mContainer;
    }

    /**
     * @return
     *      the path within an Azure container for this backup
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Set backup path
     *
     * @param thePath  path within the container
     */
    @VisibleForTesting
    public void setPath(final String thePath) {
        // Mutable only through this setter. The repository sets the path on a copy, never on its
        // own instance.
        mPath = thePath;
    }

    /**
     * @return
     *      the base URI containing this backup
     */
    public String getURI() {
        return mURI.toString();
    }
}
