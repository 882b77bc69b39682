/*
 * Reads one backup stored under a bucket and key prefix taken from an S3BackupInfo. A single S3
 * client, built in the constructor, serves both get and keys. keys pages through the listing under
 * the prefix and strips prefix/ from each key, so a name it returns can be passed straight back to
 * get.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A backup implementation that backs up to S3.
 */
public class S3Backup implements Backup {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3Backup.class);

    public static String SCHEME = "s3";

    private final AmazonS3 mS3Client;
    private final S3BackupInfo mS3Info;

    public S3Backup(S3BackupInfo aS3Info) {
        LOGGER.debug("Creating an S3 Backup object");
        mS3Info = aS3Info;
        mS3Client = aS3Info.getClient();
    }

    public String toString() {
        return String.format("Backup(%s/%s)", mS3Info.getBucket(), mS3Info.getPath());
    }

    public ByteSource get(String theKey) {
        LOGGER.debug("Getting an S3 ByteSource with key {}", theKey);
        // No request is sent here; S3ByteSource contacts S3 only when a stream is opened or its
        // size is asked for. With path dbs/a and key f1, the object key is dbs/a/f1.
        return new S3ByteSource(mS3Client,
                                mS3Info.getBucket(),
                                mS3Info.getPath() + "/" + theKey);
    }

    public List<String> keys() {
        List<String> aKeyList = new ArrayList<>();
        ObjectListing aObjectList = null;
        do {
            // The first pass lists by prefix, and each later pass asks for the page after the
            // previous listing, until a page is not truncated.
            aObjectList = aObjectList == null
                          ? mS3Client.listObjects(mS3Info.getBucket(), mS3Info.getPath())
                          : mS3Client.listNextBatchOfObjects(aObjectList);
            List<S3ObjectSummary> aSum = aObjectList.getObjectSummaries();
            String aPrefix = mS3Info.getPath() + "/";
            // A key under path/ loses that prefix; for example, path dbs/a and key dbs/a/f1 give
            // f1. Any other key the prefix match returns is kept whole.
            aSum.forEach(o -> aKeyList.add(o.getKey().startsWith(aPrefix)
                                           ? o.getKey().substring(aPrefix.length())
                                           : o.getKey()));
        } while (aObjectList.isTruncated());

        return aKeyList;
    }

    public void dispose() throws IOException {
    }
}
