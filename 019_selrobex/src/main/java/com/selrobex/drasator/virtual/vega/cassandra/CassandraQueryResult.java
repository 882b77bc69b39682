/*
 * Adapts a Cassandra result set to the RelResult row cursor. next() pulls the current row with
 * one(), and the getters read from it using 1-based column numbers that each converts to the
 * driver's 0-based index. Getters are valid only after next() has returned true.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.common.base.Dates;
import com.selrobex.drasator.virtual.RelResult;
import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.base.Preconditions;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class CassandraQueryResult implements RelResult {
    private final ResultSet mWrapped;
    private Row mNext;

    public CassandraQueryResult(ResultSet wrapped) {
        mWrapped = wrapped;
    }

    @Override
    public boolean next() {
        mNext = mWrapped.one();
        return mNext != null;
    }

    private Object getObject(int columnIndex) {
        return mNext.getObject(columnIndex - 1);
    }

    @Override
    public String getString(int col) {
        return Objects.toString(getObject(col), null);
    }

    @Override
    public Boolean getBoolean(int col) {
        // isNull is checked first so that a missing value comes back as null rather than a plain
        // boolean.
        return mNext.isNull(col - 1) ? null : mNext.getBool(col - 1);
    }

    @Override
    public Timestamp getTimestamp(int col) {
        // A null value is rejected; the error messages report the 0-based column index.
        final Object o = Preconditions.checkNotNull(getObject(col), "Found null Timestamp at column %s", col - 1);

        // Accepts a driver LocalDate, a java.util.Date or a string parsed by Dates.asDate; any
        // other type raises ClassCastException.
        if (o instanceof LocalDate) {
            LocalDate date = (LocalDate) o;
            return new Timestamp(date.getMillisSinceEpoch());
        } else if (o instanceof Date) {
            long time = ((Date) o).getTime();
            return new Timestamp(time);
        } else if (o instanceof String) {
            java.util.Date date = Dates.asDate((String) o);
            return new Timestamp(date.getTime());
        } else {
            throw new ClassCastException("Expected Timestamp type for column " + (col - 1) + ", found " + o.getClass().getSimpleName());
        }
    }

    @Override
    public java.sql.Date getDate(int col) {
        LocalDate date = mNext.getDate(col - 1);
        // get a calendar in the default time zone with no values set (1970/01/01 T00:00:00)
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        calendar.clear();
        // next time this calendar is cleared, keep the same timezone
        calendar.setTimeZone(timeZone);

        // Driver months run from 1 while Calendar months start at 0, so month 3 is set as 2; the
        // result is local midnight of that day.
        calendar.set(date.getYear(), date.getMonth() - 1, date.getDay());
        return new java.sql.Date(calendar.getTimeInMillis());
    }

    @Override
    public int getRow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws Exception {

    }
}
