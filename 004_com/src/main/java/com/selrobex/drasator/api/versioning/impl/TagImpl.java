package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.versioning.Tag;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.versioning.VersioningVocabulary;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.GregorianCalendar;

/**
 * <p>Implementation of a Tag.</p>
 */
public class TagImpl extends RefImpl implements Tag {

    /**
     * The human readable tag name
     */
    protected final String mName;

    /**
     * Constructor.
     *
     * @param theVersions the versions api
     * @param theName the tag name
     * @param theURI the version URI
     * @param theUser the user who made the commit
     * @param theDate the date of the commit
     * @param theMessage the optional commit message
     */
    public TagImpl(final VersioningMetadata theVersions,
                   final String theName,
                   final IRI theURI,
                   final String theUser,
                   final GregorianCalendar theDate,
                   final String theMessage) {
        super(theVersions, theURI, theUser, theDate, theMessage);
        mName = theName;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Version getVersion() throws DrasatorException {
        // The version is found by matching its tag literal against this tag's name, not by this
        // tag's URI. No order is set, so if several versions share the name, whichever row comes
        // first is returned.
        return RefQuery.createVersionQuery(mVersioningMetadata)
                       .pattern("?ref <" + VersioningVocabulary.tag + "> ?tag")
                       .parameter("tag", Values.literal(mName))
                       .executeOnlyOne();
    }

    @Override
    public boolean equals(final Object obj) {
        // Both sides must be Tags, so a Version with the same URI is not equal to this tag. This
        // matches VersionImpl and keeps equals symmetric.
        return obj instanceof Tag
               && super.equals(obj);
    }

    @Override
    public String toString() {
        // %tF and %tT each consume mDate, printing it as yyyy-MM-dd HH:mm:ss.
        return String.format("Tag [uri=%s, user=%s, date=%tF %tT, message=%s]", mURI.localName(), mUser, mDate, mDate, mMessage);
    }
}
