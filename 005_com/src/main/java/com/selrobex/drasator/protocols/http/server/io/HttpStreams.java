package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.netty.codec.http.ByteBufHttpInputStream;
import com.selrobex.common.openrdf.model.ModelIO;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.MimeTypes;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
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
import io.netty.handler.codec.http.multipart.MixedAttribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * Common input stream and related helper methods for HTTP requests
 *
 */
public final class HttpStreams {

	private static final HttpStream EMPTY = new ByteSourceHttpStream(ByteSource.empty(), MediaType.ANY_TYPE);

	private HttpStreams() {
		throw new AssertionError();
	}

	public static HttpStream empty() {
		return EMPTY;
	}

	public static HttpStream file(File theFile, MediaType theContentType) {
		return new FileHttpStream(theFile, theContentType);
	}

	public static HttpStream bytes(ByteSource theByteSource, MediaType theContentType) {
		return new ByteSourceHttpStream(theByteSource, theContentType);
	}

	public static HttpStream multipart(HttpPostRequestDecoderFixed theDecoder, MediaType theContentType) {
		return new MultipartHttpStream(theDecoder, theContentType);
	}

	public static Model readGraph(HttpStream theStream) throws IOException, RDFParseException {
		InputStream aStream = theStream.openStream();

		try {
			return ModelIO.read(new BOMInputStream(aStream),
					             ResponseBodyEncoders.getRDFFormat(theStream.contentType()));
		}
		finally {
			aStream.close();
		}
	}

	/**
	 * Read and parse the stream into a string. The content type of the stream is used to determine the character encoding
	 *
	 * @param theStream the input stream
	 *
	 * @return the stream as a string
	 *
	 * @throws IOException if there is an error reading the stream
	 */
	public static String readString(final HttpStream theStream) throws IOException {
		return new String(readBytes(theStream), theStream.charset());
	}

	/**
	 * Read the stream as an array of bytes
	 *
	 * @param theStream the input stream
	 *
	 * @return the stream as an array of bytes
	 *
	 * @throws IOException if there is an error reading the stream
	 */
	public static byte[] readBytes(HttpStream theStream) throws IOException {
		InputStream aStream = theStream.openStream();

		try {
			return ByteStreams.toByteArray(aStream);
		}
		finally {
			aStream.close();
		}
	}

	public static StatementSource toStatementSource(HttpStream theStream,
			                                         SPECMessageContext theContext,
			                                         Resource theNamedGraph,
			                                         StreamStatementSources.StatementSourceCreator mStatementSourceCreator) throws IOException {

		HttpHeaders theHeaders = theContext.get(HTTPConnectionContext.HEADERS);
		boolean isGzip = "gzip".equals(theHeaders.get("Content-Encoding"));

		RDFFormat rdfFormat = ResponseBodyEncoders.getRDFFormat(theStream.contentType());
		if (isGzip) {
			rdfFormat = new RDFCompressedFormat(rdfFormat, RDFCompressedFormat.Compression.GZIP);
		}
		else if ("bzip2".equals(theHeaders.get("Content-Encoding"))) {
			rdfFormat = new RDFCompressedFormat(rdfFormat, RDFCompressedFormat.Compression.BZIP2);
		}

		StatementSource aSource;

		if (theStream.isInMemory()) {
			aSource = mStatementSourceCreator.create(rdfFormat, theStream, theNamedGraph);
		}
		else {
			((FileHttpStream) theStream).deleteOnClose(false);

			aSource = mStatementSourceCreator.create(rdfFormat, theStream.file(), theNamedGraph, true);
		}

		return aSource;
	}

