/*
 * Wraps a Cassandra driver result set and hides every row in which a field of an assured variable
 * is null. The constructor resolves the assured variables through their term maps to a set of
 * field indexes, and one() and isExhausted() skip rows with a null at any of those indexes.
 * isExhausted() may read one row ahead and keep it in nextRow with the ahead flag set, and the
 * next one() returns that row first. Only one-by-one reading is supported; the bulk, iterator and
 * fetch-state methods throw UnsupportedOperationException.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ExecutionInfo;
import com.datastax.driver.core.GettableByIndexData;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CassandraNullFieldFilter implements ResultSet {
    private final ResultSet mResultSet;

    private boolean ahead = false;
    private Row nextRow = null;
    private final Set<Integer> mAssuredFields;

    CassandraNullFieldFilter(final ImmutableSet<Integer> assuredVars,
                             final ImmutableMap<Integer, TermMap> varBindings,
                             final ResultSet resultSet
    ) {
        mResultSet = resultSet;
        // An assured variable with several field references contributes all of them, and
        // duplicates collapse in the set.
        mAssuredFields = assuredVars.stream()
                                    .map(varBindings::get)
                                    .map(TermMap::getFieldRefs)
                                    .flatMap(Collection::stream)
                                    .map(FieldRef::getField)
                                    .collect(Collectors.toSet());
    }


    /**
     * Each stored field is used as a column index into the row.
     */
    private boolean areAnyAssuredFieldsNull(Row row) {
        return mAssuredFields.stream()
                             .map(((GettableByIndexData) row)::getObject)
                             .anyMatch(Objects::isNull);
    }

    @Override
    public Row one() {
        // A row buffered by isExhausted() has already passed the check, so it is returned without
        // reading the underlying set.
        if (ahead) {
            Row row = nextRow;
            ahead = false;
            return row;
        }

        Row row = mResultSet.one();

        // A null from the underlying one() means no rows remain; that ends the loop and the null
        // is passed on.
        while (row != null && areAnyAssuredFieldsNull(row)) {
            row = mResultSet.one();
        }

        return row;
    }

    @Override
    public ColumnDefinitions getColumnDefinitions() {
        return mResultSet.getColumnDefinitions();
    }

    @Override
    public boolean wasApplied() {
        return mResultSet.wasApplied();
    }

    @Override
    public boolean isExhausted() {
        if(ahead) {
            return false;
        }

        // Rows that fail the check are consumed here, so a true result means no acceptable row is
        // left.
        while(!mResultSet.isExhausted()) {
            Row row = mResultSet.one();

            Preconditions.checkState(row != null, "ResultSet should not return null if not exhausted");

            if(!areAnyAssuredFieldsNull(row)) {
                nextRow = row;
                ahead = true;
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isFullyFetched() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAvailableWithoutFetching() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<ResultSet> fetchMoreResults() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Row> all() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Row> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExecutionInfo getExecutionInfo() {
        return mResultSet.getExecutionInfo();
    }

    @Override
    public List<ExecutionInfo> getAllExecutionInfo() {
        return mResultSet.getAllExecutionInfo();
    }
}
