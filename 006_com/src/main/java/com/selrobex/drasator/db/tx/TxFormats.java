/*
 * Serializes a transaction change, a Java-serialized IndexChange plus QNP-encoded RDF statements
 * with an optional context, to and from a DataOutput/DataInput log record. RDF.Format writes an
 * int-prefixed IndexChange, a context tag byte with an optional int-prefixed UTF-8 identifier,
 * then a long-prefixed QNP payload, and readFrom consumes them in that order. Payloads under LIMIT
 * are held in memory for repeatable reads; larger ones go to a temp file that
 * FileDeleteStatementSource deletes on close.
 */
package com.selrobex.drasator.db.tx;

import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.base.Change;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.InputStreamDataInput;
import com.selrobex.common.io.OutputStreamDataOutput;
import com.selrobex.common.io.WritableByteChannelDataOutputAdapter;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StatementIterations;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Closer;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.FileBackedOutputStream;
import com.google.common.io.InputSupplier;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

import org.openrdf.model.BNode;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

public final class TxFormats {

	/**
	 * Byte threshold (10485760): readFrom keeps payloads strictly below it in an array, and
	 * writeTo's FileBackedOutputStream buffers up to it in memory before switching to a temp file.
	 */
	private static final int LIMIT = 10 * 1024 * 1024; // 10 MB

	/**
	 * Context tag written by writeTo; readFrom reads 1 as no context, 0 as a URI and any other
	 * value as a blank node.
	 */
	private static final byte CONTEXT_NONE = 1;
	private static final byte CONTEXT_URI = 0;
	private static final byte CONTEXT_BNODE = 2;

	private TxFormats() {
		throw new AssertionError("No instances");
	}

	public static enum RDF implements TransactionDataFormat<Change<IndexChange, StatementSource>, RDF> {
		Format;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public TransactionData<Change<IndexChange, StatementSource>, RDF> readFrom(final DataInput theInput) throws IOException {
			final byte[] bytes;
			final IndexChange data;

			bytes = new byte[theInput.readInt()];
			try {
				theInput.readFully(bytes);
				data = readIndexChange(bytes);
			} catch (final ClassNotFoundException e) {
				throw new IOException("Malformed data", e);
			}

			final byte hasContext = theInput.readByte();
			final Resource context;
			// Tag 0, or any value but 1, means an int-length-prefixed UTF-8 identifier follows;
			// e.g. tag 2 with "b1" yields Values.bnode("b1").
			if (hasContext != CONTEXT_NONE) {
				byte[] strBytes = new byte[theInput.readInt()];
				theInput.readFully(strBytes);

				final String str = new String(strBytes, Charsets.UTF_8);
				context = hasContext == CONTEXT_URI ? Values.uri(str) : Values.bnode(str);
			}
			else {
				context = null;
			}

			final StatementSource source;

			// The long length picks the buffering: e.g. 4096 bytes are read into an array, while
			// 10485760 or more are streamed to a temp file.
			final long length = theInput.readLong();

			if (length < LIMIT) {
				final byte[] inputBytes = new byte[(int) length];
				theInput.readFully(inputBytes);

				// To get a repeatable read
				source = new InputSupplierStatementSource(ByteStreams.newInputStreamSupplier(inputBytes), context);
			}
			else {
				// as an optimization we can skip the System.arrayCopy from the buffer to the
				// final buffer[] and instead write directly to the file. Much better for massive level logs

				// we're going to buffer to disk
				final File file = File.createTempFile("data", ".tmp");

				final FileOutputStream out = new FileOutputStream(file);
				try {
					// Exactly length bytes are requested from the input, used directly when it is
					// an InputStream and otherwise wrapped in InputStreamDataInput, and written
					// into the file from position 0.
					final FileChannel fileChannel = out.getChannel();

					// can use zero-copy transfer since we already entered the area of messing up byte channels
					fileChannel.transferFrom(Channels.newChannel(theInput instanceof InputStream ? (InputStream) theInput : new InputStreamDataInput(theInput)), 0, length);
				}
				finally {
					out.close();
				}

				// since we're grabbing directly from the client stream we can't be sure that we'll be able to read again
				source = new FileDeleteStatementSource(file, context);
			}

			return TransactionData.create(Format, Change.of(data, source));
		}

