/*
 * Serves the admin-priority HTTP endpoints that cluster nodes call on one another. They prepare a
 * transaction, stream a full database backup or a gzip-compressed slice of the transaction log,
 * estimate sync size, and report sync options and last transaction ids. They also take a database
 * offline and manage standby nodes. Each handler reads its path parameters through ProtocolUtils
 * and acts through kernel() from ClusterBaseHttpService, and ExtractRoutes builds routes from the
 * JAX-RS annotations on these methods. The handlers that read the log block log rotation while
 * they read and allow it again in a finally block, so offsets and file contents stay fixed during
 * use.
 */
package com.selrobex.drasator.pack.http;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.StreamingBackups;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.impl.navigable.NavigableDiskTxLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.net.MediaType;
import com.google.gson.JsonObject;
import com.drasator.common.undertow.HttpServerExchanges;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IntraClusterHttpService extends ClusterBaseHttpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntraClusterHttpService.class);

    public IntraClusterHttpService(final HttpServiceLoader.ServerContext theContext) {
        super(theContext);
    }

    @Override
    @Nonnull
    public String name() {
        return "IntraCluster Service";
    }

    @Override
    @Nonnull
    public Iterable<Route> routes(@Nonnull final HttpPath thePath) {
        // The result is a lambda Iterable, so each call to iterator() builds the streams again:
        // first the routes of the services in aServices resolved against the root path, then the
        // routes ExtractRoutes finds on this class's annotated methods under thePath.
        final List<HttpService> aServices = Lists.newArrayList();
        final HttpPath aRoot = HttpPath.ROOT;

        // Add the JAXRS routes
        return () -> Iterators.concat(
                aServices.stream()
                         .flatMap(aService -> Streams.stream(aService.routes(aRoot)))
                         .iterator(),
                ExtractRoutes.process(this, thePath)
                             .iterator()
        );
    }

    @POST
    @Path("{db}/transaction/prepare/{txid}")
    @Produces("text/plain")
    @Priority(RequestPriority.ADMIN)
    public void prepareTx(HttpServerExchange theExchange) {
        // Try-with-resources closes the connection whether or not prepare succeeds; when prepare
        // throws, no OK is sent.
        try (DatabaseConnection aConn = readWriteConnection(theExchange).connect()) {
            aConn.prepare();
            HttpServerExchanges.Responses.sendOk(theExchange);
        }
    }

    @GET
    @Path("admin/cluster/{db}/sync")
    @Produces("application/octet-stream")
    @Priority(RequestPriority.ADMIN)
    public void syncFull(final HttpServerExchange theExchange) {
        final String aName = ProtocolUtils.requiredParameter(theExchange, "db");
        // Status and content type are set before startBlocking and the first write, because
        // response headers go out with the first body bytes.
        theExchange.setStatusCode(200);
        HttpServerExchanges.Responses.contentType(theExchange, MediaType.OCTET_STREAM.toString());
        theExchange.startBlocking();
        try {
            // The backup of the named database is written straight to the response stream; the
            // finally ends the exchange even when the backup throws.
            kernel().backup(aName, StreamingBackups.send(theExchange.getOutputStream()));
        } finally {
            theExchange.endExchange();
        }
    }

    private static UUID txid(HttpServerExchange theExchange, String theTxVar) {
        // UUID.fromString throws IllegalArgumentException when the parameter text is not a UUID.
        return UUID.fromString(ProtocolUtils.requiredParameter(theExchange, theTxVar));
    }

    @GET
    @Path("admin/cluster/{db}/sync/{stxid}/{etxid}")
    @Produces("application/octet-stream")
    @Priority(RequestPriority.ADMIN)
    public void syncTx(final HttpServerExchange theExchange) {
        final String dbName = ProtocolUtils.requiredParameter(theExchange, "db");
        final UUID startTxId = txid(theExchange, "stxid");
        final UUID endTxId = txid(theExchange, "etxid");

        theExchange.setStatusCode(200);
        HttpServerExchanges.Responses.contentType(theExchange, MediaType.OCTET_STREAM.toString());

        Database aDatabase = kernel().getDatabase(dbName);
        // The byte stream between two transaction ids is read from a NavigableDiskTxLog, so a log
        // of any other type fails the request before any body is written.
        if (!(aDatabase.getLog() instanceof NavigableDiskTxLog)) {
            throw new DrasatorException("Log type of tx log for the database " + dbName + " (" + aDatabase.getLog().getClass() + ") is not appropriate for synchronization");
        }

        NavigableDiskTxLog aNavigableTxLog = (NavigableDiskTxLog) aDatabase.getLog();

        // Rotation is blocked before the stream is opened and allowed again in finally, so the
        // file being read is not rotated during the copy, even when the copy fails.
        aNavigableTxLog.prohibitRotationTemporarily();
        try {
            // Chunked transfer is used because the compressed length is not known ahead; the gzip
            // Content-Encoding matches the body that DynamicGZIPInputStream compresses while it is
            // read.
            HttpServerExchanges.Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked");
            HttpServerExchanges.Responses.addHeader(theExchange, Headers.CONTENT_ENCODING, "gzip");
            theExchange.startBlocking();
            InputStream resultBytes = aNavigableTxLog.getInputStream(startTxId, endTxId);
            // A null stream means the log cannot find startTxId, so the request fails as an
            // unknown transaction.
            if (resultBytes == null) {
                throw new UnknownTransactionException(startTxId);
            }
            long copied;
            // Closing the wrapper also closes the log stream and the gzip writer; endExchange is
            // reached only after a complete copy.
            try (DynamicGZIPInputStream compressedBytesToSend = new DynamicGZIPInputStream(resultBytes)) {
                copied = ByteStreams.copy(compressedBytesToSend,
                                          theExchange.getOutputStream());
            }
            theExchange.endExchange();
            LOGGER.trace("Sent {} bytes to client for sync", copied);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            aNavigableTxLog.allowRotation();
        }
    }

    private static final class PubByteArrayOutputStream extends ByteArrayOutputStream {
        /**
         * Returns the internal buffer itself; only its first size() bytes are valid, and the rest
         * is spare capacity.
         */
        public final byte[] getBytes() {
            return buf;
        }
    }

    /**
     * Compresses its source with gzip as it is read: each read pulls raw bytes from mInput, writes
     * them through mGZIP into mOut, then hands out as many compressed bytes as fit in the caller's
     * array. Compressed bytes that do not fit stay in mOut for later reads, with mIndex marking
     * the next one to hand out.
     */
    private static final class DynamicGZIPInputStream extends InputStream {

        private final InputStream mInput;

        /**
         * One-byte scratch array for the single-byte read().
         */
        private byte[] mBuffer = new byte[1];

        /**
         * Offset in mOut of the next compressed byte not yet handed out; it goes back to 0 each
         * time mOut is drained.
         */
        private int mIndex = 0;

        private final PubByteArrayOutputStream mOut;

        private final GZIPOutputStream mGZIP;

        private DynamicGZIPInputStream(InputStream theInput) throws IOException {
            mInput = theInput;

            mOut = new PubByteArrayOutputStream();

            // With syncFlush set to true, flush() pushes out all compressed data written so far,
            // so each read can return output without waiting for the deflater to fill a block.
            mGZIP = new GZIPOutputStream(mOut, true);
        }

        public int read() throws IOException {
            // Goes through the array read so the same compression path applies; the byte is
            // returned as 0 to 255 so it never clashes with the -1 end marker.
            int aNum = read(mBuffer, 0, 1);

            if (aNum == -1) {
                return -1;
            }

            return Byte.toUnsignedInt(mBuffer[0]);
        }

        public long skip(long n) throws IOException {
            return mInput.skip(n);
        }

        public int read(byte b[], int off, int len) throws IOException {
            // The caller's array serves as scratch for the raw input; the compressed bytes copied
            // in below overwrite it.
            int aNum = mInput.read(b, off, len);

            if (aNum != -1) {
                mGZIP.write(b, off, aNum);

                mGZIP.flush();
            }
            else {
                // At end of input, closing mGZIP writes the gzip trailer into mOut so the last
                // bytes handed out complete the stream.
                mGZIP.close();
            }

            // Example: if mOut holds 30 pending bytes with mIndex 0 and len is 8, then 8 bytes are
            // copied, mIndex becomes 8, and 22 bytes wait for later calls.
            final int aNumToRead = Math.min(len, mOut.size() - mIndex);

            System.arraycopy(mOut.getBytes(), mIndex, b, off, aNumToRead);

            mIndex += aNumToRead;

            // Once every written byte has been handed out, the buffer is emptied so mOut does not
            // grow over the whole stream.
            if (mIndex == mOut.size()) {
                mIndex =0;

                mOut.reset();
            }

            // The method returns -1 only when the input is exhausted and no compressed bytes
            // remain, so the trailer bytes are always handed out first.
            if (aNumToRead == 0 && aNum == -1) {
                return -1;
            }

            return aNumToRead;
        }

        public int read(byte b[]) throws IOException {
            return read(b, 0, b.length);
        }

        public void close() throws IOException {
            // The gzip writer is closed in finally, so it is closed even when closing the source
            // fails.
            try {
                mInput.close();
            } finally {
                mGZIP.close();
            }
        }

        public int available() {
            // Reports 0 because the compressed size of unread input cannot be known without
            // reading it.
            return 0;
        }

        public boolean markSupported() {
            return false;
        }
    }

    @GET
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Path("admin/cluster/{db}/sync/estimate/{stxid}/{etxid}")
    public void estimateSyncBytes(HttpServerExchange theExchange) {
        final String dbName = ProtocolUtils.requiredParameter(theExchange, "db");
        final UUID startTxId = txid(theExchange, "stxid");
        final UUID endTxId = txid(theExchange, "etxid");

        // The value -1 means the size is not known yet, and it triggers the fallback below.
        long sizeBytes = -1L;
        // Equal ids mean there is nothing to send.
        if (endTxId.equals(startTxId)) {
            sizeBytes = 0L;
        }
        else {
            final Database db = kernel().getDatabase(dbName);
            TxLog txLog = db.getLog();

            if (txLog instanceof NavigableDiskTxLog) {
                NavigableDiskTxLog navigableTxLog = (NavigableDiskTxLog) txLog;
                // Rotation is blocked while the offsets are read so that all of them refer to the
                // same file.
                navigableTxLog.prohibitRotationTemporarily();
                try {
                    Long startTxBeginOffset = navigableTxLog.getRecordBeginOffsetInFile(startTxId);
                    if (startTxBeginOffset != null) {
                        long startOffset = startTxBeginOffset;
                        Long endTxBeginOffset = navigableTxLog.getRecordBeginOffsetInFile(endTxId);
                        // The range starts at whichever transaction begins earlier. Example: a
                        // start offset of 500 and an end offset of 200 give a startOffset of 200.
                        if (endTxBeginOffset != null && endTxBeginOffset < startTxBeginOffset) {
                            startOffset = endTxBeginOffset;
                        }
                        Long endTxEndOffset = navigableTxLog.getRecordEndOffsetInFile(endTxId);
                        // When the end transaction's end offset is unknown, the range runs to the
                        // end of the last record.
                        if (endTxEndOffset == null) {
                            endTxEndOffset = navigableTxLog.getLastRecordEndOffsetInFile();
                        }
                        // Example: a startOffset of 200 and an end offset of 1200 give 1000 bytes.
                        sizeBytes = endTxEndOffset - startOffset;
                    }
                } finally {
                    navigableTxLog.allowRotation();
                }
            }
        }
        // This is reached when the log is not navigable or the start transaction is not found in
        // it; the database's estimated disk size is then used.
        if (sizeBytes < 0L) {
            // Couldn't compute using tx log file, try the heavier option
            final Database db = kernel().getDatabase(dbName);
            try {
                sizeBytes = db.estimateDiskSize();
            } catch (IOException theE) {
                throw new DrasatorException(theE);
            }
        }

        // The answer is a JSON object such as {"bytes": 1000}.
        HttpServerExchanges.Responses.writeJSON(theExchange, "{\"bytes\": " + sizeBytes + "}");
    }

    /**
     * Return the set of options used to synchronize a database.
     */
    @GET
    @Path("admin/cluster/{db}/sync/options")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    public void syncOptions(final HttpServerExchange theExchange) {
        final Metadata aOptionValues = kernel().getAllOptions(ProtocolUtils.requiredParameter(theExchange, "db"));

        // Copies each option of the database into a new Metadata, which Gson then serializes as
        // the response.
        final Metadata aSubMeta = Metadata.create();
        for (final MetaProperty<Object> aOption : aOptionValues) {
            final Object aOptionValue = aOptionValues.get(aOption);
            aSubMeta.set(aOption, aOptionValue);
        }

        HttpServerExchanges.Responses.writeJSON(theExchange, JSON.GSON.toJson(aSubMeta));
    }

    @POST
    @Path("admin/cluster/{db}/offline")
    @Priority(RequestPriority.ADMIN)
    public void hardOffline(final HttpServerExchange theExchange) {
        kernel().hardOffline(ProtocolUtils.requiredParameter(theExchange, "db"));
        // Answers 204 with no body once the kernel has taken the database offline.
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @PUT
    @Path("admin/cluster/{txid}")
    @Priority(RequestPriority.ADMIN)
    public void updateAdminTx(HttpServerExchange theExchange) {
        UUID aTx = UUID.fromString(ProtocolUtils.requiredParameter(theExchange, "txid"));
        // The stored id is what lastTransactions reports under the key "system".
        kernel().updateLastAdminTx(aTx);
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    /**
     * This node's last transaction id of each database, and of its admin transactions under "system": the ids that
     * ZooKeeper keeps for the cluster (a JSON object, database name to id).
     */
    @GET
    @Path("admin/cluster/transactions")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    public void lastTransactions(final HttpServerExchange theExchange) {
        final JsonObject aTxs = new JsonObject();
        aTxs.addProperty("system", String.valueOf(kernel().getLastAdminTx()));
        for (String aDb : kernel().list()) {
            // Each value is the database's LAST_COMMITTED_TX option passed through String.valueOf,
            // which turns a null value into the text "null".
            aTxs.addProperty(aDb, String.valueOf(kernel().getAllOptions(aDb).get(IndexOptions.LAST_COMMITTED_TX)));
        }
        HttpServerExchanges.Responses.writeJSON(theExchange, aTxs);
    }

    @Override
    @GET
    @Path("admin/cluster/standby/registry")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    public void getStandbyNodes(final HttpServerExchange theExchange) {
        // Overridden to attach this class's route annotations; the parent does the work.
        super.getStandbyNodes(theExchange);
    }

    @Override
    @DELETE
    @Path("admin/cluster/standby/registry/{standbyid}")
    @Produces("text/plain")
    @Priority(RequestPriority.ADMIN)
    public void standbyRevokeAccess(final HttpServerExchange theExchange) {
        // Overridden to attach this class's route annotations; the parent does the work.
        super.standbyRevokeAccess(theExchange);
    }

    @PUT
    @Path("admin/cluster/standby/registry/{standbyid}")
    @Produces("text/plain")
    @Priority(RequestPriority.ADMIN)
    public void standbySyncRequest(final HttpServerExchange theExchange) {
        final String aStandbyMemberId = ProtocolUtils.requiredParameter(theExchange, "standbyid");

        LOGGER.debug("Adding the standby node {}", aStandbyMemberId);

        // An added node answers 200. An IllegalArgumentException from addStandbyMember also
        // answers 200, with a message saying the node is registered. A license failure answers 403
        // with its message, and any other exception answers 500.
        try {
            kernel().addStandbyMember(aStandbyMemberId);
            HttpServerExchanges.Responses.sendOk(theExchange, String.format("The standby node %s was added", aStandbyMemberId));
        } catch (IllegalArgumentException aArgEx) {
            LOGGER.debug("Failed to add the standby node {}: {}", aStandbyMemberId, aArgEx.getMessage());
            HttpServerExchanges.Responses.sendOk(theExchange, String.format("The standby node %s is registered", aStandbyMemberId));
        } catch (DrasatorLicenseException aLicenseEx) {
            LOGGER.info("No license availability for the standby node {}: {}", aStandbyMemberId, aLicenseEx.getMessage());
            HttpServerExchanges.Responses.sendStatusMessage(theExchange, 403, aLicenseEx.getMessage());
        } catch (Exception aEx) {
            LOGGER.error("Failed to add the standby node {}", aStandbyMemberId, aEx);
            HttpServerExchanges.Responses.sendServerError(theExchange, String.format("Failed to add the standby node %s", aStandbyMemberId));
        }
    }

    @POST
    @Path("admin/cluster/diagnostics/report")
    @Produces("application/octet-stream")
    @Priority(RequestPriority.ADMIN)
    public void generateClusterDiagnosticsReport(HttpServerExchange theExchange) throws Exception {
        // No validation of parameters here... if the body is not a valid report spec, an exception will be thrown, causing
        // appropriate failure response to be returned to the client.

        ShiroUtils.requireSuperuser();

        try {
            // Headers are set before startBlocking and the first write; the body is the report
            // file, sent in chunks.
            HttpServerExchanges.Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked");
            HttpServerExchanges.Responses.addHeader(theExchange, Headers.CONTENT_ENCODING, "zip");
            theExchange.startBlocking();

            ObjectMapper aObjectMapper = new ObjectMapper();
            DiagnosticsReport aReport = aObjectMapper.readValue(theExchange.getInputStream(), DiagnosticsReport.class);

            // The kernel returns the generated report file, which is streamed back; the exchange
            // is ended in finally even if the copy fails.
            try (InputStream aInputStream = new FileInputStream(kernel().generateClusterDiagnosticsReport(aReport))) {
                ByteStreams.copy(aInputStream,
                        theExchange.getOutputStream());

            } finally {
                theExchange.endExchange();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
