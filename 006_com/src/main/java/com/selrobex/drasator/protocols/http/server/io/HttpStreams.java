package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.netty.codec.http.ByteBufHttpInputStream;
import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.net.MediaType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoderFixed;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * Utilities for dealing with HttpStream instances
 *
 */
public final class HttpStreams {

    private static final HttpStream EMPTY = new ByteSourceHttpStream(ByteSource.empty(), MediaType.ANY_TYPE);

    private HttpStreams() {
        throw new AssertionError();
    }

    /**
     * Return an HTTPStream whose source is empty
     *
     * @return an empty stream
     */
    public static HttpStream empty() {
        return EMPTY;
    }

    /**
     * Return an HttpStream whose input is the file {@code theFile}
     *
     * @param theFile the input file to use
     * @param theContentType the content type of the file
     * @return an http stream for the given file
     */
    public static HttpStream file(File theFile, MediaType theContentType) {
        return new FileHttpStream(theFile, theContentType);
    }

    /**
     * Return an HttpStream whose input is the in memory source {@code theByteSource}
     *
     * @param theByteSource the byte source
     * @param theContentType the content type of the data
     * @return an http stream for the given data
     */
    public static HttpStream bytes(ByteSource theByteSource, MediaType theContentType) {
        return new ByteSourceHttpStream(theByteSource, theContentType);
    }

    /**
     * Return an HttpStream for the given multipart request
     *
     * @param theDecoder a multipart decoder
     * @param theContentType the content type of the request
     * @return an http stream for the multipart content
     */
    public static HttpStream multipart(HttpPostRequestDecoderFixed theDecoder, MediaType theContentType) {
        return new MultipartHttpStream(theDecoder, theContentType);
    }

    /**
     * Return the RDF data in the HttpStream as a {@link Graph}
     *
     * @param theStream the http stream containing the RDF data
     * @return the rdf data as a graph
     * @throws IOException
     * @throws RDFParseException
     */
    public static Graph readGraph(HttpStream theStream) throws IOException, RDFParseException {
        return GraphIO.readGraph(new BOMInputStream(theStream.openStream()), ResponseBodyEncoders.getRDFFormat(theStream.contentType()));
    }

    /**
     * Return the contents of the HttpStream as a Java String decoded with the stream's charset
     * @param theStream the stream to use
     * @return the string representation of data
     * @throws IOException
     */
    public static String readString(HttpStream theStream) throws IOException {
        return new String(HttpStreams.readBytes(theStream), theStream.charset());
    }

    /**
     * Return the contents of the HttpStream as a byte array
     *
     * @param theStream the stream
     * @return the byte array of data
     * @throws IOException if there is an error reading the data
     */
    public static byte[] readBytes(HttpStream theStream) throws IOException {
        final InputStream aStream = theStream.openStream();
        try {
            return ByteStreams.toByteArray(aStream);
        }
        finally {
            aStream.close();
        }
    }

    /**
     * Return the data in {@code theStream} as a {@link StatementSource} using {@code theContext}'s RDF format options
     * and {@code theNamedGraph} to parse the data
     *
     * @param theStream the stream
     * @param theContext the message context for the message
     * @param theNamedGraph the named graph
     * @param mStatementSourceCreator the statement creator
     * @return the statements in the stream
     * @throws IOException
     */
    public static StatementSource toStatementSource(HttpStream theStream,
                                                    SPECMessageContext theContext,
                                                    Resource theNamedGraph,
                                                    StreamStatementSources.StatementSourceCreator mStatementSourceCreator) throws IOException {
        final HttpHeaders theHeaders = theContext.get(HTTPConnectionContext.HEADERS);
        boolean isGzip = "gzip".equals(theHeaders.get("Content-Encoding"));

        RDFFormat aFormat = ResponseBodyEncoders.getRDFFormat(theStream.contentType());

        if (isGzip) {
            aFormat = new RDFCompressedFormat(aFormat, RDFCompressedFormat.Compression.GZIP);
        }
        else if ("bzip2".equals(theHeaders.get("Content-Encoding"))) {
            aFormat = new RDFCompressedFormat(aFormat, RDFCompressedFormat.Compression.BZIP2);
        }

        if (theStream.isInMemory()) {
            return mStatementSourceCreator.create(aFormat, theStream, theNamedGraph);
        }
        else {
            ((FileHttpStream)theStream).deleteOnClose(false);
            return mStatementSourceCreator.create(aFormat, theStream.file(), theNamedGraph, true);
        }
    }

