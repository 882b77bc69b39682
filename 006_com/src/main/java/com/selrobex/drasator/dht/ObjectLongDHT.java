/*
 * Wraps a DiskHashTable as a map from objects of type T to long values, serializing keys with the
 * supplied ObjectSerializer and values with the fixed LONG serializer. Each of get, put,
 * putIfAbsent and remove turns a null table result into NON_EXISTENT, so callers compare against
 * it to detect absence. Persist, size and close go straight to the table, and keys() and values()
 * each walk a fresh iterator of it.
 */
package com.selrobex.drasator.dht;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.primitives.Serializers;
import com.google.common.collect.AbstractIterator;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ObjectLongDHT<T> implements Closeable {

	/**
	 * Sentinel returned in place of a null table result; e.g. get on an absent key yields
	 * Long.MIN_VALUE.
	 */
	public static final long NON_EXISTENT = Long.MIN_VALUE;

	public final Serializers.ObjectSerializer<T> KEY;

	public static final Serializers.LongSerializer VAL = Serializers.LONG;

	private final DiskHashTable dht;

	public ObjectLongDHT(final DiskHashTable theDHT, final Serializers.ObjectSerializer<T> theSerializer) {
		this.dht = theDHT;
		this.KEY = theSerializer;
	}

	public boolean contains(final T theKey) throws IOException {
		return dht.contains(KEY.serialize(theKey));
	}

	public long get(final T theKey) throws IOException {
		final byte[] result = dht.get(KEY.serialize(theKey));
		return result == null ? NON_EXISTENT : VAL.deserialize(result);
	}

	public long put(final T theKey, final long theValue) throws IOException {
		final byte[] result = dht.put(KEY.serialize(theKey), VAL.serialize(theValue));
		return result == null ? NON_EXISTENT : VAL.deserialize(result);
	}

	public long putIfAbsent(final T theKey, final long theValue) throws IOException {
		final byte[] result = dht.putIfAbsent(KEY.serialize(theKey), VAL.serialize(theValue));
		return result == null ? NON_EXISTENT : VAL.deserialize(result);
	}

	public long remove(final T aKey) throws IOException {
		final byte[] result = dht.remove(KEY.serialize(aKey));
		return result == null ? NON_EXISTENT : VAL.deserialize(result);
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

	/**
	 * Each call takes its own dht.iterator(), deserializing only the key of each entry;
	 * AbstractIterator's endOfData ends the sequence when the cursors run out.
	 */
	public Iterator<T> keys() {
		return new AbstractIterator<T>() {
			private Iterator<EntryCursor> mEntryCursorIterator = dht.iterator();

			@Override
			protected T computeNext() {
				if (mEntryCursorIterator.hasNext()) {
					EntryCursor aEntryCursor = mEntryCursorIterator.next();
					return KEY.deserialize(aEntryCursor.key());
				} else {
					return endOfData();
				}
			}
		};
	}

	/**
	 *
	 * @return an iterator over the values in the DHT
	 */
	public LongIterator values() {
		// next() checks hasNext itself and throws NoSuchElementException past the end; values
		// decode with VAL, matching what put writes.
		return new LongIterator() {
			private Iterator<EntryCursor> mEntryCursorIterator = dht.iterator();
			@Override
			public boolean hasNext() {
				return mEntryCursorIterator.hasNext();
			}

			@Override
			public long next() {
				if (mEntryCursorIterator.hasNext()) {
					EntryCursor aEntryCursor = mEntryCursorIterator.next();
					return VAL.deserialize(aEntryCursor.value());

				} else {
					throw new NoSuchElementException();
				}
			}
		};
	}
}
