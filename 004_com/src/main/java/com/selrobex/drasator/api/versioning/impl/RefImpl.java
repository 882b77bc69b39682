package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.drasator.api.versioning.Ref;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.drasator.stark.IRI;

import java.util.GregorianCalendar;

/**
 * <p>Base implementation class for version and tag.</p>
 */
public abstract class RefImpl implements Ref {

    /**
     * The version details
     */
    protected final VersioningMetadata mVersioningMetadata;
    protected final IRI mURI;
    protected final String mUser;
    protected final GregorianCalendar mDate;
    protected final String mMessage;

    /**
     * Constructor.
     *
     * @param theVersions the versions api
     * @param theURI the URI
     * @param theUser the user performing the commit
     * @param theDate the date of the commit
     * @param theMessage the optional message describing the commit that can be {@code null}
     */
    public RefImpl(final VersioningMetadata theVersions, final IRI theURI, final String theUser, final GregorianCalendar theDate, final String theMessage) {
        mVersioningMetadata = theVersions;
        mURI = theURI;
        mUser = theUser;
        // The calendar is stored and later returned as the same instance, so a caller that mutates
        // the result of getTime changes this ref's time.
        mDate = theDate;
        mMessage = theMessage;
    }

    @Override
    public IRI getURI() {
        return mURI;
    }

    @Override
    public String getCommitter() {
        return mUser;
    }

    @Override
    public GregorianCalendar getTime() {
        return mDate;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public int hashCode() {
        // Hash and equality use the URI only. User, date and message are ignored, so two refs
        // loaded at different times still compare equal.
        return mURI.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Accepts any Ref. The subclasses narrow this to the same kind.
        return obj instanceof Ref && mURI.equals(((Ref) obj).getURI());
    }
}
