/*
 * Builds one TabularColumn per header from CSV records and places each cell by its header name.
 */
package com.selrobex.drasator.matcher.impl;

import com.selrobex.drasator.matcher.TabularMetadata;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.csv.CSVRecord;

public class CSVMetadata extends TabularMetadata<CSVRecord> {

    public CSVMetadata(final String[] theHeaders, final Iterator<CSVRecord> theRecords, final IRI[] theDataTypes, final boolean columnCheck) {
        super(theHeaders, theRecords, theDataTypes, columnCheck);
    }

    @Override
    public TabularColumn[] getColumns() {
        final TabularColumn[] columns = new TabularColumn[mHeaders.length];
        // Maps header names to column positions, so record values land by name and not by their
        // order in the record.
        final Map<String, Integer> headerIndexMap = Maps.newHashMap();
        for (int i = 0; i < mHeaders.length; i++) {
            headerIndexMap.put(mHeaders[i], i);
            columns[i] = new TabularColumn(columnCheck);
        }

        // The flag is reset on each call and becomes true only when the iterator yields no record;
        // the records are consumed, so a second call finds none.
        isRecordsEmpty = false;
        if (mRecords.hasNext()) {
            while (mRecords.hasNext()) {
                for (Map.Entry<String, String> rowEntry : mRecords.next().toMap().entrySet()) {
                    columns[headerIndexMap.get(rowEntry.getKey())].addElement(rowEntry.getValue());
                }
            }
        } else {
            isRecordsEmpty = true;
        }

        return columns;
    }
}
