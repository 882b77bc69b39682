/*
 * Turns either one InputStream or a collection of paths into a list of RDFStream objects, and can
 * parse them all into one handler. The setters only store settings in fields, and build() reads
 * those fields when it runs, so configure first and then call build, parse or parseInto. Paths
 * that are directories are walked recursively. A file whose format cannot be found is skipped when
 * it was found inside a directory, but causes an error when it was named directly. Each stream
 * opens its input only when parse runs, unpacks zip entries or other compression, picks a parser
 * for the base format and strips a byte order mark from text formats.
 */
package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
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
 * The two package-private constructors set either mFiles or mStream, and build() checks mStream
 * first.
 */
public final class RDFStreamBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(RDFStreamBuilder.class);
    private RDFFormat mFormat;
    /**
     * The default yields a null context for every path, which means statements get no default
     * context.
     */
    private Function<Path, Resource> mContexts = new ConstantResourceFunction(null);
    private Options mConfig = Options.create();
    private Collection<Path> mFiles;
    private InputStream mStream;
    /**
     * Used only together with mIgnoreFileErrors, to print directory-listing errors instead of
     * throwing them.
     */
    private PrintStream mReporter = null;
    private CancellationPoint mCancellationPoint = null;
    private boolean mIgnoreFileErrors = false;

    RDFStreamBuilder(Collection<Path> theFiles) {
        mFiles = theFiles;
    }

    RDFStreamBuilder(InputStream theStream) {
        mStream = theStream;
    }

    public RDFStreamBuilder format(RDFFormat theFormat) {
        mFormat = theFormat;
        return this;
    }

    public RDFStreamBuilder config(Options theConfig) {
        Preconditions.checkNotNull(theConfig, "Config cannot be null");
        mConfig = theConfig;
        return this;
    }

    public RDFStreamBuilder context(Resource theContext) {
        return contexts(new ConstantResourceFunction(theContext));
    }

    /**
     * A function that is not a ConstantResourceFunction is applied only to file inputs; for a
     * stream input build() uses no context.
     */
    public RDFStreamBuilder contexts(Function<Path, Resource> theContexts) {
        mContexts = theContexts;
        return this;
    }

    public RDFStreamBuilder reporter(PrintStream theReporter) {
        mReporter = theReporter;
        return this;
    }

    public RDFStreamBuilder ignoreFileErrors(boolean theIgnoreFileErrors) {
        mIgnoreFileErrors = theIgnoreFileErrors;
        return this;
    }

    public RDFStreamBuilder setCancellationPoint(CancellationPoint theCancellationPoint) {
        mCancellationPoint = theCancellationPoint;
        return this;
    }

    /**
     * Parse the RDF and pass the handler the statements parsed from the input.
     * The handler's {@link RDFHandler#start()} and {@link RDFHandler#end()} methods will be called only once, before
     * and after the {@link RDFHandler#handle(Statement)} activations. The get the
     * parsed input computed, {@link RDFHandler#handle(Statement)} can either store them e.g. in a collection or add them
     * to an index or whatever is convenient.
     *
     * @param theHandler RDF handler that will process the statements
     * @throws InvalidRDF      if some Invalid RDF data is encountered
     * @throws RDFHandlerException if an error occurred during the parsing process
     * @throws IOException     if the I/O operation failed at some point
     */
    public void parse(RDFHandler theHandler)
            throws InvalidRDF, RDFHandlerException, IOException {
        // Each per-stream parse would otherwise start and end the caller's handler, so this
        // wrapper drops those calls and the caller's start and end run once, around the whole
        // loop.
        RDFHandler aHandler = new ForwardingRDFHandler(theHandler) {
            @Override
            public void start() throws RDFHandlerException {
                // nop
            }

            @Override
            public void end() throws RDFHandlerException {
                // nop
            }
        };

        theHandler.start();

        // Every call builds fresh streams. If any stream throws, the exception propagates and
        // theHandler.end() is not called.
        for (RDFStream aStream : build()) {
            aStream.parse(aHandler);
        }

        theHandler.end();
    }

    /**
     * Parse the RDF from the specified inputs into the given collection
     *
     * @param theCollection collection for the parsed statements
     * @param <T>           the collection type
     * @throws InvalidRDF
     * @throws RDFHandlerException
     * @throws IOException
     */
    public <T extends Collection<Statement>> T parseInto(final T theCollection)
            throws InvalidRDF, RDFHandlerException, IOException {
        // Each statement is added in parse order, so whether duplicates are kept depends on the
        // collection type; the same instance is returned.
        parse(new AbstractRDFHandler() {
            @Override
            public void handle(@Nonnull Statement theStatement) {
                theCollection.add(theStatement);
            }
        });

        return theCollection;
    }

    public List<RDFStream> build() {
        // A stream input takes precedence over files and needs an explicit format, because there
        // is no file name to infer one from.
        if (mStream != null) {
            Preconditions.checkNotNull(mFormat, "No RDF format provided");

            // context(x) stores a ConstantResourceFunction, so x is used here; a general function
            // from contexts(fn) has no path to apply to, so the context is null.
            Resource aContext = mContexts instanceof ConstantResourceFunction ? ((ConstantResourceFunction) mContexts).mContext : null;

            return ImmutableList.<RDFStream>of(new RDFInputStream(mStream, aContext, mConfig, mFormat, mCancellationPoint));
        }

        if (mFiles != null) {
            List<RDFStream> theParsers = Lists.newArrayList();

            for (Path aFile : mFiles) {
                // Paths given directly pass false, so an unrecognised top-level file throws, while
                // unrecognised files found in directories are skipped.
                createStreams(theParsers, aFile, mContexts.apply(aFile), false);
            }

            return theParsers;
        }

        throw new IllegalArgumentException("No input provided");
    }

    private void createStreams(List<RDFStream> theStreams, Path theFile, Resource theContext, boolean theIgnoreUnsupported) {

        // Children of a directory inherit the context computed for the top-level path; the context
        // function is not applied again to each child.
        if (Files.isDirectory(theFile)) {
            try {
                try (Stream<Path> aStream = Files.list(theFile)) {
                    aStream.forEach(aFile -> createStreams(theStreams, aFile, theContext, true));
                }
            }
            catch (IOException theE) {
                // The error is swallowed only when ignoreFileErrors is true and a reporter is set;
                // with no reporter it is still rethrown.
                if (mIgnoreFileErrors && mReporter != null) {
                    mReporter.println("Error while scanning " + theFile + ", some contents might be skipped");
                    theE.printStackTrace(mReporter);
                }
                else {
                    throw new UncheckedIOException(theE);
                }
            }
        }
        else {
            // An explicit format applies to every file. Otherwise only the bare file name is used
            // to infer one, with the directory part removed.
            RDFFormat aFormat = mFormat != null
                    ? mFormat
                    : RDFFormats.forFile(Paths.get(theFile.getFileName().toString())).orElse(null);

            if (aFormat == null) {
                if (!theIgnoreUnsupported) {
                    throw new IllegalArgumentException("No known format matches the file: " + theFile);
                }
                else {
                    return;
                }
            }

            // Nothing is opened here; the file is read only when the stream's parse runs.
            RDFStream aStream = new RDFFileStream(theFile,
                                                  theContext,
                                                  mConfig,
                                                  aFormat,
                                                  mCancellationPoint);

            theStreams.add(aStream);
        }
    }

    /**
     * build() reads mContext directly to recover a single context for stream inputs.
     */
    private static class ConstantResourceFunction implements Function<Path, Resource> {
        private final Resource mContext;

        public ConstantResourceFunction(Resource theContext) {
            mContext = theContext;
        }

        @Override
        public Resource apply(Path input) {
            return mContext;
        }
    }

    /**
     * Holds the shared parse, close and size logic; subclasses only supply the raw input, a name
     * and a length.
     */
    private static abstract class RDFAbstractStream implements RDFStream {
        private final Resource mDefaultContext;
        private final Options mConfig;
        protected RDFFormat mFormat;
        private final FileFormat.Compression mCompression;
        private final CancellationPoint mCancellationPoint;
        private CountingInputStream mCountingInputStream;

        private RDFAbstractStream(Resource theContext, Options theConfig, RDFFormat theFormat, CancellationPoint theCancellationPoint) {
            // The default graph is stored as null, so getContext() returns null and hasContext()
            // falls back to the format checks.
            mDefaultContext = theContext == Values.DEFAULT_GRAPH ? null : theContext;
            mConfig = theConfig;
            mFormat = theFormat;
            // Null for uncompressed formats. For ZIP the outer parse walks the entries; other
            // compressions are unpacked in the inner parse.
            mCompression = theFormat instanceof CompressedRDFFormat
                    ? ((CompressedRDFFormat) mFormat).compression()
                    : null;

            // A no-op substitute lets the inner parse call check() without a null test.
            mCancellationPoint = theCancellationPoint != null ? theCancellationPoint : new DummyCancellationPoint();
        }

        protected abstract InputStream openInputStream()
                throws IOException;

        @Override
        public void parse(RDFHandler theHandler)
                throws InvalidRDF, IOException, RDFHandlerException {

            // The counter wraps the raw input before any decompression, so bytesRead() counts the
            // same bytes that length() measures. Each call replaces the previous counter.
            mCountingInputStream = new CountingInputStream(openInputStream());
            InputStream aInput = mCountingInputStream;

            try {
                if (mCompression == FileFormat.Compression.ZIP) {
                    ZipInputStream aZipInput = new ZipInputStream(new BufferedInputStream(aInput));
                    aInput = aZipInput;

                    // we don't want to close the input stream multiple times
                    InputStream aStream = new FilterInputStream(aZipInput) {
                        @Override
                        public void close() {
                            // do nothing
                        }
                    };

                    ZipEntry aZipEntry;

                    while ((aZipEntry = aZipInput.getNextEntry()) != null) {
                        // If the compressed format names a base format, every entry is parsed with
                        // it. Otherwise each entry's format comes from its name, and directories
                        // and unrecognised names are skipped.
                        RDFFormat aFormat = RDFFormats.baseFormat(mFormat);
                        if (aFormat == RDFFormats.UNKNOWN_BASE_FORMAT) {
                            aFormat = RDFFormats.forFile(Paths.get(aZipEntry.getName())).orElse(null);
                            if (aZipEntry.isDirectory() || aFormat == null) {
                                continue;
                            }
                        }
                        parse(theHandler, aStream, aFormat);
                    }
                }
                else {
                    // Only uncompressed input gets a buffer here; compressed input reaches the
                    // decompressor unbuffered.
                    if (mCompression == null) {
                        aInput = new BufferedInputStream(aInput);
                    }
                    parse(theHandler, aInput, mFormat);
                }
            } finally {
                try {
                    // Closing the outermost wrapper closes the counting stream and the raw input
                    // under it. A failure here is only logged, so it never hides an exception from
                    // the try block.
                    aInput.close();
                }
                catch (IOException ignore) {
                    RDFStreamBuilder.LOGGER.warn("Error closing the stream", ignore);
                }
            }
        }

        private void parse(RDFHandler theHandler, InputStream theStream, RDFFormat theFormat)
                throws InvalidRDF, RDFHandlerException, IOException {

            // Cancellation is checked only before each input or zip entry, not while the parser is
            // running.
            mCancellationPoint.check();

            // Zip entries arrive here with their base format, so this unpacks only the non-zip
            // compressions of a whole input.
            FileFormat.Compression aComp = RDFFormats.compressionOf(theFormat);
            if (aComp != null) {
                // wrap the input in a decompressing stream
                theStream = aComp.decompress(theStream);
            }

            RDFFormat aFormat = RDFFormats.baseFormat(theFormat);

            RDFParser theParser = RDFParsers.forFormat(aFormat).get();

            // Binary formats get the stream as is. Text formats are wrapped so that a leading byte
            // order mark is dropped rather than handed to the parser.
            if (aFormat == RDFFormats.BINARY || aFormat instanceof RDFFormat.BinaryRDFFormat) {
                // pass the original stream, don't detect BOM if not necessary
                theParser.parse(theStream, theHandler, mConfig);
            }
            else {
                // we should skip the BOM marker, but only if it's a text format
                theParser.parse(new BOMInputStream(theStream, false), theHandler, mConfig);
            }
        }

        @Override
        public Resource getContext() {
            return mDefaultContext;
        }

        @Override
        public boolean hasContext() {
            // True when a default context is set, when the format carries contexts itself, or when
            // the compression allows entries of unknown base format, whose formats may carry
            // contexts.
            return mDefaultContext != null || RDFFormats.supportsContexts(mFormat) || mCompression != null && mCompression.supportsUnknownBaseFormat();
        }

        @Override
        public void close() throws IOException {
            // Null until parse has run, so closing an unparsed stream does nothing here. Errors
            // while closing are swallowed.
            if (mCountingInputStream != null) {
                Closeables.close(mCountingInputStream, true);
            }
        }

        @Override
        public long bytesRead() {
            // Returns 0 before the first parse.
            return mCountingInputStream == null ? 0 : mCountingInputStream.getCount();
        }

        @Override
        public long estimatedCount() {
            // Integer division, for example 8000 bytes gives 8000 / 80 = 100 statements, and 79
            // bytes gives 0.
            long aEstimate = length() / RDFStreams.BYTE_PER_STATEMENT;

            if (RDFFormats.compressionOf(mFormat) != null) {
                // if it's compressed, assume 10x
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

        private RDFInputStream(InputStream theStream, Resource theContext, Options theConfig, RDFFormat theFormat, CancellationPoint theCancellationPoint) {
            super(theContext, theConfig, theFormat, theCancellationPoint);
            mStream = theStream;

            // available() reports only the bytes readable without blocking at this moment, so the
            // length may be smaller than the whole stream. It falls back to 0 if the call throws.
            mLength = available(theStream);
        }

        private static long available(InputStream theStream) {
            try {
                return theStream.available();
            }
            catch (IOException e) {
                return 0L;
            }
        }

        @Override
        protected InputStream openInputStream()  {
            // The same supplied stream is returned each time, so a second parse continues from
            // wherever the first one stopped.
            return mStream;
        }

        @Override
        public String getName() {
            // For example, a format named X gives "XStream", and no format gives "RDFStream".
            return (mFormat == null ? "RDF" : mFormat.name()) + "Stream";
        }

        @Override
        public long length() {
            return mLength;
        }

        @Override
        public void close() throws IOException {
            // Closes the supplied stream directly, even if parse never ran; an IOException is
            // swallowed.
            Closeables.close(mStream, true);
        }
    }

    private static class RDFFileStream extends RDFAbstractStream {
        private final Path mFile;

        private RDFFileStream(Path theFile, Resource theContext, Options theConfig, RDFFormat theFormat, CancellationPoint theCancellationPoint) {
            super(theContext, theConfig, theFormat, theCancellationPoint);

            mFile = theFile;
        }

        @Override
        protected InputStream openInputStream() throws IOException {
            // A new input is opened on every parse, so a file stream can be parsed more than once.
            return Files.newInputStream(mFile);
        }

        @Override
        public String getName() {
            return mFile.toString();
        }

        @Override
        public long length() {
            // A missing file counts as length 0 instead of failing. Any other size error is
            // rethrown unchecked.
            if (!Files.exists(mFile)) {
                return 0L;
            }

            try {
                return Files.size(mFile);
            } catch (IOException theE) {
                throw new RuntimeException(theE);
            }
        }
    }
}
