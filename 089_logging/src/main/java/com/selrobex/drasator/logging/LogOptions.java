package com.selrobex.drasator.logging;

import com.selrobex.common.base.Option;

/**
 * Options related to Loggers
 */
public final class LogOptions {

	/**
	 * Format names for the per-group "type" setting, which selects the writer factory by key.
	 */
	public static final String LOG_FORMAT_TEXT = "text";

	public static final String LOG_FORMAT_BINARY = "binary";

	/**
	 * AuditLogProvider and AccessLogProvider pass the same literals as defaults, so a change here
	 * must be matched there.
	 */
	public static final String DEFAULT_AUDIT_FILE = "audit.log";

	public static final String DEFAULT_ACCESS_FILE = "access.log";

	/**
	 * The size rotation type. The LOG_AUDIT_ROTATION_TYPE default uses the same "size" literal.
	 */
	public static final String ROTATION_SIZE = "size";

	/**
	 * Boolean specifying whether the audit log is enabled or not. Defaults to false.
	 */
	public static final Option<Boolean> LOG_AUDIT = Option.create("logging.audit.enabled", false);

	/**
	 * Boolean specifying whether the access log is enabled or not. Defaults to false.
	 */
	public static final Option<Boolean> LOG_ACCESS = Option.create("logging.access.enabled", false);

	/**
	 * Boolean specifying whether the query logging is enabled or not.
	 */
	public static final Option<Boolean> LOG_SLOW_QUERY = Option.create("logging.slow_query.enabled", false);

	/**
	 * Audit log format option: {@code text} or {@code binary}.
	 */
	public static final Option<String> LOG_AUDIT_TYPE = Option.create("logging.audit.type", "text");

	/**
	 * Access log format option: {@code text} or {@code binary}.
	 */
	public static final Option<String> LOG_ACCESS_TYPE = Option.create("logging.access.type", "text");

	/**
	 * Query logging format option: {@code text} or {@code binary}.
	 */
	public static final Option<String> LOG_SLOW_QUERY_TYPE = Option.create("logging.slow_query.type", "text");

	/**
	 * Audit log path on disk relative to {@code $DRASATOR_HOME}.
	 */
	public static final Option<String> LOG_AUDIT_FILE = Option.create("logging.audit.file", DEFAULT_AUDIT_FILE);

	/**
	 * Access log path on disk relative to {@code $DRASATOR_HOME}.
	 */
	public static final Option<String> LOG_ACCESS_FILE = Option.create("logging.access.file", DEFAULT_ACCESS_FILE);

	/**
	 * SDU usage log path on disk relative to {@code $DRASATOR_HOME} (the name SDUUsageLogReader reads).
	 */
	public static final Option<String> LOG_SDU_USAGE_FILE = Option.create("logging.sdu.usage.file", "sdu_usage.log");

	/**
	 * The method for rotating audit logs, defaults to {@code size}.
	 */
	public static final Option<String> LOG_AUDIT_ROTATION_TYPE = Option.create("logging.audit.rotation.type", "size");

	/**
	 * The size limit for audit logs, a plain byte count, defaults to {@code 524288000} (500 MiB).
	 */
	public static final Option<String> LOG_AUDIT_ROTATION_LIMIT = Option.create("logging.audit.rotation.limit", "524288000");

	/**
	 * Keys follow "logging.<group>.<setting>". LogListener strips "logging." and groups by
	 * <group>, so a new option must keep this shape.
	 */
	public static final Option<String> LOG_SLOW_QUERY_TIMEOUT = Option.create("logging.slow_query.time", "1m");
}
