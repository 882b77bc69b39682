/*
 * Adapts Calcite's Snowflake SQL dialect for the Vega layer by reporting platform traits, filling
 * in a default schema, trimming timestamp text read from results, and unparsing window, TRIM,
 * SUBSTRING and offset/fetch clauses in Snowflake form. Cancellation pairs two calls:
 * getCancellationHandle creates the handle, and cancelQuery later reads the result set held by it
 * to cancel the server query by its id, falling back to Statement.cancel. Row counts still missing
 * after the base lookup come from INFORMATION_SCHEMA.TABLES through the RowCountFromSystemTable
 * helper.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.calcite.TrimUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.RdbmsRelExecutor;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.google.common.base.Preconditions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import net.snowflake.client.jdbc.SnowflakeResultSet;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.SnowflakeSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.commons.lang3.mutable.MutableDouble;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VegaSnowflakeDialect extends SnowflakeSqlDialect implements VegaSqlDialect {
	protected static final Logger LOGGER = LoggerFactory.getLogger(VegaSnowflakeDialect.class);
	private final RowCountFromSystemTable mRowCountFromSystemTable = new RowCountFromSystemTable();

	public VegaSnowflakeDialect(SqlDialect.Context context) {
	  super(context);
	}

	@Override
	public DatabasePlatform getDb() {
		return DatabasePlatform.SNOWFLAKE;
	}

	@Override
	public boolean isTableUpperCased() {
		return true;
	}

	@Override
	public boolean requiresOrderByForRange() {
		return true;
	}

	@Override
	public String getDefaultSchema(Connection conn, Properties options) throws SQLException {
		String schema = conn.getSchema();
		// Falls back to PUBLIC when the connection reports no current schema.
		return (schema == null) ? "PUBLIC" : schema;
	}

	@Override
	public Object getCancellationHandle(Statement stmt) {
	  return new RdbmsRelExecutor.ResultSetCancellationHandle();
	}

	public boolean supportsRecursiveCte() {
	  return true;
	}

	@Override
	public void cancelQuery(Statement stmt, Object cancellationHandle) {
		LOGGER.debug("Cancelling Snowflake query");
	  final ResultSet resultSet = ((RdbmsRelExecutor.ResultSetCancellationHandle)cancellationHandle).getResultAndSetCanceled();
	  // The handle holds no result set until the query has returned one; in that case only the
	  // statement-level cancel at the end runs.
	  if (resultSet != null) {
	    LOGGER.debug("Looking up id of Snowflake query to cancel");
	    try {
	      final SnowflakeResultSet snowflakeResultSet = resultSet.unwrap(SnowflakeResultSet.class);
        final String queryID = snowflakeResultSet.getQueryID();
        if (queryID != null) {
					LOGGER.debug("Canceling Snowflake query: " + queryID);
          final Connection connection = stmt.getConnection();
          // Cancels by server query id through the Snowflake system procedure and returns early on
          // success; any exception here is logged and control falls through to stmt.cancel.
          final PreparedStatement cancelStmt = connection.prepareStatement("call system$cancel_query(?)");
          cancelStmt.setString(1, queryID);
					cancelStmt.executeQuery();
					return;
         }
      }
      catch (Exception e) {
				LOGGER.debug("Exception while invoking call system$cancel_query: ", e);
      }
    }
    else {
			LOGGER.debug("Attempted to cancel Snowflake query before result set was returned");
    }
    // fall back to cancelling the statement itself
    try {
      stmt.cancel();
    }
    catch (SQLException | RuntimeException e) {
      LOGGER.debug("Error while canceling Snowflake statement", e);
    }
  }

    @Override
    public Literal getDatetimeStamp(RelResult theRs, int colOffset) throws SQLException {
		// drop an all-zero fractional second part and trailing zeros of the fractional seconds before the offset
		String datetimeStamp = VegaSqlDialect.super.getDatetimeStamp(theRs, colOffset).label();
		// The first pattern drops a fraction made only of zeros before the offset, so ".000+01:00"
		// becomes "+01:00"; the second lazily keeps the shortest digit run and drops trailing
		// zeros, so ".120+01:00" becomes ".12+01:00". Values with no signed offset are left
		// unchanged.
		datetimeStamp = datetimeStamp.replaceAll("(\\.0*)([+-].*)$", "$2").replaceAll("(\\.\\d+?)(0*)([+-].*)$", "$1$3");
		return Values.literal(datetimeStamp, Datatype.DATETIMESTAMP);
    }

	@Override
	public SqlNode getCastSpec(RelDataType type) {
		// Casts are written without any character-set clause.
		return noCharSetCast(type);
	}

	@Override
	public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
		// The charset name is ignored, so no charset prefix is written and only end quotes inside
		// the value are escaped.
		buf.append(literalQuoteString);
		buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
		buf.append(literalEndQuoteString);
	}

	@Override
	public Collection<Set<String>> getUniqueColumnsAndRowCount(Connection connection, String catalogName, String schemaName, String tableName, MutableDouble rowCount) throws SQLException {
		// delegate looking up the unique columns to the base case
		final Collection<Set<String>> uniqueColumnsAndRowCount =
				VegaSqlDialect.super.getUniqueColumnsAndRowCount(connection, catalogName, schemaName, tableName, rowCount);
		// look up the row count in the system tables
		if (rowCount.isNaN()) {
			String metadataTable = "INFORMATION_SCHEMA.TABLES";
			rowCount.setValue(
				mRowCountFromSystemTable.getRowCount(connection,
					metadataTable,
					"SELECT ROW_COUNT FROM " + metadataTable + " WHERE TABLE_CATALOG = ? AND TABLE_SCHEMA = ? AND TABLE_NAME = ?",
					catalogName,
					schemaName,
					tableName));
		}
		return uniqueColumnsAndRowCount;
	}

	@Override
	public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
		if (call.getOperator() == SqlStdOperatorTable.OVER) {
			new WindowFunctionUnparser(this).unparseOver(writer, call, leftPrec, rightPrec);
		}
		else if (call.getOperator() == SqlStdOperatorTable.TRIM) {
			new TrimUnparser(true,true).unparseTrim(writer, call, leftPrec, rightPrec);
		}
		else if (call.getOperator() == SqlStdOperatorTable.SUBSTRING) {
			// SUBSTRING is written with the SUBSTR function name.
			VegaSqlDialect.unparseSubstr(writer, call, "SUBSTR");
		}
		else {
			super.unparseCall(writer, call, leftPrec, rightPrec);
		}
	}

	// always writes a LIMIT, using NULL when there is no fetch
	public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
		// At least one of offset or fetch is required.
		Preconditions.checkArgument(fetch != null || offset != null);
		// A LIMIT is always emitted so that an OFFSET can follow it; for example offset 10 with no
		// fetch is written as LIMIT NULL OFFSET 10.
		unparseLimit(writer, (fetch == null) ? SqlLiteral.createNull(SqlParserPos.ZERO) : fetch);
		unparseOffset(writer, offset);
	}
}
