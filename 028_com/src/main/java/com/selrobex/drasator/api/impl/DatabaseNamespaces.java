/*
 * Keeps a local, sorted copy of a database's namespace option, read once through an admin
 * connection at construction. Lookups by prefix or IRI scan this copy. add and remove edit the
 * copy and, only when it actually changed, write the whole set back with AdminConnection.set.
 * Changes made elsewhere after construction are not seen here.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;

/**
 * <p>Information about database namespaces.</p>
 *
 */
public final class DatabaseNamespaces implements NamespacesInfo {

	private final AdminConnection mDBMS;

	private final String mName;

	private final Collection<Namespace> mNamespaces;

	public DatabaseNamespaces(AdminConnection theDBMS, String theName) throws DrasatorException {
		mDBMS = theDBMS;
		mName = theName;
		// A TreeSet needs Namespace to be comparable and iterates in that order, so iri and prefix
		// return the first match in that order.
		mNamespaces = Sets.newTreeSet(mDBMS.get(mName, DatabaseOptions.NAMESPACES));
	}

	public String getName() {
		return mName;
	}

	@Override
  	public Iterator<Namespace> iterator() {
  		return mNamespaces.iterator();
  	}

	@Override
	public Optional<String> iri(final String thePrefix) {
		return mNamespaces.stream().filter(aNs -> aNs.prefix().equals(thePrefix)).map(Namespace::iri).findFirst();
	}

	@Override
	public Optional<String> prefix(final String theIRI) {
		return mNamespaces.stream().filter(aNs -> aNs.iri().equals(theIRI)).map(Namespace::prefix).findFirst();
	}

	@Override
	public int size() {
		return mNamespaces.size();
	}

	private boolean removeLocal(String thePrefix) {
		return Iterables.removeIf(mNamespaces, theNamespace -> theNamespace.prefix().equals(thePrefix));
	}

	@Override
	public boolean remove(String thePrefix) {
		// Short-circuit: commit runs only if a namespace with this prefix was removed; otherwise
		// the method returns false and nothing is written.
		return removeLocal(thePrefix) && commit();
	}

	private boolean addLocal(String thePrefix, String theNamespace) {
		for (Iterator<Namespace> i = mNamespaces.iterator(); i.hasNext(); ) {
			Namespace aNamespace = i.next();
			if (aNamespace.prefix().equals(thePrefix)) {
				// Example: adding ("ex", the same IRI) returns false and skips commit, while
				// ("ex", another IRI) drops the old entry and adds the new one.
				if (aNamespace.iri().equals(theNamespace)) {
					return false;
				}
				else {
					i.remove();
					break;
				}
			}
		}
		mNamespaces.add(Values.namespace(thePrefix, theNamespace));
		return true;
	}

	@Override
	public boolean add(Namespace theNamespace) {
		return addLocal(theNamespace.prefix(), theNamespace.iri()) && commit();
	}

	private boolean commit() {
		mDBMS.set(mName, DatabaseOptions.NAMESPACES, mNamespaces);
		// Always returns true, so add and remove report only whether the local copy changed.
		return true;
	}
}
