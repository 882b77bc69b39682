/*
 * Looks up versions in the versioning metadata by URI, local name, tag or head status. Each lookup
 * runs through a fresh RefQuery that takes the first match, or null if there is none. Full listing
 * and searching go through a new VersionFinderImpl, so iteration follows the finder's newest-first
 * default.
 */
package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersionFinder;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.api.versioning.Versions;
import com.selrobex.drasator.versioning.VersioningVocabulary;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * <p>Helper class for interacting wtih version metadata</p>
 */
public class VersionsImpl implements Versions {

    private final VersioningMetadata mVersioningMetadata;

    /**
     * Constructor.
     *
     * @param theVersioningMetadata the metadata api
     */
    public VersionsImpl(final VersioningMetadata theVersioningMetadata) {
        mVersioningMetadata = theVersioningMetadata;
    }

    /**
     * The basic query
     *
     * @return the query for returning versions
     */
    private RefQuery<Version> query() {
        return RefQuery.createVersionQuery(mVersioningMetadata);
    }

    @Override
    public Version getByURI(final IRI theURI) throws DrasatorException {
        // Binding ?ref fixes the subject to this URI; a URI that is not typed as a Version gives
        // null.
        return query().parameter("ref", theURI)
                      .executeOnlyOne();
    }

    @Override
    public Version getByLocalName(final String theLocalName) throws DrasatorException {
        // The local name is appended to a fixed IRI prefix. For example, "abc" becomes
        // tag:drasator:api:versioning:version:abc.
        return getByURI(Values.iri("tag:drasator:api:versioning:version:" + theLocalName));
    }

    @Override
    public Version getByTag(final String theTagName) throws DrasatorException {
        // The tag is compared as a plain literal. If several versions carry the same tag,
        // whichever row comes first is returned.
        return query().pattern("?ref <" + VersioningVocabulary.tag + "> ?tag")
                      .parameter("tag", Values.literal(theTagName))
                      .executeOnlyOne();
    }

    @Override
    public Version getHead() throws DrasatorException {
        // Replaces the default Version type binding with HeadVersion, so only a ref typed as head
        // matches.
        return query().parameter("type", VersioningVocabulary.HeadVersion)
                      .executeOnlyOne();
    }

    @Override
    public VersionFinder find() {
        // Each call returns a new finder, so filters set on one do not leak into another.
        return new VersionFinderImpl(mVersioningMetadata);
    }

    @Override
    public CloseableIterator<Version> iterator() throws DrasatorException {
        return find().iterator();
    }
}
