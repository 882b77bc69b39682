package com.selrobex.drasator.gremlin.process.computer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.process.computer.MapReduce;

/**
 * An internal implementation of the {@link MapReduce.MapEmitter}: with a reduce stage the values are grouped by key
 * for the reducers, otherwise the key/values are kept in emit order (sorted by the map key sort, if any).
 */
final class DrasatorMapEmitter<K, V> implements MapReduce.MapEmitter<K, V> {

	private final boolean mDoReduce;

	private final Map<K, Queue<V>> mReduceMap = new ConcurrentHashMap<>();

	private final Queue<KeyValue<K, V>> mMapQueue = new ConcurrentLinkedQueue<>();

	DrasatorMapEmitter(final boolean theDoReduce) {
		mDoReduce = theDoReduce;
	}

	@Override
	public void emit(final K theKey, final V theValue) {
		if (mDoReduce) {
			mReduceMap.computeIfAbsent(theKey, aKey -> new ConcurrentLinkedQueue<>()).add(theValue);
		}
		else {
			mMapQueue.add(new KeyValue<>(theKey, theValue));
		}
	}

	/**
	 * The grouped values, one entry per key, for the reduce stage.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	Iterator<Map.Entry<?, Queue<?>>> reduceEntries() {
		return (Iterator) ImmutableList.copyOf(mReduceMap.entrySet()).iterator();
	}

	/**
	 * The emitted key/values of a map-only job.
	 */
	Iterator<KeyValue<K, V>> mapKeyValues() {
		return ImmutableList.copyOf(mMapQueue).iterator();
	}

	synchronized void complete(final MapReduce<K, V, ?, ?, ?> theMapReduce) {
		if (!mDoReduce && theMapReduce.getMapKeySort().isPresent()) {
			final Comparator<K> aComparator = theMapReduce.getMapKeySort().get();
			final List<KeyValue<K, V>> aList = Lists.newArrayList(mMapQueue);
			aList.sort(Comparator.comparing(KeyValue::getKey, aComparator));
			mMapQueue.clear();
			mMapQueue.addAll(aList);
		}
	}
}
