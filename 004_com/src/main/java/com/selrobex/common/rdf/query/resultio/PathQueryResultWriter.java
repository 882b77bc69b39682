package com.selrobex.common.rdf.query.resultio;

import com.selrobex.common.rdf.query.Path;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.io.QueryResultHandlerException;
import com.drasator.stark.query.io.SelectQueryResultWriter;

import javax.annotation.Nonnull;

/**
 * Path query result writer should implement this interface
 */
public interface PathQueryResultWriter extends SelectQueryResultWriter {

	/**
	 * Handle a single path result
	 */
	void handlePath(Path thePath) throws QueryResultHandlerException;

	@Override
	default void handle(@Nonnull BindingSet theBindingSet) {
		// Path writers take results only through handlePath. A handle() inherited from a
		// superclass overrides this default, so subclasses of the data exporter writers keep their
		// own handle.
		throw new UnsupportedOperationException();
	}
}
