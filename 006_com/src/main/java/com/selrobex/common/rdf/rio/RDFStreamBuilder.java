/*
 * Turns either one input stream or a set of files and directories into a list of RDF parse units,
 * and can feed them all to one handler. The setters record a format, parser config and context
 * function, and build() reads them into each unit at construction, so they must be set before
 * build() or parse(). Each unit parses by decompressing according to its format, creating a parser
 * with the shared value factory and counting the raw bytes it reads. ZIP-compressed files are
 * parsed entry by entry.
 */
package com.selrobex.common.rdf.rio;

import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.common.io.CountingInputStream;

import info.aduna.io.UncloseableInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.UnsupportedRDFormatException;

public final class RDFStreamBuilder {

    private RDFFormat mFormat;

    /**
     * The default gives every file a null context, so no default context applies unless one is
     * set.
     */
    private Function<File, Resource> mContexts = new ConstantResourceFunction(null);

    private ParserConfig mConfig = new ParserConfig();

    private Iterable<File> mFiles;

    private InputStream mStream;

    /**
     * Exactly one of mFiles or mStream is set by the constructors, and build() dispatches on which
     * one is non-null.
     */
    RDFStreamBuilder(final Iterable<File> theFiles) {
        mFiles = theFiles;
    }

    RDFStreamBuilder(final InputStream theStream) {
        mStream = theStream;
    }


    /**
     * A null format is allowed for files, where it is then guessed from each file name, but
     * build() rejects it for a stream.
     */
    public RDFStreamBuilder format(final RDFFormat theFormat) {
        mFormat = theFormat;

        return this;
    }

    public RDFStreamBuilder config(final ParserConfig theConfig) {
        Preconditions.checkNotNull(theConfig, "Config cannto be null");

        mConfig = theConfig;

        return this;
    }


    public RDFStreamBuilder context(final Resource theContext) {
        return contexts(new ConstantResourceFunction(theContext));
    }

    /**
     * The function is applied once per top-level file in build(), and files found inside a
     * directory inherit the directory's context.
     */
    public RDFStreamBuilder contexts(final Function<File, Resource> theContexts) {
        mContexts = theContexts;

        return this;
    }

    /**
     * Calls build() anew, so each call creates fresh stream objects and parses them in list order.
     */
    public void parse(final RDFHandler theHandler) throws RDFParseException, RDFHandlerException, IOException {
        for (RDFStream aStream : build()) {
            aStream.parse(theHandler);
        }
    }

    public List<RDFStream> build() {
        if (mStream != null) {
            Preconditions.checkNotNull(mFormat, "No RDF format provided");

            // A stream has no file to apply a per-file function to, so only a constant context
            // carries over and any other function yields null.
            Resource aContext = mContexts instanceof ConstantResourceFunction ? ((ConstantResourceFunction)mContexts).mContext : null;

            return ImmutableList.<RDFStream>of(new RDFInputStream(mStream, aContext, mConfig, mFormat));
        }
        else if (mFiles != null) {
            List<RDFStream> theParsers = Lists.newArrayList();
            for (File aFile : mFiles) {
                // Top-level files pass false, so an unrecognised name throws, while directory
                // children are skipped instead.
                createStreams(theParsers, aFile, mContexts.apply(aFile), false);
            }

            return theParsers;
        }
        else {
            throw new IllegalArgumentException("No input provided");
        }
    }

    private void createStreams(final List<RDFStream> theStreams, final File theFile, final Resource theContext, boolean theIgnoreUnsupported) {
        if (theFile.isDirectory()) {
            // Recursion passes the directory's context down; with no explicit format, a directory
            // holding a.ttl and notes.txt yields a unit only for a.ttl, assuming notes.txt maps to
            // no format.
            for (File aFile : theFile.listFiles()) {
                createStreams(theStreams, aFile, theContext, true);
            }
        }
        else {
            // An explicit format overrides file names, so every file under a directory is then
            // included with that format.
            RDFFormat aFormat = mFormat != null
                              ? mFormat
                              : RDFCompressedFormat.forFileName(theFile.getName());

            if (aFormat == null) {
                if (!theIgnoreUnsupported) {
                    throw new UnsupportedRDFormatException("No known format matches the file: " + theFile);
                }
            }
            else {
                RDFStream aStream = new RDFFileStream(theFile, theContext, mConfig, aFormat);
                theStreams.add(aStream);
            }
        }
    }