		@Override
		@SuppressWarnings("resource")
		public void writeTo(final TransactionData<Change<IndexChange, StatementSource>, RDF> theData, final DataOutput theOutput) throws IOException {
			final Change<IndexChange, StatementSource> data = theData.getData();

			// Field 1: bytes from ByteStreams2.toByteArray, which readIndexChange decodes with an
			// ObjectInputStream, prefixed by their count.
			final byte[] bytes = ByteStreams2.toByteArray(data.getChangeType());
			theOutput.writeInt(bytes.length);
			theOutput.write(bytes);

			// Field 2: any non-BNode context is tagged as a URI; a null context writes only the
			// CONTEXT_NONE tag.
			if (data.getChange().getContext() != null) {
				theOutput.write(data.getChange().getContext() instanceof BNode ? CONTEXT_BNODE : CONTEXT_URI);

				final byte[] strBytes = data.getChange().getContext().stringValue().getBytes(Charsets.UTF_8);
				theOutput.writeInt(strBytes.length);
				theOutput.write(strBytes);
			}
			else {
				theOutput.write(CONTEXT_NONE);
			}

			// Fast path: a change already stored as a QNP file, e.g. a FileDeleteStatementSource
			// from readFrom, is copied byte for byte without re-encoding.
			if (data.getChange() instanceof RDFFileSupplier && ProtobufRDFFormat.QNP.equals(((RDFFileSupplier)data.getChange()).getFormat())) {
				final File file = ((RDFFileSupplier)data.getChange()).get();

				Closer closer = Closer.create();
				try {
					final FileInputStream in = new FileInputStream(file);
					final FileChannel channel = in.getChannel();

					closer.register(in);
					closer.register(channel);

					final long size = file.length();
					theOutput.writeLong(size);

					final WritableByteChannel target = asWriteableByteChannel(theOutput);
					// transferTo may move fewer bytes than asked, so position advances by each
					// return value until size is reached; e.g. a 5000-byte file might go as 4096
					// then 904 bytes.
					long position = 0;
					while (position < size) {
						position += channel.transferTo(position, size - position, target);
					}
				}
				finally {
					closer.close();
				}
			}
			else {

				// we can't be sure of how much can be buffered, so we allow it to buffer up to 10 mb and then start writing to a temp file
				final OutputStream outputStream = theOutput instanceof OutputStream ? (OutputStream) theOutput : new OutputStreamDataOutput(theOutput);
				// Encoding into a buffer first is needed because the long length prefix must
				// precede the payload and is known only after encoding.
				final FileBackedOutputStream fileOut = new FileBackedOutputStream(LIMIT);

				Closer closer = Closer.create();

				closer.register(fileOut);
				// outputStream is not registered, since it may be theOutput itself, which the
				// caller still owns.

				try {
					// Counts encoded bytes so getCount() gives the length field.
					final CountingOutputStream out = new CountingOutputStream(fileOut);
					StatementSources.write(data.getChange(), ProtobufRDFFormat.QNP, out);

					theOutput.writeLong(out.getCount());

					// The replay stream is registered with the closer so it closes with fileOut in
					// the finally block.
					ByteStreams.copy(closer.register(fileOut.asByteSource().openStream()), outputStream);
					outputStream.flush();
				} catch (Exception e) {
					// Every failure, IOExceptions included, is rewrapped in one IOException.
					throw new IOException("There was an error recording the data in the log", e);
				} finally {
					closer.close();
				}
			}
		}

		/**
		 * Restricts ObjectInputStream so that only classes that are supertypes or subtypes of
		 * IndexChange resolve and every proxy class is rejected; any other descriptor raises
		 * InvalidClassException, which is an IOException.
		 */
		private static IndexChange readIndexChange(final byte[] theBytes) throws IOException, ClassNotFoundException {
			final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(theBytes)) {
				@Override
				protected Class<?> resolveClass(final ObjectStreamClass theDesc) throws IOException, ClassNotFoundException {
					final Class<?> aClass = super.resolveClass(theDesc);
					if (!aClass.isAssignableFrom(IndexChange.class) && !IndexChange.class.isAssignableFrom(aClass)) {
						throw new InvalidClassException(theDesc.getName(), "Unexpected type in transaction data");
					}
					return aClass;
				}

				@Override
				protected Class<?> resolveProxyClass(final String[] theInterfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy type in transaction data");
				}
			};
			try {
				return (IndexChange) in.readObject();
			}
			finally {
				in.close();
			}
		}

		/**
		 * Outputs that already are channels are used directly; others are wrapped in
		 * WritableByteChannelDataOutputAdapter for transferTo.
		 */
		private WritableByteChannel asWriteableByteChannel(final DataOutput theOutput) {
			if (theOutput instanceof WritableByteChannel) {
				return (WritableByteChannel) theOutput;
			}

			return new WritableByteChannelDataOutputAdapter((theOutput));
		}
	}

	/**
	 * A {@link com.selrobex.common.rdf.StatementSource} backed by a temporary file which is removed on close.
	 * All data is recorded using {@link ProtobufRDFFormat#QNP}
	 */
	private static final class FileDeleteStatementSource implements StatementSource, RDFFileSupplier {

		/**
		 * Temp file holding the QNP payload; iteration() and getInput() each open it anew, until
		 * close deletes it.
		 */
		private final File mFile;
		private final Resource mContext;

		private FileDeleteStatementSource(final File theFile, final Resource theContext) {
			mFile = theFile;
			mContext = theContext;
		}

		@Override
		public RDFFormat getFormat() {
			return ProtobufRDFFormat.QNP;
		}

		@Override
		public StatementIteration<IOException> iteration() throws IOException {
			return StatementIterations.create(new FileInputStream(mFile), ProtobufRDFFormat.QNP, ParserConfigs.strict("tag:drasator:api:"), mContext);
		}

		@Override
		public InputStream getInput() throws IOException {
			return new FileInputStream(mFile);
		}

		@Override
		public Resource getContext() {
			return mContext;
		}

		@Override
		public void close() throws IOException {
			// When immediate deletion fails, removal is deferred to JVM exit.
			if (!mFile.delete()) {
				mFile.deleteOnExit();
			}
		}

		@Override
		public File get() {
			return mFile;
		}
	}

	private static final class InputSupplierStatementSource implements StatementSource {

		private final InputSupplier<? extends InputStream> mInputSupplier;
		private final Resource mContext;

		private InputSupplierStatementSource(final InputSupplier<? extends InputStream> theInputSupplier, final Resource theContext) {
			mContext = theContext;
			mInputSupplier = theInputSupplier;
		}

		@Override
		public void close() throws IOException {
			// Closeables.close with false rethrows an IOException from closing rather than
			// swallowing it.
			if (mInputSupplier instanceof Closeable) {
				Closeables.close((Closeable) mInputSupplier, false);
			}
		}

		@Override
		public StatementIteration<IOException> iteration() throws IOException {
			return StatementIterations.create(mInputSupplier.getInput(), ProtobufRDFFormat.QNP, ParserConfigs.strict("tag:drasator:api:"), mContext);
		}

		@Override
		public Resource getContext() {
			return mContext;
		}
	}
}
