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
 * Class which can be used to parse Turtle-syntax strings in to RDF Values.
 */
public final class TurtleValueParser {

	private final VisibleTurtleParser mTurtleParser;

	/**
	 * The namespaces are held in a copy that is passed to the parser so prefixed names in the
	 * input resolve.
	 */
	private final Namespaces mNamespaces;

	/**
	 * Create a new {@link TurtleValueParser} that will use the supplied {@link Namespace}s.
	 * 
	 * @param theNamespaces
	 *            the namespaces that can be used in parsed Turtle.
	 */
	public TurtleValueParser(@Nonnull Iterable<Namespace> theNamespaces) {
		mTurtleParser = new VisibleTurtleParser();
		mNamespaces = new ImmutableNamespaces(theNamespaces);
	}

	public Value parse(String theInput) {
		return mTurtleParser.parseValue(theInput);
	}

	/**
	 * This is an inner class, not static, so it can read mNamespaces from the enclosing parser.
	 */
	final class VisibleTurtleParser extends TurtleParser {

		@Nonnull
		public Value parseValue(@Nonnull String theInput) {
			try {
				// The input is encoded and decoded with the Turtle charset, so characters survive
				// the round trip. Any statements produced are discarded; only the value is
				// returned.
				return super.parseValue(new IOParserContext(new InputStreamReader(new ByteArrayInputStream(theInput.getBytes(RDFFormats.TURTLE.charset())),
						RDFFormats.TURTLE.charset()), new AbstractRDFHandler() { @Override
									  public void handle(@Nonnull Statement theStatement) { } },
				Options.of(ParserOptions.NAMESPACES, mNamespaces)));
			} catch (IOException shouldNeverHappen) {
				// The input is read from memory, so an IOException is not expected here.
				throw new AssertionError();
			}
		}
	}
}
