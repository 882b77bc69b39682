package com.selrobex.drasator.virtual.vega.mongodb;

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

/**
 * Each row is an Object[] with one entry per PathRef, in the order the PathRefs were given.
 */
public class MongoDbQueryResult extends ObjectArrayQueryResult {

    public MongoDbQueryResult(CloseableIterator<Object[]> iterator) {
        super(iterator);
    }

    /**
     * Only a Boolean value is accepted; strings and numbers are not converted.
     */
    @Override
    public Boolean getBoolean (int col) {
        Object val = getField(col);
        if (val == null || val instanceof Boolean) {
            return (Boolean)val;
        } else {
            throw new ClassCastException("Expected java.lang.Boolean for columnIndex " + col +
                    ". Found: " + val.getClass().getSimpleName());
        }
    }

    @Override
    public Timestamp getTimestamp(int col) {
        Object val = getField(col);
        if (val == null || val instanceof Timestamp){
            // Any java.util.Date is converted through its epoch milliseconds.
            return (Timestamp) val;
        } else if (val instanceof Date) {
            return new Timestamp(((Date)val).getTime());
        } else{
            throw new ClassCastException("Expected java.util.Date for columnIndex " + col +
                    ". Found: " + val.getClass().getSimpleName());
        }
    }

    @Override
    public java.sql.Date getDate(int col) {
        Object val = getField(col);
        if (val == null || val instanceof java.sql.Date){
            return (java.sql.Date) val;
        } else if (val instanceof Date) {
            return new java.sql.Date(((Date)val).getTime());
        } else{
            throw new ClassCastException("Expected java.util.Date for columnIndex " + col +
                    ". Found: " + val.getClass().getSimpleName());
        }
    }

    /**
     * Return string representation of a query result. Additionally performs
     * the following replacements:
     * - Dates to xsd:dateTime lexical strings in UTC
     *
     * @param col Column index
     * @return String value for the given column index
     */
    @Override
    public String getString(int col) {
        Object val = getField(col);
        if (val instanceof String) {
            return (String)val;
        } else if (val instanceof Date) {
            // With Locale.US, Calendar.getInstance returns a GregorianCalendar, which the cast
            // requires. UTC keeps the lexical form independent of the server zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            calendar.setTime((Date)val);
            return Values.literal(((GregorianCalendar)calendar)).label();
        } else if (val != null) {
            return val.toString();
        }
        // A field missing from the document reads as null.
        return null;
    }

    /**
     * Recursively traverse document by a path and return a value
     * at the end of the path or null
     * @param doc BSON document
     * @param path List of PathElements (fields or indices)
     * @return Object value at the end of the path or null if there is no element
     */
    private static Object getField(Object doc, ImmutableList<PathElement> path) {
        // A missing intermediate field ends the walk with null.
        if (doc == null) {
            return null;
        }

        // The path must be non-empty, and doc must be a Document.
        Object val = ((Document)doc).get(path.get(0).getName());
        // A value that is not a Document, such as a list or a scalar, ends the walk even if path
        // elements remain. For example, [a, ARRAY_ELEMENT_OBJECT, b] reads a, skips the marker,
        // then reads b.
        if ((path.size() > 1) && (val instanceof Document)) {
            // strip the array object index path elements
            int nextPathElement = path.get(1).equals(PathElement.NullPathElement.ARRAY_ELEMENT_OBJECT) ? 2 : 1;
            return getField(val, path.subList(nextPathElement, path.size()));
        }
        return val;
    }

    public static MongoDbQueryResult create(
            MongoCursor<Document> iterator,
            List<PathRef> mFieldNames) {

        Function<Document, Object[]> docToObjArray = doc -> {
            Object[] arr = new Object[mFieldNames.size()];
            IntStream.range(0, mFieldNames.size()).forEach(i ->
                arr[i] = getField(doc, mFieldNames.get(i).getPath()));
            return arr;
        };

        // Closing the result closes the MongoDB cursor.
        return new MongoDbQueryResult(
                CloseableIterator.toCloseable(Iterators.transform(iterator, docToObjArray),
                        iterator::close));
    }
}
