package com.selrobex.drasator.util.backup;

import java.io.IOException;
import java.util.Collection;

/**
 * An instance of {@link BackupRepository} is a place where backup data is placed and restore data is fetched.  In the
 * simplest case this is a directory.  However, it could also be a service such as S3.
 */
public interface BackupRepository {

    /**
     * Each name returned here can be passed to getDbBackup.
     */
    public Collection<String> databases();

    /**
     * Returns the backup to restore for the named database.
     */
    public Backup getDbBackup(String theDbName) throws IOException;
}
