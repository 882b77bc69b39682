/*
 * Runs one SQL query on a supplied JDBC connection and returns the open result set inside a
 * JdbcQueryResult that owns closing the statement and connection. The statement is kept in a field
 * so cancel can stop a running query; cancel before execute, or after closing, only logs.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.vega.NativeQuery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcQuery implements NativeQuery {

	private static final Logger LOGGER = LoggerFactory.getLogger(JdbcQuery.class);

	private Connection mConnection;

	private Statement mStatement;

	private String mQuery;

	public JdbcQuery(Connection connection, String query) {
		mConnection = connection;
		mQuery = query;
	}

	@Override
	public JdbcQueryResult execute() {
		// On failure the connection is closed, and any error from that close is attached as
		// suppressed to the original before wrapping.
		Function<Exception, DrasatorException> exceptionHandler = (ex) -> {
			try {
				mConnection.close();
			}
			catch (SQLException | RuntimeException suppressed) {
				ex.addSuppressed(suppressed);
			}
			return new DrasatorException(ex);
		};

		try {
			mStatement = mConnection.createStatement();
			ResultSet resultSet = mStatement.executeQuery(mQuery);
			// Closing is left to the result's owner, so the result set stays readable until then.
			AutoCloseable autoCloseable = () -> AutoCloser.close(new AutoCloseable[] { mStatement, mConnection });
			return new JdbcQueryResult(autoCloseable, resultSet);
		}
		catch (SQLException theSQLException) {
			throw exceptionHandler.apply(theSQLException);
		}
	}

	@Override
	public void cancel(final String theCause) {

		try {
			if (mStatement == null || mStatement.isClosed()) {
				LOGGER.debug("Attempted to cancel query on closed JDBC statement");
				return;
			}
			LOGGER.debug("Attempting to cancel JDBC query");
			mStatement.cancel();

		}
		catch (SQLException ex) {
			throw new DrasatorException(ex);
		}
	}

	@Override
	public String toString() {
		// Returns the raw query text.
		return mQuery;
	}

}
