package com.selrobex.common.base;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * A map from typed {@link Option}s to their values. An option with no value set reads as its
 * default value.
 */
public final class Options implements Copyable<Options>, OptionFunction, Iterable<Option<Object>> {

	/**
	 * The empty, immutable options
	 */
	private static final Options EMPTY = new Options(Collections.emptyMap());

	/**
	 * The underlying map. Concurrent maps reject null values, so set() with a null value removes
	 * the option, and later reads give its default again.
	 */
	private final Map<Option<Object>, Object> mMap;

	private Options(final Map<Option<Object>, Object> theMap) {
		mMap = theMap;
	}

	/**
	 * Create a new, empty and mutable options map
	 */
	public static Options create() {
		return new Options(Maps.newConcurrentMap());
	}

	/**
	 * The empty, immutable options
	 */
	public static Options empty() {
		return EMPTY;
	}

	/**
	 * Create a mutable options map holding the given value
	 */
	public static <V, O extends Option<V>> Options of(final O theOption, final V theValue) {
		return create().set(theOption, theValue);
	}

	/**
	 * Create a mutable options map holding the given values
	 */
	public static <V1, V2> Options of(final Option<V1> theOption1, final V1 theValue1,
	                                  final Option<V2> theOption2, final V2 theValue2) {
		return of(theOption1, theValue1).set(theOption2, theValue2);
	}

	/**
	 * Create a mutable options map holding the given values
	 */
	public static <V1, V2, V3> Options of(final Option<V1> theOption1, final V1 theValue1,
	                                      final Option<V2> theOption2, final V2 theValue2,
	                                      final Option<V3> theOption3, final V3 theValue3) {
		return of(theOption1, theValue1, theOption2, theValue2).set(theOption3, theValue3);
	}

	/**
	 * Create a mutable options map holding the given values
	 */
	public static <V1, V2, V3, V4> Options of(final Option<V1> theOption1, final V1 theValue1,
	                                          final Option<V2> theOption2, final V2 theValue2,
	                                          final Option<V3> theOption3, final V3 theValue3,
	                                          final Option<V4> theOption4, final V4 theValue4) {
		return of(theOption1, theValue1, theOption2, theValue2, theOption3, theValue3).set(theOption4, theValue4);
	}

	/**
	 * A new mutable options map with the values of all the given ones; where several hold a value
	 * for the same option, the last one wins. Null arguments are skipped.
	 */
	public static Options combine(final Options... theOptions) {
		final Options aResult = create();
		for (Options aOptions : theOptions) {
			if (aOptions != null) {
				aResult.setAll(aOptions);
			}
		}
		return aResult;
	}

	/**
	 * A read-only view of the given options: later changes to them show in the view.
	 */
	public static Options unmodifiable(final Options theOptions) {
		return new Options(Collections.unmodifiableMap(theOptions.mMap));
	}

	@Override
	public Iterator<Option<Object>> iterator() {
		return Iterators.unmodifiableIterator(mMap.keySet().iterator());
	}

	/**
	 * A mutable copy of these options
	 */
	@Override
	public Options copy() {
		final Map<Option<Object>, Object> aMap = Maps.newConcurrentMap();
		aMap.putAll(mMap);
		return new Options(aMap);
	}

	/**
	 * Return true if a value is set for the option (its default does not count)
	 */
	public boolean contains(final Option<?> theOption) {
		return mMap.containsKey(theOption);
	}

	/**
	 * The value set for the option, or its default value if none is set
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <V> V get(final Option<V> theOption) {
		final Object aValue = mMap.get(theOption);
		return aValue != null ? (V) aValue : theOption.getDefaultValue();
	}

	/**
	 * The value set for the option, or the given value if none is set
	 */
	@SuppressWarnings("unchecked")
	public <V> V get(final Option<V> theOption, final V theDefaultValue) {
		final Object aValue = mMap.get(theOption);
		return aValue != null ? (V) aValue : theDefaultValue;
	}

	/**
	 * The boolean value of the option; an option with neither value nor default reads as false
	 */
	public boolean is(final Option<Boolean> theOption) {
		final Boolean aValue = get(theOption);
		return aValue != null && aValue;
	}

	/**
	 * Set the value of the option; a null value removes it. The value should be of the option's type
	 * (it is taken as an Object so that values read through raw options can be set).
	 *
	 * @return this (for chaining)
	 */
	@SuppressWarnings("unchecked")
	public <V> Options set(final Option<V> theOption, final Object theValue) {
		Preconditions.checkNotNull(theOption, "option");

		if (theValue == null) {
			mMap.remove(theOption);
		}
		else {
			mMap.put((Option<Object>) (Option<?>) theOption, theValue);
		}

		return this;
	}

	/**
	 * Set all the values of the given options, overriding the ones set here.
	 *
	 * @return this (for chaining)
	 */
	public Options setAll(final Options theOptions) {
		if (theOptions != null && theOptions != this) {
			mMap.putAll(theOptions.mMap);
		}
		return this;
	}

	/**
	 * Remove the option and return its old value, or its default value if none was set
	 */
	@SuppressWarnings("unchecked")
	public <V> V remove(final Option<V> theOption) {
		final Object aOldValue = mMap.remove(theOption);
		return aOldValue != null ? (V) aOldValue : theOption.getDefaultValue();
	}

	public void clear() {
		mMap.clear();
	}

	public int size() {
		return mMap.size();
	}

	public boolean isEmpty() {
		return mMap.isEmpty();
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof Options)) {
			return false;
		}
		return Objects.equal(mMap, ((Options) theObj).mMap);
	}

	@Override
	public int hashCode() {
		return mMap.hashCode();
	}

	@Override
	public String toString() {
		return mMap.toString();
	}
}
