package com.selrobex.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * A concurrent set (not a {@link java.util.Set}: {@link #remove} returns the element removed) that keeps at most about its upper water mark of elements: when an addition
 * passes that mark, the least recently accessed elements are evicted until the size is down to the
 * acceptable mark (the lower mark at the least). Reads don't block; one thread at a time evicts.
 * Eviction happens only while the set is alive, except that the upper mark is always kept.
 *
 * @param <E> the elements; equal elements are one element, and {@link #get} returns the one stored
 */
public class ConcurrentLRUSet<E> implements Iterable<E> {

	/**
	 * Told of each element evicted
	 */
	public interface EvictionListener<E> {
		void evictedEntry(E theEntry);
	}

	/**
	 * A map entry whose identity is its key, usable as an element of the set and as a probe to look
	 * elements up by key ({@link #reset(Object)})
	 */
	public static class ObjectObjectEntry<K, V> implements Map.Entry<K, V> {
		private K mKey;

		private V mValue;

		public ObjectObjectEntry(final K theKey, final V theValue) {
			mKey = theKey;
			mValue = theValue;
		}

		/**
		 * Make this a probe for the key
		 *
		 * @return this entry
		 */
		public ObjectObjectEntry<K, V> reset(final K theKey) {
			mKey = theKey;
			mValue = null;
			return this;
		}

		@Override
		public K getKey() {
			return mKey;
		}

		@Override
		public V getValue() {
			return mValue;
		}

		@Override
		public V setValue(final V theValue) {
			final V aOld = mValue;
			mValue = theValue;
			return aOld;
		}

		@Override
		public boolean equals(final Object theObj) {
			return theObj instanceof ObjectObjectEntry && Objects.equals(mKey, ((ObjectObjectEntry<?, ?>) theObj).mKey);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(mKey);
		}

		@Override
		public String toString() {
			return mKey + "=" + mValue;
		}
	}

	/**
	 * Counters of the use of the set
	 */
	public static final class Stats {
		private final long mLookups;

		private final long mHits;

		private final long mInserts;

		private final long mEvictions;

		private final int mSize;

		Stats(final long theLookups, final long theHits, final long theInserts, final long theEvictions, final int theSize) {
			mLookups = theLookups;
			mHits = theHits;
			mInserts = theInserts;
			mEvictions = theEvictions;
			mSize = theSize;
		}

		public long getLookups() {
			return mLookups;
		}

		public long getHits() {
			return mHits;
		}

		public long getInserts() {
			return mInserts;
		}

		public long getEvictions() {
			return mEvictions;
		}

		public int getSize() {
			return mSize;
		}

		public double getHitRatio() {
			return mLookups == 0 ? 0 : (double) mHits / mLookups;
		}

		@Override
		public String toString() {
			return String.format("lookups=%d hits=%d inserts=%d evictions=%d size=%d", mLookups, mHits, mInserts, mEvictions, mSize);
		}
	}

	private static final class Node<E> {
		final E mElement;

		volatile long mLastAccessed;

		Node(final E theElement, final long theAccess) {
			mElement = theElement;
			mLastAccessed = theAccess;
		}
	}

	private final ConcurrentHashMap<E, Node<E>> mMap;

	private final int mUpperWaterMark;

	private final int mLowerWaterMark;

	private final int mAcceptableWaterMark;

	private final EvictionListener<E> mEvictionListener;

	private final AtomicLong mClock = new AtomicLong();

	private final AtomicLong mLookups = new AtomicLong();

	private final AtomicLong mHits = new AtomicLong();

	private final AtomicLong mInserts = new AtomicLong();

	private final AtomicLong mEvictions = new AtomicLong();

	private final ReentrantLock mEvictionLock = new ReentrantLock();

	private volatile boolean mAlive = true;

	public ConcurrentLRUSet(final int theUpperWaterMark, final int theLowerWaterMark, final int theAcceptableWaterMark, final int theInitialSize,
	                        final int theConcurrencyLevel, final EvictionListener<E> theEvictionListener) {
		if (theUpperWaterMark < 1 || theLowerWaterMark > theUpperWaterMark) {
			throw new IllegalArgumentException("Invalid water marks: " + theLowerWaterMark + ".." + theUpperWaterMark);
		}
		mMap = new ConcurrentHashMap<>(Math.max(16, theInitialSize), 0.75f, Math.max(1, theConcurrencyLevel));
		mUpperWaterMark = theUpperWaterMark;
		mLowerWaterMark = theLowerWaterMark;
		mAcceptableWaterMark = Math.max(theLowerWaterMark, Math.min(theAcceptableWaterMark, theUpperWaterMark));
		mEvictionListener = theEvictionListener;
	}

	/**
	 * Turn eviction on (true) or off (false); the upper water mark is kept either way
	 */
	public void setAlive(final boolean theAlive) {
		mAlive = theAlive;
	}

	/**
	 * The stored element equal to the given one, or null
	 */
	public E get(final Object theElement) {
		mLookups.incrementAndGet();
		final Node<E> aNode = mMap.get(theElement);
		if (aNode == null) {
			return null;
		}
		mHits.incrementAndGet();
		aNode.mLastAccessed = mClock.incrementAndGet();
		return aNode.mElement;
	}

	/**
	 * Store the element, replacing an equal one
	 *
	 * @return the element replaced, or null
	 */
	public E put(final E theElement) {
		final Node<E> aOld = mMap.put(theElement, new Node<>(theElement, mClock.incrementAndGet()));
		mInserts.incrementAndGet();
		if (aOld == null && mMap.size() > mUpperWaterMark) {
			evict();
		}
		return aOld == null ? null : aOld.mElement;
	}

	/**
	 * Remove the element equal to the given one
	 *
	 * @return the element removed, or null
	 */
	public E remove(final E theElement) {
		final Node<E> aOld = mMap.remove(theElement);
		return aOld == null ? null : aOld.mElement;
	}

	public boolean contains(final Object theElement) {
		return mMap.containsKey(theElement);
	}

	public int size() {
		return mMap.size();
	}

	public void clear() {
		mMap.clear();
	}

	@Override
	public Iterator<E> iterator() {
		final Iterator<Node<E>> aNodes = mMap.values().iterator();
		return new Iterator<E>() {
			private E mLast;

			@Override
			public boolean hasNext() {
				return aNodes.hasNext();
			}

			@Override
			public E next() {
				mLast = aNodes.next().mElement;
				return mLast;
			}

			@Override
			public void remove() {
				mMap.remove(mLast);
			}
		};
	}

	public Stats getStats() {
		return new Stats(mLookups.get(), mHits.get(), mInserts.get(), mEvictions.get(), mMap.size());
	}

	/**
	 * The given number of elements accessed least recently, oldest first
	 */
	public Collection<E> getOldestAccessedItems(final int theCount) {
		return byAccess(Comparator.comparingLong(n -> n.mLastAccessed), theCount);
	}

	/**
	 * The given number of elements accessed most recently, latest first
	 */
	public Collection<E> getLatestAccessedItems(final int theCount) {
		return byAccess(Comparator.<Node<E>>comparingLong(n -> n.mLastAccessed).reversed(), theCount);
	}

	private List<E> byAccess(final Comparator<Node<E>> theOrder, final int theCount) {
		return new ArrayList<>(mMap.values()).stream().sorted(theOrder).limit(theCount).map(n -> n.mElement).collect(Collectors.toList());
	}

	private void evict() {
		if (!mAlive && mMap.size() <= mUpperWaterMark) {
			return;
		}
		// one thread evicts; the others go on (the set may be over its mark for a moment)
		if (!mEvictionLock.tryLock()) {
			return;
		}
		try {
			final int aSize = mMap.size();
			if (aSize <= mUpperWaterMark) {
				return;
			}
			final int aTarget = mAlive ? mAcceptableWaterMark : mUpperWaterMark;
			final List<Node<E>> aNodes = new ArrayList<>(mMap.values());
			aNodes.sort(Comparator.comparingLong(n -> n.mLastAccessed));
			int aToEvict = aSize - aTarget;
			for (Node<E> aNode : aNodes) {
				if (aToEvict <= 0) {
					break;
				}
				if (mMap.remove(aNode.mElement, aNode)) {
					aToEvict--;
					mEvictions.incrementAndGet();
					if (mEvictionListener != null) {
						mEvictionListener.evictedEntry(aNode.mElement);
					}
				}
			}
		}
		finally {
			mEvictionLock.unlock();
		}
	}
}
