/*
 * Declares a set of information properties describing the running system. They cover OS and
 * architecture, install home and version, access, audit and slow-query logging, leading-wildcard
 * search, the watchdog, and backup and export directories. Each constant comes from the same
 * builder chain: MetaProperty.info with a dotted key and a value class, marked temporary, then
 * built. Apart from these static constants, the class body declares no state or methods.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

/**
 * SystemStatusOptions place holder
 *
 */
public class SystemStatusOptions
        implements MetaPropertyProvider {


    /**
     * The generic type and the Class argument must agree, as here with String and String.class;
     * every constant below follows the same info, temporary, build chain.
     */
    public static final InfoProperty<String> DBMS_SYSTEM_OS = MetaProperty.info("system.os", String.class)
                                                                          .temporary()
                                                                          .build();

    public static final InfoProperty<String> DBMS_SYSTEM_ARCH = MetaProperty.info("system.arch", String.class)
                                                                           .temporary()
                                                                           .build();

    /**
     * Home location and version are typed as plain strings, not as path or version objects.
     */
    public static final InfoProperty<String> DBMS_HOME = MetaProperty.info("dbms.home", String.class)
                                                                     .temporary()
                                                                     .build();
    public static final InfoProperty<String> DBMS_VERSION = MetaProperty.info("dbms.version", String.class)
                                                                        .temporary()
                                                                        .build();
    /**
     * Access logging uses five keys under the "logging.access." prefix; only the rotation limit is
     * numeric, and it is typed Long.
     */
    public static final InfoProperty<Boolean> LOGGING_ACCESS_ENABLED = MetaProperty.info("logging.access.enabled", Boolean.class)
                                                                                   .temporary()
                                                                                   .build();
    public static final InfoProperty<String> LOGGING_ACCESS_TYPE = MetaProperty.info("logging.access.type", String.class)
                                                                               .temporary()
                                                                               .build();

    public static final InfoProperty<String> LOGGING_ACCESS_FILE = MetaProperty.info("logging.access.file", String.class)
                                                                               .temporary()
                                                                               .build();

    public static final InfoProperty<String> LOGGING_ACCESS_ROTATION_TYPE = MetaProperty.info("logging.access.rotation.type", String.class)
                                                                                        .temporary()
                                                                                        .build();
    public static final InfoProperty<Long> LOGGING_ACCESS_ROTATION_LIMIT = MetaProperty.info("logging.access.rotation.limit", Long.class)
                                                                                        .temporary()
                                                                                        .build();

    /**
     * Audit logging mirrors the access-logging keys, except that rotation is given by an interval
     * String instead of a numeric limit.
     */
    public static final InfoProperty<Boolean> LOGGING_AUDIT_ENABLED = MetaProperty.info("logging.audit.enabled", Boolean.class)
            .temporary()
            .build();
    public static final InfoProperty<String> LOGGING_AUDIT_TYPE = MetaProperty.info("logging.audit.type", String.class)
            .temporary()
            .build();

    public static final InfoProperty<String> LOGGING_AUDIT_FILE = MetaProperty.info("logging.audit.file", String.class)
            .temporary()
            .build();

    public static final InfoProperty<String> LOGGING_AUDIT_ROTATION_TYPE = MetaProperty.info("logging.audit.rotation.type", String.class)
            .temporary()
            .build();
    public static final InfoProperty<String> LOGGING_AUDIT_ROTATION_INTERVAL = MetaProperty.info("logging.audit.rotation.interval", String.class)
            .temporary()
            .build();

    /**
     * The slow-query group keeps its time threshold as a String, not as a number type, beside a
     * Boolean switch and a String type.
     */
    public static final InfoProperty<Boolean> LOGGING_SLOW_QUERY_ENABLED = MetaProperty.info("logging.slow_query.enabled", Boolean.class)
            .temporary()
            .build();
    public static final InfoProperty<String> LOGGING_SLOW_QUERY_TIME = MetaProperty.info("logging.slow_query.time", String.class)
            .temporary()
            .build();
    public static final InfoProperty<String> LOGGING_SLOW_QUERY_TYPE = MetaProperty.info("logging.slow_query.type", String.class)
            .temporary()
            .build();

    /**
     * A single Boolean under its own "logging.create" key, separate from the three logging groups
     * above.
     */
    public static final InfoProperty<Boolean> LOGGING_CREATE_FAILURE_FATAL = MetaProperty.info("logging.create.failure.fatal", Boolean.class)
                                                                                         .temporary()
                                                                                         .build();

    /**
     * A Boolean switch with no related keys in this class.
     */
    public static final InfoProperty<Boolean> LEADING_WILDCARD_SEARCH_ENABLED = MetaProperty.info("leading.wildcard.search.enabled", Boolean.class)
                                                                                            .temporary()
                                                                                            .build();

    /**
     * The watchdog group pairs two Boolean switches with an Integer port, so a port value must fit
     * the Integer type declared here.
     */
    public static final InfoProperty<Boolean> WATCHDOG_ENABLED = MetaProperty.info("watchdog.enabled", Boolean.class)
                                                                               .temporary()
                                                                               .build();

    public static final InfoProperty<Boolean> WATCHDOG_REMOTE_ACCESS = MetaProperty.info("watchdog.remote.access", Boolean.class)
                                                                                   .temporary()
                                                                                   .build();
    public static final InfoProperty<Integer> WATCHDOG_PORT = MetaProperty.info("watchdog.port", Integer.class)
                                                                          .temporary()
                                                                          .build();

    /**
     * Backup and export directories are both typed as plain strings, each under its own key.
     */
    public static final InfoProperty<String> BACKUP_DIR = MetaProperty.info("backup.dir", String.class)
            .temporary()
            .build();

    public static final InfoProperty<String> EXPORT_DIR = MetaProperty.info("export.dir", String.class)
                                                                      .temporary()
                                                                      .build();
}
