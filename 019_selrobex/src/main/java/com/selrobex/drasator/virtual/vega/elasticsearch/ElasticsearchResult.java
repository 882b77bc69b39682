/*
 * Presents a stream of Elasticsearch search hits as a row cursor. next() pulls the next hit into
 * mNext and counts rows, and every column getter reads from that current hit. Column indexes are
 * 1-based and map to field names through mFields. mFieldTypes decides whether a value is converted
 * to a Timestamp or Date or returned as the raw value from the hit. A caller must get true from
 * next() before reading any column, because the getters dereference mNext.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.common.base.Dates;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.ElasticsearchJson;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.Scrolling;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

public class ElasticsearchResult implements RelResult {

    /**
     * Source of hits; next() consumes it one hit at a time and close() releases it.
     */
    private final Scrolling.CloseableIterator<ElasticsearchJson.SearchHit> mIterator;
    private final List<String> mFields;
    private Map<String, String> mFieldTypes;
    /**
     * Current hit; null until the first successful next(), and left on the last hit once the
     * iterator is exhausted.
     */
    private ElasticsearchJson.SearchHit mNext;
    /**
     * Count of hits consumed so far, so getRow() returns 1 while positioned on the first hit.
     */
    private int rowNum = 0;

    ElasticsearchResult(Scrolling.CloseableIterator<ElasticsearchJson.SearchHit> iterator,
                               List<String> fields,
                               Map<String, String> fieldTypes) {
        this.mIterator = iterator;
        this.mFields = fields;
        this.mFieldTypes = fieldTypes;
    }

    @Override
    public boolean next() {
        if (mIterator.hasNext()) {
            mNext = mIterator.next();
            rowNum++;
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        try {
            mIterator.close();
        }
        catch (Exception e) {
            // close() on the cursor declares no checked exception, so any failure from the
            // iterator is rethrown unchecked with its message and cause kept.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String getString(int columnIndex) {
        Object value = getObject(columnIndex);
        return value == null ? null : value.toString();
    }

    private Object getObject(int columnIndex) {
        // Index 1 reads mFields.get(0); a field with no entry in mFieldTypes is returned as its
        // raw hit value.
        String dataType = mFieldTypes.get(mFields.get(columnIndex - 1));
        if (dataType == null) {
            return getNativeObject(columnIndex);
        }

        switch (dataType) {
            case "TIMESTAMP":
            case "TIMESTAMP_WITH_LOCAL_TIME_ZONE":
                return getTimestamp(columnIndex);
            case "DATE":
                return getDate(columnIndex);
            default:
                return getNativeObject(columnIndex);
        }
    }

    @Override
    public Boolean getBoolean(int col) {
        // Only the text "true", in any case, gives TRUE; null, "1" or "yes" all give FALSE.
        return Boolean.valueOf(getString(col));
    }

    @Override
    public Date getDate(int columnIndex) {
        return getDate(mFields.get(columnIndex-1));
    }

    @Override
    public int getRow() {
        return rowNum;
    }

    public Date getDate(String columnLabel) {
        Object object = getNativeObject(columnLabel);
        if (object == null) {
            return null;
        }

        // Chooses the conversion by the runtime class of the raw value: a String must be in the
        // yyyy-[m]m-[d]d form Date.valueOf accepts, and a Long or Double is treated as epoch
        // milliseconds.
        String fieldType = object.getClass().getCanonicalName();

        switch(fieldType) {
            case "java.lang.String":
                return Date.valueOf((String) object);
            case "java.lang.Long":
                return millisToDate((Long) object);
            case "java.lang.Double":
                // longValue() truncates toward zero, so 1500.9 becomes 1500 ms.
                return millisToDate(((Double) object).longValue());
            default:
                throw new IllegalArgumentException("Cannot convert " + fieldType + " type to Timestamp");
        }
    }

    private Date millisToDate(long millis) {
        // The calendar day is taken in UTC, so 86_400_000 ms gives 1970-01-02, and Date.valueOf
        // then yields that day at local midnight.
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
        LocalDate localDate = offsetDateTime.toLocalDate();
        return Date.valueOf(localDate);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) {
        Object object = getNativeObject(columnIndex);
        if (object == null) {
            return null;
        }

        String fieldType = object.getClass().getCanonicalName();

        switch(fieldType) {
            case "java.lang.String":
                // A string timestamp is parsed by Dates.asDate, and its epoch millis become the
                // Timestamp.
                java.util.Date date = Dates.asDate((String) object);
                return new Timestamp(date.getTime());
            case "java.lang.Long":
                return millisToTimestamp((Long) object);
            case "java.lang.Double":
                return millisToTimestamp(((Double) object).longValue());
            default:
                throw new IllegalArgumentException("Cannot convert " + fieldType + " type to Timestamp");
        }
    }

    private Timestamp millisToTimestamp(long millis) {
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
        // atZoneSimilarLocal keeps the UTC wall-clock fields and only attaches the system zone, so
        // 0 ms gives a Timestamp that reads 1970-01-01 00:00 in local time rather than the local
        // clock at that instant.
        ZonedDateTime zonedDateTime = offsetDateTime.atZoneSimilarLocal(ZoneId.systemDefault());
        LocalDateTime localDateTime =  zonedDateTime.toLocalDateTime();
        return Timestamp.valueOf(localDateTime);
    }

    private Object getNativeObject(int columnIndex) {
        return getNativeObject(mFields.get(columnIndex - 1));
    }

    private Object getNativeObject(String columnLabel) {
        // "_id" is served from the hit's id; any other label is looked up in the hit's source or
        // fields map, and a label missing there yields null.
        switch(columnLabel) {
            case "_id":
                return mNext.id();
            default:
                return mNext.sourceOrFields().get(columnLabel);
        }
    }

    /**
     * Returns the declared type name of the 1-based column, or null when none was given.
     */
    public String getType(int colIndex) {
        return mFieldTypes.get(mFields.get(colIndex - 1));
    }
}
