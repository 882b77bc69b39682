package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * A thread-safe collection of {@link NGChangeListener}s {@link IndexListener}s.
 *
 */
public class NGChangeListeners {

	/**
	 * Map from NG ID to list of NGChangeListeners
	 */
	private final LongObjectMap<List<NGChangeListener>> mListenerMap;
	/**
	 * An empty boolean change notifier.
	 */
	private static final BooleanChangeListener EMPTY = new BooleanChangeListener(ImmutableSet.of());
	/**
	 * An index listener to notify the NG change listeners.
	 */
	private volatile IndexListener<Quad> mIndexListener;

	/**
	 * Constructor.
	 */
	public NGChangeListeners() {
		mListenerMap = new LongObjectHashMap<>();
		mIndexListener = IndexListener.noop();
	}

	/**
	 * Add the specified NGChangeListener to the collection of listeners.
	 *
	 * @param listener The listener to add to the collection
	 */
	synchronized public void subscribe(final NGChangeListener listener, final long... graphs) {
		// A listener subscribed twice to a graph is stored and notified twice. Passing no graphs
		// still rebuilds the index listener.
		for (final long graph : graphs) {
			List<NGChangeListener> listeners = this.mListenerMap.get(graph);
			if (listeners != null) {
				listeners.add(listener);
			}
			else {
				listeners = Lists.newArrayList(listener);
				mListenerMap.put(graph, listeners);
			}
		}
		// Each change builds a fresh snapshot listener. mIndexListener is volatile, so
		// getQuadListener sees it without locking.
		mIndexListener = createIndexListener();
	}

	/**
	 * Remove the specified NGChangeListener from the collection of listeners.
	 *
	 * @param listener The listener to be removed from the collection
	 */
	synchronized public void unsubscribe(final NGChangeListener listener) {
		// The loop iterates over a copy of the keys because entries are removed during it.
		for (final long graph : mListenerMap.keys().toArray()) {
			final List<NGChangeListener> listeners = this.mListenerMap.get(graph);
			// Only one occurrence per graph is removed. Emptied lists are dropped so an empty map
			// yields the no-op listener.
			if (listeners.remove(listener) && listeners.isEmpty()) {
				mListenerMap.remove(graph);
			}
		}
		mIndexListener = createIndexListener();
	}

	/**
	 * Remove all listeners from the collection.
	 */
	synchronized public void clear() {
		this.mListenerMap.clear();
		mIndexListener = IndexListener.noop();
	}

	/**
	 * Create an {@link IndexListener} which delegates to an internal {@link NGChangeListener} map.
	 *
	 * @return An index listener.
	 */
	@GuardedBy("this")
	private IndexListener<Quad> createIndexListener() {
		if (mListenerMap.isEmpty()) {
			return IndexListener.noop();
		}

		// This is a snapshot, so later subscribe or unsubscribe calls do not affect a listener
		// that was already returned.
		final LongObjectMap<BooleanChangeListener> mapCopy = new LongObjectHashMap<>(mListenerMap.size());
		mListenerMap.forEach((Consumer<LongObjectCursor<List<NGChangeListener>>>) cursor -> {
			final BooleanChangeListener listener = mapCopy.put(cursor.key, new BooleanChangeListener(cursor.value));
		});
		return new IndexListener<Quad>() {

			@Override
			public void added(Quad theT) {
				// Quads in graphs nobody listens to hit the shared EMPTY, which has no targets.
				mapCopy.getOrDefault(theT.getContext(), EMPTY).added();
			}

			@Override
			public void removed(Quad theT) {
				mapCopy.getOrDefault(theT.getContext(), EMPTY).removed();
			}

			@Override
			public void finish() {
				// Each graph is notified at most once for additions and once for removals, however
				// many quads changed.
				mapCopy.forEach((Consumer<LongObjectCursor<BooleanChangeListener>>) cursor -> {
					cursor.value.finish();
				});
			}
		};

	}

	/**
	 * Get the index listener for this NG listener collection.
	 *
	 * @return An index listener.
	 */
	IndexListener<Quad> getQuadListener() {
		return mIndexListener;
	}

	/**
	 * An NG change listener that tracks both add and remove modifications,
	 * so that we can invoke the registered listeners at the end of the commit.
	 *
	 */
	private static final class BooleanChangeListener implements NGChangeListener {

		/**
		 * Add status.
		 */
		private volatile boolean mAdded = false;

		/**
		 * Remove status.
		 */
		private volatile boolean mRemoved = false;

		/**
		 * Listeners to notify.
		 */
		private final NGChangeListener[] mListeners;

		/**
		 * Constructor.
		 *
		 * @param theListeners A collection of actual listeners to notify.
		 */
		BooleanChangeListener(final Collection<NGChangeListener> theListeners) {
			mListeners = theListeners.toArray(new NGChangeListener[0]);
		}

		/**
		 * Invoke when a quad is added.
		 */
		@Override
		public void added() {
			mAdded = true;
		}

		/**
		 * Invoke when a quad is removed.
		 */
		@Override
		public void removed() {
			mRemoved = true;
		}

		/**
		 * Notify any listeners that have been modified.
		 */
		void finish() {
			// Additions are reported before removals. Flags are reset so a later finish reports
			// only new changes.
			if (mAdded) {
				for (final NGChangeListener l : mListeners) {
					l.added();
				}
				mAdded = false;
			}
			if (mRemoved) {
				for (final NGChangeListener l : mListeners) {
					l.removed();
				}
				mRemoved = false;
			}
		}
	}

}
