/*
 * Serializes one RDF index change to a DataOutput and reads it back. The record holds the change
 * type as length-prefixed bytes, then a context tag byte with an optional length-prefixed UTF-8
 * context string, then a long byte count followed by the statements in binary RDF. readFrom parses
 * content shorter than LIMIT in memory and copies larger content into a temp file for a
 * stream-backed source. writeTo streams a file-backed binary source straight from its file. Any
 * other source is first serialized into a buffer so that its length can be written ahead of it.
 */
package com.selrobex.drasator.db.tx;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.common.io.OutputStreamDataOutput;
import com.selrobex.common.io.WritableByteChannelDataOutputAdapter;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.drasator.stark.BNode;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * <p>A container for the available {@link TransactionDataFormat}s.</p>
 *
 */
public final class TxFormats {

	/**
	 * This is 10 * 1024 * 1024 = 10,485,760 bytes. When reading it splits in-memory parsing from
	 * the temp-file path, and when writing it is passed to the buffer.
	 */
	private static final int LIMIT = 10 * 1024 * 1024;
	/**
	 * These tag bytes precede the context. Any tag other than CONTEXT_NONE is followed by an int
	 * length and a UTF-8 string.
	 */
	private static final byte CONTEXT_NONE = 1;
	private static final byte CONTEXT_URI = 2;
	private static final byte CONTEXT_BNODE = 4;

	private TxFormats() {
		throw new AssertionError("No instances");
	}

	/**
	 * The {@link TransactionDataFormat} implementation for all types of RDF changes.
	 */
	public static enum RDF implements TransactionDataFormat<Change<IndexChange, StatementSource>, RDF> {
		Format;

		@Override
		public TransactionData<Change<IndexChange, StatementSource>, RDF> readFrom(DataInput theInput) throws IOException {
			// Fields are read in exactly the order writeTo writes them, so the two methods must
			// change together.
			byte[] aChangeTypeBytes = new byte[theInput.readInt()];

			theInput.readFully(aChangeTypeBytes);

			final IndexChange aIndexChange = ByteStreams2.fromByteArray(aChangeTypeBytes, IndexChange.class);

			final byte aContextType = theInput.readByte();
			final Resource aContext;

			if (aContextType != CONTEXT_NONE) {
				byte[] aContextStringBytes = new byte[theInput.readInt()];

				theInput.readFully(aContextStringBytes);

				String aContextString = new String(aContextStringBytes, Charsets.UTF_8);

				// Any tag that is not CONTEXT_URI, including CONTEXT_BNODE, is rebuilt as a blank
				// node from the string.
				aContext = (aContextType == CONTEXT_URI)
						   ? Values.iri(aContextString)
						   : Values.bnode(aContextString);
			}
			else {
				aContext = null;
			}

			long aContentLength = theInput.readLong();

			final StatementSource aStatementSource;
			final Options aParserConfig = ParserConfigs.lax();
			// A length of exactly LIMIT takes the disk path. Below LIMIT the cast to int cannot
			// overflow.
			if (aContentLength < LIMIT) {
				// if its less than the limit, then we're going to load it and use a normal input
				byte[] aStmts = new byte[(int) aContentLength];

				theInput.readFully(aStmts);

				List<Statement> aList = Lists.newArrayList();
				RDFStreams.forStream(new ByteArrayInputStream(aStmts))
						.format(RDFFormats.BINARY)
						.config(aParserConfig)
						.parseInto(aList);

				aStatementSource = MemoryStatementSource.of(aList, aContext);
			}
			else {
				// if its greater than the limit, write it out to disk
				Path aFile = Files.createTempFile("data", ".tmp");

				try {
					// The limit stops the copy after aContentLength bytes, leaving any later bytes
					// of theInput unread for the next record.
					InputStream aIn = ByteStreams.limit(DataInputToInputStreamAdapter.create(theInput), aContentLength);

					Files.copy(aIn, aFile, StandardCopyOption.REPLACE_EXISTING);

					StreamStatementSources.StatementSourceCreator aSourceCreator = StreamStatementSources.reusable(RDFFormats.BINARY, aParserConfig);

					// The temp file now backs the returned source.
					aStatementSource = aSourceCreator.create(RDFFormats.BINARY, aFile.toFile(), aContext, true);
				}
				catch (IOException | RuntimeException e) {
					// On failure the temp file is removed before rethrowing, so a half-written
					// file is not left behind.
					Files.deleteIfExists(aFile);
					throw e;
				}
			}

			return TransactionData.create(Format, Change.of(aIndexChange, aStatementSource));
		}

