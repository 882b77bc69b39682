/*
 * Writes backup pieces as objects in the bucket named by an S3BackupInfo, through that info's
 * client and under an optional path prefix, and returns an S3Backup built from the same info.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.annotations.Beta;
import com.google.common.io.ByteSink;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An S3 implementation for {@link Backup.BackupSink}
 */
public class S3BackupSink implements Backup.BackupSink {

    private static final Logger LOGGER = LoggerFactory.getLogger(S3BackupSink.class);

    private final AmazonS3 mS3Client;

    private final String mBucketName;

    private final String mObjectKey;

    private final ObjectMetadata mObjectMetadata;

    private final S3BackupInfo mS3Info;

    public S3BackupSink(S3BackupInfo theS3Info, String thePath, ObjectMetadata theObjectMetadata) {
        mS3Info = theS3Info;
        mObjectKey = thePath;
        mBucketName = theS3Info.getBucket();
        mObjectMetadata = theObjectMetadata;

        mS3Client = theS3Info.getClient();
    }

    @Override
    @Beta
    public ByteSink get(final String theKey) throws IOException {
        String aKey = theKey;
        // A non-null path acts as a folder prefix: path db1 and key meta give object key db1/meta;
        // a null path leaves the key unchanged.
        if (mObjectKey != null) {
            aKey = mObjectKey + "/" + theKey;
        }
        LOGGER.debug("S3 backup key {}", aKey);
        return new S3ByteSink(mS3Client, mBucketName, aKey, mObjectMetadata);
    }

    @Override
    public Backup createBackup() throws IOException {
        LOGGER.debug("Create S3 backup");
        // Only the S3BackupInfo is passed on; the path given to the constructor does not reach the
        // returned backup.
        return new S3Backup(mS3Info);
    }
}
