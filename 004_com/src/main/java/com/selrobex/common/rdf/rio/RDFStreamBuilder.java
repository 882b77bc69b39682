package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Options;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.common.io.CountingInputStream;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.CompressedRDFFormat;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.ForwardingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for creating streams of RDF data
 */
public final class RDFStreamBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(RDFStreamBuilder.class);

    private RDFFormat mFormat;

    /**
     * By default every file maps to a null context, so statements get no default graph unless
     * context or contexts is called.
     */
    private Function<Path, Resource> mContexts = new ConstantResourceFunction(null);

    private Options mConfig = Options.create();

    private Collection<Path> mFiles;

    private InputStream mStream;

    private PrintStream mReporter = null;

    /**
     * File errors are swallowed only when this flag is set and a reporter is also given; otherwise
     * they are thrown.
     */
    private boolean mIgnoreFileErrors = false;

    /**
     * Exactly one of mFiles and mStream is set; build checks the stream first.
     */
    RDFStreamBuilder(Collection<Path> theFiles) {
        mFiles = theFiles;
    }

    RDFStreamBuilder(InputStream theStream) {
        mStream = theStream;
    }

    /**
     * Set the format of the input.
     *
     * @param theFormat the input format
     * @return this builder
     */
    public RDFStreamBuilder format(RDFFormat theFormat) {
        mFormat = theFormat;
        return this;
    }

    /**
     * Set configuration options on the parser for parsing the input.
     *
     * @param theConfig the configuration options
     * @return this builder
     */
    public RDFStreamBuilder config(Options theConfig) {
        Preconditions.checkNotNull(theConfig, "Config cannto be null");
        mConfig = theConfig;
        return this;
    }

    /**
     * Set the context to use for statements in the input that do not already have a graph.  This is equivalent to calling
     * {@code contexts(new ConstantResourceFunction(theContext))}
     *
     * @param theContext the context
     * @return this builder
     */
    public RDFStreamBuilder context(Resource theContext) {
        return contexts(new ConstantResourceFunction(theContext));
    }

    /**
     * Set the context functin to use for statements in the input that do not already have a graph.  The context
     * function will be used to generate contexts for statements in the input stream, given the path to the file
     * containing those statements.
     *
     * @param theContexts the context function
     * @return this builder
     */
    public RDFStreamBuilder contexts(Function<Path, Resource> theContexts) {
        mContexts = theContexts;
        return this;
    }

    /**
     * Set the reporter for printing errors.
     *
     * @param theReporter the reporter
     * @return this builder
     */
    public RDFStreamBuilder reporter(PrintStream theReporter) {
        mReporter = theReporter;
        return this;
    }

    /**
     * Set the flag for ignoring file errors.   If a file error occurs the error stack trace will
     * be printed to the reporter.
     *
     * @param theIgnoreFileErrors the flag
     * @return this builder
     */
    public RDFStreamBuilder ignoreFileErrors(boolean theIgnoreFileErrors) {
        mIgnoreFileErrors = theIgnoreFileErrors;
        return this;
    }

    /**
     * Parse all streams represented by this builder to the given handler.
     *
     * @param theHandler the handler to receive the parsed statements
     * @throws InvalidRDF          if parsing fails
     * @throws RDFHandlerException if the handler throws an error
     * @throws IOException         if an IO error occurs while parsing
     */
    public void parse(RDFHandler theHandler) throws InvalidRDF, RDFHandlerException, IOException {
        // Don't forward calls to start/end
        ForwardingRDFHandler aForwarder = new ForwardingRDFHandler(theHandler) {
            @Override
            public void start() throws RDFHandlerException {
                // Do nothing
            }

            @Override
            public void end() throws RDFHandlerException {
                // Do nothing
            }
        };

        // start and end reach the outer handler once around all streams. The forwarder drops each
        // stream's own start and end, so many files still look like one document to the handler.
        theHandler.start();
        for (RDFStream aStream : build()) {
            aStream.parse(aForwarder);
        }
        theHandler.end();
    }

    /**
     * Parse this stream data into the provided {@code Collection}.
     *
     * @return the collection that the statements were parsed into
     * @throws InvalidRDF
     * @throws RDFHandlerException
     * @throws IOException
     */
    public <T extends Collection<Statement>> T parseInto(final T theCollection) throws InvalidRDF, RDFHandlerException, IOException {
        // The supplied collection must accept add; statements are added in parse order and
        // duplicates are kept or dropped as the collection decides.
        parse(new AbstractRDFHandler() {
            @Override
            public void handle(@Nonnull Statement theStatement) {
                theCollection.add(theStatement);
            }
        });

        return theCollection;
    }

    /**
     * Create a list of RDF streams represented by this builder.
     *
     * @return the list of streams
     */
    public List<RDFStream> build() {
        if (mStream != null) {
            // A raw stream has no file name to guess the format from, so the format must be set
            // explicitly.
            Preconditions.checkNotNull(mFormat, "No RDF format provided");

            // Only a constant context is honoured for a stream: a custom function given to
            // contexts has no path to apply to, so the stream gets a null context.
            Resource aContext = mContexts instanceof RDFStreamBuilder.ConstantResourceFunction ? ((ConstantResourceFunction) mContexts).mContext : null;

            return ImmutableList.<RDFStream>of(new RDFInputStream(mStream, aContext, mConfig, mFormat));
        }

        if (mFiles != null) {
            List<RDFStream> theParsers = Lists.newArrayList();
            for (Path aFile : mFiles) {
                // The context is computed once per listed path. Files found inside a listed
                // directory inherit the directory's context, not one computed from their own path.
                createStreams(theParsers, aFile, mContexts.apply(aFile), false);
            }
            return theParsers;
        }

        // Reached when the builder was created with a null collection and a null stream.
        throw new IllegalArgumentException("No input provided");
    }

    private void createStreams(List<RDFStream> theStreams, Path theFile, Resource theContext, boolean theIgnoreUnsupported) {
        // Entries found while scanning a directory pass true, so files with unrecognised
        // extensions are skipped silently. A file listed directly with an unknown format throws
        // instead. Subdirectories recurse.
        if (Files.isDirectory(theFile)) {
            try (Stream<Path> aStream = Files.list(theFile)) {
                aStream.forEach(aFile -> createStreams(theStreams, aFile, theContext, true));
            }
            catch (IOException theError) {
                // Only the IOException from listing this directory is handled here. An
                // UncheckedIOException from a nested directory propagates through this catch.
                if (mIgnoreFileErrors && mReporter != null) {
                    mReporter.println("Error while scanning " + theFile + ", some contents might be skipped");
                    theError.printStackTrace(mReporter);
                }
                else {
                    throw new UncheckedIOException(theError);
                }
            }
        }
        else {
            // An explicit format overrides detection for every file, including files inside
            // directories. Detection looks only at the last name element.
            RDFFormat aFormat = mFormat != null ? mFormat : RDFFormats.forFile(Paths.get(theFile.getFileName().toString())).orElse(null);

            if (aFormat == null) {
                if (!theIgnoreUnsupported) {
                    throw new IllegalArgumentException("No known format matches the file: " + theFile);
                }
            }
            else {
                RDFStream aStream = new RDFFileStream(theFile, theContext, mConfig, aFormat);
                theStreams.add(aStream);
            }
        }
    }

    /**
     * A functional equivalent for a constant generator
     */
    private static class ConstantResourceFunction implements Function<Path, Resource> {

        private final Resource mContext;

        /**
         * Create a new {@link ConstantResourceFunction} wrapping the supplied {@link Resource}.
         *
         * @param theContext the wrapped context.
         */
        public ConstantResourceFunction(Resource theContext) {
            mContext = theContext;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Resource apply(Path input) {
            return mContext;
        }
    }

    private abstract static class RDFAbstractStream implements RDFStream {

        private final Resource mDefaultContext;

        private final Options mConfig;

        protected RDFFormat mFormat;

        private final FileFormat.Compression mCompression;

        private CountingInputStream mCountingInputStream;

        private RDFAbstractStream(Resource theContext, Options theConfig, RDFFormat theFormat) {
            // The default graph is normalised to null, so it counts as having no context.
            mDefaultContext = theContext == Values.DEFAULT_GRAPH ? null : theContext;
            mConfig = theConfig;
            mFormat = theFormat;

            // Null for formats that are not compressed; ZIP is handled separately in parse.
            mCompression = theFormat instanceof CompressedRDFFormat ? ((CompressedRDFFormat) mFormat).compression() : null;
        }

        protected abstract InputStream openInputStream() throws IOException;

        @Override
        public void parse(RDFHandler theHandler) throws InvalidRDF, IOException, RDFHandlerException {

            // Each parse opens a fresh source and replaces the counter, so bytesRead reflects only
            // the latest parse. An RDFInputStream returns the same stream every time, and the
            // finally block closes it, so it can be parsed once.
            mCountingInputStream = new CountingInputStream(openInputStream());

            InputStream aInput = mCountingInputStream;
            try {

                if (mCompression == FileFormat.Compression.ZIP) {
                    // The counter sits below decompression, so bytesRead counts compressed bytes,
                    // which matches length for progress.
                    ZipInputStream aZipInput = new ZipInputStream(new BufferedInputStream(aInput));
                    aInput = aZipInput;

                    // The no-op close keeps the ZIP stream open if a parser closes its input.
                    // Without it, iteration would end after the first entry and later entries
                    // would be lost.
                    InputStream aStream = new FilterInputStream(aZipInput) {
                        @Override
                        public void close() {
                            // Keep opened
                        }
                    };
                    ZipEntry aZipEntry;
                    while ((aZipEntry = aZipInput.getNextEntry()) != null) {
                        // When the base format is known, every entry is parsed with it whatever
                        // its name. Only an unknown base falls back to the entry's extension,
                        // skipping directories and unrecognised entries.
                        RDFFormat aFormat = RDFFormats.baseFormat(mFormat);
                        // if we do not know the format, try to guess it by the extension
                        if (aFormat == RDFFormats.UNKNOWN_BASE_FORMAT) {
                            aFormat = RDFFormats.forFile(Paths.get(aZipEntry.getName())).orElse(null);
                            if (aZipEntry.isDirectory() || aFormat == null) {
                                continue;
                            }
                        }
                        // The entry format may itself be compressed, for example a detected name
                        // ending in .gz; the private parse decompresses it again.
                        parse(theHandler, aStream, aFormat);
                    }
                }
                else {
                    // Compressed, non-ZIP input is decompressed in the private parse, which finds
                    // the compression from mFormat.
                    if (mCompression == null) {
                        aInput = new BufferedInputStream(aInput);
                    }
                    parse(theHandler, aInput, mFormat);
                }
            }
            finally {
                try {
                    // Closing the outermost wrapper closes the whole chain down to the opened
                    // source. A close failure is only logged, so it cannot mask an exception
                    // thrown by the parse.
                    aInput.close();
                }
                catch (IOException e) {
                    LOGGER.warn("Error closing the stream", e);
                }
            }
        }

        private void parse(RDFHandler theHandler, InputStream theStream, RDFFormat theFormat) throws InvalidRDF, RDFHandlerException, IOException {

            FileFormat.Compression aComp = RDFFormats.compressionOf(theFormat);
            if (aComp != null) {
                theStream = aComp.decompress(theStream);
            }

            RDFFormat aFormat = RDFFormats.baseFormat(theFormat);
            RDFParser theParser = RDFParsers.forFormat(aFormat).get();

            // Binary formats are passed raw. Text formats are wrapped to strip a leading byte
            // order mark; false means the mark is excluded from the data.
            if (aFormat == RDFFormats.BINARY ||
                aFormat instanceof RDFFormat.BinaryRDFFormat) {
                theParser.parse(theStream, theHandler, mConfig);
            }
            else {
                theParser.parse(new BOMInputStream(theStream, false), theHandler, mConfig);
            }
        }

        @Override
        public Resource getContext() {
            return mDefaultContext;
        }

        @Override
        public boolean hasContext() {
            // This is true for quad formats even with no default context, since their statements
            // may carry their own graphs.
            return mDefaultContext != null
                   || RDFFormats.supportsContexts(mFormat)
                   // because the compression might fail to guess the format up to the parsing
                   || mCompression != null && mCompression.supportsUnknownBaseFormat();
        }

        @Override
        public void close() throws IOException {
            if (mCountingInputStream != null) {
                // The second argument makes Guava log and swallow an IOException from close.
                Closeables.close(mCountingInputStream, true);
            }
        }

        @Override
        public long bytesRead() {
            // This is 0 before the first parse.
            return mCountingInputStream == null ? 0 : mCountingInputStream.getCount();
        }

        @Override
        public long estimatedCount() {
            // Integer division: 8,000 bytes at 80 per statement gives 100, or 1,000 when the
            // format is compressed. A length of 0 gives 0.
            long aEstimate = length() / RDFStreams.BYTE_PER_STATEMENT;
            if (RDFFormats.compressionOf(mFormat) != null) {
                // normal compression for turtle content is x10 of the size of not compressed files,
                // so if the file is compressed then the estimation doesn't make much sense
                aEstimate *= 10;
            }
            return aEstimate;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    private static class RDFInputStream extends RDFAbstractStream {

        private final InputStream mStream;

        private final long mLength;

        private RDFInputStream(InputStream theStream, Resource theContext, Options theConfig, RDFFormat theFormat) {
            super(theContext, theConfig, theFormat);
            mStream = theStream;
            // available() is read once at construction and may be smaller than the whole stream;
            // it is 0 if it throws.
            mLength = available(theStream);
        }

        private static long available(InputStream theStream) {
            try {
                return theStream.available();
            }
            catch (IOException e) {
                // Just ignore
            }
            return 0;
        }

        @Override
        protected InputStream openInputStream() {
            return mStream;
        }

        @Override
        public String getName() {
            // With a format the name is the format name followed by "Stream".
            return (mFormat == null ? "RDF" : mFormat.name()) + "Stream";
        }

        @Override
        public long length() {
            return mLength;
        }

        @Override
        public void close() throws IOException {
            // This closes the supplied stream even if it was never parsed; an IOException is
            // logged and swallowed.
            Closeables.close(mStream, true);
        }
    }

    private static class RDFFileStream extends RDFAbstractStream {

        private final Path mFile;

        private RDFFileStream(Path theFile, Resource theContext, Options theConfig, RDFFormat theFormat) {
            super(theContext, theConfig, theFormat);
            mFile = theFile;
        }

        @Override
        protected InputStream openInputStream() throws IOException {
            return Files.newInputStream(mFile);
        }

        @Override
        public String getName() {
            return mFile.toString();
        }

        @Override
        public long length() {
            // A missing file reports 0 so estimates still work; other size errors surface
            // unchecked.
            if (!Files.exists(mFile)) {
                return 0;
            }
            try {
                return Files.size(mFile);
            }
            catch (IOException theE) {
                throw new RuntimeException(theE);
            }
        }
    }
}
