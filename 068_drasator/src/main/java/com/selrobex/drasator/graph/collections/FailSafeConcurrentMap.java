package com.selrobex.drasator.graph.collections;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>A fail-safe {@link Map} implementation that uses the {@link ConcurrentHashMap} implementation. The style
 * of mutation means that there is no requirement to synchronize access to the map on iteration etc.</p>
 * 
 */
public class FailSafeConcurrentMap<K, V> extends ConcurrentHashMap<K, V> implements FailSafeIterationMap<K, V> {
	private static final long serialVersionUID = -1167056346775071044L;

	@Override
	public void putEntry(K theKey, V theValue) {
		put(theKey, theValue);
	}

	@Override
	public void removeEntry(K theKey, V theValue) {
		// The key's mapping is removed whatever theValue is, since a map holds one value per key.
		remove(theKey);
	}

	@Override
	public void removeEntries(K theKey) {
		remove(theKey);
	}

	@Override
	public Iterator<V> iterator() {
		return values().iterator();
	}

}
