/*
 * Stores long values under keys of type T in a DiskHashTable, using the supplied object serializer
 * for keys and the LONG serializer for values. Point operations serialize the key, call the table,
 * and map a null byte array to NON_EXISTENT, so a stored Long.MIN_VALUE reads the same as a
 * missing key. keys() and values() each open their own cursor iterator over the table. Each closes
 * its cursor only when the scan reaches the end.
 */
package com.selrobex.drasator.dht;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.primitives.Serializers;
import com.google.common.collect.AbstractIterator;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>A generic {@link DiskHashTable} which uses objects as the keys and longs as the vals</p>
 *
 */
public final class ObjectLongDHT<T> implements Closeable {

	/**
	 * Returned to indicate that no mapping was found
	 */
	public static final long NON_EXISTENT = Long.MIN_VALUE;

	/**
	 * Object serializer for the keys
	 */
	public final Serializers.ObjectSerializer<T> KEY;

	/**
	 * Long serializer for the values
	 */
	public static final Serializers.LongSerializer VAL = Serializers.LONG;

	private final DiskHashTable dht;

	/**
	 * The key serializer is held per instance, while the value serializer is static, so instances
	 * can differ only in key type.
	 */
	public ObjectLongDHT(final DiskHashTable theDHT, final Serializers.ObjectSerializer<T> theSerializer) {
		dht = theDHT;
		KEY = theSerializer;
	}

	public boolean contains(T theKey) throws IOException {
		return dht.contains(KEY.serialize(theKey));
	}

	public long get(final T theKey) throws IOException {
		final byte[] aResult = dht.get(KEY.serialize(theKey));

		return aResult == null ? NON_EXISTENT : VAL.deserialize(aResult);
	}

	public long put(final T theKey, final long theValue) throws IOException {
		final byte[] aKeyBytes = KEY.serialize(theKey);
		// the table's put returns nothing, so the previous value is read first
		final byte[] aResult = dht.get(aKeyBytes);
		dht.put(aKeyBytes, VAL.serialize(theValue));

		// Returns NON_EXISTENT when the key was new, otherwise the value that the write replaced;
		// the read and the write are two separate table calls.
		return aResult == null ? NON_EXISTENT : VAL.deserialize(aResult);
	}

	public long putIfAbsent(final T theKey, final long theValue) throws IOException {
		final byte[] aResult = dht.putIfAbsent(KEY.serialize(theKey), VAL.serialize(theValue));

		// A non-null result is decoded as the value already under the key; a null result gives
		// NON_EXISTENT.
		return aResult == null ? NON_EXISTENT : VAL.deserialize(aResult);
	}

	public long remove(final T theKey) throws IOException {
		final byte[] aResult = dht.remove(KEY.serialize(theKey));

		return aResult == null ? NON_EXISTENT : VAL.deserialize(aResult);
	}

	public void persist() throws IOException {
		dht.persist();
	}

	public long size() {
		return dht.size();
	}

	@Override
	public void close() throws IOException {
		dht.close();
	}

	public Iterator<T> keys() {
		return new AbstractIterator<T>() {
			// The cursor iterator is opened when keys() is called, so each returned iterator scans
			// the table on its own.
			private CloseableIterator<EntryCursor> mEntryCursorIterator = dht.iterator();

			@Override
			protected T computeNext() {
				if (mEntryCursorIterator.hasNext()) {
					EntryCursor aEntryCursor = mEntryCursorIterator.next();
					return KEY.deserialize(aEntryCursor.key());
				}
				// The cursor is closed before endOfData, and AbstractIterator never calls
				// computeNext again after endOfData, so this close runs once per iterator.
				mEntryCursorIterator.close();
				return endOfData();
			}
		};
	}

	public LongIterator values() {
		return new LongIterator() {
			private CloseableIterator<EntryCursor> mEntryCursorIterator = dht.iterator();

			@Override
			public boolean hasNext() {
				// hasNext closes the underlying cursor when it first finds no more entries.
				final boolean aHasNext = mEntryCursorIterator.hasNext();
				if (!aHasNext) {
					mEntryCursorIterator.close();
				}
				return aHasNext;
			}

			@Override
			public long next() {
				// next checks the cursor itself rather than trusting an earlier hasNext. When the
				// cursor is empty, it closes the cursor and then throws NoSuchElementException.
				if (mEntryCursorIterator.hasNext()) {
					final EntryCursor aEntryCursor = mEntryCursorIterator.next();
					return VAL.deserialize(aEntryCursor.value());
				}
				mEntryCursorIterator.close();
				throw new NoSuchElementException();
			}
		};
	}
}
