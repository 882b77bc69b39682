/*
 * Reads a line-based text model into a DataModelBuilder. A line is a PREFIX declaration, a
 * Datatype, a Class with an optional extends list, a blank line that ends the current class, or a
 * property of the most recent class with optional cardinality and range. LineParser holds the
 * current line and column, splits tokens on space and tab, and rejects text left over when moving
 * to the next line. Names go through expandName using prefixes seeded from the NAMESPACES option.
 * Syntax errors throw RuntimeException tagged with line and column, and IOException is rethrown
 * wrapped in a RuntimeException.
 */
package com.drasator.model;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

import static com.drasator.model.DataModelTextContants.CLASS;
import static com.drasator.model.DataModelTextContants.DATATYPE;
import static com.drasator.model.DataModelTextContants.EXTENDS;
import static com.drasator.model.DataModelTextContants.PREFIX;

public class DataModelTextParser implements DataModelGenerator {
	private LineParser parser;
	/**
	 * Rebuilt on each generate call, whereas parser and its reader persist, so the input is
	 * consumed by the first call.
	 */
	private PrefixMapping prefixes;

	public DataModelTextParser(final InputStream theInput) {
		this(new InputStreamReader(theInput, Charsets.UTF_8));
	}

	public DataModelTextParser(final Reader theInput) {
		parser = new LineParser(theInput);
	}

