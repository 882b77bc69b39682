/*
 * A Calcite SQL dialect for Salesforce on top of the ANSI dialect: it sets the identifier quote,
 * switches OFFSET/FETCH to LIMIT/OFFSET, casts without character sets, and reports no window
 * functions or keys so callers avoid them.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.config.Lex;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.AnsiSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;

/**
 * Salesforce through the Simba JDBC driver: SQL-92 with double-quoted identifiers and LIMIT/OFFSET,
 * no VALUES lists and no window functions; the objects have no declared keys.
 */
public class VegaSalesforceDialect extends AnsiSqlDialect implements VegaSqlDialect {

	public VegaSalesforceDialect(SqlDialect.Context context) {
		// The quote string is set on the context before the superclass reads it.
		super(context.withIdentifierQuoteString("\""));
	}

	@Override
	public DatabasePlatform getDb() {
		return DatabasePlatform.SALESFORCE;
	}

	@Override
	public SqlNode getCastSpec(RelDataType type) {
		return noCharSetCast(type);
	}

	@Override
	public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
		// Calcite writes LIMIT and OFFSET here in place of the ANSI OFFSET ... FETCH form.
		unparseFetchUsingLimit(writer, offset, fetch);
	}

	@Override
	public boolean supportsWindowFunctions() {
		return false;
	}

	@Override
	public boolean supportsPrimaryKeys() {
		return false;
	}

	@Override
	public boolean supportsForeignKeys() {
		return false;
	}

	@Override
	public SqlParser.ConfigBuilder getParserConfig() {
		// MYSQL_ANSI lexing reads double-quoted identifiers, matching the quote written by the
		// constructor.
		return SqlParser.configBuilder().setLex(Lex.MYSQL_ANSI);
	}
}
