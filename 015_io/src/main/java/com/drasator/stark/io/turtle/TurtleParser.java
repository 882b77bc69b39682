/*
 * Recursive-descent parser of Turtle that reports each triple to the handler as soon as its object
 * is parsed. A TurtleParserContext, made fresh for each parse, carries all parse state: the
 * pushback reader, the current subject, predicate, object and graph, the base IRI, the namespaces
 * and the line number; the parser object holds only its format. Lookahead reads a code point and
 * unreads it, and skipWSC leaves the next significant code point unread for its caller to test.
 * Nested terms save the current subject and predicate and put them back, so the enclosing
 * statement continues where it left off.
 */
package com.drasator.stark.io.turtle;

import com.selrobex.common.base.Options;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.util.ParsedURI;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.annotation.Nonnull;

/**
 * A parser of Turtle 1.1 (and so of N-Triples), with RDF-star quoted triples ({@code << s p o >>}). Subclasses
 * extend the grammar through the protected methods, e.g. {@link #parseDirective}.
 */
public class TurtleParser implements RDFParser {

    /**
     * The format this parser reports, whose charset also decodes byte input.
     */
    private final RDFFormat mFormat;

    public TurtleParser() {
        this(RDFFormats.TURTLE);
    }

    protected TurtleParser(@Nonnull final RDFFormat theFormat) {
        mFormat = theFormat;
    }

    @Nonnull
    @Override
    public RDFFormat format() {
        return mFormat;
    }

    /**
     * Bytes are decoded with the format's charset before parsing.
     */
    @Override
    public void parse(@Nonnull final InputStream theInput, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) throws IOException {
        parse(new InputStreamReader(theInput, format().charset()), theHandler, theOptions);
    }

    @Override
    public void parse(@Nonnull final Reader theInput, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) throws IOException {
        // A new context per call keeps all parse state out of the parser object.
        parse(new TurtleParserContext(theInput, theHandler, theOptions));
    }

    /**
     * Parse the whole input of the context: start, the statements and directives, end.
     */
    protected void parse(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
        theContext.start();
        // A byte order mark (U+FEFF) at the very start is skipped; any other first code point is
        // put back.
        int c = theContext.readCodePoint();
        if (c != 0xFEFF) {
            theContext.unread(c);
        }
        // Each pass handles one directive or statement; skipWSC returns -1 once only white space
        // and comments remain.
        c = skipWSC(theContext);
        while (c != -1) {
            parseStatement(theContext);
            c = skipWSC(theContext);
        }
        theContext.end();
    }

    /**
     * Parse a directive, or else the triples of one statement.
     */
    protected void parseStatement(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
        final String aDirective = readDirectiveToken(theContext);
        if (!parseDirective(theContext, aDirective)) {
            theContext.unread(aDirective);
            parseTriples(theContext);
        }
    }

    /**
     * The first token of a statement: up to 8 characters, ending before white space.
     */
    protected String readDirectiveToken(@Nonnull final IOParserContext theContext) throws IOException {
        // Eight code points cover the longest directive, "@prefix" at seven; when white space or
        // end of input stops the token, that code point is put back.
        final StringBuilder aBuilder = new StringBuilder(8);
        while (aBuilder.length() < 8) {
            final int c = theContext.readCodePoint();
            if (c == -1 || TurtleUtil.isWhitespace(c)) {
                theContext.unread(c);
                break;
            }
            aBuilder.appendCodePoint(c);
        }
        return aBuilder.toString();
    }

    /**
     * Parse the directive named by the token ("@prefix", "@base", "PREFIX", "BASE"); false if the token is none.
     */
    protected boolean parseDirective(@Nonnull final TurtleParserContext theContext, @Nonnull final String theDirective) throws IOException {
        // The '@' forms must end with '.', and match ignoring case only when the context allows
        // it; any other token starting with '@' is an error.
        if (theDirective.startsWith("@")) {
            final String aName = theDirective.substring(1);
            final boolean aPrefix = theContext.caseInsensitiveDirectives ? aName.equalsIgnoreCase("prefix") : aName.equals("prefix");
            final boolean aBase = theContext.caseInsensitiveDirectives ? aName.equalsIgnoreCase("base") : aName.equals("base");
            if (aPrefix) {
                parsePrefixID(theContext);
            }
            else if (aBase) {
                parseBase(theContext);
            }
            else {
                throw theContext.error("Unknown directive \"" + theDirective + "\"");
            }
            skipWSC(theContext);
            verifyCharacterOrFail(theContext, theContext.readCodePoint(), ".");
            return true;
        }
        // SPARQL-style PREFIX and BASE match in any case and take no closing '.'.
        if (theDirective.equalsIgnoreCase("prefix")) {
            parsePrefixID(theContext);
            return true;
        }
        if (theDirective.equalsIgnoreCase("base")) {
            parseBase(theContext);
            return true;
        }
        return false;
    }

