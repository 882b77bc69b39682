package com.selrobex.drasator.api.versioning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;

import java.util.UUID;

/**
 * Versioning capable connection to a Drasator database (tm)
 */
public interface VersioningConnection extends Connection {

	/**
	 * Commits the staged portion of the database to a new version identified by the given commit message.
	 *
	 * @param theMessage    the commit message
	 * @return    the transaction id of the committed version
	 * @throws DrasatorException if there is an error committing the current transaction.
	 */
	public UUID commit(String theMessage) throws DrasatorException;

	/**
	 * Reverts the set of changes that were committed to the DB between the two version that were passed, using the given message when
	 * committing the changes.
	 *
	 * @param theFromVersion    the between version
	 * @param theToVersion      the upper bound of the revert, i.e. the version you'd like to get back to
	 * @param theMsg            the message identifying this revert - creating a new version for the changes.
	 * @throws DrasatorException if there is an error committing the current transaction.
	 */
	public void revert(Version theFromVersion, Version theToVersion, String theMsg) throws DrasatorException;

	/**
	 * Returns a reference to the versions in the database
	 *
	 * @return a reference to the versions in the database
	 */
	public Versions versions();

	/**
	 * Returns a reference to the tags in the database
	 *
	 * @return a reference to the tags in the database
	 */
	public Tags tags();

	/**
	 * Returns an object that can be used to execute time traveling and versioning aware queries.
	 *
	 * @return an object that can be used to execute time traveling and versioning aware queries.
	 * @see VersioningMetadata
	 */
	public VersioningMetadata getVersioningMetadata();

}
