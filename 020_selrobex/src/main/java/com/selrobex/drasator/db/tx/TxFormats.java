/*
 * Encodes one transaction-log entry: an IndexChange type plus a StatementSource, with an optional
 * context resource. writeTo emits these fields in order: the change type, then a context marker
 * byte (followed by a length-prefixed UTF-8 string when a context is present), then a long payload
 * length, then the statements serialized in RDF_FORMAT. readFrom consumes the same fields in the
 * same order, so the two methods must change together. The change-type encoding depends on the log
 * version. Payloads of LIMIT bytes or more are copied to a temporary file rather than parsed into
 * memory.
 */
package com.selrobex.drasator.db.tx;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.common.io.OutputStreamDataOutput;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.drasator.stark.BNode;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class TxFormats {

	/**
	 * 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes); readFrom parses payloads shorter than this in
	 * memory, and writeTo passes it to ByteSourceOutputStream.deleteOnClose.
	 */
	private static final int LIMIT = 1024 * 1024 * 10;

	/**
	 * Marker bytes written after the change type; readFrom only tests for CONTEXT_NONE and
	 * CONTEXT_URI, so any other non-NONE value is read back as a blank node.
	 */
	private static final byte CONTEXT_NONE  = 0x01;
	private static final byte CONTEXT_URI   = 0x02;
	private static final byte CONTEXT_BNODE = 0x04;

	private TxFormats() {
		// Thrown even if the constructor is reached reflectively, so the class only offers static
		// members.
		throw new AssertionError("No instances");
	}

	/**
	 * The RDF Format used for recording data in the transaction log
	 */
	public static final RDFFormat RDF_FORMAT = RDFFormats.compressedFormat(RDFFormats.BINARY, FileFormat.Compression.GZIP);

	/**
	 * Format used for recording RDF data in a transaction log.
	 */
	public enum RDF implements TransactionDataFormat<Change<IndexChange, StatementSource>, RDF> {

		/**
		 * A format which supports serializing index changes to an I/O stream
		 */
		Format;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public byte getFormatId() {
			return (byte) 114;
		}

		/**
		 * {@inheritDoc}
		 */
		public String toString() {
			return "RDF";
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public TransactionData<Change<IndexChange, StatementSource>, RDF>
		readFrom(final DataInput theInput,
		         final int version) throws IOException {

			final IndexChange aIndexChange;
			// Logs at version V3 or earlier hold the change type as a length-prefixed byte array
			// from ByteStreams2; newer logs hold just its ordinal as one byte, mirroring writeTo.
			if (version <= DefaultLogFormat.V3.version()) {
				byte[] aBytes = new byte[theInput.readInt()];
				theInput.readFully(aBytes);
				aIndexChange = ByteStreams2.fromByteArray(aBytes, IndexChange.class);
			}
			else {
				final byte aChangeType = theInput.readByte();
				// readByte is signed, so a stored byte above 127 arrives negative (0xFF reads as
				// -1) and is rejected here, along with ordinals past the last constant.
				if (aChangeType < 0 || aChangeType >= IndexChange.values().length) {
					throw new IOException("Invalid IndexChange value found in log: " + aChangeType);
				}
				// Because the ordinal is stored, reordering the IndexChange constants would change
				// the meaning of entries already written in the newer format.
				aIndexChange = IndexChange.values()[aChangeType];
			}

			final byte aHasContext = theInput.readByte();

			final Resource aContext;
			if (aHasContext != CONTEXT_NONE) {
				// The int prefix gives the byte count of the UTF-8 string that writeTo produced
				// from the context.
				final byte[] aStrBytes = new byte[theInput.readInt()];
				theInput.readFully(aStrBytes);
				final String aStr = new String(aStrBytes, StandardCharsets.UTF_8);

				aContext = aHasContext == CONTEXT_URI ? Values.iri(aStr) : Values.bnode(aStr);
			}
			else {
				aContext = null;
			}

			final long aLength = theInput.readLong();
			final Options aParserConfig = ParserConfigs.lax();
			final StatementSource source;

			// The comparison is strict, so a length of exactly 10,485,760 takes the temp-file
			// branch; a length of 0, which writeTo records when serialization fails early, reads
			// no bytes and yields an empty in-memory source.
			if (aLength < LIMIT) {
				List<Statement> aStatements = Lists.newArrayList();
				if (aLength > 0) {
					// The cast cannot overflow because aLength is below LIMIT on this branch.
					byte[] aInputBytes = new byte[(int) aLength];
					theInput.readFully(aInputBytes);

					RDFStreams.forStream(new ByteArrayInputStream(aInputBytes))
							.format(RDF_FORMAT)
							.config(aParserConfig)
							.parseInto(aStatements);
				}

				source = MemoryStatementSource.of(aStatements, aContext);
			}
			else {
				Path aFile = Files.createTempFile("rdf-tx-log", ".tmp");

				// large payloads are spooled to a temporary file instead of being held in memory
				InputStream in = ByteStreams.limit(DataInputToInputStreamAdapter.create(theInput), aLength);
				// ByteStreams.limit stops the copy after aLength bytes, so the input is left
				// positioned at whatever follows this entry.
				try {
					Files.copy(in, aFile, StandardCopyOption.REPLACE_EXISTING);
				}
				catch (IOException | RuntimeException e) {
					// Removes the partly written temp file before the exception propagates.
					Files.deleteIfExists(aFile);
					throw e;
				}

				StreamStatementSources.StatementSourceCreator aSourceCreator = StreamStatementSources.reusable(RDF_FORMAT, aParserConfig);
				source = aSourceCreator.create(RDF_FORMAT, aFile.toFile(), aContext, true);
			}

			return TransactionData.create(Format, Change.of(aIndexChange, source));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void writeTo(final TransactionData<Change<IndexChange, StatementSource>, RDF> theData, final DataOutput theOutput, int version) throws IOException {
			Change<IndexChange, StatementSource> aData = theData.getData();
			if (version <= DefaultLogFormat.V3.version()) {
				byte[] aBytes = ByteStreams2.toByteArray(aData.getChangeType());
				theOutput.writeInt(aBytes.length);
				theOutput.write(aBytes);
			}

			else {
				// One byte holding the ordinal; readFrom indexes IndexChange.values() with it.
				theOutput.writeByte(aData.getChangeType().ordinal());
			}

			if (aData.getChange().getContext() != null) {
				// DataOutput.write(int) emits only the low 8 bits, which is the marker byte.
				theOutput.write((aData.getChange().getContext() instanceof BNode ? CONTEXT_BNODE : CONTEXT_URI));

				final byte[] aStrBytes = aData.getChange().getContext().toString().getBytes(Charsets.UTF_8);
				theOutput.writeInt(aStrBytes.length);
				theOutput.write(aStrBytes);
			}
			else {
				theOutput.write(CONTEXT_NONE);
			}

			// The payload is copied through an OutputStream view so that it lands on the same
			// destination as the fields written before it.
			OutputStream aOutData = theOutput instanceof OutputStream ? (OutputStream) theOutput : new OutputStreamDataOutput(theOutput);

			// there's no way to know the size of the serialized output ahead of time
			// so we write it to a temporary buffer, then write the size of the buffer
			// and its contents
			boolean aSizeWritten = false;
			try (ByteSourceOutputStream aOut = ByteSourceOutputStream.deleteOnClose(LIMIT)) {
				StatementSources.write(aData.getChange(), RDF_FORMAT, aOut, ProgressMonitor.silent());

				final ByteSource aByteSource = aOut.asByteSource();
				// The length is known only after the whole source has been serialized into the
				// buffer, and it must precede the payload bytes.
				theOutput.writeLong(aByteSource.size());
				aSizeWritten = true;

				aByteSource.copyTo(aOutData);
			} catch (Exception e) {
				// If serialization failed before the length was written, a zero length is written
				// so that readFrom sees an empty payload for this entry.
				if(!aSizeWritten) {
					try {
						// A failure here is swallowed so that the original exception stays the
						// cause of the one thrown below.
						theOutput.writeLong(0L);
					}
					catch (IOException e1) {
						// ignore but don't lose the underlying exception
					}
				}
				// Any failure, checked or unchecked, surfaces as an IOException carrying the
				// original cause.
				throw new IOException("There was an error recording the data in the log", e);
			}
		}
	}
}
