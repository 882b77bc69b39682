package com.selrobex.drasator.docs.nlp;

import java.io.Reader;

/**
 * An EntityExtractor.
 *
 */
public interface EntityExtractor {

	/**
	 * Perform entity extraction on the Reader
	 * @param theReader the text to do extraction on
	 * @param <T> the return type
	 * @return the return type
	 * @throws Exception if there is an error
	 */
	public <T> T extract(final Reader theReader) throws Exception;
}
