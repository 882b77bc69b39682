package com.selrobex.common.rdf;

import com.selrobex.common.base.Options;
import com.drasator.stark.io.RDFFormat;

import java.io.IOException;
import java.io.InputStream;

/**
 * A provider of a {@link RDFFormat}-encoded {@link InputStream}
 *
 */
public interface RDFStreamSupplier extends StatementSource {

	/**
	 * Retrieve the RDF format for the RDF data stream
	 *
	 * @return the encoding of the data stream
	 */
	RDFFormat format();

	/**
	 * Retrieve any options that were specified for the parser
	 *
	 * @return the parser config
	 */
	Options getParserConfig();

	/**
	 * Open a stream to the RDF data.  All calls to this method must return a new stream.
	 *
	 * @return the stream
	 * @throws IOException if there is a problem opening the stream
	 */
	InputStream openStream() throws IOException;

}
