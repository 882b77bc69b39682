/*
 * Serializes statements to Turtle as they arrive through handle, keeping only the previous
 * statement's subject and predicate so the next statement can continue it. The expected order of
 * calls is start, then any mix of namespace, comment and handle, then end. start declares the
 * configured namespaces, and end writes the pending " ." and flushes. In pretty mode a statement
 * is left open after its object, and namespace and comment close it before writing their own
 * lines. The format and the indent hook let a subclass reuse this layout.
 */
package com.drasator.stark.io.turtle;

import com.selrobex.common.base.Options;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.vocabs.RDF;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Writes Turtle. With {@link WriterOptions#PRETTY_PRINT} (the default) consecutive statements of a subject are grouped
 * with ';' and ',', and numbers and booleans are written bare; IRIs under a declared namespace are written as
 * prefixed names. Contexts are not written.
 */
public class TurtleWriter implements RDFWriter {

    /**
     * These patterns decide whether a literal's lexical form can be written bare. DECIMAL needs a
     * digit after the dot, because a trailing dot as in "1." would read as the end of a statement.
     * DOUBLE needs an exponent, because without one the bare number would read as a decimal:
     * "1.5e3" matches and "1.5" does not.
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");

    private static final Pattern DECIMAL = Pattern.compile("[+-]?[0-9]*\\.[0-9]+");

    private static final Pattern DOUBLE = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)[eE][+-]?[0-9]+");

    protected final Writer mWriter;

    protected final Options mOptions;

    /**
     * Holds only the namespaces declared so far, so writeIRI abbreviates only against prefixes
     * already written, and earlier output is unaffected by later ones.
     */
    protected final NamespacesImpl mNamespaces = new NamespacesImpl();

    protected final boolean mPretty;

    private final boolean mPlainStrings;

    private final RDFFormat mFormat;

    /**
     * The subject and predicate of the last statement written, while its statement is not closed with '.'.
     */
    protected Resource mLastSubject;

    /**
     * Set only in pretty mode. It is null whenever no statement is open.
     */
    protected IRI mLastPredicate;

    public TurtleWriter(@Nonnull final OutputStream theStream) {
        this(theStream, WriterOptions.defaults());
    }

    public TurtleWriter(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
        // Output is buffered, so text may stay unwritten until flush or end is called.
        this(new BufferedWriter(new OutputStreamWriter(theStream, RDFFormats.TURTLE.charset())), theOptions, RDFFormats.TURTLE);
    }

    public TurtleWriter(@Nonnull final Writer theWriter, @Nonnull final Options theOptions) {
        this(theWriter, theOptions, RDFFormats.TURTLE);
    }

    protected TurtleWriter(@Nonnull final Writer theWriter, @Nonnull final Options theOptions, @Nonnull final RDFFormat theFormat) {
        mWriter = theWriter;
        mOptions = theOptions;
        mFormat = theFormat;
        // Options are read once here, so changing them after construction has no effect.
        mPretty = theOptions.is(WriterOptions.PRETTY_PRINT);
        mPlainStrings = theOptions.is(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL);
    }

    @Nonnull
    @Override
    public RDFFormat format() {
        return mFormat;
    }

    @Override
    public void start() {
        // Each configured namespace goes through namespace(), so the same skip rules apply to it.
        for (Namespace aNamespace : mOptions.get(WriterOptions.NAMESPACES)) {
            namespace(aNamespace.prefix(), aNamespace.iri());
        }
    }

    @Override
    public void end() {
        try {
            // The statement must be closed before flushing, or the last pretty-printed statement
            // would lack its '.'.
            closeStatement();
            mWriter.flush();
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    /**
     * The last statement stays open (its subject may go on), so its closing '.' is not written yet.
     */
    @Override
    public void flush() {
        try {
            mWriter.flush();
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        // A binding identical to the current one is skipped. So is a prefix that is not a valid
        // PN_PREFIX, such as "1ex", and IRIs under it are then written in full.
        if (theIRI.equals(mNamespaces.iri(thePrefix).orElse(null)) || !TurtleUtil.isPN_PREFIX(thePrefix)) {
            return;
        }
        try {
            // The open statement is closed so that the directive starts on its own line instead of
            // inside a predicate-object list.
            closeStatement();
            mNamespaces.add(thePrefix, theIRI);
            mWriter.write("@prefix " + thePrefix + ": <" + TurtleUtil.encodeURIString(theIRI) + "> .\n");
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    @Override
    public void comment(@Nonnull final String theComment) {
        try {
            closeStatement();
            // Splitting on CRLF, CR or LF gives each line its own '#', so no line break reaches
            // the output unmarked. split drops trailing empty strings, so "a\n" writes one line,
            // while an empty comment still writes "# ".
            for (String aLine : theComment.split("\r\n|\r|\n")) {
                mWriter.write("# " + aLine + "\n");
            }
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    @Override
    public void handle(@Nonnull final Statement theStatement) {
        try {
            writeStatement(theStatement);
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    protected void writeStatement(@Nonnull final Statement theStatement) throws IOException {
        final Resource aSubject = theStatement.subject();
        final IRI aPredicate = theStatement.predicate();
        // A statement with the same subject and predicate adds " , object". A statement with the
        // same subject but another predicate starts " ;" on a new line. So (s,p,o1), (s,p,o2),
        // (s,q,o3) becomes "s p o1 , o2 ;" and "    q o3", with the " ." written later.
        if (mPretty && aSubject.equals(mLastSubject)) {
            if (aPredicate.equals(mLastPredicate)) {
                mWriter.write(" , ");
            }
            else {
                mWriter.write(" ;\n" + indent() + "    ");
                writePredicate(aPredicate);
                mWriter.write(' ');
            }
        }
        else {
            closeStatement();
            mWriter.write(indent());
            writeValue(aSubject);
            mWriter.write(' ');
            writePredicate(aPredicate);
            mWriter.write(' ');
        }
        writeValue(theStatement.object());
        // Pretty mode leaves the statement open for grouping. Otherwise each statement ends at
        // once, and mLastSubject stays null, so closeStatement writes nothing.
        if (mPretty) {
            mLastSubject = aSubject;
            mLastPredicate = aPredicate;
        }
        else {
            mWriter.write(" .\n");
        }
    }

    /**
     * The indentation of statements (inside a graph block for TriG).
     */
    protected String indent() {
        // Turtle has no graph blocks, so this is empty. An override applies to both subject lines
        // and continuation lines.
        return "";
    }

    /**
     * End the statement being written, if any, with '.'.
     */
    protected void closeStatement() throws IOException {
        // A second call writes nothing, so callers may close freely.
        if (mLastSubject != null) {
            mWriter.write(" .\n");
            mLastSubject = null;
            mLastPredicate = null;
        }
    }

    protected void writePredicate(@Nonnull final IRI thePredicate) throws IOException {
        // The 'a' shorthand is used only in predicate position and only in pretty mode.
        if (mPretty && RDF.TYPE.equals(thePredicate)) {
            mWriter.write('a');
        }
        else {
            writeValue(thePredicate);
        }
    }

    /**
     * Write a value in Turtle syntax.
     */
    protected void writeValue(@Nonnull final Value theValue) throws IOException {
        // A statement used as a value is written as a quoted triple, << s p o >>, through
        // recursion, so nested quoted triples nest in the same way. The inner predicate goes
        // through writeValue and is never written as 'a'.
        if (theValue instanceof Statement) {
            final Statement aStmt = (Statement) theValue;
            mWriter.write("<< ");
            writeValue(aStmt.subject());
            mWriter.write(' ');
            writeValue(aStmt.predicate());
            mWriter.write(' ');
            writeValue(aStmt.object());
            mWriter.write(" >>");
        }
        else if (theValue instanceof IRI) {
            writeIRI((IRI) theValue);
        }
        else if (theValue instanceof BNode) {
            mWriter.write("_:" + bnodeLabel(((BNode) theValue).id()));
        }
        else if (theValue instanceof Literal) {
            writeLiteral((Literal) theValue);
        }
        else {
            throw new WritingFailed("Cannot write value " + theValue);
        }
    }

    protected void writeIRI(@Nonnull final IRI theIRI) throws IOException {
        final String aIRI = theIRI.toString();
        final Optional<String> aQName = mNamespaces.stream()
                                                   .filter(aNs -> aIRI.startsWith(aNs.iri()) && TurtleUtil.isPN_LOCAL(aIRI.substring(aNs.iri().length())))
                                                   .max((a, b) -> Integer.compare(a.iri().length(), b.iri().length()))
                                                   .map(aNs -> aNs.prefix() + ":" + aIRI.substring(aNs.iri().length()));
        if (aQName.isPresent()) {
            mWriter.write(aQName.get());
        }
        else {
            mWriter.write("<" + TurtleUtil.encodeURIString(aIRI) + ">");
        }
    }

    protected void writeLiteral(@Nonnull final Literal theLiteral) throws IOException {
        final String aLabel = theLiteral.label();
        final Datatype aDatatype = theLiteral.datatype();
        // A bare form needs pretty mode, no language tag, and a label that matches its datatype's
        // pattern. An INTEGER "007" is written as 007, while an INTEGER "abc" falls through to
        // "abc"^^ followed by the datatype.
        if (mPretty && !theLiteral.lang().isPresent()) {
            if ((aDatatype == Datatype.INTEGER && INTEGER.matcher(aLabel).matches())
                || (aDatatype == Datatype.DECIMAL && DECIMAL.matcher(aLabel).matches())
                || (aDatatype == Datatype.DOUBLE && DOUBLE.matcher(aLabel).matches())
                || (aDatatype == Datatype.BOOLEAN && ("true".equals(aLabel) || "false".equals(aLabel)))) {
                mWriter.write(aLabel);
                return;
            }
        }
        // The triple-quoted form is used only in pretty mode, for labels that hold a line feed or
        // a quote. Labels ending in a quote take the single-quoted form instead.
        if (mPretty && (aLabel.indexOf('\n') >= 0 || aLabel.indexOf('"') >= 0) && !aLabel.endsWith("\"")) {
            mWriter.write("\"\"\"" + TurtleUtil.encodeLongString(aLabel) + "\"\"\"");
        }
        else {
            mWriter.write("\"" + TurtleUtil.encodeString(aLabel) + "\"");
        }
        // A language tag takes precedence over the datatype. The datatype IRI goes through
        // writeIRI, so it is abbreviated when its namespace is declared, and xsd:string is omitted
        // when plain strings are requested.
        if (theLiteral.lang().isPresent()) {
            mWriter.write("@" + theLiteral.lang().get());
        }
        else if (!(aDatatype == Datatype.STRING && mPlainStrings)) {
            mWriter.write("^^");
            writeIRI(theLiteral.datatypeIRI());
        }
    }

    /**
     * A blank node label Turtle accepts: characters it does not accept become '_'.
     */
    protected static String bnodeLabel(@Nonnull final String theId) {
        // An empty id becomes "b". Characters outside PN_CHARS become '_', so "a.b" becomes "a_b".
        // A label whose first character is allowed only inside a name gets a leading 'b', so "-a"
        // becomes "b-a".
        if (theId.isEmpty()) {
            return "b";
        }
        final StringBuilder aBuilder = new StringBuilder(theId.length());
        theId.codePoints().forEach(c -> aBuilder.appendCodePoint(TurtleUtil.isPN_CHARS(c) ? c : '_'));
        final int aFirst = aBuilder.codePointAt(0);
        if (!(TurtleUtil.isPN_CHARS_U(aFirst) || (aFirst >= '0' && aFirst <= '9'))) {
            aBuilder.insert(0, 'b');
        }
        return aBuilder.toString();
    }
}
