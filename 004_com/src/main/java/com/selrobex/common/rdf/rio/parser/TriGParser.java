/*
 * Parses TriG on top of the Turtle parser: each top-level statement is either a directive or a
 * graph. parseGraph reads an optional graph name (an empty blank node [], a URI, a prefixed name
 * or a _: label). A following brace opens a block of dot-separated triples parsed under that name.
 * Otherwise the name becomes the subject of a plain triple ending in a dot.
 */
package com.selrobex.common.rdf.rio.parser;

import java.io.IOException;

import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.turtle.TurtleUtil;

/**
 * OpenRDF Sesame RDF parser
 * Parses TriG Documents
 */
public class TriGParser extends TurtleParser {
	/**
	 * Graph name of the block being parsed; null outside a named block and for unnamed braces.
	 */
	private Resource context;

    /**
	 * Returns the RDF format for this parser.
	 */
    @Override
    public RDFFormat getRDFFormat() {
        return RDFFormat.TRIG;
    }
	
	@Override
	protected void parseStatement()
		throws IOException, RDFParseException, RDFHandlerException
	{
		boolean parsedDirective = parseDirective();

        if (!parsedDirective) {
        	parseGraph();
        }
	}
	
	protected void parseGraph()
	throws IOException, RDFParseException, RDFHandlerException {

		int c = readCodePoint();
		int d = peekCodePoint();
		Resource contextOrSubject = null;
		boolean foundContextOrSubject = false;
		
		// parse graph
        if(c == '[') {
            skipWSC();
            d = readCodePoint();
            if(d == ']') {
                contextOrSubject = createBNode();
                foundContextOrSubject = true;
                skipWSC();
            } else {
                // For a '[' not closed by ']' both characters are pushed back, so c is '[' again
                // and parseTriples later reads a blank-node property list subject.
                unread(d);
                unread(c);
            }
            c = readCodePoint();
        }
        else if(c == '<' || TurtleUtil.isPrefixStartChar(c) || (c == ':' && d != '-') //-- Do not treat graph of "{ :- : rest ...}" as prefix
        		|| (c == '_' && d == ':')) { 
            unread(c);
            // A literal here fails, as only a Resource can name a graph or be a subject.
            final Value aValue = parseValue();
            if (aValue instanceof Resource) {
            	contextOrSubject = (Resource)aValue;
            	foundContextOrSubject = true;
            }
            else {
            	reportFatalError("Illegal graph name: " + aValue);
            }
            skipWSC();
            c = readCodePoint();
        }
        else {
        	// No name was read, so c keeps the first character, for example '{' for a
        	// default-graph block.
        	setContext(null);
        }

        if(c == '{') {
            setContext(contextOrSubject);
            c = skipWSC();
            if(c != '}') {
                super.parseTriples();
                c = skipWSC();
                // A '.' may also come right before '}', so "{ a b c . }" ends the loop without
                // more triples.
                while(c == '.') {
                    readCodePoint();
                    c = skipWSC();
                    if(c == '}') {
                        break;
                    }
                    super.parseTriples();
                    c = skipWSC();
                }
                verifyCharacterOrFail(c, "}");
            }
        }
        else{
            setContext(null);
            if (foundContextOrSubject) {
                // Without a brace, "<s> <p> <o> ." is a plain triple whose subject is the name
                // already read.
                subject = contextOrSubject;
            	unread(c);
                parsePredicateObjectList();
            }
            else {
            	unread(c);
            	super.parseTriples();
            }
            c = skipWSC();
            verifyCharacterOrFail(c, ".");
        }
        // Consumes the closing '}' or '.' that the preceding checks confirmed.
        readCodePoint();	
	}

    protected void setContext(final Resource context) {
        this.context = context;
    }

	@Override
    protected Resource getContext() {
    	return context;
    }
}
