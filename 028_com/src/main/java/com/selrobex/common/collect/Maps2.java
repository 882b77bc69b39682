package com.selrobex.common.collect;

import java.util.Map;

/**
 * Map helpers beyond Guava's {@code Maps}.
 */
public final class Maps2 {

	private Maps2() {
		throw new AssertionError();
	}

	/**
	 * Remove the keys from the map
	 */
	public static <K> void removeKeys(final Map<K, ?> theMap, final Iterable<? extends K> theKeys) {
		for (K aKey : theKeys) {
			theMap.remove(aKey);
		}
	}
}
