/*
 * Wraps a Cassandra result set and hides every row in which a field bound to an assured variable
 * is null. The constructor turns assured variable ids into field indexes through their term maps.
 * one() and isExhausted() then share a one-row look-ahead buffer, so isExhausted can skip rejected
 * rows and keep the first accepted one for the next one() call. Bulk access and fetch control
 * throw, so callers read rows with these two methods only.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ExecutionInfo;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CassandraNullFieldFilter implements ResultSet {
    private final ResultSet mResultSet;
    /**
     * True while nextRow holds an accepted row that isExhausted has already taken from the wrapped
     * set.
     */
    private boolean ahead = false;
    private Row nextRow = null;
    private final Set<Integer> mAssuredFields;

    CassandraNullFieldFilter(Set<Integer> assuredVars, ImmutableMap<Integer, TermMap> varBindings, ResultSet resultSet) {
        mResultSet = resultSet;
        // Each assured variable must have an entry in varBindings; the result is the positional
        // column indexes of all fields its term map refers to.
        mAssuredFields = assuredVars.stream()
                .map(varBindings::get)
                .map(TermMap::getFieldRefs)
                .flatMap(Collection::stream)
                .map(FieldRef::getField)
                .collect(Collectors.toSet());
    }

    private boolean areAnyAssuredFieldsNull(Row row) {
        return mAssuredFields.stream()
                .map(row::getObject)
                .anyMatch(Objects::isNull);
    }

    @Override
    public Row one() {
        if (ahead) {
            Row row = nextRow;
            ahead = false;
            return row;
        }
        Row row = mResultSet.one();
        // Skips rejected rows; a null from the wrapped set marks the end and is returned as is.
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
        // Repeated calls while a row is buffered return false without reading further.
        if (ahead) {
            return false;
        }
        // With rows r1 (assured field null) and r2, this loop consumes both, buffers r2 and
        // returns false. The next one() then returns r2 without touching the wrapped set.
        while (!mResultSet.isExhausted()) {
            Row row = mResultSet.one();
            Preconditions.checkState(row != null, "ResultSet should not return null if not exhausted");
            if (!areAnyAssuredFieldsNull(row)) {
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