    protected void parsePrefixID(@Nonnull final IOParserContext theContext) throws IOException {
        skipWSC(theContext);
        final StringBuilder aPrefix = new StringBuilder();
        // The prefix runs up to ':' with no space before it; it may be empty, as in "@prefix :
        // <...>", and may contain dots.
        int c = theContext.readCodePoint();
        while (c != ':') {
            if (c == -1 || TurtleUtil.isWhitespace(c) || !(TurtleUtil.isPN_CHARS(c) || c == '.')) {
                throw theContext.error("Expected ':' after the namespace prefix, found '" + new String(Character.toChars(c == -1 ? '?' : c)) + "'");
            }
            aPrefix.appendCodePoint(c);
            c = theContext.readCodePoint();
        }
        skipWSC(theContext);
        final IRI aNamespace = parseURI(theContext);
        // The namespace IRI has already been resolved against the current base by parseURI.
        theContext.namespace(aPrefix.toString(), aNamespace.toString());
    }

    protected void parseBase(@Nonnull final IOParserContext theContext) throws IOException {
        skipWSC(theContext);
        // A relative base is resolved against the base already in force, since parseURI resolves
        // every IRI it reads.
        final IRI aBase = parseURI(theContext);
        theContext.mBaseIRI = new ParsedURI(aBase.toString());
    }

    /**
     * Parse the triples of one statement, up to and including the final '.'.
     */
    protected void parseTriples(@Nonnull final TurtleParserContext theContext) throws IOException {
        // A subject written as a blank node property list may stand alone, as in "[ <p> <o> ] .",
        // so a predicate-object list follows only when the next code point is neither '.' nor '}'.
        int c = theContext.peekCodePoint();
        if (c == '[') {
            theContext.mSubject = parseImplicitBlank(theContext);
            c = skipWSC(theContext);
            if (c != '.' && c != '}') {
                parsePredicateObjectList(theContext);
            }
        }
        else {
            parseSubject(theContext);
            skipWSC(theContext);
            parsePredicateObjectList(theContext);
        }
        // The final '.' is consumed; inside a graph block a '}' may end the last statement instead
        // and is left for the block's parser to read.
        c = skipWSC(theContext);
        if (c == '.') {
            theContext.readCodePoint();
        }
        else if (!(theContext.mInGraph && c == '}')) {
            verifyCharacterOrFail(theContext, theContext.readCodePoint(), ".");
        }
        // Statement state is cleared so no subject or predicate carries over into the next
        // statement.
        theContext.mSubject = null;
        theContext.mPredicate = null;
        theContext.mObject = null;
    }

    protected void parseSubject(@Nonnull final IOParserContext theContext) throws IOException {
        final Value aValue = parseValue(theContext);
        if (!(aValue instanceof Resource)) {
            throw theContext.error("Illegal subject value: " + aValue);
        }
        theContext.mSubject = (Resource) aValue;
    }

    protected void parsePredicateObjectList(@Nonnull final IOParserContext theContext) throws IOException {
        // After each ';' another predicate and object list follow, but a trailing ';' before '.',
        // ']', '}', '>' or end of input is allowed and repeated ';' are skipped, e.g. "<s> <p> <o>
        // ;; <q> <r> ;." gives two statements.
        theContext.mPredicate = parsePredicate(theContext);
        skipWSC(theContext);
        parseObjectList(theContext);
        while (skipWSC(theContext) == ';') {
            theContext.readCodePoint();
            final int c = skipWSC(theContext);
            if (c == '.' || c == ']' || c == '}' || c == '>' || c == -1) {
                break;
            }
            if (c == ';') {
                continue;
            }
            theContext.mPredicate = parsePredicate(theContext);
            skipWSC(theContext);
            parseObjectList(theContext);
        }
    }

