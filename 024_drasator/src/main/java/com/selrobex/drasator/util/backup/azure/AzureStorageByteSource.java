/*
 * Reads one blob as a Guava ByteSource, with nothing fetched until asked. Each call builds fresh
 * container and blob clients from the shared service client and the stored names, so no connection
 * state is kept between reads. openStream sets the blob's content type before opening the read
 * stream, and sizeIfKnown asks the service for the blob's properties.
 */
package com.selrobex.drasator.util.backup.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureStorageByteSource extends ByteSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageByteSource.class);

    private final BlobServiceClient mClient;
    private final String mContainerName;
    private final String mBlobName;

    /**
     * Package-private; AzureStorageBackup.get builds the blob name as backup path plus "/" plus
     * key.
     */
    AzureStorageByteSource(final BlobServiceClient theBlobServiceClient, final String theContainerName, final String theBlobName) {
        mClient = theBlobServiceClient;
        mContainerName = theContainerName;
        mBlobName = theBlobName;
    }

    @Override
    public InputStream openStream() throws IOException {

        BlobContainerClient aContainerClient = mClient.getBlobContainerClient(mContainerName);
        BlobClient aBlobClient = aContainerClient.getBlobClient(mBlobName);

        // Mark the blob content as binary data
        aBlobClient.setHttpHeaders(new BlobHttpHeaders().setContentType("application/octet-stream"));

        LOGGER.debug("Opening input stream for blob: {}", aBlobClient.getBlobUrl());
        // The header update and this read are separate service calls on the same blob.
        return aBlobClient.openInputStream();
    }

    @Override
    public Optional<Long> sizeIfKnown() {
        // Asks the service on every call and wraps the result with Optional.of, so the size is
        // never reported as absent.
        return Optional.of(mClient.getBlobContainerClient(mContainerName)
                           .getBlobClient(mBlobName)
                           .getProperties()
                           .getBlobSize());
    }
}
