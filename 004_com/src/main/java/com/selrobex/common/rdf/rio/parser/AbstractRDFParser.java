package com.selrobex.common.rdf.rio.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.openrdf.model.ValueFactory;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * Base of the parsers of character formats: a byte stream is read as UTF-8 text and handed to
 * {@link #parse(java.io.Reader, String)}.
 */
public abstract class AbstractRDFParser extends org.openrdf.rio.helpers.AbstractRDFParser {

	protected AbstractRDFParser() {
		super();
	}

	protected AbstractRDFParser(final ValueFactory theValueFactory) {
		super(theValueFactory);
	}

	@Override
	public void parse(final InputStream theStream, final String theBaseURI) throws IOException, RDFParseException, RDFHandlerException {
		parse(new InputStreamReader(theStream, StandardCharsets.UTF_8), theBaseURI);
	}
}
