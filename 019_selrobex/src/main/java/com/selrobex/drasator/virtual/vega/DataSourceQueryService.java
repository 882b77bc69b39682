package com.selrobex.drasator.virtual.vega;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import com.google.inject.Singleton;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs queries in a data source's own SQL, for users who look at the source's data (<code>data-source query</code>).
 */
@Singleton
public class DataSourceQueryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceQueryService.class);

    /**
     * Option that caps the rows read; 1000 when unset.
     */
    public static final String LIMIT = "limit";

    private static final int DEFAULT_LIMIT = 1000;

    /**
     * Runs the query on the data source and reads up to the row limit of its results.
     *
     * @param theSource  the data source, which must be reached through JDBC
     * @param theQuery   the query, in the source's SQL
     * @param theOwner   who runs the query (logged)
     * @param theTimeout seconds the query may run; 0 for no limit
     * @param theOptions further options: {@link #LIMIT}
     */
    public DataSourceQueryResult runQuery(DataSource theSource, String theQuery, String theOwner, String theTimeout, Properties theOptions) {
        final int aTimeout = theTimeout == null || theTimeout.isEmpty() ? 0 : Integer.parseInt(theTimeout.trim());
        final int aLimit = Integer.parseInt(theOptions.getProperty(LIMIT, String.valueOf(DEFAULT_LIMIT)));
        LOGGER.debug("Query from {} on data source: {}", theOwner, theQuery);

        try (Connection aConn = theSource.getConnection(Connection.class);
             Statement aStmt = aConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            aStmt.setQueryTimeout(aTimeout);
            aStmt.setMaxRows(aLimit);
            try (ResultSet aResults = aStmt.executeQuery(theQuery)) {
                return read(aResults, aLimit);
            }
        }
        catch (SQLException e) {
            throw new DrasatorException("Error querying data source: " + e.getMessage(), e);
        }
    }

    private static DataSourceQueryResult read(ResultSet theResults, int theLimit) throws SQLException {
        final DataSourceQueryResult aResult = new DataSourceQueryResult();
        final ResultSetMetaData aMeta = theResults.getMetaData();
        final int aColumns = aMeta.getColumnCount();
        // columns and rows are numbered from 0; values are kept as text
        for (int i = 0; i < aColumns; i++) {
            aResult.addColumn(i, aMeta.getColumnLabel(i + 1), aMeta.getColumnTypeName(i + 1), aMeta.getColumnDisplaySize(i + 1));
        }
        int aRow = 0;
        while (aRow < theLimit && theResults.next()) {
            for (int i = 0; i < aColumns; i++) {
                aResult.addValue(aRow, i, theResults.getString(i + 1));
            }
            aRow++;
        }
        return aResult;
    }
}