		@Override
		public void writeTo(TransactionData<Change<IndexChange, StatementSource>, RDF> theData, DataOutput theOutput) throws IOException {
			Change<IndexChange, StatementSource> aChange = theData.getData();

			byte[] aChangeTypeBytes = ByteStreams2.toByteArray(aChange.getChangeType());
			theOutput.writeInt(aChangeTypeBytes.length);
			theOutput.write(aChangeTypeBytes);

			// The context written is the one held by the change's statement source. A null context
			// is encoded as the single byte CONTEXT_NONE.
			if (aChange.getChange().getContext() != null) {
				byte aContextType = (aChange.getChange().getContext() instanceof BNode)
									? CONTEXT_BNODE 
									: CONTEXT_URI;

				theOutput.write(aContextType);

				// The context's toString() is written, and readFrom passes that string to
				// Values.iri or Values.bnode.
				byte[] aContextStringBytes = aChange.getChange().getContext().toString().getBytes(Charsets.UTF_8);
				theOutput.writeInt(aContextStringBytes.length);
				theOutput.write(aContextStringBytes);
			} 
			else {
				theOutput.write(CONTEXT_NONE);
			}

			// The source's file already holds binary RDF in the form readFrom parses, so its bytes
			// are copied unchanged after the size.
			if (aChange.getChange() instanceof RDFFileSupplier && RDFFormats.BINARY.equals(((RDFFileSupplier) aChange.getChange()).format())) {
				// we now know that these statements are coming from a stream, so it should be efficient to 
				// move the bytes from the file to the output
				Path aFile = ((RDFFileSupplier) aChange.getChange()).get();

				try (FileChannel aInput = FileChannel.open(aFile, StandardOpenOption.READ)) {
					final long aSize = aInput.size();
					theOutput.writeLong(aSize);
					final WritableByteChannel aTarget = asWriteableByteChannel(theOutput);
					long aPos = 0;
					while (aPos < aSize) {
						// transferTo may move fewer bytes than requested, so the loop advances
						// aPos until all aSize bytes are sent.
						aPos += aInput.transferTo(aPos, aSize - aPos, aTarget);
					}
				}
			}
			else {
				OutputStream out = (theOutput instanceof OutputStream)
						? (OutputStream) theOutput
						: new OutputStreamDataOutput(theOutput);

				// The statements are serialized into this buffer first because their byte count
				// must be written before them.
				try (ByteSourceOutputStream aStream = ByteSourceOutputStream.deleteOnClose(LIMIT)) {
					StatementSources.write(aChange.getChange(), RDFFormats.BINARY, aStream);

					ByteSource aBytes = aStream.asByteSource();
					theOutput.writeLong(aBytes.size());
					aBytes.copyTo(out);
				}
				catch (Exception e) {
					// Any failure while serializing or copying is reported as an IOException.
					throw new IOException("There was an error recording the data in the log", e);
				}
			}
		}

		/**
		 * A plain DataOutput is wrapped in an adapter so that FileChannel.transferTo has a channel
		 * target.
		 */
		private WritableByteChannel asWriteableByteChannel(DataOutput theOutput) {
			return (theOutput instanceof WritableByteChannel)
					? (WritableByteChannel) theOutput
					: new WritableByteChannelDataOutputAdapter(theOutput);
		}
	}
}
