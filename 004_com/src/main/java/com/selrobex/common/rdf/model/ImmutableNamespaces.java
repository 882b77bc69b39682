package com.selrobex.common.rdf.model;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.collect.ImmutableSet;

import org.openrdf.model.Namespace;

/**
 * Namespace bindings that can't be changed. Where the given namespaces bind a prefix more than
 * once, the last binding wins; the order of first appearance is kept.
 */
public final class ImmutableNamespaces implements Namespaces {

	private static final ImmutableNamespaces EMPTY = new ImmutableNamespaces(ImmutableSet.<Namespace>of());

	private final ImmutableSet<Namespace> mNamespaces;

	public ImmutableNamespaces(final Namespace... theNamespaces) {
		this(Arrays.asList(theNamespaces));
	}

	public ImmutableNamespaces(final Iterable<? extends Namespace> theNamespaces) {
		final Map<String, Namespace> aByPrefix = new LinkedHashMap<>();
		for (Namespace aNamespace : theNamespaces) {
			aByPrefix.put(aNamespace.getPrefix(), aNamespace);
		}
		mNamespaces = ImmutableSet.copyOf(aByPrefix.values());
	}

	public static ImmutableNamespaces empty() {
		return EMPTY;
	}

	@Override
	public Iterator<Namespace> iterator() {
		return mNamespaces.iterator();
	}

	/**
	 * Refused: these bindings can't be changed.
	 */
	@Override
	public boolean add(final String thePrefix, final String theNamespace) throws NamespacesException {
		throw new NamespacesException("Namespaces are immutable, can't add prefix " + thePrefix);
	}

	/**
	 * Refused: these bindings can't be changed.
	 */
	@Override
	public boolean remove(final String thePrefix) throws NamespacesException {
		throw new NamespacesException("Namespaces are immutable, can't remove prefix " + thePrefix);
	}

	@Override
	public boolean isEmpty() {
		return mNamespaces.isEmpty();
	}

	@Override
	public int hashCode() {
		return mNamespaces.hashCode();
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj == this || (theObj instanceof ImmutableNamespaces && mNamespaces.equals(((ImmutableNamespaces) theObj).mNamespaces));
	}

	@Override
	public String toString() {
		return mNamespaces.toString();
	}
}
