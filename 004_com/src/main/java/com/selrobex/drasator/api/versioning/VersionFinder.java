package com.selrobex.drasator.api.versioning;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * A utility for finding Versions based on criteria like: commits by user, commit date, etc
 */
public interface VersionFinder {

	/**
	 * Find versions commited by the specified user
	 *
	 * @param theUser    the user
	 * @return    the finder
	 */
	public VersionFinder commitedBy(String theUser);

	/**
	 * Limit the results to the specified value
	 *
	 * @param theLimit    the limit value
	 * @return    the finder
	 */
	public VersionFinder limit(int theLimit);

	/**
	 * Ignore this many values from the start of the results of the query
	 *
	 * @param theOffset    the offset
	 * @return    the finder
	 */
	public VersionFinder offset(int theOffset);

	/**
	 * Restrict results to those committed before the given time
	 *
	 * @param theDate    the before time
	 * @return    the finder
	 */
	public VersionFinder before(GregorianCalendar theDate);

	/**
	 * Restrict results to those committed after the given time
	 *
	 * @param theDate    the after time
	 * @return    the finder
	 */
	public VersionFinder after(GregorianCalendar theDate);

	/**
	 * Sort results in order of oldest commit first
	 *
	 * @return    the finder
	 */
	public VersionFinder oldestFirst();

	/**
	 * Restrict results to tagged versions
	 *
	 * @return    the finder
	 */
	public VersionFinder isTagged();

	/**
	 * Restrict results to tagged versions whose tags match the given string
	 *
	 * @param thePattern    the regex pattern
	 * @return    the finder
	 */
	public VersionFinder tagMatches(String thePattern);

	/**
	 * @return    the results of this finder operation as an iterator
	 * @throws DrasatorException
	 */
	public CloseableIterator<Version> iterator() throws DrasatorException;

	/**
	 * @return    the results of this finder operation as a list
	 * @throws DrasatorException
	 */
	public List<Version> list() throws DrasatorException;

}
