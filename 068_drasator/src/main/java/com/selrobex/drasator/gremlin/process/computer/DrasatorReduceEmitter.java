/*
 * Collects reduce output in a concurrent queue so workers can emit at the same time. Once
 * reduction is over, it optionally sorts the output by key and hands out an immutable snapshot.
 * complete should run after all emits and before reduceKeyValues, so that the snapshot shows the
 * sorted order.
 */
package com.selrobex.drasator.gremlin.process.computer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.process.computer.MapReduce;

/**
 * An internal implementation of the {@link MapReduce.ReduceEmitter}.
 *
 */
final class DrasatorReduceEmitter<OK, OV> implements MapReduce.ReduceEmitter<OK, OV> {

	private final Queue<KeyValue<OK, OV>> mReduceQueue = Queues.newConcurrentLinkedQueue();

	public DrasatorReduceEmitter() {
	}

	@Override
	public void emit(final OK theKey, final OV theValue) {
		mReduceQueue.add(new KeyValue<>(theKey, theValue));
	}

	Iterator<KeyValue<OK, OV>> reduceKeyValues() {
		// Copying into an ImmutableList means the returned iterator ignores later emits and does
		// not support remove.
		return ImmutableList.<KeyValue<OK, OV>>builder()
		                    .addAll(mReduceQueue)
		                    .build()
		                    .iterator();
	}

	synchronized void complete(MapReduce<?, ?, OK, OV, ?> theMapReduce) {
		// Without a reduce key sort, the queue keeps emission order, which with parallel workers
		// depends on timing.
		if (theMapReduce.getReduceKeySort().isPresent()) {
			Comparator<OK> aComparator = (Comparator) theMapReduce.getReduceKeySort().get();
			List<KeyValue<OK, OV>> aList = Lists.newArrayList(mReduceQueue);
			// Collections.sort is stable and compares keys only, so values with equal keys keep
			// their emitted order.
			Collections.sort(aList, Comparator.comparing(KeyValue::getKey, aComparator));
			mReduceQueue.clear();
			mReduceQueue.addAll(aList);
		}
	}
}
