package com.selrobex.drasator.metadata;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.OptionFunction;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Metadata is a map which holds key/value pairs.</p>
 * 
 * <p>Each value can be a different type.  A property is equivalent to a Java 
 * property but is strongly typed.</p>
 * 
 */
public final class Metadata implements Copyable<Metadata>, Iterable<MetaProperty<Object>> {
	/**
	 * Empty metadata instance
	 */
	private static final Metadata EMPTY = new Metadata(Collections.emptyMap());

	/**
	 * The underlying map
	 */
	private final Map<MetaProperty<Object>, Object> mMap;

	private Metadata() {
		// Concurrent maps reject null values, which is why set() turns a null value into a
		// removal.
		this(Maps.newConcurrentMap());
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
		// Always a fresh mutable concurrent map, even when copying empty(), of() or immutable()
		// instances.
		Map<MetaProperty<Object>, Object> aMap = Maps.newConcurrentMap();

		aMap.putAll(mMap);

		return new Metadata(aMap);
	}

	/**
	 * Get an immutable copy of this metadata
	 *
	 * @return
	 */
	public Metadata immutable() {
		// A read-only view over the same map, not a snapshot: later changes made through this
		// instance stay visible in the result.
		return new Metadata(Collections.unmodifiableMap(mMap));
	}

	/**
	 * Get the empty, immutable metadata singleton
	 *
	 * @return
	 */
	public static Metadata empty() {
		return EMPTY;
	}

	/**
	 * Get the metadata containing the single value
	 *
	 * @param key
	 * @param value
	 * @param <V>
	 * @return
	 */
	public static <V> Metadata of(MetaProperty<V> key, V value) {
		// Immutable singleton map, so set() with a non-null value on the result throws. The raw
		// cast only widens the key's type parameter.
		return new Metadata(Collections.singletonMap((MetaProperty<Object>) (MetaProperty) key, value));
	}

	/**
	 * Create an empty, mutable metadata instance
	 * @return
	 */
	public static Metadata create() {
		return new Metadata();
	}


	/**
	 * Return true if a value is associated with the specified option.
	 * 
	 * @param option
	 * @return
	 */
	public <V> boolean contains(MetaProperty<V> option) {
		return mMap.containsKey(option);
	}

	/**
	 * Return the value for the specified option, or it's default value if not set.
	 * 
	 * @param option
	 * @param <V> The type of the value to return
	 * @return 
	 */
	public <V> V get(MetaProperty<V> option) {
		return get(option, null);
	}

	/**
	 * If value for the specified option is set, return it, otherwise return it from
	 * the parameter default values or return the default value.
	 *
	 * @param option
	 * @param theDefaultValues
	 * @param <V>
	 * @return
	 */
	public <V> V get(MetaProperty<V> option, OptionFunction theDefaultValues) {
		// Lookup order is stored value, then theDefaultValues by option name, then the property's
		// own default. A stored null cannot occur because set() removes on null.
		Object value = mMap.get(option);
		if (value == null) {
			if (theDefaultValues != null) {
				value = theDefaultValues.get(Option.create(option.getName()));
			}
			if (value == null) {
				value = option.getDefaultValue();
			}
		}

		return (V)value;
	}

	/**
	 * Return the boolean value for the specified Option, or its default boolean value.
	 *
	 * @param option
	 * @return true if the boolean value is true
	 */
	public boolean is(MetaProperty<Boolean> option) {
		Boolean value = get(option);
		// An unset option with no default counts as false.
		return value != null && value;
	}

	/**
	 * Set the specified value for the specified option.
	 * 
	 * @param option
	 * @param value
	 * @param <V> The type of the value
	 * @return this (for chaining)
	 */
	public <V> Metadata set(MetaProperty<V> option, V value) {
		Preconditions.checkNotNull(option);

		if (value == null) {
			// Removing rather than storing null makes later get() calls fall back to the default.
			mMap.remove(option);
		}
		else {
			mMap.put((MetaProperty<Object>) (MetaProperty) option, value);
		}

		return this;
	}

	/**
	 * Set all of the options, overriding any existing ones
	 *
	 * @param theOtherMap
	 * @param <V>
	 * @return
	 */
	public <V> Metadata setAll(final Metadata theOtherMap) {
		mMap.putAll(theOtherMap.mMap);

		return this;
	}

	/**
	 * Remove the specified parameter and return it's old value.
	 * 
	 * @param option
	 * @param <V>
	 * @return The old value for the specified option
	 */
	public <V> V remove(MetaProperty<V> option) {
		Object oldValue = mMap.remove(option);

		// Returns the default when nothing was stored, so the result alone does not tell whether
		// the option was set.
		return (V)(oldValue != null ? oldValue : option.getDefaultValue());
	}

	public void clear() {
		mMap.clear();
	}

	public int size() {
		return mMap.size();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }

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
