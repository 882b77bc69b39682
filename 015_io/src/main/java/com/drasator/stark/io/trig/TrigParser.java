/*
 * Extends the Turtle parser with TriG graph blocks by overriding two of its hooks. parseDirective
 * adds the GRAPH keyword, and parseTriples, at the top level, tells a graph block from ordinary
 * triples by what follows the first term. Both lead to parseGraph, which sets the graph and an
 * in-graph flag on the shared context, parses triples until '}', and resets both afterwards;
 * inside a block, parsing falls back to plain Turtle.
 */
package com.drasator.stark.io.trig;

import com.drasator.stark.BNode;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.turtle.TurtleParser;
import com.drasator.stark.io.turtle.TurtleParserContext;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A parser of TriG: Turtle with graph blocks ({@code { ... }}, {@code <g> { ... }}, {@code GRAPH <g> { ... }}).
 */
public class TrigParser extends TurtleParser {

    public TrigParser() {
        super(RDFFormats.TRIG);
    }

    @Override
    protected boolean parseDirective(@Nonnull final TurtleParserContext theContext, @Nonnull final String theDirective) throws IOException {
        if (theDirective.equalsIgnoreCase("graph")) {
            // The in-graph flag is one boolean that parseGraph clears on exit, so a nested block
            // cannot be tracked and is refused.
            if (theContext.mInGraph) {
                throw theContext.error("Graph blocks cannot be nested");
            }
            skipWSC(theContext);
            // The graph name may be an IRI, a prefixed name or a blank node; anything else is
            // refused below.
            final Value aGraph = parseValue(theContext);
            if (!(aGraph instanceof Resource)) {
                throw theContext.error("Illegal graph name: " + aGraph);
            }
            skipWSC(theContext);
            parseGraph(theContext, (Resource) aGraph);
            return true;
        }
        return super.parseDirective(theContext, theDirective);
    }

    @Override
    protected void parseTriples(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
        if (theContext.mInGraph) {
            super.parseTriples(theContext);
            return;
        }
        // A bare '{' opens a block for the default graph, e.g. "{ <s> <p> <o> }".
        int c = theContext.peekCodePoint();
        if (c == '{') {
            parseGraph(theContext, Values.DEFAULT_GRAPH);
            return;
        }
        if (c == '(') {
            // a collection starts triples here
            super.parseTriples(theContext);
            return;
        }
        // The construct is known only after the first term: "<g> { ... }" names a graph while "<s>
        // <p> <o> ." is a triple, so the term is parsed first and the next code point decides.
        final Value aValue = parseValue(theContext);
        c = skipWSC(theContext);
        if (c == '{') {
            if (!(aValue instanceof Resource)) {
                throw theContext.error("Illegal graph name: " + aValue);
            }
            parseGraph(theContext, (Resource) aValue);
            return;
        }
        if (!(aValue instanceof Resource)) {
            throw theContext.error("Illegal subject value: " + aValue);
        }
        theContext.mSubject = (Resource) aValue;
        if (c != '.' || !(aValue instanceof BNode)) {
            // a blank node property list ("[ p o ] .") may stand alone; "[]" may also name a graph
            parsePredicateObjectList(theContext);
        }
        // Outside a block the statement must end with '.', unlike inside one, where '}' may end
        // it.
        skipWSC(theContext);
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), ".");
        theContext.mSubject = null;
        theContext.mPredicate = null;
        theContext.mObject = null;
    }

    /**
     * Parse a graph block {@code { triples }} whose statements go in the graph.
     */
    protected void parseGraph(@Nonnull final TurtleParserContext theContext, @Nonnull final Resource theGraph) throws IOException {
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), "{");
        // The graph set here is the one the block's statements are placed in until the block ends.
        theContext.mContext = theGraph;
        theContext.mInGraph = true;
        try {
            int c = skipWSC(theContext);
            while (c != '}') {
                if (c == -1) {
                    throw theContext.error("Unexpected end of input, expected '}'");
                }
                parseTriples(theContext);
                c = skipWSC(theContext);
            }
            // Consumes the '}'; a '.' after the block is optional and consumed if present.
            theContext.readCodePoint();
            c = skipWSC(theContext);
            if (c == '.') {
                theContext.readCodePoint();
            }
        }
        finally {
            // Resetting in finally restores the default graph and clears the flag even when a
            // syntax error leaves the block, so the context is never left inside a graph.
            theContext.mInGraph = false;
            theContext.mContext = Values.DEFAULT_GRAPH;
        }
    }
}
