package com.selrobex.drasator.api.versioning;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;

/**
 * <p>
 *   An API to interact with the set of tags in the metadata store.  
 * </p>
 */
public interface Tags {

    /**
     * Create a new tag for the version, using the specified tag name.
     *
     * @param theVersion the version to tag
     * @param theTagName the tag to use
     * @throws DrasatorException a problem occurred creating the tag
     */
    void create(final Version theVersion, final String theTagName) throws DrasatorException;

    /**
     * Return the tag associated with the specified URI.
     *
     * @param theURI the URI
     * @return the tag
     * @throws DrasatorException a problem occurred executing the request
     */
    Tag getByURI(final IRI theURI) throws DrasatorException;

    /**
     * Return the tag with the name.
     *
     * @param theTagName the tag name
     * @return the tag
     * @throws DrasatorException a problem occurred executing the request
     */
    Tag getByTag(final String theTagName) throws DrasatorException;

    /**
     * Return an iterator over all of tags associated with versions in the data set.
     *
     * @return the iterator
     * @throws DrasatorException a problem occurred executing the request
     */
    CloseableIterator<Tag> iterator() throws DrasatorException;

    /**
     * Drop the tag specified by {@code theName}
     *
     * @param theName the tag name
     * @throws DrasatorException a problem occurred executing the request
     */
    void drop(final String theName) throws DrasatorException;
}