    /**
     * Besides supplying a context, this class serves as a marker that build() checks to recover
     * the constant for the stream case.
     */
    private static class ConstantResourceFunction implements Function<File, Resource> {

        private final Resource mContext;

        public ConstantResourceFunction(final Resource theContext) {
            mContext = theContext;
        }

        @Override
        public Resource apply(final File input) {
            return mContext;
        }
    }

    private static abstract class RDFAbstractStream implements RDFStream {

        private final Resource mDefaultContext;

        private final ParserConfig mConfig;

        protected RDFFormat mFormat;

        private RDFAbstractStream(final Resource theContext,
                                  final ParserConfig theConfig,
                                  final RDFFormat theFormat) {
            mDefaultContext = theContext;
            mConfig = theConfig;
            mFormat = theFormat;
        }

        /**
         * The format is passed explicitly because ZIP entries may be parsed with a format other
         * than mFormat. An uncompressed format gives no compression and the stream is used as is,
         * and the base URI comes from the parser config.
         */
        protected void parse(final RDFHandler theHandler, final InputStream theStream, final RDFFormat theFormat) throws RDFParseException, RDFHandlerException, IOException {
            InputStream aStream = theStream;

            RDFCompressedFormat.Compression aComp = RDFCompressedFormat.getCompression(theFormat);

            if (aComp != null) {
                aStream = aComp.decompress(aStream);
            }

            RDFParser theParser = StreamStatementSources.createParser(theFormat, mConfig);
            theParser.setValueFactory(DrasatorValueFactory.instance());
            theParser.setRDFHandler(theHandler);
            theParser.parse(aStream, mConfig.get(ExtParserSettings.BASE_URI));
        }

        @Override
        public Resource getContext() {
            return mDefaultContext;
        }

