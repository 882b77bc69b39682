package com.selrobex.drasator.docs.nlp;

import java.io.Reader;

/**
 * An EntityExtractor.
 *
 * @param <T> the type of what it extracts
 */
public interface EntityExtractor<T> {

	/**
	 * Perform entity extraction on the Reader
	 * @param theReader the text to do extraction on
	 * @return what was extracted
	 * @throws Exception if there is an error
	 */
	public T extract(final Reader theReader) throws Exception;
}
