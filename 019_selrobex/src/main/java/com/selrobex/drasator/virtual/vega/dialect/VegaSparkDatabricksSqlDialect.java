/*
 * Databricks variant of the Spark SQL dialect that inherits all SQL generation and only reports
 * its own platform constant from getDb.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.sql.SqlDialect;

/**
 * SQL Dialect implementation for Databricks Spark SQL.
 */
public class VegaSparkDatabricksSqlDialect extends VegaSparkSqlDialect {
	public static final DatabasePlatform DB = DatabasePlatform.SPARKSQL_DATABRICKS;

	public VegaSparkDatabricksSqlDialect(SqlDialect.Context context) {
		super(context);
	}

	@Override
	public DatabasePlatform getDb() {
		return DB;
	}
}