    protected void parseObjectList(@Nonnull final IOParserContext theContext) throws IOException {
        // Each object after a ',' is reported with the same subject and predicate, e.g. "<s> <p>
        // <a>, <b>" gives two statements.
        parseObject(theContext);
        while (skipWSC(theContext) == ',') {
            theContext.readCodePoint();
            skipWSC(theContext);
            parseObject(theContext);
        }
    }

    @Nonnull
    protected IRI parsePredicate(@Nonnull final IOParserContext theContext) throws IOException {
        // 'a' means rdf:type only when white space, end of input, '#' or a character that starts
        // an IRI, literal, blank node or collection follows, e.g. "a<C>"; in "ab:c" it is put back
        // and read as a prefixed name.
        final int c = theContext.readCodePoint();
        if (c == 'a') {
            final int aNext = theContext.readCodePoint();
            theContext.unread(aNext);
            if (aNext == -1 || TurtleUtil.isWhitespace(aNext) || "<\"'_[(#".indexOf(aNext) >= 0) {
                return RDF.TYPE;
            }
        }
        theContext.unread(c);
        final Value aPredicate = parseValue(theContext);
        if (aPredicate instanceof IRI) {
            return (IRI) aPredicate;
        }
        throw theContext.error("Illegal predicate value: " + aPredicate);
    }

    /**
     * Parse an object and report the statement of the current subject and predicate with it.
     */
    protected void parseObject(@Nonnull final IOParserContext theContext) throws IOException {
        // The object must be in the context before reportStatement runs.
        final Value aObject = parseValue(theContext);
        theContext.mObject = aObject;
        theContext.reportStatement();
    }

    /**
     * Parse an RDF term: IRI, prefixed name, blank node, literal, collection, blank node property list or quoted
     * triple.
     */
    @Nonnull
    protected Value parseValue(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
        // Dispatch is on the first code point, which is peeked, not consumed.
        final int c = theContext.peekCodePoint();
        if (c == '<') {
            // '<' needs two code points of lookahead: the first is read, the second peeked, and
            // the '<' unread again so either parser below starts from it; "<<" opens a quoted
            // triple.
            theContext.readCodePoint();
            final int aNext = theContext.peekCodePoint();
            theContext.unread('<');
            return aNext == '<' ? parseEmbeddedTriple(theContext) : parseURI(theContext);
        }
        // A bare ':' starts a prefixed name with the empty prefix; the words true and false also
        // start here.
        if (c == ':' || TurtleUtil.isPrefixStartChar(c)) {
            return parseQNameOrBoolean(theContext);
        }
        if (c == '_') {
            return parseNodeID(theContext);
        }
        if (c == '"' || c == '\'') {
            return parseQuotedLiteral(theContext);
        }
        // A leading '.' is accepted so ".5" parses as a decimal; a '.' with no number after it is
        // refused in parseNumber.
        if ((c >= '0' && c <= '9') || c == '.' || c == '+' || c == '-') {
            return parseNumber(theContext);
        }
        if (c == '[') {
            return parseImplicitBlank(theContext);
        }
        if (c == '(') {
            return parseCollection(theContext);
        }
        if (c == -1) {
            throw theContext.error("Unexpected end of input, expected an RDF value");
        }
        throw theContext.error("Expected an RDF value here, found '" + new String(Character.toChars(c)) + "'");
    }

