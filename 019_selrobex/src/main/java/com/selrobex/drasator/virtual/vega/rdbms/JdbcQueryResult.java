/*
 * Wraps a JDBC ResultSet together with the resources it was produced from, so callers iterate rows
 * and read typed columns through RelResult and release both objects with one close call. Row reads
 * go straight to the ResultSet. close shuts the ResultSet first, then the owning resources.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.RelResult;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class JdbcQueryResult implements RelResult {

    /**
     * Owned by this result and closed after the ResultSet; it likely holds the statement or
     * connection the rows depend on.
     */
    private final AutoCloseable mResources;

    private final ResultSet mResultSet;

    public JdbcQueryResult(AutoCloseable theResources, ResultSet resultSet) {
        this.mResources = theResources;
        this.mResultSet = resultSet;
    }

    @Override
    public boolean next() throws SQLException {
        return mResultSet.next();
    }

    @Override
    public void close() throws Exception {
        // Both closes are always attempted. If both fail, the resources' exception is thrown with
        // the ResultSet's attached as suppressed.
        Exception rsCloseException = null;
        try {
            mResultSet.close();
        } catch (Exception theE) {
            rsCloseException = theE;
        }
        try {
            mResources.close();
        } catch (Exception ex) {
            if (rsCloseException != null) {
                ex.addSuppressed(rsCloseException);
            }
            throw ex;
        }

        if (rsCloseException != null) {
            throw rsCloseException;
        }
    }

    @Override
    public String getString(int theCol) throws SQLException {
        return mResultSet.getString(theCol);
    }

    @Override
    public Boolean getBoolean(int theCol) throws SQLException {
        // getBoolean returns false for SQL NULL, so wasNull is checked to give callers a null
        // Boolean instead.
        boolean value = mResultSet.getBoolean(theCol);
        return mResultSet.wasNull() ? null : value;
    }

    @Override
    public Timestamp getTimestamp(int theCol) throws SQLException {
        return mResultSet.getTimestamp(theCol);
    }

    @Override
    public Date getDate(int theCol) throws SQLException {
        return mResultSet.getDate(theCol);
    }

    @Override
    public int getRow() throws SQLException {
        return mResultSet.getRow();
    }

    /**
     * Exposes the underlying ResultSet for callers that need JDBC access beyond RelResult.
     */
    public ResultSet getResultSet() {
        return mResultSet;
    }
}
