/*
 * Holds the state a parser fills in while reading RDF: the current subject, predicate, object and
 * context, the base IRI, known namespaces and the line and column used in errors. Start, end,
 * statements and namespaces are passed on to the wrapped RDFHandler. Options are read once in the
 * constructor and decide how literals are checked or normalised, how IRIs are checked and how
 * blank node ids are built. A parser sets the statement fields, calls reportStatement, then
 * resetStatement before the next one. Every problem is raised as InvalidRDF carrying the current
 * position.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.hash.Hashing;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.util.ParsedURI;
import com.drasator.stark.vocabs.RDF;

import jakarta.xml.bind.DatatypeConverter;

import java.io.UnsupportedEncodingException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ParserContext extends AbstractRDFHandler {

    /**
     * The prefix for bnode identifiers
     *
     * @default Random String
     */
    public static final Option<String> BNODE_ID_PREFIX = Option.create("stark.io.bnode.ids.prefix");

    /**
     * Errors that can occur on a per statement basis during parsing.
     */
    public enum ParseError {

        Unknown_Lang,
        Invalid_Lang,
        UNKNOWN_DATATYPE,
        OpaqueBaseWithRelativeIRI,
        Invalid_IRI_Escapes,
        Invalid_Lang_Start,
        Invalid_Lang_Char,
        Invalid_BNode_Start,
        InvalidIRI,
        INVALID_STRING_ENCODING,
        Invalid_Number,
        Invalid_Datatype,
        /**
         * This error is always fatal
         */
        Fatal;

        /**
         * Every constant here is declared without arguments, so the no-argument constructor sets
         * this to true for all of them.
         */
        private final boolean mIsFatal;

        private ParseError() {
            this(true);
        }

        private ParseError(final boolean isFatal) {
            mIsFatal = isFatal;
        }

        boolean isFatal() {
            return mIsFatal;
        }
    }

    private final boolean verifyDatatypeValues;

    private final boolean normalizeDatatypeValues;

    private final LanguageHandler languageHandler;

    private final boolean normalizeLanguageTags;

    private final boolean verifyLanguageTags;

    /**
     * Read once from CASE_INSENSITIVE_DIRECTIVES in the constructor and public for parsers to
     * consult.
     */
    public final boolean caseInsensitiveDirectives;

    private final Options mOptions;

    private final RDFHandler mHandler;

    protected final NamespacesImpl mNamespaces;
    /**
     * Either the BNODE_ID_PREFIX option or a fresh random prefix, so generated blank node ids
     * differ between contexts unless the prefix is fixed.
     */
    private final String nextBNodePrefix;
    /**
     * Counter for anonymous blank nodes; it belongs to this instance, starts at 0 and rises by one
     * per createBNode() call.
     */
    private long nextBNodeId = 0L;

    /**
     * One-based; public so the parser can keep it current, since error() reads it when building
     * InvalidRDF.
     */
    public long mLineNumber = 1;

    /**
     * -1 until a parser sets a column.
     */
    public long mColumnNumber = -1;

    public Resource mSubject;

    public IRI mPredicate;

    public Value mObject;

    public Resource mContext = Values.DEFAULT_GRAPH;

    public ParsedURI mBaseIRI;

    /**
     * Reused by every resolveURI call and emptied before each use.
     */
    private final StringBuilder mUriBuilder = new StringBuilder(512);

    public ParserContext(@Nonnull RDFHandler theHandler, @Nonnull Options theOptions) {
        mNamespaces = new NamespacesImpl();

        mOptions = theOptions;
        mHandler = theHandler;

        languageHandler = theOptions.get(ParserOptions.LANG_HANDLER);
        normalizeLanguageTags = theOptions.is(ParserOptions.NORMALIZE_LANG);
        normalizeDatatypeValues = theOptions.is(ParserOptions.NORMALIZE_DATATYPES);
        verifyDatatypeValues = theOptions.is(ParserOptions.VERIFY_DATATYPES);

        verifyLanguageTags = theOptions.is(ParserOptions.VERIFY_LANG);
        // The base comes from the BASE_IRI option, so mBaseIRI is set from the start; the null
        // check in resolveURI only matters if a parser assigns null to this public field.
        mBaseIRI = new ParsedURI(theOptions.get(ParserOptions.BASE_IRI));
        caseInsensitiveDirectives = theOptions.is(ParserOptions.CASE_INSENSITIVE_DIRECTIVES);

        String bnodeIdPrefix = theOptions.get(BNODE_ID_PREFIX);
        // The random prefix has the form "genid-" followed by the UUID's 32 hex digits without
        // dashes and a final "-".
        nextBNodePrefix = (bnodeIdPrefix != null ? bnodeIdPrefix : getRandomBnodeIdPrefix());

        // populate namespaces from option
        theOptions.get(ParserOptions.NAMESPACES).forEach(mNamespaces::add);
    }

    /**
     * Resolves the string value of a URI against the base URI if it is relative; an error is raised if there is no
     * base URI set
     */
    @Nonnull
    public IRI resolveURI(@Nonnull String theIRISpec) throws InvalidRDF {
        ParsedURI uri = new ParsedURI(theIRISpec);

        // Absolute IRIs skip resolution and go straight to the syntax checks.
        if (uri.isRelative()) {

            if (mBaseIRI == null) {
                // error(String) throws by itself; the throw keyword only tells the compiler that
                // this path ends.
                throw error("Unable to resolve URIs, no base URI has been set");
            }

            if (is(ParserOptions.VERIFY_RELATIVE_IRIS)) {
                // With VERIFY_RELATIVE_IRIS on, a relative IRI other than a self reference cannot
                // be resolved against an opaque base, and error() throws here.
                if (uri.isRelative() && !uri.isSelfReference()) {
                    if (mBaseIRI.isOpaque()) {
                        error("Relative URI '" + theIRISpec + "' cannot be resolved using the opaque base URI '" + mBaseIRI + "'", ParseError.OpaqueBaseWithRelativeIRI);
                    }
                }
            }

            uri = mBaseIRI.resolve(uri);
        }

        mUriBuilder.setLength(0);
        String aIRI = uri.toString(mUriBuilder);

        // These checks run on the resolved text, so whitespace or bad characters from either the
        // base or the relative part are caught.
        if (is(ParserOptions.VERIFY_IRI_SYNTAX)) {
            if (Values.containsInvalidIRICharacters(aIRI)) {
                throw error(String.format("%s includes invalid characters", aIRI));
            }
            if (Values.containsLeadingOrTrailingWhitespace(aIRI)) {
                throw error(String.format("%s includes leading or trailing whitespace", aIRI));
            }
        }

        return Values.iri(aIRI);
    }

    /**
     * Reads the option on each call, unlike the flags copied in the constructor.
     */
    public boolean is(Option<Boolean> theParserOption) {
        return mOptions.is(theParserOption);
    }

    @Override
    public void start() {
        mHandler.start();
    }

    @Override
    public void end() {
        mHandler.end();
    }

    @Override
    public void handle(@Nonnull Statement theStatement) {
        mHandler.handle(theStatement);
    }

    @Override
    public void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) {
        // Stored locally before being passed on, so later prefix lookups through namespace(String)
        // see it.
        mNamespaces.add(thePrefix, theIRI);
        mHandler.namespace(thePrefix, theIRI);
    }

    /**
     * Returns the namespace for the specified prefix, if defined.  An exception is thrown if there isn't one defined.
     *
     * @param thePrefix The namespace prefix
     */
    @Nonnull
    public String namespace(@Nonnull String thePrefix) {
        Optional<String> aNS = mNamespaces.iri(thePrefix);
        if (aNS.isPresent()) {
            return aNS.get();
        }

        // The empty prefix means the default namespace, so it gets its own message.
        throw error("".equals(thePrefix)
                ? "Default namespace used but not defined"
                : "Namespace prefix '" + thePrefix + "' used but not defined");
    }

    /**
     * Create a Statement object from the current values of subject, predicate, object and context
     */
    public Statement currentStatement() {
        return Values.statement(mSubject, mPredicate, mObject, mContext);
    }

    /**
     * Create a statement object from the current values of subject, predicate, object and context and add it to the
     * statement handler passed to this instance.
     */
    public void reportStatement() {
        // Uses the fields as they stand, so a parser must set them all before calling this.
        mHandler.handle(currentStatement());
    }

    /**
     * Reset the components of the current statement. This resets context to <code>Values.DEFAULT_GRAPH</code>.
     * Subject, predicate and object are reset to null.
     */
    public void resetStatement() {
        mSubject = null;
        mPredicate = null;
        mObject = null;
        mContext = Values.DEFAULT_GRAPH;
    }

    /**
     * Always throws via the fatal overload; the null return is never reached, which lets callers
     * write "throw error(...)".
     */
    public InvalidRDF error(String theMsg) {
        error(theMsg, ParseError.Fatal);
        return null;
    }

    public void error(String theMsg, ParseError theError) {
        // Throws InvalidRDF for every error kind, taking its position from mLineNumber and
        // mColumnNumber.
        throw new InvalidRDF(theMsg, mLineNumber, mColumnNumber);
    }

    /**
     * The function to create literals from lexical form, datatype, and optional language tag.
     */
    public Literal createLiteral(@Nonnull String label, @Nullable String lang, @Nullable IRI datatype) throws InvalidRDF {
        Literal result = null;
        String workingLabel = label;
        String workingLang = lang;
        IRI workingDatatype = datatype;

        // note that we don't check for illegal combinations of
        // datatype
        // and lang.
        if (workingLang != null && (workingDatatype == null || RDF.LANG_STRING.equals(workingDatatype))) {
            if (verifyLanguageTags) {
                try {
                    // A tag fails if the handler does not know it or judges the label wrong for
                    // it, and error() then throws.
                    if (!languageHandler.isRecognizedLanguage(workingLang) || !languageHandler.verifyLanguage(workingLabel, workingLang)) {
                        error(String.format("'%s' is not a valid language tag ", lang), ParseError.Unknown_Lang);
                    }
                } catch (InvalidLiteral e) {
                    error(String.format("'%s' did not have a valid value for language %s: %s", label, lang, e.getMessage()), ParseError.Invalid_Lang);
                }
            }

            if (normalizeLanguageTags) {
                try {
                    workingLang = languageHandler.normalizeLanguageTag(workingLang);
                } catch (Exception e) {
                    error(String.format("'%s' did not have a valid value for language %s: %s", label, lang, e.getMessage()), ParseError.Invalid_Lang);
                }
            }
        } else if (workingDatatype != null && (verifyDatatypeValues || normalizeDatatypeValues)) {
            final Datatype aDt = Datatype.of(workingDatatype);
            // The code allows a null handler; then nothing is checked or normalised and the
            // literal is built plainly below.
            DatatypeHandler nextHandler = DatatypeHandlers.handlerFor(aDt);

            if (nextHandler != null) {
                if (verifyDatatypeValues) {
                    try {
                        if (!nextHandler.verifyDatatype(workingLabel, aDt)) {
                            error(String.format("'%s' is not a valid value for datatype %s", label, datatype), ParseError.Invalid_Datatype);
                        }
                    } catch (InvalidLiteral e) {
                        error(String.format("'%s' could not be verified by a datatype handler that recognised it. datatype was %s", label, datatype), ParseError.UNKNOWN_DATATYPE);
                    }
                }
                if (normalizeDatatypeValues) {
                    try {
                        // A normalised literal from the handler is returned as is, because the
                        // build step below only runs while result is null.
                        result = nextHandler.normalizeDatatype(workingLabel, aDt);
                        workingLabel = result.label();
                        workingLang = result.lang().orElse(null);
                        workingDatatype = result.datatypeIRI();
                    } catch (InvalidLiteral e) {
                        error(String.format("'%s' is not a valid value for datatype %s: %s and could not be normalised", label, datatype, e.getMessage()), ParseError.Invalid_Datatype);
                    }
                }
            }
        }

        // Example: label "5", language "en" and datatype xsd:int match neither the language branch
        // nor the null-datatype case, so the result is "5" typed as xsd:int without the language.
        if (result == null) {
            // result hasn't been normalised, so build it here.
            if (workingLang != null && (workingDatatype == null || RDF.LANG_STRING.equals(workingDatatype))) {
                result = Values.literal(workingLabel, workingLang);
            } else if (workingDatatype != null) {
                result = Values.literal(workingLabel, workingDatatype);
            } else {
                result = Values.literal(workingLabel);
            }
        }

        return result;
    }

    /**
     * The central place to generate a BNode. Results in BNode IDs that are used anonymously.
     */
    public BNode createBNode() {
        // With prefix "P" the ids are "anon-P0", "anon-P1" and so on, unique within this instance.
        return Values.bnode("anon-" + nextBNodePrefix + nextBNodeId++);
    }

    public BNode createBNode(@Nonnull String theNodeID) {
        // Check to see if we're paying attention to what the parser is
        // saying about bnode identity
        if (is(ParserOptions.PRESERVE_BNODE_IDS)) {
            // The id is kept exactly as given with no prefix, so the same label always names the
            // same node.
            return Values.bnode(theNodeID);
        } else {
            // Long node IDs are replaced by their hash
            String toAppend = theNodeID;
            // Labels longer than 32 characters become the 32 uppercase hex digits of their MD5
            // hash, so the same long label always maps to the same id.
            if (theNodeID.length() > 32) {
                byte[] chars = null;
                try {
                    chars = theNodeID.getBytes("UTF-8");
                } catch (final UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this exception cannot occur in
                    // practice.
                    throw new RuntimeException(e);
                }
                toAppend = DatatypeConverter.printHexBinary(Hashing.md5().hashBytes(chars).asBytes());
            }
            // Example: prefix "P" and label "b1" give "Pb1"; the same label in another context
            // with a different prefix gives a different node.
            return Values.bnode(nextBNodePrefix + toAppend);
        }
    }

    public static String getRandomBnodeIdPrefix() {
        return "genid-" + java.util.UUID.randomUUID().toString().replaceAll("-", "") + "-";
    }
}
