/*
 * Builds each statement as one text line in a StringBuilder: subject, predicate, object, then the
 * graph when writing quads. The line then goes to a buffered writer over the given stream. Because
 * of that buffer, output reaches the stream only on flush() or end(). An IOException from any
 * write is rethrown as WritingFailed. The static append also renders single values, quoted triples
 * included, for other callers.
 */
package com.drasator.stark.io;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.turtle.TurtleUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * Writes N-Triples, or N-Quads (with the context of statements in named graphs), one statement a line. xsd:string
 * literals are written without their datatype.
 */
public class NTriplesWriter implements RDFWriter {

    private final Writer mWriter;

    private final boolean mQuads;

    public NTriplesWriter(@Nonnull final OutputStream theStream, final boolean theQuads) {
        // Both N-Triples and N-Quads output use the N-Triples charset. end() flushes this writer
        // but never closes it or the stream.
        mWriter = new BufferedWriter(new OutputStreamWriter(theStream, RDFFormats.NTRIPLES.charset()));
        mQuads = theQuads;
    }

    @Nonnull
    @Override
    public RDFFormat format() {
        return mQuads ? RDFFormats.NQUADS : RDFFormats.NTRIPLES;
    }

    @Override
    public void comment(@Nonnull final String theComment) {
        try {
            // Splits on CRLF, CR or LF, so each line of a multi-line comment gets its own "# "
            // prefix: "a\r\nb" gives "# a\n# b\n". split drops trailing empty pieces, so a final
            // line break adds no empty comment line.
            for (String aLine : theComment.split("\r\n|\r|\n")) {
                mWriter.write("# " + aLine + "\n");
            }
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void end() {
        try {
            mWriter.flush();
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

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
        // N-Triples has no namespaces
    }

    @Override
    public void handle(@Nonnull final Statement theStatement) {
        try {
            final StringBuilder aLine = new StringBuilder(128);
            append(aLine, theStatement.subject()).append(' ');
            append(aLine, theStatement.predicate()).append(' ');
            append(aLine, theStatement.object());
            // The graph is written only in quads mode and only for a named graph. In triples mode
            // every context is dropped, so statements from several graphs merge into one set of
            // triples.
            if (mQuads && !Values.isDefaultGraph(theStatement.context())) {
                append(aLine.append(' '), theStatement.context());
            }
            // The whole line, ending in " .\n", is built first and handed to the writer in one
            // call.
            mWriter.write(aLine.append(" .\n").toString());
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    /**
     * Append the N-Triples form of the value.
     */
    public static StringBuilder append(@Nonnull final StringBuilder theBuilder, @Nonnull final Value theValue) {
        // A statement used as a value is a quoted triple, written recursively as "<< s p o >>";
        // its context is left out.
        if (theValue instanceof Statement) {
            final Statement aStmt = (Statement) theValue;
            theBuilder.append("<< ");
            append(theBuilder, aStmt.subject()).append(' ');
            append(theBuilder, aStmt.predicate()).append(' ');
            return append(theBuilder, aStmt.object()).append(" >>");
        }
        if (theValue instanceof IRI) {
            return theBuilder.append('<').append(TurtleUtil.encodeURIString(theValue.toString())).append('>');
        }
        if (theValue instanceof BNode) {
            final String aId = ((BNode) theValue).id();
            theBuilder.append("_:");
            // Each code point that isPN_CHARS rejects becomes '_', so if '.' is rejected, id "a.b"
            // is written as "_:a_b".
            aId.codePoints().forEach(c -> theBuilder.appendCodePoint(TurtleUtil.isPN_CHARS(c) ? c : '_'));
            return theBuilder;
        }
        // Anything that is not a statement, IRI or blank node is cast to Literal, so any other
        // Value type throws ClassCastException.
        final Literal aLiteral = (Literal) theValue;
        theBuilder.append('"').append(TurtleUtil.encodeString(aLiteral.label())).append('"');
        // A language-tagged literal gets "@tag" and never a datatype.
        if (aLiteral.lang().isPresent()) {
            return theBuilder.append('@').append(aLiteral.lang().get());
        }
        // Plain xsd:string literals are written without "^^"; every other datatype is written by
        // its full IRI.
        if (aLiteral.datatype() != Datatype.STRING) {
            theBuilder.append("^^<").append(TurtleUtil.encodeURIString(aLiteral.datatypeIRI().toString())).append('>');
        }
        return theBuilder;
    }
}
