package com.selrobex.common.rdf.query;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.parser.TriGParser;

import com.drasator.stark.Namespace;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.SesameValues;

import org.openrdf.model.BNode;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.BasicParserSettings;

/**
 * Parses the data block of a SPARQL update (INSERT DATA, DELETE DATA, the templates of
 * INSERT/DELETE): triples, and triples in {@code GRAPH <g> { ... }} blocks, where a '.' between a
 * run of triples and a graph block may be left out. Blank nodes can be refused
 * ({@link #setAllowBlankNodes(boolean)}), as DELETE DATA requires.
 */
public class SPARQLUpdateDataBlockParser extends TriGParser {

	private boolean mAllowBlankNodes = true;

	public boolean isAllowBlankNodes() {
		return mAllowBlankNodes;
	}

	/**
	 * Whether the block may hold blank nodes; when not, one fails the parse.
	 */
	public void setAllowBlankNodes(final boolean theAllowBlankNodes) {
		mAllowBlankNodes = theAllowBlankNodes;
	}

	/**
	 * Parse the block in the stream (UTF-8), handing each statement to the handler; the options are
	 * parser options ({@link ParserOptions}).
	 *
	 * @throws InvalidRDF if the block is not valid
	 */
	public void parse(final InputStream theInput, final RDFHandler theHandler, final Options theOptions) throws IOException {
		set(BasicParserSettings.PRESERVE_BNODE_IDS, theOptions.is(ParserOptions.PRESERVE_BNODE_IDS));
		set(BasicParserSettings.VERIFY_DATATYPE_VALUES, theOptions.is(ParserOptions.VERIFY_DATATYPES));
		set(BasicParserSettings.VERIFY_LANGUAGE_TAGS, theOptions.is(ParserOptions.VERIFY_LANG));
		set(BasicParserSettings.VERIFY_RELATIVE_URIS, theOptions.is(ParserOptions.VERIFY_RELATIVE_IRIS));

		setRDFHandler(new org.openrdf.rio.RDFHandler() {
			@Override
			public void startRDF() {
				theHandler.start();
				// the namespaces given are in scope for the whole block
				for (Namespace aNamespace : theOptions.get(ParserOptions.NAMESPACES)) {
					setNamespace(aNamespace.prefix(), aNamespace.iri());
				}
			}

			@Override
			public void endRDF() {
				theHandler.end();
			}

			@Override
			public void handleNamespace(final String thePrefix, final String theIRI) {
				theHandler.namespace(thePrefix, theIRI);
			}

			@Override
			public void handleStatement(final org.openrdf.model.Statement theStmt) {
				theHandler.handle(SesameValues.fromSesame(theStmt));
			}

			@Override
			public void handleComment(final String theComment) {
				// comments carry no data
			}
		});

		try {
			final String aBase = theOptions.get(ParserOptions.BASE_IRI);
			parse(new InputStreamReader(theInput, StandardCharsets.UTF_8), aBase == null ? "" : aBase);
		}
		catch (RDFParseException e) {
			throw new InvalidRDF(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
		}
		catch (org.openrdf.rio.RDFHandlerException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RDFHandlerException(e);
		}
	}

	@Override
	protected void parseStatement() throws IOException, RDFParseException, org.openrdf.rio.RDFHandlerException {
		if (parseDirective()) {
			return;
		}

		if (parseGraphKeyword()) {
			skipWSC();
			final Value aGraph = parseValue();
			if (!(aGraph instanceof Resource)) {
				reportFatalError("Illegal graph name: " + aGraph);
			}
			setContext((Resource) aGraph);
			verifyCharacterOrFail(skipWSC(), "{");
			readCodePoint();
			int c = skipWSC();
			while (c != '}') {
				parseTriples();
				c = skipWSC();
				if (c == '.') {
					readCodePoint();
					c = skipWSC();
				}
				else if (c != '}') {
					verifyCharacterOrFail(c, "}");
				}
			}
			readCodePoint();
			setContext(null);
		}
		else {
			setContext(null);
			parseTriples();
		}

		// the '.' after triples or a graph block may be left out
		if (skipWSC() == '.') {
			readCodePoint();
		}
	}

	/**
	 * Read the keyword GRAPH (any case) if it comes next; else read nothing.
	 */
	private boolean parseGraphKeyword() throws IOException, org.openrdf.rio.RDFHandlerException {
		skipWSC();
		final StringBuilder aWord = new StringBuilder(5);
		while (aWord.length() < 5) {
			final int c = readCodePoint();
			if (c == -1) {
				break;
			}
			aWord.appendCodePoint(c);
		}
		if (aWord.toString().equalsIgnoreCase("GRAPH")) {
			final int aNext = peekCodePoint();
			if (aNext == -1 || Character.isWhitespace(aNext) || aNext == '<' || aNext == '_' || aNext == '#') {
				return true;
			}
		}
		unread(aWord.toString());
		return false;
	}

	@Override
	protected BNode createBNode() throws RDFParseException {
		if (!mAllowBlankNodes) {
			reportFatalError("Blank nodes are not allowed in this data block");
		}
		return super.createBNode();
	}

	@Override
	protected BNode createBNode(final String theNodeID) throws RDFParseException {
		if (!mAllowBlankNodes) {
			reportFatalError("Blank nodes are not allowed in this data block");
		}
		return super.createBNode(theNodeID);
	}
}
