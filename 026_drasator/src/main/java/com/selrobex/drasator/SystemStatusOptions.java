/*
 * Declares named, typed info properties that describe the running server: host OS and
 * architecture, install home and version, access, audit and slow-query logging settings, leading
 * wildcard search, the watchdog, and the backup and export directories. Each constant is made by
 * MetaProperty.info with a key string and a value class, then build(). None of them chain the
 * database(), readable() or other builder calls that DatabaseOptions uses. The class holds no
 * methods or state of its own, so the constants themselves serve as the keys.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

public class SystemStatusOptions implements MetaPropertyProvider {
    /**
     * Only the OS and architecture keys sit under "system."; the others use their own group
     * prefixes.
     */
    public static final InfoProperty<String> DBMS_SYSTEM_OS = MetaProperty.info("system.os", String.class).build();

    public static final InfoProperty<String> DBMS_SYSTEM_ARCH = MetaProperty.info("system.arch", String.class).build();

    public static final InfoProperty<String> DBMS_HOME = MetaProperty.info("dbms.home", String.class).build();

    public static final InfoProperty<String> DBMS_VERSION = MetaProperty.info("dbms.version", String.class).build();

    public static final InfoProperty<Boolean> LOGGING_ACCESS_ENABLED = MetaProperty.info("logging.access.enabled", Boolean.class).build();

    public static final InfoProperty<String> LOGGING_ACCESS_TYPE = MetaProperty.info("logging.access.type", String.class).build();

    public static final InfoProperty<String> LOGGING_ACCESS_FILE = MetaProperty.info("logging.access.file", String.class).build();

    public static final InfoProperty<String> LOGGING_ACCESS_ROTATION_TYPE = MetaProperty.info("logging.access.rotation.type", String.class).build();

    /**
     * The access log rotation limit is typed as a Long, while the audit log counterpart below is
     * an interval typed as a String.
     */
    public static final InfoProperty<Long> LOGGING_ACCESS_ROTATION_LIMIT = MetaProperty.info("logging.access.rotation.limit", Long.class).build();

    public static final InfoProperty<Boolean> LOGGING_AUDIT_ENABLED = MetaProperty.info("logging.audit.enabled", Boolean.class).build();

    public static final InfoProperty<String> LOGGING_AUDIT_TYPE = MetaProperty.info("logging.audit.type", String.class).build();

    public static final InfoProperty<String> LOGGING_AUDIT_FILE = MetaProperty.info("logging.audit.file", String.class).build();

    public static final InfoProperty<String> LOGGING_AUDIT_ROTATION_TYPE = MetaProperty.info("logging.audit.rotation.type", String.class).build();

    public static final InfoProperty<String> LOGGING_AUDIT_ROTATION_INTERVAL = MetaProperty.info("logging.audit.rotation.interval", String.class).build();

    public static final InfoProperty<Boolean> LOGGING_SLOW_QUERY_ENABLED = MetaProperty.info("logging.slow_query.enabled", Boolean.class).build();

    /**
     * The slow-query time is typed as a String, not as a Duration or a number.
     */
    public static final InfoProperty<String> LOGGING_SLOW_QUERY_TIME = MetaProperty.info("logging.slow_query.time", String.class).build();

    public static final InfoProperty<String> LOGGING_SLOW_QUERY_TYPE = MetaProperty.info("logging.slow_query.type", String.class).build();

    public static final InfoProperty<Boolean> LOGGING_CREATE_FAILURE_FATAL = MetaProperty.info("logging.create.failure.fatal", Boolean.class).build();

    public static final InfoProperty<Boolean> LEADING_WILDCARD_SEARCH_ENABLED = MetaProperty.info("leading.wildcard.search.enabled", Boolean.class).build();

    public static final InfoProperty<Boolean> WATCHDOG_ENABLED = MetaProperty.info("watchdog.enabled", Boolean.class).build();

    public static final InfoProperty<Boolean> WATCHDOG_REMOTE_ACCESS = MetaProperty.info("watchdog.remote.access", Boolean.class).build();

    /**
     * The port is an Integer and forms the watchdog group together with the two flags above.
     */
    public static final InfoProperty<Integer> WATCHDOG_PORT = MetaProperty.info("watchdog.port", Integer.class).build();

    /**
     * The backup and export directories are plain String values.
     */
    public static final InfoProperty<String> BACKUP_DIR = MetaProperty.info("backup.dir", String.class).build();

    public static final InfoProperty<String> EXPORT_DIR = MetaProperty.info("export.dir", String.class).build();
}