        @Override
        public boolean hasContext() {
            // An explicit context counts as having contexts even when the format itself holds only
            // triples.
            return mDefaultContext != null
                   ? true
                   : mFormat.supportsContexts();
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    private static class RDFInputStream extends RDFAbstractStream {

        private final CountingInputStream mStream;
        private final long mLength;

        private RDFInputStream(final InputStream theStream,
                               final Resource theContext,
                               final ParserConfig theConfig,
                               final RDFFormat theFormat) {
            super(theContext, theConfig, theFormat);

            mStream = new CountingInputStream(theStream);
            // available() only estimates the bytes readable without blocking, so length() may be
            // smaller than the real size, and an IOException yields 0.
            mLength = available(theStream);
        }

        private static long available(final InputStream theStream) {
            try {
                return theStream.available();
            } catch (IOException e) {
                return 0;
            }
        }

        @Override
        public void parse(final RDFHandler theHandler) throws IOException, RDFParseException, RDFHandlerException {
            parse(theHandler, mStream, mFormat);
        }

        @Override
        public String getName() {
            return (mFormat == null ? "RDF" : mFormat.getName()) + " stream";
        }

        @Override
        public void close() throws IOException {
            // Passing true swallows an IOException raised while closing.
            Closeables.close(mStream, true);
        }

        @Override
        public long length() {
            return mLength;
        }

        @Override
        public long bytesRead() {
            return mStream.getCount();
        }
    }

    private static class RDFFileStream extends RDFAbstractStream {

        private final File mFile;
        private final RDFCompressedFormat.Compression mCompression;
        private CountingInputStream mInput;

        private RDFFileStream(final File theFile,
                             final Resource theContext,
                             final ParserConfig theConfig,
                             final RDFFormat theFormat) {
            super(theContext, theConfig, theFormat);

            mFile = theFile;

            // For a compressed format, file parsing branches on this instead of testing the format
            // each time.
            mCompression = theFormat instanceof RDFCompressedFormat ? ((RDFCompressedFormat)mFormat).getCompression() : null;
        }

        @Override
        public boolean hasContext() {
            if (getContext() != null) {
                return true;
            }

            RDFFormat aFormat = mFormat;
            // A ZIP's outer format says nothing about its entries, so entry names are scanned and
            // the method returns true at the first one whose format supports contexts.
            if (mCompression == RDFCompressedFormat.Compression.ZIP) {
                try {
                    ZipFile aZipFile = new ZipFile(mFile);
                    try {
                        Enumeration<? extends ZipEntry> aZipEntries = aZipFile.entries();
                        while(aZipEntries.hasMoreElements()) {
                            ZipEntry aZipEntry = aZipEntries.nextElement();
                            aFormat = RDFFormat.forFileName(aZipEntry.getName());
                            if (aFormat != null && aFormat.supportsContexts()) {
                                return true;
                            }
                        }
                    }
                    finally {
                        Closeables.close(aZipFile, true);
                    }
                } catch (Exception e) {
                    // an unreadable archive is assumed to have contexts
                    return true;
                }
            }

            // After a scan with no match, aFormat is null or the last entry's format, which lacks
            // contexts, so the result is false. For an archive with no entries it is still
            // mFormat.
            return aFormat != null && aFormat.supportsContexts();
        }

        @Override
        public void parse(final RDFHandler theHandler) throws RDFParseException, IOException, RDFHandlerException {
            // A new counting stream is opened on each call, so bytesRead() reflects only the
            // latest parse.
            mInput = new CountingInputStream(new FileInputStream(mFile));

            InputStream aInput = mInput;
            try {
                if (mCompression == RDFCompressedFormat.Compression.ZIP) {
                    ZipInputStream aZipInput = new ZipInputStream(new BufferedInputStream(mInput));
                    aInput = aZipInput;

                    // The parser may close the stream it reads, and this wrapper stops that from
                    // closing the ZipInputStream, so getNextEntry() can continue to the next
                    // entry.
                    UncloseableInputStream aStream = new UncloseableInputStream(aZipInput);

                    ZipEntry aZipEntry;

                    while ((aZipEntry = aZipInput.getNextEntry()) != null) {
                        // If the compressed format names an inner format, every entry is parsed
                        // with it. Otherwise the format comes from the entry name, and directory
                        // entries and unknown names are skipped.
                        RDFFormat aFormat = RDFCompressedFormat.getBaseFormat(mFormat);

                        if (aFormat == null) {
                            aFormat = RDFFormat.forFileName(aZipEntry.getName());

                            if (aZipEntry.isDirectory() || aFormat == null) {
                                continue;
                            }
                        }

                        parse(theHandler, aStream, aFormat);
                    }
                }
                else {
                    // Non-ZIP compressed input is decompressed later in the shared parse helper,
                    // so only plain input is buffered here.
                    if (mCompression == null) {
                        aInput = new BufferedInputStream(aInput);
                    }

                    parse(theHandler, aInput, mFormat);
                }
            }
            finally {
                // Closing the outermost wrapper closes the chain down to the file stream, so the
                // file is released even when parsing throws.
                aInput.close();
            }
        }

        @Override
        public void close() throws IOException {
            Closeables.close(mInput, true);
        }

        @Override
        public String getName() {
            return mFile.toString();
        }

        @Override
        public long length() {
            // This is the size on disk, compressed for archives, so it matches what bytesRead()
            // counts.
            return mFile.length();
        }

        @Override
        public long bytesRead() {
            // Zero until parse() has opened the file.
            return mInput == null ? 0 : mInput.getCount();
        }
    }
}