	@Override
	public DataModelBuilder generate(final DataModelBuilder theModel, final Options theOptions) {
		try {
			prefixes = new PrefixMapping(false);

			theOptions.get(DataModelWriterOptions.NAMESPACES).forEach(n -> prefixes.setMapping(n.prefix(), n.iri()));

			DataModelBuilder.TypeBuilder type = null;

			while (parser.nextLine()) {
				// Inside a class the token also stops at '[', so "age[0..1]" gives "age" and
				// leaves the cardinality. Outside a class the delimiter 0 equals EOL, so only
				// whitespace ends the token.
				String token = parser.readTokenUntil(type == null ? 0 : '[');

				// A blank or whitespace-only line closes the current class.
				if (token.isEmpty()) {
					type = null;
					continue;
				}

				else if (token.equalsIgnoreCase(PREFIX)) {
					// "PREFIX ex: <ns>" maps ex to ns. An empty prefix, as in "PREFIX : <ns>",
					// sets the namespace for names without a colon.
					String prefix = parser.readTokenUntil(':');
					parser.assertChar(':');
					parser.skipWS();
					parser.assertChar('<');
					String ns = parser.readTokenUntil('>');
					parser.assertChar('>');
					prefixes.setMapping(prefix, ns);
					type = null;
					continue;
				}

				else if (token.equalsIgnoreCase(DATATYPE)) {
					String name = expandName(parser.readToken());
					theModel.newDatatype(name);
					type = null;
					continue;
				}

				else if (token.equalsIgnoreCase(CLASS)) {
					String name = expandName(parser.readToken());
					type = theModel.newClass(name);

					token = parser.readToken();
					if (token.equalsIgnoreCase(EXTENDS)) {
						// For "Class A extends B, C", each name is read up to a comma or
						// whitespace, then an optional comma continues the list.
						while (!(token = parser.readTokenUntil(',')).isEmpty()) {
							type.addSuper(expandName(token));
							parser.skipWS();

							if (!parser.readChar(',')) {
								break;
							}
						}
					}

					else if (!token.isEmpty()) {
						parser.throwException("Expecting " + EXTENDS + " but found " + token);
					}

					continue;
				}

				else if (type == null) {
					// A property line is only legal after a Class line.
					parser.throwException(
							String.format("Expecting one of {%s, %s, %s} but found: %s", PREFIX, CLASS, DATATYPE, token));
				}

				String name = expandName(token);
				DataModelBuilder.PropertyBuilder property = type.newProperty(name);

				// "[1..]" sets only min 1, "[..3]" sets only max 3, and a non-numeric bound makes
				// Integer.parseInt throw NumberFormatException.
				if (parser.readChar('[')) {
					String min = parser.readTokenUntil('.');
					if (!min.isEmpty()) {
						property.minCardinality(Integer.parseInt(min));
					}

					parser.assertChar('.');
					parser.assertChar('.');

					String max = parser.readTokenUntil(']');
					if (!max.isEmpty()) {
						property.maxCardinality(Integer.parseInt(max));
					}

					parser.assertChar(']');
				}

				String range = parser.readToken();
				if (!range.isEmpty()) {
					property.range(expandName(range));
				}
			}

			return theModel;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private String expandName(final String token) {
		if (token.startsWith("<")) {
			if (!token.endsWith(">")) {
				parser.assertChar('>');
			}

			return token.substring(1, token.length() - 1);
		}

		// With "PREFIX : <ns>", "Person" becomes ns plus Person; with no empty prefix mapped it
		// stays "Person".
		if (token.indexOf(':') == -1) {
			return Strings.nullToEmpty(prefixes.getNamespace("")) + token;
		}

		// The limit of 2 splits only at the first colon, so "ex:a:b" gives prefix "ex" and local
		// name "a:b".
		final String[] split = token.split(":", 2);

		final String prefix = split[0];
		final String local = split[1];

		final String ns = prefixes.getNamespace(prefix);

		if (ns == null) {
			parser.throwException("Undefined prefix: " + split[0]);
		}

		return ns + local;
	}

	@Override
	public DataModelFormat getFormat() {
		return DataModelFormat.TEXT;
	}

	private static class LineParser {

		private final static char EOL = '\0';

		private LineNumberReader reader;

		private StringBuilder sb = new StringBuilder();
		private String line;
		private int col;

		public LineParser(Reader input) {
			this.reader = new LineNumberReader(new BufferedReader(input));
		}

		public boolean nextLine() throws IOException {
			// Before moving on, anything but trailing whitespace on the previous line is an error.
			if (line != null) {
				skipWS();
				if (col < line.length()) {
					throwException("Unexpected token: " + line.substring(col));
				}
			}

			col = 0;
			return (line = reader.readLine()) != null;
		}

		public String readToken() {
			return readTokenUntil(0);
		}

		public String readTokenUntil(int delimeter) {
			skipWS();

			sb.setLength(0);

			char ch;

			for (ch = read(); (ch != EOL && ch != delimeter && !isWhitespace(ch)); ch = read()) {
				sb.append(ch);
			}

			// Puts the stopping character back so the caller can check it, as with assertChar(':')
			// after a prefix.
			unread(ch);

			return sb.toString();
		}

		private void assertChar(final char theExpectedChar) {
			char actualChar = read();

			if (actualChar != theExpectedChar) {
				throwException(String.format("Expecting %s but found: %s", theExpectedChar, actualChar));
			}
		}

		private boolean readChar(final char theExpectedChar) {
			char actualChar = read();

			if (actualChar != theExpectedChar) {
				unread(actualChar);

				return false;
			}

			return true;
		}

		private void throwException(final String theMsg) {
			// The line number is that of the current line and the column is a zero-based index,
			// e.g. "[L3:C7] Undefined prefix: ex".
			throw new RuntimeException(String.format("[L%d:C%d] %s", reader.getLineNumber(), col, theMsg));
		}

		public char read() {
			// At line end EOL is returned without advancing col, which is why unread ignores EOL.
			return col == line.length() ? EOL : line.charAt(col++);
		}

		public void unread(final char theCh) {
			if (theCh == EOL) {
				return;
			}

			else if (col <= 0 || (line.charAt(--col) != theCh)) {
				throwException("Trying to unread invalid character: " + theCh);
			}
		}

		public void skipWS() {
			char ch;

			for (ch = read(); isWhitespace(ch); ch = read()) {
			}

			unread(ch);
		}

		private boolean isWhitespace(char ch) {
			return ch == ' ' || ch == '\t';
		}
	}
}
