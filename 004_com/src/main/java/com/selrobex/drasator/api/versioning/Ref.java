package com.selrobex.drasator.api.versioning;

import java.util.GregorianCalendar;

import com.drasator.stark.IRI;

/**
 * The common interface for {@link Version versions} and {@link Tag tags}
 */
public interface Ref {

	/**
	 * @return    Returns the uri representing this reference
	 */
	public IRI getURI();

	/**
	 * @return    Returns the user who committed, i.e. created, this version.
	 */
	public String getCommitter();

	/**
	 * @return    Returns the {@link GregorianCalendar date} that this version was committed.
	 */
	public GregorianCalendar getTime();

	/**
	 * @return    Returns the commit message associated with this version.  May return null if no message was provided.
	 */
	public String getMessage();

}
