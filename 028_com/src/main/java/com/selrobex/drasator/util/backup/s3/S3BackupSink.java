package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.annotations.Beta;
import com.google.common.io.ByteSink;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A representation of a {@link Backup} Sink that outputs data to an S3 bucket and an object key prefix.
 *
 */
public class S3BackupSink implements Backup.BackupSink {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3BackupSink.class);

    private final AmazonS3 mS3Client;
    private final String mBucketName;
    private final String mObjectKey;
    private final ObjectMetadata mObjectMetadata;
    private final S3BackupInfo mS3Info;

    /**
     * Create a backup sink.  The bucket must exist
     * @param theS3Info The s3 client info
     * @param thePath The object key
     * @param theObjectMetadata Additional metadata associated with objects
     */
    public S3BackupSink(S3BackupInfo theS3Info, String thePath, ObjectMetadata theObjectMetadata) {
        // One client is built per sink and shared by every byte sink handed out by get().
        mS3Info = theS3Info;
        mObjectKey = thePath;
        mBucketName = theS3Info.getBucket();
        mObjectMetadata = theObjectMetadata;
        mS3Client = theS3Info.getClient();
    }

    @Override
    @Beta
    public ByteSink get(String theKey) throws IOException {
        String aKey = theKey;
        // With a null path the key is used as given; otherwise it becomes "path/key".
        if (mObjectKey != null) {
            aKey = mObjectKey + "/" + theKey;
        }

        LOGGER.debug("S3 backup key {}", aKey);
        return new S3ByteSink(mS3Client, mBucketName, aKey, mObjectMetadata);
    }

    @Override
    public Backup createBackup() throws IOException {
        // The returned Backup reads from the info's bucket and path, not from the object key given
        // to this sink.
        LOGGER.debug("Create S3 backup");
        return new S3Backup(mS3Info);
    }

    @Override
    public File getTarget() {
        // There is no local file for S3; callers use getTargetLocation for the destination.
        throw new UnsupportedOperationException();
    }

    /**
     * Get the URL this backup is storing to
     * @return The URL to s3
     */
    @Override
    public String getTargetLocation() {
        return mS3Info.getURL();
    }
}
