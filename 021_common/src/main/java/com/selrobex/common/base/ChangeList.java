package com.selrobex.common.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list of {@link Change}s in the order they were made.
 */
public final class ChangeList<T extends ChangeType, D> implements Iterable<Change<T, D>> {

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
	 * @return this list
	 */
	public ChangeList<T, D> appendAll(final ChangeList<? extends T, ? extends D> theChanges) {
		for (Change<? extends T, ? extends D> aChange : theChanges) {
			append(aChange);
		}
		return this;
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
