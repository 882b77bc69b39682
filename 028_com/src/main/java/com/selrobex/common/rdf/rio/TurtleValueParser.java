package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Options;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.turtle.TurtleParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.annotation.Nonnull;

/**
 * <p>A class for parsing Turtle-formatted {@link Value Values}.</p>
 *
 */
public final class TurtleValueParser {

    /**
     * Parses single Turtle terms, resolving prefixed names against a fixed set of namespaces.
     */
    private final VisibleTurtleParser mTurtleParser;
    private final Namespaces mNamespaces;

    public TurtleValueParser(@Nonnull Iterable<Namespace> theNamespaces) {
        mTurtleParser = new VisibleTurtleParser();
        mNamespaces = new ImmutableNamespaces(theNamespaces);
    }

    /**
     * Input of any length is accepted; only input starting with "<<" is read as an embedded triple.
     */
    public Value parse(String theInput) {
        return mTurtleParser.parseValue(theInput);
    }

    /**
     * An inner class so it can read mNamespaces and call the parser's protected single-value
     * methods.
     */
    final class VisibleTurtleParser extends TurtleParser {
        @Nonnull
        Value parseValue(@Nonnull String theInput) {
            try {
                // The text is encoded and decoded with Turtle's charset, so characters survive the
                // round trip. Statements are discarded; only the returned value matters.
                IOParserContext ioContext = new IOParserContext(
                    new InputStreamReader(new ByteArrayInputStream(theInput.getBytes(RDFFormats.TURTLE.charset())), RDFFormats.TURTLE.charset()),
                    new AbstractRDFHandler() {
                        @Override
                        public void handle(@Nonnull Statement theStatement) {

                        }
                    },
                    Options.of(
                        ParserOptions.NAMESPACES,
                        mNamespaces
                    )
                );

                // Turtle does not allow for parsing of Triple values without requiring the input to form a full Triple
                if (theInput.startsWith("<<")) {
                    // Input starting with "<<" is read as an embedded triple, since plain value
                    // parsing would not accept it.
                    return super.parseEmbeddedTriple(ioContext);
                }
                else {
                    return super.parseValue(ioContext);
                }
            }
            catch (IOException e) {
                // never actually throws for string-based input
                throw new AssertionError();
            }
        }
    }
}
