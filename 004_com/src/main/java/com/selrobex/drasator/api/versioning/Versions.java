package com.selrobex.drasator.api.versioning;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;

/**
 * <p>
 *   An API to interact with Drasator's versions and tags.  
 * </p>
 */
public interface Versions extends Iterable<Version> {

    /**
     * Return the version that has been tagged using the specified name.
     *
     * @param theTag the tag name
     * @return the version
     * @throws DrasatorException a problem occurred executing the request
     */
    Version getByTag(final String theTag) throws DrasatorException;

    /**
     * Return the version associated with the URI.
     *
     * @param theURI the version's URI
     * @return the version
     * @throws DrasatorException a problem occurred executing the request
     */
    Version getByURI(final IRI theURI) throws DrasatorException;

    /**
     * Return the version associated with the local name specified, assuming it can be located.
     *
     * @param theLocalName the version local name
     * @return the version
     * @throws DrasatorException a problem occurred executing the request
     */
    Version getByLocalName(final String theLocalName) throws DrasatorException;

    /**
     * Return the HEAD revision
     */
    Version getHead() throws DrasatorException;

    /**
     * Returns an iterator over all of the {@link Version}s in the data set.  The order of iteration is always from newest to oldest.
     */
    @Override
    CloseableIterator<Version> iterator() throws DrasatorException;

    /**
     * Return a {@link VersionFinder} that can be used to customize the results returned to the user.
     *
     * @return the finder
     */
    VersionFinder find();
}
