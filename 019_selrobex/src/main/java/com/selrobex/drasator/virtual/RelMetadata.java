package com.selrobex.drasator.virtual;

import java.sql.SQLException;

/**
 * Metadata about a result set along with utility methods for querying the metadata.
 */
public interface RelMetadata {

    /**
     * Returns the number of columns in the result set.
     * @return the number of columns
     */
    int getColumnCount() throws SQLException;

    /**
     * Returns the name of the column at the given index, where index starts from 1.
     * @param index the index of the column
     * @return the name of the column
     */
    String getColumnName(int index) throws SQLException;

    /**
     * Returns the name of the type of the column at the given index, starting from 1.
     * @param index the index of the column
     * @return the name of the type
     */
    String getColumnTypeName(int index)  throws SQLException;

    /**
     * Returns the size of the column at the given index, starting from 1.
     * @param index the index of the column
     * @return the size of the column
     */
    int getColumnSize(int index)  throws SQLException;
}
