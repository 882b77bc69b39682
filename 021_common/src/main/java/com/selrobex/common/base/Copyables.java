package com.selrobex.common.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copies of objects: {@link Copyable}s copy themselves, lists, sets and maps are copied with copies
 * of their elements, Guava's immutable collections and other objects (taken to be immutable) are returned as they are.
 */
public final class Copyables {

	private Copyables() {
		throw new AssertionError();
	}

	/**
	 * A copy of the object; null for null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T copy(final T theObj) {
		if (theObj == null) {
			return null;
		}
		if (theObj instanceof Copyable) {
			return ((Copyable<T>) theObj).copy();
		}
		if (theObj instanceof com.google.common.collect.ImmutableCollection || theObj instanceof com.google.common.collect.ImmutableMap) {
			return theObj;
		}
		if (theObj instanceof List) {
			final List<Object> aCopy = new ArrayList<>(((List<?>) theObj).size());
			for (Object aElement : (List<?>) theObj) {
				aCopy.add(copy(aElement));
			}
			return (T) aCopy;
		}
		if (theObj instanceof Set) {
			final Set<Object> aCopy = new LinkedHashSet<>();
			for (Object aElement : (Set<?>) theObj) {
				aCopy.add(copy(aElement));
			}
			return (T) aCopy;
		}
		if (theObj instanceof Map) {
			final Map<Object, Object> aCopy = new LinkedHashMap<>();
			for (Map.Entry<?, ?> aEntry : ((Map<?, ?>) theObj).entrySet()) {
				aCopy.put(aEntry.getKey(), copy(aEntry.getValue()));
			}
			return (T) aCopy;
		}
		if (theObj instanceof Collection) {
			final List<Object> aCopy = new ArrayList<>();
			for (Object aElement : (Collection<?>) theObj) {
				aCopy.add(copy(aElement));
			}
			return (T) aCopy;
		}
		return theObj;
	}
}