	public static List<HttpStream> multipartStreamToIndividualStreams(HttpStream theStream) throws DecodingException {
		Iterator<InterfaceHttpData> aDecoder = theStream.openMultipartStream();
		ImmutableList.Builder<HttpStream> aBuilder = ImmutableList.builder();

		try {
			while(aDecoder.hasNext()) {
				InterfaceHttpData aData = aDecoder.next();
				if (aData instanceof FileUpload) {
					FileUpload aUpload = (FileUpload) aData;

					if (aUpload.isInMemory()) {
						final ByteBuf aBuf = Unpooled.copiedBuffer(aUpload.content());

						aBuilder.add(HttpStreams.bytes(new ByteSource() {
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
				else if (aData instanceof MixedAttribute) {
					final MixedAttribute aMixed = (MixedAttribute)aData;

					final MediaType aContentType = MediaTypes.parseMime(MimeTypes.getMimeType(aMixed.getName()));

					if (aMixed.isInMemory()) {
						final ByteBuf aBuf = Unpooled.copiedBuffer(aMixed.content());

						aBuilder.add(HttpStreams.bytes(new ByteSource() {
							public InputStream openStream() throws IOException {
								aBuf.resetReaderIndex();
								return new ByteBufInputStream(aBuf);
							}
						}, aContentType));

					}
					else {
						aBuilder.add(HttpStreams.file(aMixed.getFile(), aContentType));
					}
				}
				else {
					throw new DecodingException("Unexpected content in multipart request");
				}
			}
		}
		catch (IOException e) {
			throw new DecodingException(e);
		}

		return aBuilder.build();
	}

	private static final class ByteSourceHttpStream extends AbstractHttpStream {

		private final ByteSource mSource;

		private ByteSourceHttpStream(ByteSource theSource, MediaType theContentType) {
			super(theContentType);

			mSource = theSource;
		}

		/**
		 * Return {@code true} if the content of the stream is in-memory, and {@code false} if it
		 * is a file on the local file system
		 *
		 * @return {@code true} if the stream is in-memory
		 */
		@Override
		public boolean isInMemory() {
			return true;
		}

		/**
		 * Return the underlying file, null if {@link #isInMemory()} returns true
		 *
		 * @return the underlying file, null if #isInMemory
		 */
		@Override
		public File file() {
			return null;
		}

		/**
		 * Returns whether or not this source is a multipart stream and needs special handling.
		 *
		 * @return {@code true} if {@link #openMultipartStream()} should be used to get the individual part streams.
		 */
		@Override
		public boolean isMultipart() {
			return false;
		}

		/**
		 * Get an iterator over the data in the stream
		 *
		 * @return an iterator
		 */
		@Override
		public Iterator<InterfaceHttpData> openMultipartStream() {
			return ImmutableSet.<InterfaceHttpData>of().iterator();
		}

		/**
		 * Retrieves an {@link InputStream} for the data associated with this source.
		 *
		 * @return the stream
		 *
		 * @throws IOException if there was a problem opening a stream
		 */
		@Override
		public InputStream openStream() throws IOException {
			return mSource.openStream();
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
		 * Return the underlying file, null if {@link #isInMemory()} returns {@code true}
		 *
		 * @return the underlying file, null if in memory
		 */
		@Override
		public File file() {
			return null;
		}

		/**
		 * Return {@code true} if the content of the stream is in-memory, and {@code false} if it
		 * is a file on the local file system
		 *
		 * @return {@code true} if the stream is in-memory
		 */
		@Override
		public boolean isInMemory() {
			return Iterators.all(openMultipartStream(), new Predicate<InterfaceHttpData>() {
				@Override
				public boolean apply(InterfaceHttpData theData) {
					return theData.getHttpDataType() != InterfaceHttpData.HttpDataType.FileUpload ||
						    theData.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload && ((FileUpload) theData).isInMemory();
				}
			});
		}

		/**
		 * Returns whether or not this source is a multipart stream and needs special handling.
		 *
		 * @return {@code true} if {@link #openMultipartStream()} should be used to get the individual part streams.
		 */
		@Override
		public boolean isMultipart() {
			return true;
		}

		/**
		 * Get an iterator over the data in the stream
		 *
		 * @return an iterator
		 */
		@Override
		public Iterator<InterfaceHttpData> openMultipartStream() {
			return mDecoder.getBodyHttpDatas().iterator();
		}

		/**
		 * Retrieves an {@link InputStream} for the data associated with this source.
		 *
		 * @return the stream
		 *
		 * @throws IOException if there was a problem opening a stream
		 */
		@Override
		public InputStream openStream() throws IOException {
			ByteBufHttpInputStream aStream = ByteBufHttpInputStream.create();

			for (InterfaceHttpData aData : mDecoder.getBodyHttpDatas()) {
				if (aData instanceof ByteBufHolder) {
					aStream.append((ByteBufHolder) aData);
				}
			}

			return aStream;
		}

		/**
		 * Close any resources held by this stream.
		 *
		 * @throws java.io.IOException If there is an error while closing any resources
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
		 * Return the content type of the stream
		 *
		 * @return the content type
		 */
		@Override
		public MediaType contentType() {
			return mContentType;
		}

		/**
		 * Return {@code true} if the content of the stream is in-memory, and {@code false} if it
		 * is a file on the local file system
		 *
		 * @return {@code true} if the stream is in-memory
		 */
		@Override
		public boolean isInMemory() {
			return false;
		}

		/**
		 * Return the underlying file, null if {@link #isInMemory()} returns true
		 *
		 * @return the underlying file, null if #isInMemory
		 */
		@Override
		public File file() {
			return mFile;
		}

		/**
		 * Returns whether or not this source is a multipart stream and needs special handling.
		 *
		 * @return {@code true} if {@link #openMultipartStream()} should be used to get the individual part streams.
		 */
		@Override
		public boolean isMultipart() {
			return false;
		}

		/**
		 * Get an iterator over the data in the stream
		 *
		 * @return an iterator
		 */
		@Override
		public Iterator<InterfaceHttpData> openMultipartStream() {
			return ImmutableSet.<InterfaceHttpData>of().iterator();
		}

		/**
		 * Retrieves an {@link InputStream} for the data associated with this source.
		 *
		 * @return the stream
		 *
		 * @throws IOException if there was a problem opening a stream
		 */
		@Override
		public InputStream openStream() throws IOException {
			return new FileInputStream(mFile);
		}

		/**
		 * Set whether the file should be automatically deleted when this HttpStream is closed
		 *
		 * This is useful if it is necessary to keep the file around for something later
		 * 
		 * @param theDeleteOnClose whether or not the file should be deleted when the HttpStream is closed
		 */
		public void deleteOnClose(boolean theDeleteOnClose) {
			mDeleteOnClose = theDeleteOnClose;
		}

		/**
		 * Close any resources held by this stream.
		 *
		 * @throws java.io.IOException If there is an error while closing any resources
		 */
		@Override
		public void close() throws IOException {
			if (mDeleteOnClose) {
				FileUtils.deleteQuietly(mFile);
			}
		}
	}

	private static abstract class AbstractHttpStream extends HttpStream {

		protected final MediaType mContentType;

		public AbstractHttpStream(MediaType theContentType) {
			mContentType = theContentType;
		}

		public MediaType contentType() {
			return mContentType;
		}

		/**
		 * Close any resources held by this stream.
		 *
		 * @throws java.io.IOException If there is an error while closing any resources
		 */
		@Override
		public void close() throws IOException {
		}
	}
}
