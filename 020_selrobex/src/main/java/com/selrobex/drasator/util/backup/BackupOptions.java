package com.selrobex.drasator.util.backup;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.index.IndexOrder;

/**
 * Option keys and defaults for backup and restore. The first four keys are bare names: "index",
 * "repair", "partial" and "process_id". The rest share the "backup." prefix, except
 * "java.library.path".
 */
public class BackupOptions {

    /** The order of indices to backup */
    public static final Option<IndexOrder> INDEX_ORDER = Option.create("index", IndexOrder.SPOC);

    /** Repair the database if we need to */
    public static final Option<Boolean> REPAIR = Option.create("repair", false);

    /** Whether to perform a partial backup. */
    public static final Option<Boolean> PARTIAL = Option.create("partial", false);

    /** The id of the process performing the backup. */
    public static final Option<String> PROCESS_ID = Option.create("process_id", "");

    /**
     * The pattern has minute precision and no seconds, so two backups started in the same minute
     * produce identical timestamp text. It uses dots and an underscore, so the text holds no colon
     * or space.
     */
    public static final String BACKUP_TIMESTAMP_FORMAT = "yyyy-MM-dd_HH.mm";

    /** The option used to pass a Timestamp representing a backup created by backup manager. Format is one
     * enumerated by BACKUP_TIMESTAMP_FORMAT. */
    private static final String PROPERTY_BACKUP_TIMESTAMP = "backup.timestamp";
    public static final Option<String> BACKUP_TIMESTAMP = Option.create(PROPERTY_BACKUP_TIMESTAMP, "");

    /** The option used to pass the Url that backup/restore should use .*/
    private static final String PROPERTY_BACKUP_URL = "backup.url";
    public static final Option<String> BACKUP_URL = Option.create(PROPERTY_BACKUP_URL, "");

    /** The option used to pass the nodeId that backup/restore should use .*/
    private static final String PROPERTY_BACKUP_NODE_ID = "backup.node.id";
    public static final Option<String> BACKUP_NODE_ID = Option.create(PROPERTY_BACKUP_NODE_ID, "");

    /** The option used to pass the scheme that backup/restore should use */
    private static final String PROPERTY_BACKUP_SCHEME = "backup.scheme";
    public static final Option<String> BACKUP_SCHEME = Option.create(PROPERTY_BACKUP_SCHEME, "");

    /** The number of backups to keep. */
    private static final String PROPERTY_BACKUP_KEEP_LAST_NUMBER_BACKUPS = "backup.keep.last.number.backups";
    /**
     * By default the two most recent backups are kept.
     */
    public static final Option<Integer> BACKUP_KEEP_LAST_NUMBER_BACKUPS = Option.create(PROPERTY_BACKUP_KEEP_LAST_NUMBER_BACKUPS, 2);

    /** The id of a specific backup to restore */
    private static final String PROPERTY_BACKUP_RESTORE_ID = "backup.restore.id";
    /**
     * Defaults to -1, while BACKUP_ROCKS_BACKUP_ID defaults to 0.
     */
    public static final Option<Integer> BACKUP_RESTORE_ID = Option.create(PROPERTY_BACKUP_RESTORE_ID, -1);

    /** The backup directory for the users home directory. */
    private static final String PROPERTY_BACKUP_FILE_DIR_HOME = "backup.file.dir.home";
    public static final Option<String> BACKUP_FILE_DIR_HOME = Option.create(PROPERTY_BACKUP_FILE_DIR_HOME, "");

    /** The backup directory for the users data directory. */
    private static final String PROPERTY_BACKUP_FILE_DIR_DATA = "backup.file.dir.data";
    public static final Option<String> BACKUP_FILE_DIR_DATA = Option.create(PROPERTY_BACKUP_FILE_DIR_DATA, "");

    /** The backup directory for files backed up from the home directory. */
    private static final String PROPERTY_BACKUP_FILE_DIR_BACKUP = "backup.file.dir.backup";
    public static final Option<String> BACKUP_FILE_DIR_BACKUP = Option.create(PROPERTY_BACKUP_FILE_DIR_BACKUP, "");

    /** The id of the backup in RocksDB style backup file hierarchies */
    private static final String PROPERTY_BACKUP_ROCKS_BACKUP_ID = "backup.rocks.backup.id";
    public static final Option<Integer> BACKUP_ROCKS_BACKUP_ID = Option.create(PROPERTY_BACKUP_ROCKS_BACKUP_ID, 0);

    /** The operation being performed by backup/restore. */
    private static final String PROPERTY_BACKUP_OPERATION = "backup.operation";
    public static final Option<String> BACKUP_OPERATION = Option.create(PROPERTY_BACKUP_OPERATION, "");

    /** AWS - The host name to connect to. */
    private static final String PROPERTY_BACKUP_AWS_HOST = "backup.aws.host";
    public static final Option<String> BACKUP_AWS_HOST = Option.create(PROPERTY_BACKUP_AWS_HOST, "");

    /** AWS - Port to use for communication with the AWS host. */
    private static final String PROPERTY_BACKUP_AWS_PORT = "backup.aws.port";
    /**
     * 443 is the standard HTTPS port.
     */
    public static final Option<Integer> BACKUP_AWS_PORT = Option.create(PROPERTY_BACKUP_AWS_PORT, 443);

    /** AWS - Region of the AWS S3 bucket that will be used. */
    private static final String PROPERTY_BACKUP_AWS_REGION = "backup.aws.region";
    public static final Option<String> BACKUP_AWS_REGION = Option.create(PROPERTY_BACKUP_AWS_REGION, "");

    /** AWS - The name of the S3 bucket to use. */
    private static final String PROPERTY_BACKUP_AWS_BUCKET = "backup.aws.bucket";
    public static final Option<String> BACKUP_AWS_BUCKET = Option.create(PROPERTY_BACKUP_AWS_BUCKET, "");

    /** AWS - The path the file is stored under in the AWS S3 bucket. */
    private static final String PROPERTY_BACKUP_AWS_PATH = "backup.aws.path";
    public static final Option<String> BACKUP_AWS_PATH = Option.create(PROPERTY_BACKUP_AWS_PATH, "");

    /** AWS - Access key for the AWS S3 bucket that will be used. */
    private static final String PROPERTY_BACKUP_AWS_ACCESS_KEY_ID = "backup.aws.access.key.id";
    public static final Option<String> BACKUP_AWS_ACCESS_KEY_ID = Option.create(PROPERTY_BACKUP_AWS_ACCESS_KEY_ID, "");

    /** AWS - Secret access key for the AWS S3 bucket that will be used.*/
    private static final String PROPERTY_BACKUP_AWS_SECRET_ACCESS_KEY = "backup.aws.secret.access.key";
    public static final Option<String> BACKUP_AWS_SECRET_ACCESS_KEY = Option.create(PROPERTY_BACKUP_AWS_SECRET_ACCESS_KEY, "");

    /** JAVA system property which contains the directory for working with shared libraries */
    public static final String PROPERTY_JAVA_LIBRARY_PATH = "java.library.path";
    /**
     * Uses the same key as the JVM system property of that name. Its default is the empty string,
     * not that property's value.
     */
    public static final Option<String> JAVA_LIBRARY_PATH = Option.create(PROPERTY_JAVA_LIBRARY_PATH, "");
}
