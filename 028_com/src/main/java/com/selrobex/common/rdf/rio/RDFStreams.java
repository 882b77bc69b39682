package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.AutoCloser;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFHandlers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Central library for working with RDF input streams.
 * <p>
 * {@link RDFStream RDFStreams} provides an abstraction for a source of RDF data which may have multiple files,
 * each containing a chunk of statements dependent on the stream's context.
 * </p>
 */
public final class RDFStreams {

    /**
     * Bytes assumed per statement for all length and count estimates. The field is public and
     * mutable, so changing it affects every estimate.
     */
    public static long BYTE_PER_STATEMENT = 80;

    private RDFStreams() {
        throw new AssertionError();
    }

    /**
     * Create a {@link RDFStreamBuilder} using a given path.  The format and context of the stream will be inferred from the path.
     *
     * @param theFile the path to read
     * @return a builder which can provide access to the produced stream(s)
     */
    public static RDFStreamBuilder forFile(Path theFile) {
        return forFiles(ImmutableList.of(theFile));
    }

    public static RDFStreamBuilder forFiles(Path... theFiles) {
        return forFiles(Arrays.asList(theFiles));
    }

    /**
     * Creates a {@link RDFStreamBuilder} using a set of file paths.  The format and context, for each path, will be inferred
     * by the path.
     *
     * @param theFiles the paths to read
     * @return a builder which can provide access to the produced stream(s)
     */
    public static RDFStreamBuilder forFiles(Collection<Path> theFiles) {
        return new RDFStreamBuilder(theFiles);
    }

    /**
     * Create a {@link RDFStreamBuilder} using a given input stream.  The stream is expected to contain data formatted in the
     * format provided through the RDFStreamBuilder's format method.
     *
     * @param theStream the stream to read
     * @return a builder which can provide access to the produced stream(s)
     */
    public static RDFStreamBuilder forStream(InputStream theStream) {
        return new RDFStreamBuilder(theStream);
    }

    /**
     * Only a Collection gives an exact size; any other Iterable passes -1, meaning unknown.
     */
    public static RDFStream forStatements(Iterable<Statement> theStatements, Resource theContext) {
        int aSize = theStatements instanceof Collection
                    ? ((Collection) theStatements).size()
                    : -1;


        return new IterationStream(theStatements.iterator(), theContext, aSize);
    }

    public static RDFStream forStatements(Iterator<Statement> theStatements, Resource theContext) {
        return new IterationStream(theStatements, theContext, -1);
    }

    /**
     * A stream of the statements whose size is known, or estimated, by the caller (-1 if unknown).
     */
    public static RDFStream forStatements(Iterator<Statement> theStatements, Resource theContext, long theEstimatedCount) {
        return new IterationStream(theStatements, theContext, (int) Math.min(theEstimatedCount, Integer.MAX_VALUE));
    }

    public static boolean hasContext(Iterable<RDFStream> theStreams) {
        return Iterables.any(theStreams, HAS_CONTEXT);
    }

    public static long length(Iterable<RDFStream> theStreams) {
        long aLength = 0;

        for (RDFStream aStream : theStreams) {
            aLength += aStream.length();
        }

        return aLength;
    }

    /**
     * The number of statements a document of the size (in bytes) and format likely holds: one per
     * {@link #BYTE_PER_STATEMENT} bytes, ten times that if the format is compressed.
     */
    public static long estimatedCount(final long theSize, final RDFFormat theFormat) {
        long aEstimate = theSize / BYTE_PER_STATEMENT;

        if (theFormat != null && RDFFormats.compressionOf(theFormat) != null) {
            aEstimate *= 10;
        }

        return aEstimate;
    }

    public static long estimatedCount(Iterable<RDFStream> theStreams) {
        long aLength = 0;

        for (RDFStream aStream : theStreams) {
            aLength += aStream.estimatedCount();
        }

        return aLength;
    }

    /**
     * Format an exception thrown during parsing
     */
    public static String formatParseException(RDFStream theStream, Exception theError) {
        String aMessage = (theError.getMessage() != null ? theError.getMessage() : theError.toString());
        if (theError instanceof NoSuchFileException) {
            aMessage = String.format("No such file or directory: %s", ((NoSuchFileException) theError).getFile());
        }

        // A null stream or EMPTY gets no name prefix.
        return theStream == null || theStream == EMPTY ? aMessage : theStream.getName() + ": " + aMessage;
    }


    public static final RDFStream EMPTY = new RDFStreamBase();

    /**
     * Every stream is closed afterwards, whether parsing succeeded or threw.
     */
    public static void parse(List<RDFStream> theStreams, RDFHandler theHandler)
            throws InvalidRDF, IOException {
        try {

            for (RDFStream aRDFStream : theStreams) {
                aRDFStream.parse(theHandler);
            }
        }
        finally {
            AutoCloser.close(theStreams);
        }
    }

