/*
 * An MSSQL-based Calcite dialect shared by whichever platform is passed to its constructor.
 * Identifiers are bracket-quoted, and limits are written as LIMIT with TOP suppressed. A LIMIT
 * requires an ORDER BY, and string literals only escape their quotes.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.config.Lex;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.MssqlSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaCdataDialect extends MssqlSqlDialect implements VegaSqlDialect {

	private final DatabasePlatform mPlatform;

	public VegaCdataDialect(SqlDialect.Context unmodifiedContext, DatabasePlatform platform) {
		// Forces bracket quoting whatever the caller's context says.
		super(unmodifiedContext.withIdentifierQuoteString("["));
		// Returned by getDb, so this one class can report several platforms.
		mPlatform = platform;
	}

	@Override
	public DatabasePlatform getDb() {
		return mPlatform;
	}

	@Override
	public SqlNode getCastSpec(RelDataType type) {
		return noCharSetCast(type);
	}

	@Override
	public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
		unparseFetchUsingLimit(writer, offset, fetch);
	}

	@Override
	public void unparseTopN(SqlWriter writer, SqlNode offset, SqlNode fetch) {
		// TOP is not written; LIMIT is used instead
	}

	@Override
	public SqlParser.ConfigBuilder getParserConfig() {
		return SqlParser.configBuilder().setLex(Lex.SQL_SERVER);
	}

	@Override
	public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
		// Only the closing quote is escaped; backslashes pass through unchanged, unlike in the
		// BigQuery dialect.
		buf.append(literalQuoteString).append(val.replace(literalEndQuoteString, literalEscapedQuote)).append(literalEndQuoteString);
	}

	@Override
	public boolean requiresOrderByForLimit() {
		return true;
	}

	@Override
	public String quoteIdentifier(String val) {
		return super.quoteIdentifier(val);
	}
}
