/*
 * Serves the admin HTTP endpoints that cluster nodes call on each other: preparing a transaction,
 * streaming a full database backup, streaming a gzip-compressed slice of a transaction log between
 * two transaction ids, returning a database's options as JSON, forcing a database offline and
 * recording the last admin transaction. Each handler reads its path parameters through
 * ProtocolUtils and hands the work to the kernel or the database. The log slice is compressed as
 * it is read, by a nested InputStream that pushes raw bytes through a GZIPOutputStream into a byte
 * buffer whose array it reads directly.
 */
package com.selrobex.drasator.pack.http;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.StreamingBackups;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.impl.NavigableDiskTxLog;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.net.MediaType;
import com.drasator.common.undertow.HttpServerExchanges.Responses;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.Route;
import com.drasator.http.server.undertow.jaxrs.ExtractRoutes;
import com.drasator.http.server.undertow.jaxrs.Priority;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IntraClusterHttpService extends KernelHttpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntraClusterHttpService.class);

    public IntraClusterHttpService(HttpServiceLoader.ServerContext theContext) {
        super(theContext);
    }

    @Nonnull
    @Override
    public String name() {
        return "IntraCluster Service";
    }

    @Nonnull
    @Override
    public Iterable<Route> routes(@Nonnull HttpPath thePath) {
        final List<HttpService> aServices = Lists.newArrayList();
        final HttpPath aRoot = HttpPath.ROOT;
        // The returned Iterable builds a new concatenated iterator on every call, and the routes
        // taken from this class's annotated handler methods come last.
        return () -> Iterators.concat(aServices.stream()
                                               .flatMap(aService -> Streams.stream(aService.routes(aRoot)))
                                               .iterator(),
                                      ExtractRoutes.process(this, thePath).iterator());
    }

    @POST
    @Path("{db}/transaction/prepare/{txid}")
    @Produces("text/plain")
    @Priority(RequestPriority.ADMIN)
    public void prepareTx(final HttpServerExchange theExchange) {
        // Try-with-resources closes the connection once prepare returns or throws.
        try (DatabaseConnection aConn = openConnection(theExchange, false)) {
            aConn.prepare();
            Responses.sendOk(theExchange);
        }
    }

    @GET
    @Path("admin/cluster/{db}/sync")
    @Produces("application/octet-stream")
    @Priority(RequestPriority.ADMIN)
    public void syncFull(final HttpServerExchange theExchange) {

        final String aName = ProtocolUtils.requiredParameter(theExchange, "db");

        // Status and content type are set before startBlocking and before any body bytes are
        // written, because headers cannot change once the response is committed.
        theExchange.setStatusCode(HttpURLConnection.HTTP_OK);
        Responses.contentType(theExchange, MediaType.OCTET_STREAM.toString());
        theExchange.startBlocking();

        // The backup is written straight into the response stream, so nothing is buffered in full
        // in memory.
        kernel().backup(aName, StreamingBackups.send(theExchange.getOutputStream()));
    }

    @GET
    @Path("admin/cluster/{db}/sync/{stxid}/{etxid}")
    @Produces("application/octet-stream")
    @Priority(RequestPriority.ADMIN)
    public void syncTx(final HttpServerExchange theExchange) {
        final String dbName = ProtocolUtils.requiredParameter(theExchange, "db");
        // Both ids are parsed here, before any log access, so a bad parameter fails before
        // rotation is blocked.
        final UUID startTxId = ProtocolUtils.txid(theExchange, "stxid", true);
        final UUID endTxId = ProtocolUtils.txid(theExchange, "etxid", true);

        theExchange.setStatusCode(HttpURLConnection.HTTP_OK);
        Responses.contentType(theExchange, MediaType.OCTET_STREAM.toString());

        final Database db = kernel().getDatabase(dbName);
        final TxLog txLog = db.getLog();
        // Only a NavigableDiskTxLog can map a transaction id to byte offsets in its file, and the
        // slice below depends on those offsets.
        if (!(txLog instanceof NavigableDiskTxLog)) {
            throw new DrasatorException("Log type of tx log for the database " + dbName + " (" + txLog.getClass() + ") is not appropriate for synchronization");
        }
        final NavigableDiskTxLog navigableTxLog = (NavigableDiskTxLog) txLog;
        // Rotation stays blocked while offsets are looked up and the bytes are read, and the
        // finally block allows it again on every exit, including the unknown-start-tx throw.
        navigableTxLog.prohibitRotationTemporarily();
        try {
            // only allow if the start tx is still in tx log
            final Long startTxBeginOffset = navigableTxLog.getRecordBeginOffsetInFile(startTxId);
            if (startTxBeginOffset == null) {
                throw new UnknownTransactionException(startTxId);
            }

            long startOffset = startTxBeginOffset;

            // These headers are added only once the start transaction has been found, so an
            // unknown start id fails before the gzip headers are set.
            Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked");
            Responses.addHeader(theExchange, Headers.CONTENT_ENCODING, "gzip");

            final Long endTxBeginOffset = navigableTxLog.getRecordBeginOffsetInFile(endTxId);
            // Example: if the start tx begins at offset 5000 and the end tx begins at 3000,
            // sending starts at 3000; if the end tx is not in the log, the start offset is kept.
            if (endTxBeginOffset != null && endTxBeginOffset < startTxBeginOffset) {
                // end tx begins before the start tx; send from the end tx instead
                startOffset = endTxBeginOffset;
            }

            // consume everything up to and including the end tx record
            Long endTxEndOffset = navigableTxLog.getRecordEndOffsetInFile(endTxId);
            if (endTxEndOffset == null) {
                // no end tx record; just consume everything up to the tip
                endTxEndOffset = navigableTxLog.getLastRecordEndOffsetInFile();
            }

            LOGGER.info("Sending partial tx log file (start={}, end ={}, {})", startTxId, endTxId, Memory.readable(endTxEndOffset - startTxBeginOffset));

            try {
                theExchange.startBlocking();

                // The file header bytes from offset 0 come first, then the record range, so the
                // receiver gets a header followed by whole records from startOffset to
                // endTxEndOffset.
                final InputStream bytesToSend = new SequenceInputStream(
                    navigableTxLog.asInputStream(0, navigableTxLog.getHeaderEndOffsetInFile()),
                    navigableTxLog.asInputStream(startOffset, endTxEndOffset));

                final long numBytes;
                // The compressing wrapper is closed when copying ends, which also closes both
                // underlying log streams.
                try (DynamicGZIPInputStream compressedBytesToSend = new DynamicGZIPInputStream(bytesToSend)) {
                    numBytes = ByteStreams.copy(compressedBytesToSend, theExchange.getOutputStream());
                }
                // The exchange is ended explicitly once the last compressed bytes, including the
                // gzip trailer, have been written.
                theExchange.endExchange();
                LOGGER.trace("Sent {} bytes to client for sync", numBytes);
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        finally {
            navigableTxLog.allowRotation();
        }
    }

    @GET
    @Path("admin/cluster/{db}/sync/options")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    public void syncOptions(final HttpServerExchange theExchange) {
        final Metadata aOptionValues = kernel().getAllOptions(ProtocolUtils.requiredParameter(theExchange, "db"));

        // Every option and its value is copied into a new Metadata, which is then serialized with
        // Gson.
        Metadata aSubMeta = Metadata.create();
        for (MetaProperty<Object> aOption : aOptionValues) {
            final Object aOptionValue = aOptionValues.get(aOption);
            aSubMeta.set(aOption, aOptionValue);
        }

        Responses.writeJSON(theExchange, JSON.GSON.toJson(aSubMeta));
    }

    @POST
    @Path("admin/cluster/{db}/offline")
    @Priority(RequestPriority.ADMIN)
    public void hardOffline(final HttpServerExchange theExchange) {
        kernel().hardOffline(ProtocolUtils.requiredParameter(theExchange, "db"));
        Responses.sendNoContent(theExchange);
    }

    @PUT
    @Path("admin/cluster/{txid}")
    @Priority(RequestPriority.ADMIN)
    public void updateAdminTx(final HttpServerExchange theExchange) {
        // UUID.fromString throws IllegalArgumentException for a malformed txid, so an invalid id
        // never reaches the kernel.
        final UUID aTx = UUID.fromString(ProtocolUtils.requiredParameter(theExchange, "txid"));
        kernel().updateLastAdminTx(aTx);
        Responses.sendNoContent(theExchange);
    }

    /**
     * Compresses on the fly: each read pulls raw bytes, deflates them with a sync flush, and hands
     * back compressed bytes, holding any leftover for later calls.
     */
    private static final class DynamicGZIPInputStream extends InputStream {

        private final InputStream mInput;
        /**
         * One-byte scratch array reused by the single-byte read.
         */
        private byte[] mBuffer = new byte[1];
        /**
         * Position in mOut of the next compressed byte not yet handed to a caller.
         */
        private int mIndex = 0;

        private final PubByteArrayOutputStream mOut;
        private final GZIPOutputStream mGZIP;

        private DynamicGZIPInputStream(InputStream theInput) throws IOException {
            mInput = theInput;
            mOut = new PubByteArrayOutputStream();
            // The true argument turns on sync flush, so each flush pushes out all compressed data
            // for the bytes written so far instead of holding it back in the deflater.
            mGZIP = new GZIPOutputStream(mOut, true);
        }

        @Override
        public int read() throws IOException {
            // Runs through the bulk read, so single-byte reads follow the same compression path.
            int aNum = read(mBuffer, 0, 1);
            if (aNum == -1) {
                return aNum;
            }

            // The unsigned conversion keeps byte 0xFF as 255 instead of -1, which callers would
            // take for end of stream.
            return Byte.toUnsignedInt(mBuffer[0]);
        }

        @Override
        public long skip(long n) throws IOException {
            return mInput.skip(n);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // The caller's array holds the raw input for a moment; it is overwritten with
            // compressed bytes further down.
            int aNum = mInput.read(b, off, len);

            if (aNum != -1) {

                mGZIP.write(b, off, aNum);
                mGZIP.flush();
            }
            else {
                // Closing at end of input writes the gzip trailer into mOut, which later calls
                // then drain.
                mGZIP.close();
            }

            // num bytes to read
            int aNumToRead = Math.min(len, mOut.size() - mIndex);

            // Example: with len 8192, if the flush leaves 9000 compressed bytes, 8192 are copied
            // now and 808 are kept for the next call.
            System.arraycopy(mOut.getBytes(), mIndex, b, off, aNumToRead);

            mIndex += aNumToRead;
            // Once every buffered byte has been handed out, the buffer is reset so it does not
            // keep growing across reads.
            if (mIndex == mOut.size()) {
                mIndex = 0;
                mOut.reset();
            }

            // End of stream is reported only when the input is used up and no compressed bytes are
            // left, so the gzip trailer is always delivered first.
            if (aNumToRead == 0 && aNum == -1) {
                return -1;
            }

            return aNumToRead;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public void close() throws IOException {
            mInput.close();
        }

        @Override
        public int available() throws IOException {
            // not going to return anything meaningful
            return 0;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

    private static final class PubByteArrayOutputStream extends ByteArrayOutputStream {

        /**
         * Returns the internal array itself, without a copy; only the first size() bytes are
         * valid, which is why callers bound their reads by size().
         */
        public final byte[] getBytes() {
            return buf;
        }
    }
}
