/*
 * Maps keys of type K to values of type V in a DiskHashTable, with separate object serializers for
 * keys and values fixed at construction. Lookups, puts and removes serialize their arguments, call
 * the table once or twice, and turn a null byte array into a null result. Iteration has three
 * views (entries, keys and values), each backed by its own cursor iterator over the table that is
 * closed when the scan ends. persist and close pass straight through to the table.
 */
package com.selrobex.drasator.dht;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.Serializers;
import com.google.common.collect.AbstractIterator;

import java.io.Closeable;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

public class ObjectObjectDHT<K, V> implements Closeable, Iterable<Map.Entry<K, V>> {

	private final DiskHashTable dht;

	private final Serializers.ObjectSerializer<K> keys;

	private final Serializers.ObjectSerializer<V> vals;

	public ObjectObjectDHT(final DiskHashTable theDHT,
						   final Serializers.ObjectSerializer<K> theKeySerializer,
						   final Serializers.ObjectSerializer<V> theValSerializer){
		dht = theDHT;
		keys = theKeySerializer;
		vals = theValSerializer;
	}

	public boolean contains(K key) throws IOException {
		return dht.contains(keys.serialize(key));
	}

	public V get(final K theKey) throws IOException {
		final byte[] aResult = dht.get(keys.serialize(theKey));

		return aResult == null ? null : vals.deserialize(aResult);
	}

	public V put(final K theKey, final V theValue) throws IOException {
		final byte[] aKeyBytes = keys.serialize(theKey);
		// the table's put returns nothing, so the previous value is read first
		final byte[] aResult = dht.get(aKeyBytes);
		dht.put(aKeyBytes, vals.serialize(theValue));

		// Returns the value that was replaced, or null if the key was new; the read and the write
		// are two separate table calls.
		return aResult == null ? null : vals.deserialize(aResult);
	}

	public V putIfAbsent(final K theKey, final V theValue) throws IOException {
		final byte[] aResult = dht.putIfAbsent(keys.serialize(theKey), vals.serialize(theValue));

		// A non-null result is decoded as the value already under the key; otherwise null is
		// returned.
		return aResult == null ? null : vals.deserialize(aResult);
	}

	public V remove(final K theKey) throws IOException {
		final byte[] aResult = dht.remove(keys.serialize(theKey));

		return aResult == null ? null : vals.deserialize(aResult);
	}

	public void persist() throws IOException {
		dht.persist();
	}

	@Override
	public void close() throws IOException {
		dht.close();
	}

	public long size() {
		return dht.size();
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		return new AbstractIterator<Map.Entry<K, V>>() {
			// The cursor iterator is opened when iterator() is called, not on the first hasNext.
			private CloseableIterator<EntryCursor> mEntryCursorIterator = dht.iterator();

			@Override
			protected Map.Entry<K, V> computeNext() {
				if (mEntryCursorIterator.hasNext()) {
					EntryCursor aEntryCursor = mEntryCursorIterator.next();
					// Key and value bytes from the current cursor position are decoded into an
					// immutable entry, so setValue on it throws and cannot change the table.
					return new AbstractMap.SimpleImmutableEntry<K, V>(keys.deserialize(aEntryCursor.key()), vals.deserialize(aEntryCursor.value()));
				}
				// Closing before endOfData happens once, because AbstractIterator stops calling
				// computeNext after endOfData.
				mEntryCursorIterator.close();
				return endOfData();
			}
		};
	}

	/**
	 * Each call scans the whole table with a fresh cursor and decodes only the key bytes.
	 */
	public Iterator<K> keys() {
		return new AbstractIterator<K>() {
			private CloseableIterator<EntryCursor> mEntryCursorIterator = dht.iterator();

			@Override
			protected K computeNext() {
				if (mEntryCursorIterator.hasNext()) {
					EntryCursor aEntryCursor = mEntryCursorIterator.next();
					return keys.deserialize(aEntryCursor.key());
				}
				mEntryCursorIterator.close();
				return endOfData();
			}
		};
	}

	/**
	 * Each call scans the whole table with a fresh cursor and decodes only the value bytes, in the
	 * table's iteration order.
	 */
	public Iterator<V> values() {
		return new AbstractIterator<V>() {
			private CloseableIterator<EntryCursor> mEntryCursorIterator = dht.iterator();

			@Override
			protected V computeNext() {
				if (mEntryCursorIterator.hasNext()) {
					EntryCursor aEntryCursor = mEntryCursorIterator.next();
					return vals.deserialize(aEntryCursor.value());
				}
				mEntryCursorIterator.close();
				return endOfData();
			}
		};
	}


}