    /**
     * Read the individual streams from a multipart stream
     *
     * @param theStream the http stream
     * @return a list of the streams in the multipart stream
     * @throws com.selrobex.common.protocols.DecodingException if there is an error reading the multipart stream
     */
    public static List<HttpStream> multipartStreamToIndividualStreams(HttpStream theStream) throws DecodingException {
        Iterator<InterfaceHttpData> aDecoder = theStream.openMultipartStream();

        ImmutableList.Builder<HttpStream> aBuilder = ImmutableList.builder();

        try {
            while (aDecoder.hasNext()) {
                InterfaceHttpData aData = aDecoder.next();

                if (!(aData instanceof FileUpload)) {
                    throw new DecodingException("Unexpected content in multipart request");
                }


                final FileUpload aUpload = (FileUpload)aData;

                if (aUpload.isInMemory()) {
                    final ByteBuf aBuf = Unpooled.copiedBuffer(aUpload.content());
                    aBuilder.add(HttpStreams.bytes(new ByteSource() {
                        @Override
                        public InputStream openStream() throws IOException {
                            aBuf.resetReaderIndex();
                            return new ByteBufInputStream(aBuf);
                        }
                    }, MediaTypes.parseMime(aUpload.getContentType())));
                }
                else {
                    aBuilder.add(HttpStreams.file(aUpload.getFile(), MediaTypes.parseMime(aUpload.getContentType())));
                }

            }
        }
        catch (IOException e) {
            throw new DecodingException(e);
        }

        return aBuilder.build();
    }

    private static abstract class AbstractHttpStream extends HttpStream {

        /**
         * The type of the stream
         */
        protected final MediaType mContentType;

        public AbstractHttpStream(MediaType theContentType) {
            mContentType = theContentType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MediaType contentType() {
            return mContentType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException {
            // Nothing by default
        }
    }

    private static final class MultipartHttpStream extends AbstractHttpStream {
        private final HttpPostRequestDecoderFixed mDecoder;
        private boolean mClosed = false;

        private MultipartHttpStream(HttpPostRequestDecoderFixed theDecoder, MediaType theContentType) {
            super(theContentType);
            mDecoder = theDecoder;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public File file() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isInMemory() {
            return Iterators.all(openMultipartStream(), new Predicate<InterfaceHttpData>() {
                @Override
                public boolean apply(InterfaceHttpData theInterfaceHttpData) {
                    return theInterfaceHttpData.getHttpDataType() != InterfaceHttpData.HttpDataType.FileUpload ||
                            (theInterfaceHttpData.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload &&
                            ((FileUpload)theInterfaceHttpData).isInMemory());
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isMultipart() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<InterfaceHttpData> openMultipartStream() {
            return mDecoder.getBodyHttpDatas().iterator();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public InputStream openStream() throws IOException {
            final ByteBufHttpInputStream aStream = ByteBufHttpInputStream.create();

            final Iterator<InterfaceHttpData> aIter = mDecoder.getBodyHttpDatas().iterator();

            while(aIter.hasNext()) {
                final InterfaceHttpData aData = aIter.next();
                if (aData instanceof ByteBufHolder) {
                    aStream.append((ByteBufHolder)aData);
                }
            }

            return aStream;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException {
            if (!mClosed) {
                mClosed = true;
                mDecoder.destroy();
            }
        }
    }

    private static final class FileHttpStream extends AbstractHttpStream {
        private final File mFile;
        private boolean mDeleteOnClose = true;

        private FileHttpStream(File theFile, MediaType theContentType) {
            super(theContentType);
            mFile = theFile;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MediaType contentType() {
            return mContentType;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isInMemory() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public File file() {
            return mFile;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isMultipart() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<InterfaceHttpData> openMultipartStream() {
            return Iterators.emptyIterator();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public InputStream openStream() throws IOException {
            return new FileInputStream(mFile);
        }

        /**
         * Sets whether this stream should delete the file on {@link #close()}
         *
         * @param theDeleteOnClose the deleteOnClose flag
         */
        public void deleteOnClose(boolean theDeleteOnClose) {
            mDeleteOnClose = theDeleteOnClose;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException {
            if (mDeleteOnClose) {
                FileUtils.deleteQuietly(mFile);
            }
        }
    }

    private static final class ByteSourceHttpStream extends AbstractHttpStream {
        private final ByteSource mSource;

        private ByteSourceHttpStream(ByteSource theSource, MediaType theContentType) {
            super(theContentType);
            mSource = theSource;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isInMemory() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public File file() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isMultipart() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<InterfaceHttpData> openMultipartStream() {
            return Iterators.emptyIterator();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public InputStream openStream() throws IOException {
            return mSource.openStream();
        }
    }
}
