/*
 * Wraps another connection, passing its calls through, and adds versions and tags views. Each view
 * is created on first request, kept in a field and returned again on later calls.
 */
package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.api.versioning.Tags;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.Versions;

public abstract class AbstractVersioningConnection extends DelegatingConnection implements VersioningConnection {

	private Versions mVersions;

	private Tags mTags;

	public AbstractVersioningConnection(Connection theConn) {
		super(theConn);
	}

	@Override
	public Versions versions() {
		if (mVersions == null) {
			mVersions = createVersions();
		}

		return mVersions;
	}

	@Override
	public Tags tags() {
		if (mTags == null) {
			mTags = createTags();
		}

		return mTags;
	}

	/**
	 * By default the versions view is built over getVersioningMetadata(); subclasses may override
	 * this to supply their own.
	 */
	protected Versions createVersions() {
		return new VersionsImpl(getVersioningMetadata());
	}

	/**
	 * Each subclass must supply the tags view; it is called only while mTags is still null.
	 */
	protected abstract Tags createTags();
}
