/*
 * Builds a version search step by step. Each setter adds a binding, a pattern or a paging value to
 * one shared RefQuery, which iterator or list then runs, with results newest first by default.
 * Calls accumulate and return the same finder, so it is configured first and executed afterwards.
 */
package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersionFinder;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.versioning.VersioningVocabulary;
import com.drasator.stark.Values;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * <p>Simplified class for querying to locate versions.</p>
 */
public class VersionFinderImpl implements VersionFinder {

    private final RefQuery<Version> mQuery;
    /**
     * Records whether the tag triple pattern was already added, so that calling isTagged and
     * tagMatches together adds it only once.
     */
    private boolean mTagged = false;

    public VersionFinderImpl(VersioningMetadata theVersions) {
        mQuery = RefQuery.createVersionQuery(theVersions)
                         .oldestFirst(false);
    }

    @Override
    public VersionFinder commitedBy(final String theUser) {
        // Matches the committer's label exactly, as a plain literal.
        mQuery.parameter("user", Values.literal(theUser));
        return this;
    }

    @Override
    public VersionFinder oldestFirst() {
        mQuery.oldestFirst(true);
        return this;
    }

    @Override
    public VersionFinder limit(final int theLimit) {
        mQuery.limit(theLimit);
        return this;
    }

    @Override
    public VersionFinder offset(final int theOffset) {
        mQuery.offset(theOffset);
        return this;
    }

    @Override
    public VersionFinder before(final GregorianCalendar theDate) {
        // Commit times are compared strictly, so a version committed exactly at theDate is
        // excluded.
        mQuery.pattern("FILTER (?date < ?before) ")
              .parameter("before", Values.literal(theDate));
        return this;
    }

    @Override
    public VersionFinder after(final GregorianCalendar theDate) {
        mQuery.pattern("FILTER (?date > ?after) ")
              .parameter("after", Values.literal(theDate));
        return this;
    }

    @Override
    public VersionFinder isTagged() {
        if (!mTagged) {
            mTagged = true;
            mQuery.pattern("?ref <" + VersioningVocabulary.tag + "> ?tag .");
        }
        return this;
    }

    @Override
    public VersionFinder tagMatches(final String thePattern) {
        // The regex filter reads ?tag, which only the isTagged pattern binds, so that call
        // follows. Each matching tag of a version yields its own row.
        mQuery.pattern("FILTER (regex(?tag, ?tagPattern))");
        mQuery.parameter("tagPattern", Values.literal(thePattern));
        return isTagged();
    }

    @Override
    public CloseableIterator<Version> iterator() throws DrasatorException {
        return mQuery.execute();
    }

    @Override
    public List<Version> list() throws DrasatorException {
        return mQuery.executeList();
    }
}
