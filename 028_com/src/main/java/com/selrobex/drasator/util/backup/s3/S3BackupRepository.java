/*
 * Lists the databases kept under one S3 prefix and opens a backup for each. databases pages
 * through every object below the configured prefix and keeps only the first path segment after it,
 * deduplicated in a set. getDbBackup copies the info with a name appended to the path, so names
 * from databases feed straight into it.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupRepository;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3BackupRepository implements BackupRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3BackupRepository.class);

    private final S3BackupInfo mS3Info;

    public S3BackupRepository(S3BackupInfo theS3Info) {
        mS3Info = theS3Info;
    }

    public Collection<String> databases() {
        Set<String> aDbNameSet = new HashSet<>();
        AmazonS3 aClient = mS3Info.getClient();
        boolean aTruncated = true;

        ListObjectsRequest aReq = new ListObjectsRequest(mS3Info.getBucket(),
                                                         mS3Info.getPath(),
                                                         null,
                                                         null,
                                                         null);
        ObjectListing aObjectList = aClient.listObjects(aReq);
        LOGGER.debug("getting databases {}", mS3Info.getPath());

        // aTruncated is read from the page in hand before the next page is requested, so each
        // fetched page is processed. The loop ends after a page reports that it is not truncated.
        while (aTruncated) {
            aTruncated = aObjectList.isTruncated();
            List<S3ObjectSummary> aX = aObjectList.getObjectSummaries();

            for (S3ObjectSummary x : aX) {
                String aKey = x.getKey();
                // With prefix dbs and key dbs/a/x/f1, stripping leaves /a/x/f1, the leading slash
                // is dropped, and split keeps a. Many keys map to the same name, which the set
                // collapses.
                aKey = aKey.startsWith(mS3Info.getPath()) ? aKey.substring(mS3Info.getPath().length()) : aKey;

                if (aKey.startsWith("/")) {
                    aKey = aKey.substring(1);
                }

                String[] aSa = aKey.split("/");
                aKey = aSa[0];
                aDbNameSet.add(aKey);
            }

            aObjectList = aClient.listNextBatchOfObjects(aObjectList);
        }

        LOGGER.debug("added {}", aDbNameSet.toString());
        return aDbNameSet;
    }

    public Backup getDbBackup(String theDbName) {
        // Works on a copy so this repository's info stays unchanged; prefix dbs and name a give
        // the path dbs/a.
        S3BackupInfo aNewS3Info = new S3BackupInfo(mS3Info);
        aNewS3Info.setPath(aNewS3Info.getPath() + "/" + theDbName);
        return new S3Backup(aNewS3Info);
    }
}
