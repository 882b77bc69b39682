package com.selrobex.common.rdf.rio.parser;

import java.io.IOException;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.turtle.TurtleUtil;

/**
 * Sesame's Turtle parser with the hooks its subclasses (e.g. {@link TriGParser}) build on: a
 * directive can be parsed on its own with {@link #parseDirective()}, and each statement is reported
 * in the graph {@link #getContext()} names.
 */
public class TurtleParser extends org.openrdf.rio.turtle.TurtleParser {

	public TurtleParser() {
		super();
	}

	public TurtleParser(final ValueFactory theValueFactory) {
		super(theValueFactory);
	}

	@Override
	protected void parseStatement() throws IOException, RDFParseException, RDFHandlerException {
		if (!parseDirective()) {
			parseTriples();
			skipWSC();
			verifyCharacterOrFail(readCodePoint(), ".");
		}
	}

	/**
	 * Parse a directive ({@code @prefix}, {@code @base}, or SPARQL's {@code PREFIX} and
	 * {@code BASE}) if one comes next. The {@code @} forms end with a '.'; the SPARQL forms don't.
	 *
	 * @return whether a directive was parsed; if not, nothing was read
	 */
	protected boolean parseDirective() throws IOException, RDFParseException, RDFHandlerException {
		final StringBuilder aBuilder = new StringBuilder(8);
		// the longest directive name, "@prefix", and one code point more
		while (aBuilder.length() < 8) {
			final int aCodePoint = readCodePoint();
			if (aCodePoint == -1 || TurtleUtil.isWhitespace(aCodePoint)) {
				unread(aCodePoint);
				break;
			}
			aBuilder.appendCodePoint(aCodePoint);
		}

		final String aDirective = aBuilder.toString();
		if (aDirective.startsWith("@")
		    || aDirective.equalsIgnoreCase("prefix")
		    || aDirective.equalsIgnoreCase("base")) {
			parseDirective(aDirective);
			skipWSC();
			if (aDirective.startsWith("@")) {
				verifyCharacterOrFail(readCodePoint(), ".");
			}
			return true;
		}

		unread(aDirective);
		return false;
	}

	/**
	 * The graph the statements being parsed belong to; null, the default graph, for Turtle.
	 */
	protected Resource getContext() {
		return null;
	}

	@Override
	protected void reportStatement(final Resource theSubject, final IRI thePredicate, final Value theObject) throws RDFParseException, RDFHandlerException {
		final Resource aContext = getContext();
		final Statement aStmt = aContext == null
		                        ? createStatement(theSubject, thePredicate, theObject)
		                        : createStatement(theSubject, thePredicate, theObject, aContext);
		if (rdfHandler != null) {
			rdfHandler.handleStatement(aStmt);
		}
	}
}
