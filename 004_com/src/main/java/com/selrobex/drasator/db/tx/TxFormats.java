/*
 * Serialises and restores RDF transaction data for the log as one record. The record holds a
 * length-prefixed encoded IndexChange, then a context tag byte with an optional length-prefixed
 * UTF-8 context string, then a long length followed by the statements in the BINARY RDF format.
 * writeTo and readFrom must keep this field order in step. Reading keeps payloads under 10 MiB in
 * memory and spills larger ones to a temporary file. Writing copies a BINARY file straight through
 * a channel when the source offers one, and otherwise serialises into a buffer first so that the
 * length can precede the bytes.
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

public final class TxFormats {

    /**
     * 10MiB
     */
    private static final int LIMIT = 10 * 1024 * 1024;

    /**
     * Context tags are single bits: none is 1, URI is 2 and blank node is 4.
     */
    private static final byte CONTEXT_NONE = 1;

    private static final byte CONTEXT_URI = CONTEXT_NONE << 1;

    private static final byte CONTEXT_BNODE = CONTEXT_NONE << 2;

    /**
     * Static holder only, so even reflective instantiation fails with an AssertionError.
     */
    private TxFormats() {
        throw new AssertionError("No instances");
    }

    public static enum RDF implements TransactionDataFormat<Change<IndexChange, StatementSource>, RDF> {
        Format;

        @Override
        public TransactionData<Change<IndexChange, StatementSource>, RDF> readFrom(final DataInput theInput) throws IOException {
            // The leading int gives the byte count of the encoded IndexChange.
            final byte[] aBytes = new byte[theInput.readInt()];
            theInput.readFully(aBytes);

            final IndexChange aIndexChange = ByteStreams2.fromByteArray(aBytes, IndexChange.class);
            final byte aHasContext = theInput.readByte();

            Resource aContext;
            // Any tag other than 1 carries a context string; tag 4 makes a blank node, and every
            // other value, normally 2, makes an IRI.
            if (aHasContext != CONTEXT_NONE) {
                final byte[] aStrBytes = new byte[theInput.readInt()];
                theInput.readFully(aStrBytes);

                final String aStr = new String(aStrBytes, Charsets.UTF_8); // could probably be a writeUTF

                aContext = aHasContext == CONTEXT_URI ? Values.iri(aStr) : Values.bnode(aStr);
            }
            else {
                aContext = null;
            }

            final StatementSource aSource;

            // Payload length, which writeTo places just before the RDF bytes.
            final long aLength = theInput.readLong();

            // TODO soft references...anything better?
            final Options aParserConfig = ParserConfigs.lax();
            // A payload strictly below 10,485,760 bytes is parsed into a list in memory, so the
            // int cast cannot overflow; a payload of exactly 10 MiB or more goes to a temporary
            // file.
            if (aLength < LIMIT) {
                final byte[] aInputBytes = new byte[(int) aLength];
                theInput.readFully(aInputBytes);

                final List<Statement> aStatements = Lists.newArrayList();
                RDFStreams.forStream(new ByteArrayInputStream(aInputBytes))
                        .format(RDFFormats.BINARY)
                        .config(aParserConfig)
                        .parseInto(aStatements);

                aSource = MemoryStatementSource.of(aStatements, aContext);
            }
            else {
                final Path aFile = Files.createTempFile("data", ".tmp");
                try {
                    // Limiting the stream to aLength bytes keeps the copy from consuming bytes of
                    // later records on the same input.
                    final InputStream aInput = ByteStreams.limit(DataInputToInputStreamAdapter.create(theInput), aLength);
                    Files.copy(aInput, aFile, StandardCopyOption.REPLACE_EXISTING);

                    final StreamStatementSources.StatementSourceCreator aSourceCreator = StreamStatementSources.reusable(RDFFormats.BINARY, aParserConfig);
                    aSource = aSourceCreator.create(RDFFormats.BINARY, aFile.toFile(), aContext, true);
                }
                catch (IOException | RuntimeException e) {
                    // On any failure the temporary file is removed before rethrowing, because no
                    // source owns it yet.
                    Files.deleteIfExists(aFile);
                    throw e;
                }
            }

            return TransactionData.create(Format, Change.of(aIndexChange, aSource));
        }

        @Override
        public void writeTo(TransactionData<Change<IndexChange, StatementSource>, RDF> theData, DataOutput theOutput) throws IOException {
            final Change<IndexChange, StatementSource> aData = theData.getData();

            // The change type is length-prefixed so that readFrom can size its buffer exactly.
            final byte[] aBytes = ByteStreams2.toByteArray(aData.getChangeType());
            theOutput.writeInt(aBytes.length);
            theOutput.write(aBytes);

            if (aData.getChange().getContext() != null) {
                // BNode contexts get tag 4 and all other contexts get tag 2; write(int) emits only
                // the low byte.
                theOutput.write(aData.getChange().getContext() instanceof BNode ? CONTEXT_BNODE : CONTEXT_URI);

                final byte[] aStrBytes = aData.getChange().getContext().toString().getBytes(Charsets.UTF_8);
                theOutput.writeInt(aStrBytes.length);
                theOutput.write(aStrBytes);
            }
            else {
                theOutput.write(CONTEXT_NONE);
            }

            // When the source is already a BINARY file, its bytes are copied as they are, which
            // skips serialising again.
            if (aData.getChange() instanceof RDFFileSupplier && RDFFormats.BINARY.equals(((RDFFileSupplier) aData.getChange()).format())) {
                final Path aFile = ((RDFFileSupplier)aData.getChange()).get();
                try (FileChannel aChannel = FileChannel.open(aFile, StandardOpenOption.READ)) {
                    final long aSize = aChannel.size();
                    theOutput.writeLong(aSize);
                    final WritableByteChannel aTarget = asWriteableByteChannel(theOutput);
                    long aPos = 0;
                    // transferTo may move fewer bytes than requested, so the position keeps
                    // advancing until the whole file has been sent.
                    while (aPos < aSize) {
                        aPos += aChannel.transferTo(aPos, aSize - aPos, aTarget);
                    }
                }
            }
            else {
                final OutputStream aOutputStream = theOutput instanceof OutputStream ? (OutputStream) theOutput : new OutputStreamDataOutput(theOutput);
                // Serialisation must finish before anything is written, because its size goes out
                // first as a long.
                try (ByteSourceOutputStream aOut = ByteSourceOutputStream.deleteOnClose(LIMIT)) { // 10MiB is the limit, once we move past that, just stream to a file
                    StatementSources.write(aData.getChange(), RDFFormats.BINARY, aOut);

                    final ByteSource aByteSource = aOut.asByteSource();
                    theOutput.writeLong(aByteSource.size());
                    aByteSource.copyTo(aOutputStream);
                }
                catch (Exception e) {
                    // Any failure, checked or unchecked, reaches the caller as an IOException.
                    throw new IOException("There was an error recording the data in the log", e);
                }
            }
        }

        private WritableByteChannel asWriteableByteChannel(DataOutput out) {
            // The output is used directly when it is already a channel; otherwise an adapter wraps
            // the DataOutput.
            if (out instanceof WritableByteChannel) {
                return (WritableByteChannel) out;
            }
            else {
                return new WritableByteChannelDataOutputAdapter(out);
            }
        }
    }

}
