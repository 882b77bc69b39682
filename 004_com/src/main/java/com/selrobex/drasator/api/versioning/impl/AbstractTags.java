/*
 * Answers tag lookups by building a fresh tag query from RefQuery over the shared versioning
 * metadata for each call, binding either the tag's URI or its name and taking the first match.
 * Creating and dropping tags are left to subclasses.
 */
package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.versioning.Tag;
import com.selrobex.drasator.api.versioning.Tags;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * <p>
 *   Helper class for returning extracting tags. 
 * </p>
 */
public abstract class AbstractTags implements Tags {

    private final VersioningMetadata mVersioningMetadata;

    /**
     * Constructor.
     *
     * @param theVersioningMetadata the metadata api
     */
    public AbstractTags(final VersioningMetadata theVersioningMetadata) {
        mVersioningMetadata = theVersioningMetadata;
    }

    /**
     * A new query per call is needed because RefQuery collects parameters and patterns by mutation
     * and would otherwise carry them between lookups.
     */
    private RefQuery<Tag> query() {
        return RefQuery.createTagQuery(mVersioningMetadata);
    }

    @Override
    public Tag getByURI(final IRI theURI) throws DrasatorException {
        return query().parameter("ref", theURI)
                      .executeOnlyOne();
    }

    @Override
    public Tag getByTag(final String theTagName) throws DrasatorException {
        return query().parameter("tagName", Values.literal(theTagName))
                      .executeOnlyOne();
    }

    @Override
    public CloseableIterator<Tag> iterator() throws DrasatorException {
        // Passing false sorts by descending commit date, so the newest tag comes first.
        return query().oldestFirst(false).execute();   
    }
}
