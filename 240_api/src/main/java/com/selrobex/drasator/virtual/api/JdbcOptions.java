package com.selrobex.drasator.virtual.api;

import com.selrobex.common.base.Pair;

import java.util.Map;
import java.util.Properties;

/**
 * Options specific to JDBC connections.
 *
 */
public class JdbcOptions {

	/**
	 * JDBC connection URL.
	 */
	public static final String JDBC_URL = "jdbc.url";
	/**
	 * JDBC connection username.
	 */
	public static final String JDBC_USERNAME = "jdbc.username";
	/**
	 * JDBC connection password.
	 */
	public static final String JDBC_PASSWORD = "jdbc.password";

	/**
	 * Name of the class implementing java.sql.Driver.
	 */
	public static final String JDBC_DRIVER = "jdbc.driver";

	/**
	 * SQL dialect of the JDBC connection.
	 */
	public static final String SQL_DIALECT = "sql.dialect";

	/**
	 * Default SQL catalog used to impute table names.
	 */
	public static final String SQL_DEFAULT_CATALOG = "sql.default.catalog";

	/**
	 * Valid SQL catalog names, used to verify fully qualified table names in
	 * mappings.
	 */
	public static final String SQL_CATALOGS = "sql.catalogs";

	/**
	 * Default SQL schema used to impute table names.
	 */
	public static final String SQL_DEFAULT_SCHEMA = "sql.default.schema";

	/**
	 * Valid SQL schema names, used to verify fully qualified table names in
	 * mappings.
	 */
	public static final String SQL_SCHEMAS = "sql.schemas";

	/** Both {@link #SQL_SCHEMAS} and {@link #SQL_CATALOGS} can use * */
	public static final String SQL_WILDCARD = "*";

	/**
	 * Determines whether to skip SQL validation.
	 */
	public static final String SQL_SKIP_VALIDATION = "sql.skip.validation";

	/**
	 * Fetch size for JDBC statements.
	 */
	public static final String JDBC_STATEMENT_FETCH_SIZE = "jdbc.statement.fetch.size";

	/**
	 * Filter data source configuration options for JDBC connections against a
	 * prefix of <code>ext.</code>. The matching options, with the prefix removed,
	 * are returned as driver connection properties.
	 */
	public static Properties getDriverProperties(Map<?, ?> dsOptions) {

		Properties driverOptions = new Properties();

		// Keys are cast to String, so a non-String key throws ClassCastException. Values are
		// copied unchanged, e.g. "ext.fetchSize=50" becomes driver property "fetchSize=50".
		dsOptions
				.entrySet()
				.stream()
				.map(Pair.fromMapEntry())
				.map(Pair.liftOverFirst(String.class::cast))
				.filter(p -> p.first.startsWith("ext."))
				.map(Pair.liftOverFirst(x -> x.replaceFirst("^ext\\.", "")))
				.forEach(Pair.pairBiConsumer(driverOptions::put));

		// JDBC_URL must be present and a String, otherwise this throws. Lowercasing makes the
		// scheme checks case-insensitive.
		String url = ((String) dsOptions.get(JDBC_URL)).toLowerCase();
		// This runs after the ext. copy, so for these URLs it replaces any user-supplied
		// ext.UserAgentEntry.
		if (url.startsWith("jdbc:spark://")) {
			// Simba Spark JDBC
			driverOptions.setProperty("UserAgentEntry", "Graphstore/8.2.2 (Simba)");
		} else if (url.startsWith("jdbc:databricks://")) {
			// Databricks JDBC
			driverOptions.setProperty("UserAgentEntry", "Graphstore/8.2.2 (Databricks)");
		}

		return driverOptions;
	}

	/**
	 * Returns <code>true</code> if SQL validation should be skipped.
	 */
	public static boolean isSkipValidation(Properties options) {
		// An absent option or any value other than "true" (ignoring case) means validation runs.
		return Boolean.parseBoolean(options.getProperty(SQL_SKIP_VALIDATION));
	}
}
