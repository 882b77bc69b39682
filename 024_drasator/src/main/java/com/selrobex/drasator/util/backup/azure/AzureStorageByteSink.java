package com.selrobex.drasator.util.backup.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.google.common.io.ByteSink;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ByteSink for put operations to Azure
 */
public class AzureStorageByteSink extends ByteSink {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageByteSink.class);

    /**
     * Azure Client
     */
    private final BlobServiceClient mClient;

    /**
     * Azure container name
     */
    private final String mContainerName;

    /**
     * Azure blob name within the container
     */
    private final String mBlobName;

    /**
     * Constructor
     *
     * @param theBlobServiceClient   Azure Client
     * @param theContainerName       Azure container name
     * @param theBlobName            Azure blob name within the container
     */
    AzureStorageByteSink(final BlobServiceClient theBlobServiceClient, final String theContainerName, final String theBlobName) {
        // The client is held by reference, not copied, and is shared with the sink that created
        // it.
        mClient = theBlobServiceClient;
        mContainerName = theContainerName;
        mBlobName = theBlobName;
    }

    @Override
    public OutputStream openStream() throws IOException {

        BlobContainerClient aBlobContainerClient = mClient.getBlobContainerClient(mContainerName);
        BlobClient aBlobClient = aBlobContainerClient.getBlobClient(mBlobName);

        // getBlobUrl builds the URL for logging only.
        LOGGER.debug("Opening an output stream for blob: {}", aBlobClient.getBlobUrl());

        // Writes go to a block blob. Closing the returned stream completes the upload, so nothing
        // is stored until then. Each call opens a fresh stream to the same blob.
        return aBlobClient.getBlockBlobClient().getBlobOutputStream();
    }
}
