/*
 * Exposes aggregation results as a row-oriented query result. create lazily turns each BSON
 * document from the cursor into an Object array with one slot per requested path, and closing the
 * result closes the cursor. The typed getters then coerce those raw values, converting
 * java.util.Date to the JDBC types or to a UTC literal label. Other unexpected types raise
 * ClassCastException.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.virtual.vega.ObjectArrayQueryResult;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.mongodb.client.MongoCursor;
import com.drasator.stark.Values;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.bson.Document;

public class MongoQueryResult extends ObjectArrayQueryResult {
    public MongoQueryResult(CloseableIterator<Object[]> iterator) {
        super(iterator);
    }

    @Override
    public Boolean getBoolean(int col) {
        Object val = getField(col);
        // Null passes through as null; no conversion from strings or numbers is attempted.
        if (val == null || val instanceof Boolean) {
            return (Boolean) val;
        }
        throw new ClassCastException("Expected java.lang.Boolean for columnIndex " + col +
                ". Found: " + val.getClass().getSimpleName());

    }

    @Override
    public Timestamp getTimestamp(int col) {
        Object val = getField(col);
        Timestamp timestamp;
        // Timestamp is tested before Date because it is a Date subclass; a plain Date becomes a
        // Timestamp with the same epoch milliseconds.
        if (val == null || val instanceof Timestamp) {
            timestamp = (Timestamp) val;
        } else if (val instanceof Date) {
            timestamp = new Timestamp(((Date)val).getTime());
        }
        else {
            throw new ClassCastException("Expected java.util.Date for columnIndex " + col +
                    ". Found: " + val.getClass().getSimpleName());
        }
        return timestamp;
    }

    @Override
    public java.sql.Date getDate(int col) {
        Object val = getField(col);
        java.sql.Date date;
        // As in getTimestamp, an existing java.sql.Date is returned as is and any other Date is
        // rebuilt from its epoch milliseconds.
        if (val == null || val instanceof java.sql.Date) {
            date = (java.sql.Date) val;
        } else if (val instanceof Date) {
            date = new java.sql.Date(((Date)val).getTime());
        }
        else {
            throw new ClassCastException("Expected java.util.Date for columnIndex " + col +
                    ". Found: " + val.getClass().getSimpleName());
        }
        return date;
    }

    @Override
    public String getString(int col) {
        Object val = getField(col);
        if (val instanceof String) {
            return (String) val;
        } else if (val instanceof Date) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            calendar.setTime((Date)val);
            return Values.literal((GregorianCalendar) calendar).label();
        } else if (val != null) {
            return val.toString();
        } else {
            return null;
        }
    }

    /**
     * Walks nested Documents along the path, skipping an ARRAY_ELEMENT_OBJECT marker right after a
     * step; e.g. [a, ARRAY_ELEMENT_OBJECT, b] on {a: {b: 5}} yields 5. If a step's value is
     * missing or not a Document, that value is returned even when path elements remain.
     */
    private static Object getField(Object doc, ImmutableList<PathElement> path) {
        if (doc == null) {
            return null;
        }
        Object val = ((Document)doc).get(path.get(0).getName());
        if (path.size() > 1 && val instanceof Document) {
            int nextPathElement = path.get(1).equals(PathElement.ARRAY_ELEMENT_OBJECT) ? 2 : 1;
            return getField(val, path.subList(nextPathElement, path.size()));
        }
        return val;
    }

    /**
     * Each document is converted only when the iterator reaches it, with columns in the order of
     * mFieldNames; closing the returned iterator closes the cursor.
     */
    public static MongoQueryResult create(MongoCursor<Document> iterator,
                                          List<PathRef> mFieldNames) {
        Function<Document, Object[]> docToObjArray =
                doc -> {
                    Object[] arr = new Object[mFieldNames.size()];
                    IntStream.range(0, mFieldNames.size()).forEach(
                            i -> arr[i] = getField(doc, mFieldNames.get(i).getPath()));
                    return arr;
                };
        return new MongoQueryResult(
                CloseableIterator.toCloseable(
                        Iterators.transform(iterator, docToObjArray), iterator::close));
    }
}
