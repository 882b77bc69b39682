/*
 * Adapts a byte-array DiskHashTable into a typed map. Every key and value passes through the two
 * supplied serializers on the way in and is deserialized on the way out. Storage, persistence,
 * closing and size all go straight to the wrapped table. The three iterators each open their own
 * cursor over the table and convert entries lazily.
 */
package com.selrobex.drasator.dht;

import com.selrobex.common.primitives.Serializers;
import com.google.common.collect.AbstractIterator;

import java.io.Closeable;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>A disk-backed object to object hashtable.</p>
 */
public class ObjectObjectDHT<K, V> implements Closeable, Iterable<Map.Entry<K, V>> {

	private final DiskHashTable dht;
	private final Serializers.ObjectSerializer<K> keys;
	private final Serializers.ObjectSerializer<V> vals;

	public ObjectObjectDHT(final DiskHashTable theDht, final Serializers.ObjectSerializer<K> theKeys, final Serializers.ObjectSerializer<V> theVals) {
		dht = theDht;
		keys = theKeys;
		vals = theVals;
	}

	public boolean contains(final K theKey) throws IOException {
		return dht.contains(keys.serialize(theKey));
	}

	public V get(final K theKey) throws IOException {
		// A null from the table means there are no bytes to decode, so null is passed through
		// instead of reaching the value serializer; put, putIfAbsent and remove follow the same
		// rule.
		byte[] result = dht.get(keys.serialize(theKey));

		return result == null ? null : vals.deserialize(result);
	}

	public V put(final K theKey, final V theValue) throws IOException {
		byte[] result = dht.put(keys.serialize(theKey), vals.serialize(theValue));

		return result == null ? null : vals.deserialize(result);
	}

	public V putIfAbsent(final K theKey, final V theValue) throws IOException {
		byte[] result = dht.putIfAbsent(keys.serialize(theKey), vals.serialize(theValue));

		return result == null ? null : vals.deserialize(result);
	}

	public V remove(final K theKey) throws IOException {
		byte[] result = dht.remove(keys.serialize(theKey));

		return result == null ? null : vals.deserialize(result);
	}

	public void persist() throws IOException {
		dht.persist();
	}

	/**
	 * @see com.selrobex.drasator.dht.DiskHashTable#close()
	 */
	@Override
	public void close() throws IOException {
		dht.close();
	}

	public long size() {
		return dht.size();
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		// Guava's AbstractIterator calls computeNext only when another element is needed, so each
		// entry's key and value are deserialized on demand. The entries are immutable, so setValue
		// on them throws.
		return new AbstractIterator<Map.Entry<K, V>>() {
			private Iterator<EntryCursor> mEntryCursorIterator = dht.iterator();
			@Override
			protected Map.Entry<K, V> computeNext() {
				if (mEntryCursorIterator.hasNext()) {
					EntryCursor aEntryCursor = mEntryCursorIterator.next();
					return new AbstractMap.SimpleImmutableEntry<K, V>(
						keys.deserialize(aEntryCursor.key()),
						vals.deserialize(aEntryCursor.value())
					);

				}
				else {
					// endOfData marks the iterator as exhausted; its return value only satisfies
					// the method signature.
					return endOfData();
				}
			}
		};
	}

	public Iterator<K> keys() {
		return new AbstractIterator<K>() {
			private Iterator<EntryCursor> mEntryCursorIterator = dht.iterator();

			@Override
			protected K computeNext() {
				if (mEntryCursorIterator.hasNext()) {
					EntryCursor aEntryCursor = mEntryCursorIterator.next();
					// Only the key of each cursor is deserialized; value bytes are never decoded
					// here.
					return keys.deserialize(aEntryCursor.key());
				}
				else {
					return endOfData();
				}
			}
		};
	}

	public Iterator<V> values() {
		return new AbstractIterator<V>() {
			private Iterator<EntryCursor> mEntryCursorIterator = dht.iterator();

			@Override
			protected V computeNext() {
				if (mEntryCursorIterator.hasNext()) {
					EntryCursor aEntryCursor = mEntryCursorIterator.next();
					return vals.deserialize(aEntryCursor.value());
				}
				else {
					return endOfData();
				}
			}
		};
	}
}