    public static Set<Statement> parse(List<RDFStream> theStreams)
            throws InvalidRDF, IOException {
        CollectingRDFHandler<Set<Statement>> aHandler = RDFHandlers.toSet();

        parse(theStreams, aHandler);

        return aHandler.result();
    }

    public static List<Namespace> parseNamespaces(List<RDFStream> theStreams)
            throws InvalidRDF {
        final List<Namespace> aNamespaces = Lists.newArrayList();

        // Separates the deliberate abort after the first statement from a genuine error.
        final MutableBoolean mFinished = new MutableBoolean(false);

        // Stops at the first statement, so only namespaces declared before it are returned, and
        // later streams are never parsed. An IOException raised before that point is wrapped in a
        // RuntimeException.
        try {
            parse(theStreams, new AbstractRDFHandler() {
                @Override
                public void namespace(@Nonnull String prefix, @Nonnull String uri) throws RDFHandlerException {
                    aNamespaces.add(Values.namespace(prefix, uri));
                }

                @Override
                public void handle(@Nonnull Statement theStmt) throws RDFHandlerException {
                    // As soon as we get an actual statement, stop the process
                    mFinished.setTrue();

                    // throw an exception to cancel processing
                    throw new RDFHandlerException("Importing namespaces finished");
                }
            });
        }
        catch (Exception e) {
            // if we haven't finished, probably we stopped prematurely, so ignore the parse
            // exception because it's expected
            if (mFinished.isFalse()) {
                // should be a parse exception, so pass it along
                Throwables.propagateIfPossible(e, RDFHandlerException.class);

                // shouldn't happen
                throw new RuntimeException(e);
            }
        }

        // After a deliberate abort, the exception is discarded and the prefixes collected so far
        // are returned.
        return aNamespaces;
    }

    private static final Predicate<RDFStream> HAS_CONTEXT = RDFStream::hasContext;

    /**
     * Wraps an iterator and is single-use: a second parse finds the iterator already consumed.
     */
    private static class IterationStream implements RDFStream {
        private final Iterator<Statement> mStatements;
        private final Resource mContext;
        private final int mTotalCount;
        private final boolean mCountUnknown;
        private int mCurrentCount;

        public IterationStream(Iterator<Statement> theStatements, Resource theContext, int theSize) {
            mStatements = theStatements;
            mContext = theContext == Values.DEFAULT_GRAPH ? null : theContext;
            mCountUnknown = theSize < 0;
            // An unknown size uses 100 as a placeholder total, so length is 8,000 bytes and
            // estimatedCount is 100.
            mTotalCount = mCountUnknown ? 100 : theSize;
            mCurrentCount = 0;
        }

        @Override
        public void close() throws IOException {
            try {
                // close only if we can
                if (mStatements instanceof AutoCloseable) {
                    AutoCloser.close((AutoCloseable)mStatements);

                }
            }
            catch (Throwable e) {
                Throwables.propagateIfPossible(e, IOException.class);
                throw new IOException(e);
            }
        }

        @Override
        public void parse(RDFHandler theHandler) throws IOException, InvalidRDF {
            try {
                theHandler.start();

                while (mStatements.hasNext()) {
                    // The count is incremented before handle, so a statement that fails in the
                    // handler is still counted.
                    mCurrentCount++;
                    theHandler.handle(mStatements.next());
                }
                // The count snaps to the total on completion, so progress ends at length even when
                // the size was unknown.
                mCurrentCount = mTotalCount;

                theHandler.end();
            }
            catch (Throwable e) {
                // IOException and InvalidRDF pass through unchanged; any other throwable is
                // wrapped in RDFHandlerException.
                Throwables.propagateIfPossible(e, IOException.class);
                Throwables.propagateIfInstanceOf(e, InvalidRDF.class);
                throw new RDFHandlerException(e);
            }
        }

        @Override
        public boolean hasContext() {
            return true;
        }

        @Override
        public String getName() {
            return String.format("Memory stream (%s triples)", mCountUnknown ? "?" : mTotalCount);
        }

        @Override
        public Resource getContext() {
            return mContext;
        }

        @Override
        public long bytesRead() {
            // Capped at the total. An unknown-size iterator of 250 statements reports min(250,
            // 100) × 80 = 8,000, never more than length.
            return Math.min(mCurrentCount, mTotalCount) * BYTE_PER_STATEMENT;
        }

        @Override
        public long length() {
            return mTotalCount * BYTE_PER_STATEMENT;
        }

        @Override
        public long estimatedCount() {
            return mTotalCount;
        }
    }

}
