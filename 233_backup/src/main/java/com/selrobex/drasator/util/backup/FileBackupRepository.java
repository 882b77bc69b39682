/*
 * Serves backups from a local root directory that holds one subdirectory per database, each
 * containing dated backup subdirectories. databases lists the database subdirectories, and
 * getDbBackup picks the newest dated entry of one database and opens it through
 * Backups.fromDirectory.
 */
package com.selrobex.drasator.util.backup;

import com.selrobex.drasator.DrasatorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBackupRepository implements BackupRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileBackupRepository.class);

    private final File mDirectory;

    public FileBackupRepository(File theDirectory) {
        if (!theDirectory.exists()) {
            throw new DrasatorException("The directory does not exist");
        }
        if (!theDirectory.isDirectory()) {
            throw new DrasatorException("The path to the repository is not a directory");
        }
        mDirectory = theDirectory;
    }

    @Override
    public Collection<String> databases() {
        File[] aList = mDirectory.listFiles();
        // listFiles gives null if the root cannot be listed, for example after it was removed;
        // plain files in the root are skipped and never count as databases.
        if (aList == null) {
            throw new DrasatorException("The repository is not properly configured");
        }
        List<String> aDbNames = new ArrayList<>(aList.length);
        for (File aF : aList) {
            if (aF.isDirectory()) {
                aDbNames.add(aF.getName());
            }
        }
        return aDbNames;
    }

    @Override
    public Backup getDbBackup(String theDbName) {
        File aDbDir = new File(mDirectory, theDbName);
        try {
            if (!aDbDir.isDirectory()) {
                throw new DrasatorException("The backup location is not properly formatted.");
            }
            String aLatest = null;
            Date aLatestDate = null;
            // Each name is tried with the day-plus-hour pattern, then with the day-only one; names
            // matching neither are logged and skipped. DateFormat.parse ignores text after the
            // date, so a name with an extra suffix still parses.
            for (String f : aDbDir.list()) {
                SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd.H");
                Date aDate = null;
                try {
                    aDate = aFormat.parse(f);
                } catch (ParseException pEx) {
                    SimpleDateFormat aShortFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        aDate = aShortFormat.parse(f);
                    } catch (ParseException pFinalEx) {
                        LOGGER.warn("There is a malformed backup subdirectory {}", f);
                    }
                }

                if (aDate != null) {
                    // Because of <=, an entry with the same time as the current latest replaces
                    // it, so the later-listed of two equal dates wins.
                    if (aLatestDate == null || aLatestDate.getTime() <= aDate.getTime()) {
                        aLatestDate = aDate;
                        aLatest = f;
                    }
                }
            }
            // A database directory with no parsable entries, whether empty or not, is an error
            // rather than an empty backup.
            if (aLatest == null) {
                throw new DrasatorException("The backup repository is not properly formatted");
            }
            return Backups.fromDirectory(new File(aDbDir, aLatest));
        } catch (FileNotFoundException aNotFoundEx) {
            throw new DrasatorException(String.format("File back up directory not found: %s", theDbName));
        }
    }
}
