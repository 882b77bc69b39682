package com.selrobex.drasator.util.backup.azure;

import com.azure.storage.blob.BlobServiceClient;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.io.ByteSink;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Azure backup sink.  Used by back up process to write data to an Azure account.
 *
 *
 */
public class AzureStorageBackupSink implements Backup.BackupSink {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageBackupSink.class);

    /**
     * Azure client.  Used to make API calls.
     */
    private final BlobServiceClient mBlobServiceClient;

    /**
     * Azure Container for this backup
     */
    private final String mContainerName;

    /**
     * Path of the backup within the container
     */
    private final String mPath;

    /**
     * Azure backup information
     */
    private final AzureStorageBackupInfo mBackupInfo;


    /**
     * Constructor
     *
     * @param theInfo  Storage information
     * @param thePath  Path to store the backup
     */
    public AzureStorageBackupSink(final AzureStorageBackupInfo theInfo, final String thePath) {
        // One client per sink, shared by every byte sink that get() returns.
        mBlobServiceClient = theInfo.getClient();
        mBackupInfo = theInfo;
        mContainerName = theInfo.getContainer();
        mPath = thePath;
    }

    @Override
    public ByteSink get(final String theKey) throws IOException {
        String aKey = theKey;
        // The key is prefixed with the path, adding a slash only when one is missing. "bk" and
        // "bk/" with "data" both give "bk/data". A null or empty path leaves the key as is.
        if (mPath != null && !mPath.equals("")) {
            aKey = mPath + (mPath.endsWith("/") ? "" : "/") + theKey;
        }
        LOGGER.debug("Created a byte sink for Azure container {} with key {}", mContainerName, aKey);
        return  new AzureStorageByteSink(mBlobServiceClient, mContainerName, aKey);
    }

    @Override
    public Backup createBackup() throws IOException {
        // The backup uses the info's own path, not the path this sink writes under.
        return new AzureStorageBackup(mBackupInfo);
    }

    @Override
    public File getTarget() {
        // A remote target has no local file. Use getTargetLocation instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTargetLocation() {
        // The full URI string, including container and path.
        return mBackupInfo.getURI();
    }
}
