package com.selrobex.drasator.virtual.vega.dialect;

import com.google.common.base.Joiner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class which accesses the metadata tables in a database to read row counts.
 */
class RowCountFromSystemTable {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(RowCountFromSystemTable.class);
  
  /**
   * Ensures only the first failure per instance is logged; later failures return NaN without a
   * warning.
   */
  private boolean haveWarnedAboutDbaTablesError = false;
  
  /**
   * The identifiers are bound in order to the statement's parameters 1..n, so sql must hold
   * exactly identifiers.length placeholders. Returns NaN if no row comes back or the query fails.
   */
  double getRowCount(final Connection connection, final String metadataTable, final String sql,
                     final String... identifiers) {
    
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // Prepare the query with the requested fully-qualified table identifier
      for(int i = 0; i < identifiers.length; i++) {
        statement.setString(i + 1, identifiers[i]);
      }

      // Query for the row count column
      try (final ResultSet rs = statement.executeQuery()) {
        if(rs.next()) {
          return rs.getLong(1);
        }
      }
    } catch (SQLException e) {
      if(haveWarnedAboutDbaTablesError) {
        return Double.NaN;
      }

      // Null identifier parts are left out of the logged name, so {null, "s", "t"} is logged as
      // "s.t".
      String qualifiedTable = Joiner.on(".").skipNulls().join(identifiers);
      LOGGER.warn("Error querying " + metadataTable + " statistics table for table " +
                    qualifiedTable, e);
      haveWarnedAboutDbaTablesError = true;
    }

    return Double.NaN;
  }
  
}
