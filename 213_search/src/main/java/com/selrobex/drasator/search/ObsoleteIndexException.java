/*
 * A SearchException subtype carrying only a message, which SearchIndexFactory.create(File)
 * declares.
 */
package com.selrobex.drasator.search;

public final class ObsoleteIndexException extends SearchException {

	public ObsoleteIndexException(final String theMsg) {
		super(theMsg);
	}
}
