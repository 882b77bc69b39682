package com.selrobex.common.collect;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A blocking queue of bounded capacity between producers and consumers; producers can be paused.
 */
public class BoundedBuffer<T> {

	private final int mCapacity;

	private final Deque<T> mQueue = new ArrayDeque<>();

	private boolean mPaused = false;

	public BoundedBuffer(final int theCapacity) {
		if (theCapacity < 1) {
			throw new IllegalArgumentException("Capacity must be positive: " + theCapacity);
		}
		mCapacity = theCapacity;
	}

	/**
	 * Add the element, waiting while the buffer is full or paused
	 */
	public synchronized void put(final T theElement) throws InterruptedException {
		while (mPaused || mQueue.size() >= mCapacity) {
			wait();
		}
		mQueue.addLast(theElement);
		notifyAll();
	}

	/**
	 * Add the element, waiting while the buffer is full or paused, and keeping on waiting when
	 * interrupted (the interrupt is restored afterwards)
	 */
	public synchronized void putUninterruptibly(final T theElement) {
		boolean aInterrupted = false;
		while (mPaused || mQueue.size() >= mCapacity) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				aInterrupted = true;
			}
		}
		mQueue.addLast(theElement);
		notifyAll();
		if (aInterrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Remove and return the oldest element, waiting while the buffer is empty
	 */
	public synchronized T take() throws InterruptedException {
		while (mQueue.isEmpty()) {
			wait();
		}
		final T aElement = mQueue.removeFirst();
		notifyAll();
		return aElement;
	}

	/**
	 * Make producers wait until {@link #resume()}
	 */
	public synchronized void pause() {
		mPaused = true;
	}

	public synchronized void resume() {
		mPaused = false;
		notifyAll();
	}

	public synchronized int size() {
		return mQueue.size();
	}

	public synchronized void clear() {
		mQueue.clear();
		notifyAll();
	}
}
