/*
 * Adapts Calcite's BigQuery dialect to the VegaSqlDialect contract: string literals escape with
 * backslashes, casts map character types to STRING and BIGINT to NUMERIC, every identifier is
 * quoted, and parsed unquoted names are upper-cased. Row statistics come in two steps: the
 * interface default supplies the unique-column sets, then a lookup in the dataset's __TABLES__
 * metadata table overwrites rowCount. A few calls get custom unparsing, and query cancellation is
 * reported as unsupported.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.google.common.base.Joiner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.config.Lex;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSetOperator;
import org.apache.calcite.sql.SqlUserDefinedTypeNameSpec;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.BigQuerySqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.commons.lang3.mutable.MutableDouble;

public class VegaBigQueryDialect extends BigQuerySqlDialect implements VegaSqlDialect {
	/**
	 * Set after the first failed metadata lookup, so later failures on this dialect instance are
	 * not logged again.
	 */
	private boolean haveWarnedAboutDbaTablesError = false;

	public VegaBigQueryDialect(SqlDialect.Context unmodifiedContext) {
		super(unmodifiedContext.withLiteralEscapedQuoteString("\\'")); // BQ uses backslash instead of double-tick for escaping quotes
	}

	@Override
	public DatabasePlatform getDb() {
		return DatabasePlatform.BIGQUERY;
	}

	@Override
	public boolean providesCardinalityEstimates() {
		return true;
	}

	@Override
	public boolean supportsForeignKeys() {
		return false;
	}

	@Override
	public boolean isTableUpperCased() {
		return true;
	}

	@Override
	public SqlNode getCastSpec(RelDataType type) {
		switch (type.getSqlTypeName()) {
			case VARCHAR:
			case CHAR:
				// the bigquery string type is named STRING, not VARCHAR
				return new SqlDataTypeSpec(
					new SqlUserDefinedTypeNameSpec("STRING", SqlParserPos.ZERO),
					SqlParserPos.ZERO);
			// cast to NUMERIC instead of BIGINT
			case BIGINT:
				return new SqlDataTypeSpec(
					new SqlUserDefinedTypeNameSpec("NUMERIC", SqlParserPos.ZERO),
					SqlParserPos.ZERO);
			default:
				return noCharSetCast(type);
		}
	}

	@Override
	public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
		// Backslashes are doubled before quotes are escaped, so it's is written as 'it\'s' and a\b
		// as 'a\\b'; escaping the quote first would let the doubling step turn the inserted
		// backslash into two and leave the quote unescaped.
		buf.append(literalQuoteString).append(val.replace("\\", "\\\\").replace(literalEndQuoteString, literalEscapedQuote)).append(literalEndQuoteString);
	}

	@Override
	public SqlParser.ConfigBuilder getParserConfig() {
		// MySQL lexical rules, but with unquoted identifiers upper-cased, which is consistent with
		// isTableUpperCased returning true.
		return SqlParser.configBuilder()
			.setLex(Lex.MYSQL)
			.setUnquotedCasing(Casing.TO_UPPER)
		;
	}

	@Override
	public Collection<Set<String>> getUniqueColumnsAndRowCount(
		 Connection connection, String catalogName, String schemaName,
		 String tableName, MutableDouble rowCount) throws SQLException {
		// The interface default runs first and supplies the unique-column sets; rowCount may then
		// be overwritten by the metadata query that follows.
		Collection<Set<String>> uniqueColumnsAndRowCount =
			VegaSqlDialect.super.getUniqueColumnsAndRowCount(
				connection,
				catalogName,
				schemaName,
				tableName,
				rowCount);

		// The dataset-level metadata table; schemaName is spliced into the SQL text, while the
		// dataset and table ids are bound as parameters.
		final String METADATA_TABLE = schemaName + ".__TABLES__";
		try (PreparedStatement statement =
					 connection.prepareStatement(
						 "SELECT `row_count` FROM " + METADATA_TABLE + " where `dataset_id` = ? AND `table_id` = ?"
					 )){
			statement.setString(1, schemaName);
			statement.setString(2, tableName);

			try (ResultSet rs = statement.executeQuery()) {
				// If several rows match, the last one wins; if none match, rowCount keeps whatever
				// the interface default left in it.
				while (rs.next()) {
					rowCount.setValue(rs.getLong(1));
				}
			}
		}
		catch (SQLException sqlException) {
			//only warn about it once
			if ( ! haveWarnedAboutDbaTablesError ){
				// skipNulls drops a null catalog, so (null, sales, orders) is logged as
				// sales.orders.
				final String qualifiedName = Joiner.on(".").skipNulls()
					 .join(catalogName, schemaName, tableName);
				LOGGER.warn("Error querying " + METADATA_TABLE  + " " +
					 "statistics table for table " + qualifiedName, sqlException);

				haveWarnedAboutDbaTablesError = true;
			}
		}

		// Returned whether or not the metadata query succeeded; a failure affects only rowCount.
		return uniqueColumnsAndRowCount;
	}

	@Override
	public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
		// Checked in order: CONCAT, then UNION ALL, then YEAR through
		// VegaOracleDialect.unparseYearUsingExtract; anything else falls to the BigQuery base
		// class. The kind test short-circuits, so the SqlSetOperator cast runs only for UNION
		// calls.
		if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
			VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
		}
		else if(call.getKind() == SqlKind.UNION && ( (SqlSetOperator) call.getOperator()).isAll()) //UNION ALL is unparsed by the operator itself
			call.getOperator().unparse(writer, call, leftPrec, rightPrec);
		else if (call.getOperator() == SqlStdOperatorTable.YEAR) {
			VegaOracleDialect.unparseYearUsingExtract(writer, call, leftPrec, rightPrec);
		}
		else
			super.unparseCall(writer,call,leftPrec,rightPrec);
	}

	//identifiers are always quoted
	@Override protected boolean identifierNeedsQuote(String val) {
		return true;
	}

	@Override
	public int defaultLimitToUseWithOffset() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean supportsQueryCancellation() {
		// Unlike VegaDb2Dialect, which supplies a cancellation handle and a cancel routine, this
		// dialect reports no cancellation support.
		return false;
	}

}
