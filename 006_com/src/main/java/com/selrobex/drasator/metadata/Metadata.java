/*
 * Holds a map from MetaProperty keys to values, with typed get and set that cast values to the
 * key's type parameter. Reads fall back to the property's default when a key is absent or mapped
 * to null. Instances from create or copy are mutable. empty, of and immutable wrap unmodifiable
 * maps, so set, setAll and remove on those throw UnsupportedOperationException. Iteration yields
 * keys only; callers fetch values through get.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.Copyable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class Metadata implements Copyable<Metadata>, Iterable<MetaProperty<Object>> {

	/**
	 * Shared by every empty() call; its map is the immutable empty map, so it cannot be filled.
	 */
	private final static Metadata EMPTY = new Metadata(Collections.<MetaProperty<Object>, Object>emptyMap());

	private final Map<MetaProperty<Object>, Object> mMap;

	private Metadata() {
		this(Maps.<MetaProperty<Object>, Object>newHashMap());
	}

	private Metadata(Map<MetaProperty<Object>, Object> theMap) {
		mMap = theMap;
	}

	@Override
	public Iterator<MetaProperty<Object>> iterator() {
		return mMap.keySet().iterator();
	}

	@Override
	public Metadata copy() {
		return new Metadata(Maps.newHashMap(mMap));
	}

	public Metadata immutable() {
		// A read-only view of this map, not a copy, so later changes made through this instance
		// show through it.
		return new Metadata(Collections.unmodifiableMap(mMap));
	}

	public static Metadata empty() {
		return EMPTY;
	}

	public static <V> Metadata of(MetaProperty<V> key, V value) {
		// The singleton map holds exactly this one entry and allows no changes.
		return new Metadata(Collections.<MetaProperty<Object>, Object>singletonMap((MetaProperty<Object>) key, value));
	}

	public static Metadata create() {
		return new Metadata();
	}

	public <V> boolean contains(MetaProperty<V> option) {
		return mMap.containsKey(option);
	}

	public <V> V get(MetaProperty<V> option) {

		final Object value = mMap.get(option);

		// A key stored with a null value reads like a missing key and returns the default, while
		// contains still reports true for it.
		return value != null ? (V) value : option.getDefaultValue();
	}

	public boolean is(MetaProperty<Boolean> option) {
		final Boolean value = get(option);
		// Null counts as false, whether it was stored or came from the default.
		return value != null && value;
	}

	public <V> Metadata set(MetaProperty<V> option, V value) {
		Preconditions.checkNotNull(option);
		mMap.put((MetaProperty<Object>) option, value);
		// Returns this, so calls can chain, as in create().set(a, 1).set(b, 2).
		return this;
	}

	public <V> Metadata setAll(Metadata theOtherMap) {
		// Entries from theOtherMap replace existing entries that have the same key.
		mMap.putAll(theOtherMap.mMap);
		return this;
	}

	public <V> V remove(MetaProperty<V> option) {
		final Object oldValue = mMap.remove(option);
		// Returns the removed value, or the default when nothing was stored or the stored value
		// was null.
		return oldValue != null ? (V) oldValue : option.getDefaultValue();
	}

	public int size() {
		return mMap.size();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Metadata aOther = (Metadata) o;
		// Only the maps are compared, so two instances with the same entries are equal whether or
		// not they are mutable.
		return Objects.equal(mMap, aOther.mMap);
	}

	@Override
	public int hashCode() {
		return mMap != null ? mMap.hashCode() : 0;
	}

	@Override
	public String toString() {
		return mMap.toString();
	}
}