    /**
     * Parse a quoted triple {@code << s p o >>}.
     */
    @Nonnull
    protected Statement parseEmbeddedTriple(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), "<");
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), "<");
        // Inner terms may be property lists or collections that overwrite the current subject and
        // predicate, so both are restored in finally for the statement containing this quoted
        // triple.
        final Resource aSubject = theContext.mSubject;
        final IRI aPredicate = theContext.mPredicate;
        try {
            skipWSC(theContext);
            final Value aS = parseValue(theContext);
            if (!(aS instanceof Resource)) {
                throw theContext.error("Illegal subject of a quoted triple: " + aS);
            }
            skipWSC(theContext);
            final IRI aP = parsePredicate(theContext);
            skipWSC(theContext);
            final Value aO = parseValue(theContext);
            skipWSC(theContext);
            verifyCharacterOrFail(theContext, theContext.readCodePoint(), ">");
            verifyCharacterOrFail(theContext, theContext.readCodePoint(), ">");
            // The quoted triple is returned as a value, not reported, and carries no graph.
            return Values.statement((Resource) aS, aP, aO);
        }
        finally {
            theContext.mSubject = aSubject;
            theContext.mPredicate = aPredicate;
        }
    }

    @Nonnull
    protected IRI parseURI(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
        // Code points are collected raw and may not be white space, '<' or '"'; a backslash is
        // allowed only before u or U and is kept so the escape can be decoded after the closing
        // '>'.
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), "<");
        final StringBuilder aBuilder = theContext.resetSB();
        boolean aEscapes = false;
        int c = theContext.readCodePoint();
        while (c != '>') {
            if (c == -1) {
                throw theContext.error("Unexpected end of input in an IRI");
            }
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '<' || c == '"') {
                throw theContext.error("IRI includes an illegal character: '" + (char) c + "'");
            }
            if (c == '\\') {
                aEscapes = true;
                aBuilder.append('\\');
                c = theContext.readCodePoint();
                if (c != 'u' && c != 'U') {
                    throw theContext.error("IRI includes an illegal escape: \\" + (c == -1 ? "" : new String(Character.toChars(c))));
                }
            }
            aBuilder.appendCodePoint(c);
            c = theContext.readCodePoint();
        }
        String aIRI = aBuilder.toString();
        if (aEscapes) {
            try {
                aIRI = TurtleUtil.decodeString(aIRI);
            }
            catch (IllegalArgumentException e) {
                throw theContext.error(e.getMessage());
            }
        }
        // The IRI, possibly relative, is resolved by the context against the current base.
        return theContext.resolveURI(aIRI);
    }

    /**
     * Parse a prefixed name, or the booleans {@code true} and {@code false}.
     */
    @Nonnull
    protected Value parseQNameOrBoolean(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
        final StringBuilder aPrefix = new StringBuilder(16);
        int c = theContext.readCodePoint();
        while (c != ':' && (TurtleUtil.isPN_CHARS(c) || c == '.')) {
            aPrefix.appendCodePoint(c);
            c = theContext.readCodePoint();
        }
        // Without ':' only true and false are valid; trailing dots are put back since one may end
        // the statement, e.g. "true." gives the xsd:boolean true followed by '.'.
        if (c != ':') {
            theContext.unread(c);
            while (aPrefix.length() > 0 && aPrefix.charAt(aPrefix.length() - 1) == '.') {
                aPrefix.setLength(aPrefix.length() - 1);
                theContext.unread('.');
            }
            final String aWord = aPrefix.toString();
            if (aWord.equals("true") || aWord.equals("false")) {
                return theContext.createLiteral(aWord, null, XSD.BOOLEAN);
            }
            throw theContext.error("Expected ':' after the prefix of a prefixed name: " + aWord);
        }
        // The prefix is looked up in the context's namespaces, and the local name is appended to
        // that IRI as written.
        final String aNamespace = theContext.namespace(aPrefix.toString());

        final StringBuilder aLocal = new StringBuilder(32);
        c = theContext.readCodePoint();
        // A local name that does not start with a name start character stays empty, so "ex:"
        // stands for the namespace IRI itself.
        if (TurtleUtil.isNameStartChar(c)) {
            while (TurtleUtil.isNameChar(c)) {
                // A backslash escape keeps only the escaped character, e.g. "ex:a\-b" gives local
                // name "a-b".
                if (c == '\\') {
                    c = theContext.readCodePoint();
                    if (!TurtleUtil.isLocalEscapedChar(c)) {
                        throw theContext.error("Illegal escape in a local name: \\" + (c == -1 ? "" : new String(Character.toChars(c))));
                    }
                    aLocal.appendCodePoint(c);
                }
                else if (c == '%') {
                    // A percent encoding must have two hex digits and is kept undecoded, e.g.
                    // "%20" stays "%20" in the IRI.
                    aLocal.append('%');
                    for (int i = 0; i < 2; i++) {
                        c = theContext.readCodePoint();
                        if (Character.digit(c, 16) < 0) {
                            throw theContext.error("Illegal percent encoding in a local name");
                        }
                        aLocal.appendCodePoint(c);
                    }
                }
                else {
                    aLocal.appendCodePoint(c);
                }
                c = theContext.readCodePoint();
            }
        }
        theContext.unread(c);
        // Trailing dots are given back, e.g. "ex:s ex:p ex:o." yields local name "o" and leaves
        // the '.' to end the statement.
        while (aLocal.length() > 0 && aLocal.charAt(aLocal.length() - 1) == '.') {
            aLocal.setLength(aLocal.length() - 1);
            theContext.unread('.');
        }
        return Values.iri(aNamespace + aLocal);
    }

    @Nonnull
    protected BNode parseNodeID(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), "_");
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), ":");
        int c = theContext.readCodePoint();
        // A label starts with a PN_CHARS_U character or a digit; dots inside are kept but trailing
        // ones are put back, e.g. "_:b1." gives label "b1".
        if (!(TurtleUtil.isPN_CHARS_U(c) || (c >= '0' && c <= '9'))) {
            throw theContext.error("Illegal start of a blank node label");
        }
        final StringBuilder aId = new StringBuilder(16);
        while (TurtleUtil.isPN_CHARS(c) || c == '.') {
            aId.appendCodePoint(c);
            c = theContext.readCodePoint();
        }
        theContext.unread(c);
        while (aId.charAt(aId.length() - 1) == '.') {
            aId.setLength(aId.length() - 1);
            theContext.unread('.');
        }
        return theContext.createBNode(aId.toString());
    }

    @Nonnull
    protected Value parseQuotedLiteral(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
        final String aLabel = parseQuotedString(theContext);
        // What follows the closing quote decides the literal: '@' a language tag, "^^" a datatype,
        // anything else neither.
        final int c = theContext.peekCodePoint();
        if (c == '@') {
            theContext.readCodePoint();
            final StringBuilder aLang = new StringBuilder(8);
            int l = theContext.readCodePoint();
            if (!TurtleUtil.isLanguageStartChar(l)) {
                theContext.error("Expected a letter to start the language tag", com.drasator.stark.io.ParserContext.ParseError.Invalid_Lang_Start);
            }
            // The tag runs up to the first code point that cannot be part of one, which is put
            // back.
            while (TurtleUtil.isLanguageChar(l)) {
                aLang.appendCodePoint(l);
                l = theContext.readCodePoint();
            }
            theContext.unread(l);
            return theContext.createLiteral(aLabel, aLang.toString(), null);
        }
        if (c == '^') {
            theContext.readCodePoint();
            verifyCharacterOrFail(theContext, theContext.readCodePoint(), "^");
            // The datatype may be written in any term form but must come out an IRI, e.g.
            // "1"^^xsd:int or "1"^^<...>.
            final Value aDatatype = parseValue(theContext);
            if (!(aDatatype instanceof IRI)) {
                throw theContext.error("Illegal datatype value: " + aDatatype);
            }
            return theContext.createLiteral(aLabel, null, (IRI) aDatatype);
        }
        return theContext.createLiteral(aLabel, null, null);
    }

    /**
     * Parse a string in single, double, or triple quotes, and decode its escapes.
     */
    @Nonnull
    protected String parseQuotedString(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
        final int aQuote = theContext.readCodePoint();
        if (aQuote != '"' && aQuote != '\'') {
            throw theContext.error("Expected a quote");
        }
        final StringBuilder aBuilder = new StringBuilder(32);
        int c = theContext.readCodePoint();
        boolean aLong = false;
        // Two equal quotes are either an empty string or the start of a long one: a third makes it
        // long, otherwise the third code point is put back and "" returned.
        if (c == aQuote) {
            final int aThird = theContext.readCodePoint();
            if (aThird == aQuote) {
                aLong = true;
                c = theContext.readCodePoint();
            }
            else {
                theContext.unread(aThird);
                return "";
            }
        }
        while (true) {
            if (c == -1) {
                throw theContext.error("Unexpected end of input in a string");
            }
            // In a long string one or two quotes are content; the quotes read ahead are unread in
            // reverse order so they are read again in sequence.
            if (c == aQuote) {
                if (!aLong) {
                    break;
                }
                final int aSecond = theContext.readCodePoint();
                if (aSecond == aQuote) {
                    final int aThird = theContext.readCodePoint();
                    if (aThird == aQuote) {
                        // more quotes than three: the extra ones belong to the string
                        int aMore = theContext.readCodePoint();
                        // E.g. ''' followed by a and five quotes ends at the first three and adds
                        // the other two, giving a''.
                        while (aMore == aQuote) {
                            aBuilder.appendCodePoint(aQuote);
                            aMore = theContext.readCodePoint();
                        }
                        theContext.unread(aMore);
                        break;
                    }
                    theContext.unread(aThird);
                }
                theContext.unread(aSecond);
                aBuilder.appendCodePoint(c);
            }
            else if (c == '\\') {
                // An escape is kept with its backslash for decoding at the end; reading its second
                // character here keeps an escaped quote from ending the string.
                aBuilder.append('\\');
                c = theContext.readCodePoint();
                if (c == -1) {
                    throw theContext.error("Unexpected end of input in a string");
                }
                aBuilder.appendCodePoint(c);
            }
            else {
                if (c == '\n') {
                    if (!aLong) {
                        throw theContext.error("Illegal line break in a string");
                    }
                    // Line feeds inside a long string are counted here, since skipWSC never sees
                    // them.
                    theContext.mLineNumber++;
                }
                else if (c == '\r' && !aLong) {
                    throw theContext.error("Illegal line break in a string");
                }
                aBuilder.appendCodePoint(c);
            }
            c = theContext.readCodePoint();
        }
        try {
            return TurtleUtil.decodeString(aBuilder.toString());
        }
        catch (IllegalArgumentException e) {
            theContext.error(e.getMessage(), com.drasator.stark.io.ParserContext.ParseError.INVALID_STRING_ENCODING);
            return null;
        }
    }

    /**
     * Parse an integer (xsd:integer), decimal (xsd:decimal) or double (xsd:double).
     */
    @Nonnull
    protected Value parseNumber(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
        final StringBuilder aBuilder = new StringBuilder(16);
        // The type starts as integer and rises to decimal with a fraction and to double with an
        // exponent: "12" integer, "1.5" and ".5" decimal, "1e3" and "1.5E-2" double.
        IRI aDatatype = XSD.INTEGER;
        int c = theContext.readCodePoint();
        if (c == '+' || c == '-') {
            aBuilder.appendCodePoint(c);
            c = theContext.readCodePoint();
        }
        while (c >= '0' && c <= '9') {
            aBuilder.appendCodePoint(c);
            c = theContext.readCodePoint();
        }
        // A '.' joins the number only when a digit follows, or an exponent after digits; so "1."
        // is integer 1 with the '.' left to end the statement.
        if (c == '.') {
            final int aNext = theContext.peekCodePoint();
            if ((aNext >= '0' && aNext <= '9') || ((aNext == 'e' || aNext == 'E') && aBuilder.length() > 0)) {
                aDatatype = XSD.DECIMAL;
                aBuilder.append('.');
                c = theContext.readCodePoint();
                while (c >= '0' && c <= '9') {
                    aBuilder.appendCodePoint(c);
                    c = theContext.readCodePoint();
                }
            }
        }
        if (c == 'e' || c == 'E') {
            aDatatype = XSD.DOUBLE;
            aBuilder.appendCodePoint(c);
            c = theContext.readCodePoint();
            if (c == '+' || c == '-') {
                aBuilder.appendCodePoint(c);
                c = theContext.readCodePoint();
            }
            // An exponent needs at least one digit, so "1e" or "1e+" is an error.
            if (!(c >= '0' && c <= '9')) {
                throw theContext.error("Exponent value missing in a number");
            }
            while (c >= '0' && c <= '9') {
                aBuilder.appendCodePoint(c);
                c = theContext.readCodePoint();
            }
        }
        theContext.unread(c);
        final String aLabel = aBuilder.toString();
        // A sign alone, or a '.' that began no number, is refused.
        if (aLabel.isEmpty() || aLabel.equals("+") || aLabel.equals("-")) {
            throw theContext.error(aLabel.isEmpty() ? "Expected an RDF value here, found '.'" : "Illegal number: '" + aLabel + "'");
        }
        return theContext.createLiteral(aLabel, null, aDatatype);
    }

    /**
     * Parse a blank node property list {@code [ p o ; ... ]}, reporting its statements; returns its blank node.
     */
    @Nonnull
    protected Resource parseImplicitBlank(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), "[");
        // A fresh blank node each time; "[]" returns it with no statements.
        final BNode aNode = theContext.createBNode();
        final int c = skipWSC(theContext);
        if (c == ']') {
            theContext.readCodePoint();
            return aNode;
        }
        // The nested list uses the new node as subject, then the outer subject and predicate
        // return, e.g. "<s> <p> [ <q> <r> ] ." reports (_:b <q> <r>) before (<s> <p> _:b).
        final Resource aSubject = theContext.mSubject;
        final IRI aPredicate = theContext.mPredicate;
        theContext.mSubject = aNode;
        parsePredicateObjectList(theContext);
        skipWSC(theContext);
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), "]");
        theContext.mSubject = aSubject;
        theContext.mPredicate = aPredicate;
        return aNode;
    }

    /**
     * Parse a collection {@code ( o1 o2 ... )}, reporting its rdf:first / rdf:rest statements; returns its head.
     */
    @Nonnull
    protected Resource parseCollection(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
        verifyCharacterOrFail(theContext, theContext.readCodePoint(), "(");
        int c = skipWSC(theContext);
        // "()" is rdf:nil itself and reports nothing.
        if (c == ')') {
            theContext.readCodePoint();
            return RDF.NIL;
        }
        final Resource aSubject = theContext.mSubject;
        final IRI aPredicate = theContext.mPredicate;
        // Elements are reported through parseObject as rdf:first of their node, e.g. "(1 2)"
        // reports _:h first 1, _:h rest _:n, _:n first 2, _:n rest nil, in that order, and returns
        // _:h.
        final BNode aHead = theContext.createBNode();
        BNode aNode = aHead;
        theContext.mSubject = aNode;
        theContext.mPredicate = RDF.FIRST;
        parseObject(theContext);
        while ((c = skipWSC(theContext)) != ')') {
            if (c == -1) {
                throw theContext.error("Unexpected end of input in a collection");
            }
            final BNode aNext = theContext.createBNode();
            // rdf:rest links go straight to the handler in the current graph, not through
            // reportStatement.
            theContext.handle(Values.statement(aNode, RDF.REST, aNext, theContext.mContext));
            aNode = aNext;
            theContext.mSubject = aNode;
            theContext.mPredicate = RDF.FIRST;
            parseObject(theContext);
        }
        theContext.readCodePoint();
        theContext.handle(Values.statement(aNode, RDF.REST, RDF.NIL, theContext.mContext));
        // With subject and predicate restored, the enclosing statement reports the list's head as
        // its object afterwards.
        theContext.mSubject = aSubject;
        theContext.mPredicate = aPredicate;
        return aHead;
    }

    /**
     * Skip white space and comments; returns the next code point, which stays to be read.
     */
    protected int skipWSC(@Nonnull final IOParserContext theContext) throws IOException {
        // Line feeds are counted here and each comment, which counts its own line end, is skipped
        // whole; the first other code point, -1 at end of input, is put back and returned.
        int c = theContext.readCodePoint();
        while (TurtleUtil.isWhitespace(c) || c == '#') {
            if (c == '#') {
                processComment(theContext);
            }
            else if (c == '\n') {
                theContext.mLineNumber++;
            }
            c = theContext.readCodePoint();
        }
        theContext.unread(c);
        return c;
    }

    /**
     * Skip the rest of a comment line (after its '#'), including the line break.
     */
    protected void processComment(@Nonnull final IOParserContext theContext) throws IOException {
        int c = theContext.readCodePoint();
        while (c != -1 && c != '\n' && c != '\r') {
            c = theContext.readCodePoint();
        }
        // A carriage return followed by a line feed counts as one line end; after a lone carriage
        // return the next code point is put back.
        if (c == '\r') {
            c = theContext.readCodePoint();
            if (c != '\n') {
                theContext.unread(c);
            }
        }
        theContext.mLineNumber++;
    }

    /**
     * Fail unless the code point is one of the expected characters.
     */
    protected void verifyCharacterOrFail(@Nonnull final IOParserContext theContext, final int theCodePoint, @Nonnull final String theExpected)
            throws InvalidRDF {
        // theExpected may list several allowed characters, each matched by indexOf; end of input
        // fails with its own message.
        if (theCodePoint == -1) {
            throw theContext.error("Unexpected end of input, expected '" + theExpected + "'");
        }
        if (theExpected.indexOf(theCodePoint) < 0) {
            throw theContext.error("Expected '" + theExpected + "', found '" + new String(Character.toChars(theCodePoint)) + "'");
        }
    }
}
