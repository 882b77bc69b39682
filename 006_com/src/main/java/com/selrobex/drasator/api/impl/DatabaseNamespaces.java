package com.selrobex.drasator.api.impl;

import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.NamespacesException;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;

import org.openrdf.model.Namespace;

/**
 * <p>Namespace bindings implementation which are stored in the underlying database metadata
 * so any access or changes are reflected immediately in the database itself.</p>
 *
 */
public final class DatabaseNamespaces implements Namespaces {


    /**
     * The dbms, used to actually access and change database metadata
     */
	private final AdminConnection mDBMS;

    /**
     * The name of the database represented by this underlying set of namespaces
     */
	private final String mName;

    /**
     * Underlying storage of namespaces, used to reduce trips to the database
     */
	private final Collection<Namespace> mNamespaces;

    /**
     * Create a new DatabaseNamespaces
     *
     * @param theDBMS an administrative connection to the underlying database
     * @param theName the name of the database
     */
    public DatabaseNamespaces(final AdminConnection theDBMS, final String theName) throws DrasatorException {
        // The namespaces are read from the database once, here; later edits made elsewhere to the
        // database metadata are not seen by this instance.
        mDBMS = theDBMS;
        mName = theName;

        // a sorted set, so that namespaces are always written out to the DB in sorted order
        // regardless of the previous state, keeping the logical diff to the actual changes
        mNamespaces = Sets.newTreeSet(mDBMS.get(mName, ImmutableSet.of(DatabaseOptions.NAMESPACES)).get(DatabaseOptions.NAMESPACES));
	}

    /**
	 * Return the name of the database
	 */
	public String getName() {
		return mName;
	}

    /**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<Namespace> iterator() {
		// Iterates the live local cache; removing through this iterator changes the cache without
		// persisting anything.
		return mNamespaces.iterator();
	}

    /**
     * Remove a namespace but do not persist the change immediately, returning whether
     * or not the namespace was actually removed from the local namespace set.
     *
     * @param thePrefix the prefix of the namespace
     * @return whether or not a namespace was removed locally
     */
    private boolean removeLocal(final String thePrefix) {
        // Removes every entry with the prefix, not only the first one.
        return Iterables.removeIf(mNamespaces, new Predicate<Namespace>() {
            @Override
            public boolean apply(final Namespace theNamespace) {
                return theNamespace.getPrefix().equals(thePrefix);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove(final String thePrefix) throws NamespacesException {
        // Short-circuits: when no entry had the prefix, nothing is written and false is returned.
        return removeLocal(thePrefix) && commit();
    }

    /**
     * Add an new namespace to the local cache of namespaces, but do not commit
     * changes to the underlying database immediately, returning whether or not
     * the namespace was actually added to the local cache.
     *
     * @param thePrefix the namespace prefix to be added
     * @param theNamespace the namespace itself to be added
     * @return whether or not a namespace was actually added
     */
    private boolean addLocal(final String thePrefix, final String theNamespace) {
        // remove any namespaces with the given prefix, unless it's the same namespace
        for (Iterator<Namespace> i = mNamespaces.iterator(); i.hasNext();) {
            Namespace aNamespace = i.next();
            // Stopping at the first match relies on at most one entry per prefix, which this
            // method maintains by replacing rather than adding alongside.
            if (aNamespace.getPrefix().equals(thePrefix)) {
                if (aNamespace.getName().equals(theNamespace)) {
                    // there's already a namespace
                    // so we'll skip out early without making any changes
                    return false;
                }
                // Drop the old binding before adding, so the prefix ends up mapped only to the new
                // name.
                i.remove();
                break;
            }
        }

        mNamespaces.add(Values.namespace(thePrefix, theNamespace));
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean add(final String thePrefix, final String theNamespace) throws NamespacesException {
        // Re-adding an identical prefix/name pair returns false and skips the database write.
        return addLocal(thePrefix, theNamespace) && commit();
    }

    /**
     * Apply changes to the namespace bindings in the cache to the underlying
     * database metadada
     *
     * @return true once the changes were applied and persisted
     * @throws NamespacesException if the changes could not be persisted
     */
	private boolean commit() throws NamespacesException {
        try {
            // The entire sorted set is written, not a delta. If this fails, the local cache keeps
            // the change already made by addLocal or removeLocal.
            mDBMS.set(mName, DatabaseOptions.NAMESPACES, mNamespaces);

            return true;
        }
        catch (DrasatorException e) {
            throw new NamespacesException(e);
        }
	}

}
