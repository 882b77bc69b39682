package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.drasator.api.versioning.Ref;
import com.selrobex.drasator.api.versioning.VersioningMetadata;

import java.util.GregorianCalendar;

import org.openrdf.model.URI;

/**
 * <p>
 * {@link com.selrobex.drasator.api.versioning.Ref} implementation
 * </p>
 */
public abstract class RefImpl implements Ref {

	/**
	 * The versioning metadata
	 */
	protected final VersioningMetadata mVersioningMetadata;

	/**
	 * The reference URI
	 */
	protected final URI mURI;

	/**
	 * The user who committed the tag/version
	 */
	protected final String mUser;

	/**
	 * The date of the commit
	 */
	protected final GregorianCalendar mDate;

	/**
	 * The message associated with the commit
	 */
	protected final String mMessage;


	/**
	 * Equality and hashing go by mURI alone, so it must not be null; the other fields do not
	 * affect identity.
	 */
	public RefImpl(VersioningMetadata theVersions, URI theURI, String theUser, GregorianCalendar theDate, String theMessage) {
		mVersioningMetadata = theVersions;
		mURI = theURI;
		mUser = theUser;
		mDate = theDate;
		mMessage = theMessage;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public URI getURI() {
		return mURI;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCommitter() {
		return mUser;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GregorianCalendar getTime() {
		return mDate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMessage() {
		return mMessage;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Consistent with equals, which also compares only the URI.
		return mURI.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Ref && mURI.equals(((Ref) obj).getURI());
	}
}
