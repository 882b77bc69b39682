package com.selrobex.common.util;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A thread safe list of listeners: notifying them while others (un)register is safe.
 */
public final class ListenerSupport<L> {

	private final CopyOnWriteArrayList<L> mListeners = new CopyOnWriteArrayList<>();

	private ListenerSupport() {
	}

	public static <L> ListenerSupport<L> create() {
		return new ListenerSupport<>();
	}

	/**
	 * Register the listener (once)
	 */
	public void addListener(final L theListener) {
		mListeners.addIfAbsent(theListener);
	}

	public void removeListener(final L theListener) {
		mListeners.remove(theListener);
	}

	/**
	 * Call the action for each listener, in the order they were registered
	 */
	public void forEach(final Consumer<? super L> theAction) {
		mListeners.forEach(theAction);
	}

	public boolean isEmpty() {
		return mListeners.isEmpty();
	}
}
