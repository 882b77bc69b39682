/*
 * Holds property values in a map keyed by MetaProperty, and reads through get, is and remove fall
 * back to the property's default when no non-null value is stored. copy gives an independent
 * HashMap, while immutable gives a read-only view that still reflects later changes to the
 * original. empty and of are backed by immutable maps, so set on them throws
 * UnsupportedOperationException. Iteration yields the keys, and equality compares the underlying
 * maps.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.Copyable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class Metadata implements Copyable<Metadata>, Iterable<MetaProperty<Object>>{


	/**
	 * Shared across all callers; the backing map is immutable, so set or setAll on it fails.
	 */
	private static Metadata EMPTY = new Metadata(Collections.<MetaProperty<Object>, Object>emptyMap());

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
		return new Metadata(Collections.unmodifiableMap(mMap));
	}

	public static Metadata empty() {
		return EMPTY;
	}

	@SuppressWarnings("unchecked")
	public static <V> Metadata of(MetaProperty<V> key, V value) {
		return new Metadata((Map)Collections.singletonMap(key, value));
	}

	public static Metadata create() {
		return new Metadata();
	}

	public <V> boolean contains(MetaProperty<V> option) {
		return mMap.containsKey(option);
	}

	@SuppressWarnings("unchecked")
	public <V> V get(MetaProperty<V> option) {
        Object value = mMap.get(option);
		// A missing key and a key stored with null both resolve to the default; only contains
		// tells them apart.
		return (V) (value != null ? value : option.getDefaultValue());
	}

	public boolean is(MetaProperty<Boolean> option) {
		Boolean value = get(option);
		// A null default counts as false.
		return value != null && value;
	}

	@SuppressWarnings("unchecked")
	public <V> Metadata set(MetaProperty<V> option, V value) {
		Preconditions.checkNotNull(option);

		mMap.put((MetaProperty)option, value);

		return this;
	}

	@SuppressWarnings("unchecked")
	public <V> Metadata setAll(Metadata theOtherMap) {
		mMap.putAll((Map)theOtherMap.mMap);

		return this;
	}

	@SuppressWarnings("unchecked")
	public <V> V remove(MetaProperty<V> option) {
        Object oldValue = mMap.remove(option);

        // When nothing was stored, the default is returned although nothing was removed.
        return (V)(oldValue != null ? oldValue : option.getDefaultValue());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Metadata aDrasatorOptions = (Metadata) o;

		return Objects.equal(mMap, aDrasatorOptions.mMap);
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
