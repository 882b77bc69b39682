package com.selrobex.common.collect;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The union of disjoint sets, kept as the sets themselves (not copied into one): size and lookup
 * go through the parts. New elements go to a part of their own.
 */
public final class DisjointSetUnion<T> extends AbstractSet<T> {

	private final List<Set<T>> mParts;

	private final Set<T> mAdded = new HashSet<>();

	private DisjointSetUnion(final List<Set<T>> theParts) {
		mParts = theParts;
	}

	/**
	 * The union of the sets, which must be disjoint
	 */
	public static <T> DisjointSetUnion<T> union(final Iterable<? extends Set<T>> theSets) {
		return new DisjointSetUnion<>(ImmutableList.copyOf(theSets));
	}

	/**
	 * The elements as a union of one set
	 */
	public static <T> DisjointSetUnion<T> from(final Collection<T> theElements) {
		return new DisjointSetUnion<>(ImmutableList.of(new HashSet<>(theElements)));
	}

	/**
	 * The union of the two unions, which must be disjoint
	 */
	public static <T> DisjointSetUnion<T> merge(final DisjointSetUnion<T> theFirst, final DisjointSetUnion<T> theSecond) {
		return new DisjointSetUnion<>(ImmutableList.<Set<T>>builder().addAll(theFirst.parts()).addAll(theSecond.parts()).build());
	}

	private List<Set<T>> parts() {
		return mAdded.isEmpty() ? mParts : ImmutableList.<Set<T>>builder().addAll(mParts).add(mAdded).build();
	}

	@Override
	public boolean add(final T theElement) {
		return !contains(theElement) && mAdded.add(theElement);
	}

	@Override
	public boolean contains(final Object theElement) {
		for (Set<T> aPart : parts()) {
			if (aPart.contains(theElement)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int size() {
		int aSize = 0;
		for (Set<T> aPart : parts()) {
			aSize += aPart.size();
		}
		return aSize;
	}

	@Override
	public Iterator<T> iterator() {
		return Iterables.unmodifiableIterable(Iterables.concat(parts())).iterator();
	}
}
