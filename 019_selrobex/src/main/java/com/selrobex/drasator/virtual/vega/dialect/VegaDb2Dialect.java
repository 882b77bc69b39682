/*
 * Db2 dialect that forces double-quoted identifiers, reports upper-cased table names, takes the
 * default schema from the session user and cancels running queries in two steps.
 * getCancellationHandle runs its own query on the given statement, which under JDBC closes any
 * result set that statement has open, so it belongs before the user's query; it returns the
 * connection's application handle. cancelQuery later finds that handle's activity and passes its
 * ids to WLM_CANCEL_ACTIVITY.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.Db2SqlDialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VegaDb2Dialect extends Db2SqlDialect implements VegaSqlDialect {

	private static final Logger LOGGER = LoggerFactory.getLogger(VegaDb2Dialect.class);

	public VegaDb2Dialect(SqlDialect.Context unmodifiedContext) {
		super(unmodifiedContext.withIdentifierQuoteString("\""));
	}

	@Override
	public DatabasePlatform getDb() {
		return DatabasePlatform.DB2;
	}

	@Override
	public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
		buf.append(literalQuoteString).append(val.replace(literalEndQuoteString, literalEscapedQuote)).append(literalEndQuoteString);
	}

	@Override
	public boolean isTableUpperCased() {
		return true;
	}

	@Override
	public String getDefaultSchema(Connection conn, Properties props) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			// the session user is used as the default schema
			String schemaQuery = "SELECT SESSION_USER USER FROM SYSIBM.SYSDUMMY1";
			try (ResultSet rs = stmt.executeQuery(schemaQuery)) {
				// Assumes the query returns a row; only its first column, the session user, is
				// read.
				rs.next();
				return rs.getString(1);
			}
		}
	}

	@Override
	public Object getCancellationHandle(Statement stmt) throws SQLException {
		// Retrieve the application handle for this connection.
		try (ResultSet rs = stmt.executeQuery("SELECT application_handle \n" +
														  "FROM TABLE (\n" +
														  "   WLM_GET_CONN_ENV(\n" +
														  "      cast(NULL as bigint))\n" +
														  "   ) connenv")) {
			rs.next();
			// Read as an int and boxed; cancelQuery later splices this value into SQL text.
			int app_handle = rs.getInt(1);
			return app_handle;
		}
	}

	@Override
	public void cancelQuery(Statement statement, Object cancellationHandle) throws SQLException {
		// Find the UOW and activity IDs corresponding to the application handle
		// of this connection. These identify the individual activities being
		// executed by the connection.
		Connection conn = statement.getConnection();
		// The NOT LIKE filter drops the monitoring query's own activity, which would otherwise
		// appear among the connection's activities.
		String queryUowAndActivity =
			"SELECT UOW_ID, ACTIVITY_ID, LOCAL_START_TIME, " +
			"ACTIVITY_STATE, ACTIVITY_TYPE, STMT_TEXT " +
			"FROM TABLE(SYSPROC.MON_GET_ACTIVITY(" +
			cancellationHandle +
			", -1)) " +
			"WHERE STMT_TEXT NOT LIKE '%SYSPROC.MON_GET_ACTIVITY%'";
		// Debug only: runs the same query a second time and prints each row, with columns read
		// 1-based, to standard output, or <no results> when it is empty.
		if (LOGGER.isDebugEnabled()) {
			try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(queryUowAndActivity)) {
				ResultSetMetaData rsmd = rs.getMetaData();
				int results = 0;
				while (rs.next()) {
					System.out.println("== Row "+(++results));
					for(int col = 0; col < rsmd.getColumnCount(); col++){
						System.out.println(""+rsmd.getColumnLabel(col+1)+": "+rs.getString(col+1));
					}
				}
				if (results == 0) {
					System.out.println("<no results>");
				}
			}
		}
		int uowId;
		int activityId;
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(queryUowAndActivity)) {
			// No matching activity means nothing is cancelled; a warning is logged and the method
			// returns normally.
			if (!rs.next()) {
				LOGGER.warn("Cannot find session context to cancel query. Application handle " + cancellationHandle);
				return;
			}
			// Only the first row is used, so when there are several activities only that one is
			// cancelled; for handle 42, UOW 3 and activity 7 the call reads CALL
			// WLM_CANCEL_ACTIVITY(42, 3, 7).
			uowId = rs.getInt(1);
			activityId = rs.getInt(2);
		}

		// Cancel the activity.
		String callCancelStoredProc = "CALL WLM_CANCEL_ACTIVITY(" + cancellationHandle + ", " + uowId + ", " + activityId + ")";
		try (CallableStatement callable = conn.prepareCall(callCancelStoredProc)) {
			callable.execute();
		} catch (SQLException ex) {
			// A failed cancel is logged but not rethrown, so the caller sees no error.
			LOGGER.warn("Failed to cancel query with: " + callCancelStoredProc, ex);
		}
	}
}
