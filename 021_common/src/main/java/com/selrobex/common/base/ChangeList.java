package com.selrobex.common.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list of {@link Change}s in the order they were made.
 */
public final class ChangeList<T extends ChangeType, D> implements Iterable<Change<T, D>>, AutoCloseable {

	private final List<Change<T, D>> mChanges = new ArrayList<>();

	private ChangeList() {
	}

	public static <T extends ChangeType, D> ChangeList<T, D> create() {
		return new ChangeList<>();
	}

	/**
	 * Add the change at the end
	 *
	 * @return this list
	 */
	@SuppressWarnings("unchecked")
	public ChangeList<T, D> append(final Change<? extends T, ? extends D> theChange) {
		mChanges.add((Change<T, D>) theChange);
		return this;
	}

	/**
	 * Add the changes of the other list at the end
	 *
	 * @return this list, typed as the other one (so that a new list can take the other's types:
	 *         {@code ChangeList.create().appendAll(theChanges)})
	 */
	@SuppressWarnings("unchecked")
	public <T2 extends T, D2 extends D> ChangeList<T2, D2> appendAll(final ChangeList<T2, D2> theChanges) {
		for (Change<T2, D2> aChange : theChanges) {
			append(aChange);
		}
		return (ChangeList<T2, D2>) (ChangeList<?, ?>) this;
	}

	/**
	 * Close the data of the changes that hold resources (closeable data), attempting each; the list
	 * keeps its changes
	 */
	@Override
	public void close() {
		final java.util.List<AutoCloseable> aResources = new ArrayList<>();
		for (Change<T, D> aChange : mChanges) {
			final Object aData = aChange.getChange();
			if (aData instanceof AutoCloseable) {
				aResources.add((AutoCloseable) aData);
			}
			else if (aData instanceof Closeable) {
				@SuppressWarnings("unchecked")
				final Closeable<Exception> aCloseable = (Closeable<Exception>) aData;
				aResources.add(aCloseable::close);
			}
		}
		AutoCloser.close(aResources);
	}

	public int size() {
		return mChanges.size();
	}

	public boolean isEmpty() {
		return mChanges.isEmpty();
	}

	public void clear() {
		mChanges.clear();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<Change<T, D>> iterator() {
		return Collections.unmodifiableList(mChanges).iterator();
	}

	@Override
	public String toString() {
		return mChanges.toString();
	}
}
