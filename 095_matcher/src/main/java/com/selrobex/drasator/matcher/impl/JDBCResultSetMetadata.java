/*
 * Holds tabular metadata whose records are string arrays, and its getters return the inherited
 * fields directly.
 */
package com.selrobex.drasator.matcher.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.matcher.TabularMetadata;
import com.drasator.stark.IRI;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JDBCResultSetMetadata extends TabularMetadata<String[]> {

    public JDBCResultSetMetadata(final String[] theHeaders, final Iterator<String[]> theRecords, final IRI[] theDataTypes, final boolean columnCheck) {
        super(theHeaders, theRecords, theDataTypes, columnCheck);
    }

    @Override
    public String[] getHeaders() {
        return mHeaders;
    }

    @Override
    public Map<String, IRI> getDataTypeMap() {
        return mDataTypeMap;
    }

    @Override
    public Map<Set<String>, Double> getUniqueColumnKeyMap() {
        return mUniqueColumnKeyMap;
    }

    @Override
    public TabularColumn[] getColumns() {
        // Columns are filled by position, with cell i going to column i, so each row must follow
        // the header order.
        final TabularColumn[] columns = new TabularColumn[mHeaders.length];
        for (int i = 0; i < mHeaders.length; i++) {
            columns[i] = new TabularColumn(columnCheck);
        }

        // The iterator is consumed, so a second call returns columns with no elements; having no
        // records at all likewise gives empty columns.
        if (mRecords.hasNext()) {
            while (mRecords.hasNext()) {
                final String[] row = mRecords.next();
                // A row with more or fewer cells than there are headers stops the whole read with
                // DrasatorException, and the columns filled so far are not returned.
                if (row.length != mHeaders.length) {
                    throw new DrasatorException("The tabular source has inconsistent number of column count and cell count of a row.");
                }

                for (int i = 0; i < row.length; i++) {
                    columns[i].addElement(row[i]);
                }
            }
        }
        return columns;
    }
}
