/*
 * Handles the pack range of protocol messages by dispatching on the numeric message type to
 * transaction, sync, query, offline and shutdown handlers. Codes below 1002 run against a database
 * connection that is closed afterwards. Code 1013 stops this node, and the whole cluster too when
 * this node is coordinator. The remaining codes go through a switch whose finally logs out. Each
 * handler decodes its payload from the message object, calls the kernel, cluster state or query
 * manager, and writes its reply on the channel under the request's id. Transaction-log sync
 * replies wrap their data in DynamicGZIPInputStream, which compresses it lazily as the stream is
 * read.
 */
package com.selrobex.drasator.protocols.snarl.pack.server;

import com.selrobex.common.base.Memory;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.pack.replication.Participant;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.pack.replication.ReplicatedKernelImpl;
import com.selrobex.drasator.pack.replication.impl.DefaultAdminMultiNodeTransaction;
import com.selrobex.drasator.pack.replication.util.AdminWriteLock;
import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.admin.AdminDatatype;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.selrobex.tx.api.logging.impl.disk.SkippingFileTxLogReader;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Pack network function.
 */

final class PackServerFunction extends KernelServerFunction implements ServerFunction<SPECMessageContext> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PackServerFunction.class);

    @Inject
    PackServerFunction(final Provider<Kernel> theKernel, final Pack thePack) {
        super(theKernel);
    }

    @Override
    public Range<Integer> getMessageRange() {
        return PackPacketType.VALUE_RANGE;
    }

    @Override
    public boolean canHandle(final MessageType theType) {
        return PackPacketType.contains(theType);
    }

    @Override
    public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
        assertAuthenticated();

        final int aMessageType = thePacket.getMessageType().value();

        // Codes 1000 and 1001 (begin and prepare) go to handleDbCommand, which closes its
        // connection and logs out itself. Any other code below 1002 opens and closes a connection
        // without doing anything else.
        if (aMessageType < 1002) {
            handleDbCommand(thePacket, theChannel);
        }
        else if (aMessageType == 1013) {
            // Shutdown is handled outside the try below, so the logout in that finally is not
            // reached on this path.
            shutdown(thePacket, theChannel);
        }
        // I don't really like this design, i'd rather have the handleDbCommand just be a regular packet but i'd also like to use
        // the switch statement so this is a little ugly...
        else {
            try {
                final int messageType = aMessageType;
                // Codes with no case here, such as 1004 or 1009, get no reply, though logout still
                // runs.
                switch (messageType) {
                    case 1002:
                        info(thePacket, theChannel);
                        break;
                    case 1003:
                        syncDbFull(thePacket, theChannel);
                        break;
                    case 1005:
                        queryList(thePacket, theChannel);
                        break;
                    case 1006:
                        queryGet(thePacket, theChannel);
                        break;
                    case 1007:
                        queryKill(thePacket, theChannel);
                        break;
                    case 1008:
                        this.syncDb(thePacket, theChannel);
                        break;
                    case 1010:
                        syncDbOptions(thePacket, theChannel);
                        break;
                    case 1011:
                        hardOffline(thePacket, theChannel);
                        break;
                    case 1012:
                        updateAdminTx(thePacket, theChannel);
                        break;
                }
            }
            finally {
                // Runs after every handler, including one that throws.
                logout();
            }
        }
    }

    /**
     * Only a ReplicatedKernel has cluster state, so on any other kernel info and shutdown fail
     * here with IllegalStateException.
     */
    private ClusterState getClusterState() {
        Kernel aKernel = getKernel();

        if (!(aKernel instanceof ReplicatedKernel)) {
            throw new IllegalStateException("Cluster is not enabled");
        }

        return ((ReplicatedKernel) aKernel).getState();
    }

    /**
     * Lists node addresses with the coordinator first, then the local participant if it differs,
     * then each listed node other than the coordinator. Objects.equal keeps that test null-safe
     * when the coordinator has no participant. Example: coordinator A, local B and participants
     * [A, C] give [A, B, C].
     */
    private void info(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
        ClusterState aCluster = getClusterState();
        final List<String> aResult = Lists.newArrayList();
        Participant aCoordinator = aCluster.getCoordinator().getParticipant();


        if (aCoordinator != null) {
            aResult.add(getNodeInfo(aCoordinator));
        }

        if (aCluster.getParticipant() != null && !aCluster.getParticipant().equals(aCoordinator)) {
            aResult.add(getNodeInfo(aCluster.getParticipant()));
        }

        for (ClusterNode aNode : aCluster.getParticipants()) {
            if (!Objects.equal(aCoordinator, aNode.getParticipant())) {
                aResult.add(getNodeInfo(aNode.getParticipant()));
            }
        }

        theChannel.writeAndFlush(Message.create(thePacket.getId(), PackPacketType.Info, PrimitiveTypes.ListStrings, thePacket.getContext(), aResult));
    }

    /**
     * Each node is reported by its address alone.
     */
    private String getNodeInfo(Participant theParticipant) throws Exception {
        String aParticipantAddress = theParticipant.getAddress();
        return aParticipantAddress;
    }


    /**
     * closeAndLogout in the finally releases the connection and logs out even when opening the
     * connection or the handler throws. If opening fails, aDbConn stays null, which closeAndLogout
     * accepts.
     */
    public void handleDbCommand(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
        DatabaseConnection aDbConn = null;
        try {
            aDbConn = getConnection((SPECMessageContext) thePacket.getContext(), false);

            switch (thePacket.getMessageType().value()) {
                case 1000:
                    beginTx(thePacket, aDbConn, theChannel);
                    break;
                case 1001:
                    prepareTx(thePacket, aDbConn, theChannel);
                    break;
            }

        } finally {
            closeAndLogout(aDbConn);
        }


    }

    /**
     * logout sits in finally, so it still runs when close throws, and the close exception then
     * propagates.
     */
    protected void closeAndLogout(DatabaseConnection theConn) throws DatabaseException, DatabaseConsistencyException {
        try {
            if (theConn != null) {
                theConn.close();
            }
        }
        finally {
            logout();
        }
    }

    /**
     * The payload must be a UUID. The ack's context is built from the request context with this
     * transaction id set, so the reply names the transaction just begun.
     */
    private void beginTx(Message<SPECMessageContext, ?> theCmd, DatabaseConnection theDbConn, Channel theChannel) throws Exception {
        UUID aTxId = (UUID) theCmd.getObject();
        theDbConn.begin(aTxId);
        SPECMessageContext aCxt = theCmd.getContext().toBuilder().tx(aTxId).build();
        sendAck(theCmd.getId(), theChannel, aCxt, PrimitiveTypes.None);
    }

    /**
     * Prepares whatever transaction the connection currently holds, and the ack echoes the request
     * context as it came in.
     */
    private void prepareTx(Message<SPECMessageContext, ?> theCmd, DatabaseConnection theDbConn, Channel theChannel) throws Exception {
        theDbConn.prepare();
        sendAck(theCmd.getId(), theChannel, theCmd.getContext(), PrimitiveTypes.None);
    }

    /**
     * The payload is the database name. The reply carrying the pipe is written before the backup
     * starts, so its output through the sink can be consumed as it is produced. The pipe buffers
     * at most 8192 bytes at a time.
     */
    private void syncDbFull(Message<SPECMessageContext, ?> theCmd, Channel theChannel) throws Exception {

        String aName = (String) theCmd.getObject();
        PipedInputStream aPipe = new PipedInputStream(8192);
        Backup.BackupSink aPipedSink = Backups.toPipedStream(aPipe);
        theChannel.writeAndFlush(Message.create(theCmd.getId(), PackPacketType.Backup, PrimitiveTypes.Binary, theCmd.getContext(), aPipe));
        getKernel().backup(aName, aPipedSink);

    }

    /**
     * The payload is "db:txId". For example, "sales:<uuid>" selects database sales and the
     * transaction id to look up. If the logs directory is missing or lookup gives a negative
     * offset, the reply is an empty gzip stream. Otherwise the current log file is streamed from
     * the found offset to its end.
     */
    private void syncDb(Message<SPECMessageContext, ?> theCmd, Channel theChannel) throws Exception {
        String[] aDbAndTxId = ((String) theCmd.getObject()).split(":");

        String aDb = aDbAndTxId[0];
        String aTxId = aDbAndTxId[1];
        File aLocation = DiskTxLogs.getLogsDir(getKernel().getHome(), aDb);
        long aStartIdx;

        if (!aLocation.exists() || (aStartIdx = DiskTxLogs.lookup(aLocation, UUID.fromString(aTxId))) < 0) {
            theChannel.writeAndFlush(Message.create(theCmd.getId(), PackPacketType.LogStream, PrimitiveTypes.Binary, theCmd.getContext(), new DynamicGZIPInputStream(ByteSource.empty().openStream())));
        }
        else {
            try {
                File aLogFile = DiskTxLogs.getActualLogFile(aLocation);
                final long aEndIdx = aLogFile.length();

                // Logs the uncompressed span: offset 1,000 in a 5,000-byte log file logs 4,000
                // bytes, formatted by Memory.readable.
                LOGGER.info("Sending partial tx log file ({})", Memory.readable(aEndIdx - aStartIdx));
                theChannel.writeAndFlush(Message.create(theCmd.getId(),
                                                        PackPacketType.LogStream,
                                                        PrimitiveTypes.Binary,
                                                        theCmd.getContext(),
                                                        new DynamicGZIPInputStream(SkippingFileTxLogReader.asStream(aLogFile, aStartIdx))));
            } catch (Exception e) {
                // The failure is logged and rethrown so it still reaches handleMessage and its
                // caller.
                LOGGER.error("error in db sync", e);
                throw e;
            }
        }
    }

    /**
     * Replies to a database name with all of that database's options, sent as an
     * AdminPacketType.GetOption reply of type Metadata.
     */
    private void syncDbOptions(final Message<SPECMessageContext, ?> theCmd, final Channel theChannel) throws Exception {
        String aDb = (String) theCmd.getObject();

        Metadata aOptionValues = getKernel().getAllOptions(aDb);

        // copy every option into a fresh metadata object before sending
        Metadata aSubMeta = Metadata.create();
        for (MetaProperty<Object> aOption : aOptionValues) {
            Object aOptionValue = aOptionValues.get(aOption);
            aSubMeta.set(aOption, aOptionValue);
        }
        theChannel.writeAndFlush(Message.create(theCmd.getId(), AdminPacketType.GetOption, AdminDatatype.Metadata, theCmd.getContext(), aSubMeta));
    }

    private void queryList(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
        // The query manager must be a ReplicatableQueryManager; any other manager fails this cast
        // with ClassCastException, and queryGet does the same cast.
        Collection<QueryInfo> aResult = ((ReplicatedKernelImpl.ReplicatableQueryManager) getQueryManager()).getAllQueries(false);
        theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.QueryList,
                AdminDatatype.QueryInfoList, thePacket.getContext(), aResult));
    }

    private void queryGet(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
        String aQueryID = (String) thePacket.getObject();
        // The payload is the query id, and the reply carries whatever getQuery returns for it.
        QueryInfo aResult = ((ReplicatedKernelImpl.ReplicatableQueryManager) getQueryManager()).getQuery(aQueryID, false);
        theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.QueryGet,
                AdminDatatype.QueryInfo, thePacket.getContext(), aResult));
    }

    private void queryKill(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
        String aQueryID = (String) thePacket.getObject();
        getQueryManager().killQuery(aQueryID);
        // Unlike the begin and prepare acks, this ack echoes the request's own message type, as do
        // the acks from hardOffline and updateAdminTx.
        sendAck(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType());
    }

    /**
     * The ack is sent only after hardOffline returns, so a failure there reaches the caller as an
     * exception instead of an ack.
     */
    private void hardOffline(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
        String aDbName = (String) thePacket.getObject();
        getKernel().hardOffline(aDbName);
        sendAck(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType());
    }

    /**
     * Declares no checked exceptions, so failures are converted here, including a malformed UUID
     * string. A DrasatorException is rethrown unchanged. Anything else goes through
     * Throwables.propagate, which rethrows unchecked exceptions and wraps checked ones in
     * RuntimeException.
     */
    private void updateAdminTx(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) {
        String aUUID = (String) thePacket.getObject();
        try {
            getKernel().updateLastAdminTx(UUID.fromString(aUUID));
            sendAck(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType());
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw Throwables.propagate(e);
        }
    }

    private void shutdown(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
        // ack before shutting down
        sendAck(thePacket.getId(), theChannel, thePacket.getContext(), PackPacketType.ShutdownAll);
        final Kernel aKernel = getKernel();

        // On a non-replicated kernel this throws IllegalStateException, but only after the ack has
        // already gone out.
        ClusterState aState = getClusterState();

        // The admin write lock is held while the coordinator runs the cluster-wide shutdown and
        // waits on get() for it to finish, and try-with-resources releases the lock before the
        // local kernel stops. A node that is not coordinator skips the cluster transaction and
        // only stops itself.
        try (final AdminWriteLock aAdminLock = PackUtils.acquireAdminWriteLock(aState, aKernel.getId())) {
            if (aAdminLock.isCoordinator()) {
                DefaultAdminMultiNodeTransaction aAdminTx = new DefaultAdminMultiNodeTransaction(aState);
                aAdminTx.shutdown().get();
            }
        }

        // The local shutdown and exit run as an executor task with the current Shiro subject
        // associated. The process exits with status 0 on success, or 1 if the kernel shutdown
        // throws DrasatorException.
        DrasatorExecutor.execute(SecurityUtils.getSubject().associateWith(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    LOGGER.debug("Shutting down kernel {}", aKernel.getId());
                    aKernel.shutdown();
                    System.exit(0);
                }
                catch (DrasatorException e) {
                    LOGGER.error("An error occurred during system shutdown", e);
                    System.exit(1);
                }
                return null;
            }
        }));
    }

    /**
     * Presents the gzip-compressed form of mInput as an input stream, compressing only as much as
     * each read pulls in. Each read fills the caller's buffer with raw bytes, pushes them through
     * mGZIP into mOut, then overwrites that same buffer with pending compressed bytes. Compressed
     * bytes that do not fit stay in mOut for later reads.
     */
    private static final class DynamicGZIPInputStream extends InputStream {

        private final InputStream mInput;

        /**
         * One-byte scratch array that lets the single-byte read reuse the bulk read.
         */
        private byte[] mBuffer = new byte[1];

        /**
         * Number of mOut bytes already handed to callers; it is reset to 0 together with mOut once
         * all of them are handed out.
         */
        private int mIndex = 0;

        private final PubByteArrayOutputStream mOut;

        private final GZIPOutputStream mGZIP;

        private DynamicGZIPInputStream(final InputStream theInput) throws IOException {
            mInput = theInput;

            mOut = new PubByteArrayOutputStream();
            // The second argument turns on sync flush, so each flush() pushes out all data written
            // so far instead of leaving it in the deflater. The 10-byte gzip header is already in
            // mOut after this line.
            mGZIP = new GZIPOutputStream(mOut, true);
        }

        @Override
        public int read() throws IOException {
            int aNum = read(mBuffer, 0, 1);
            if (aNum == -1) {
                return -1;
            }
            // Masking turns a byte such as -1 (0xFF) into 255, so only end of stream returns -1.
            return mBuffer[0] & 0xFF;
        }

        @Override
        public long skip(final long n) throws IOException {
            // Skips raw input bytes, which then never pass through the compressor.
            return mInput.skip(n);
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            // Here b serves as scratch for raw input, and it is overwritten with compressed bytes
            // below.
            int aNum = mInput.read(b, off, len);
            if (aNum != -1) {
                mGZIP.write(b, off, aNum);
                mGZIP.flush();
            }
            else {
                // At end of input, close writes the remaining deflate data and the gzip trailer
                // into mOut.
                mGZIP.close();
            }

            // Hands out at most len pending compressed bytes. Example: on the first call with len
            // 1, mOut holds the header plus the flushed block, so 1 byte is copied, mIndex becomes
            // 1, and the rest waits for later calls.
            int aNumToRead = Math.min(len, mOut.size() - mIndex);
            System.arraycopy(mOut.getBytes(), mIndex, b, off, aNumToRead);

            mIndex += aNumToRead;

            // Once every pending byte has been handed out, mOut is emptied so it does not grow
            // with data already returned.
            if (mIndex == mOut.size()) {
                mIndex = 0;
                mOut.reset();
            }

            // End of stream is reported only when the input is exhausted and no compressed bytes
            // remain.
            if (aNumToRead == 0 && aNum == -1) {
                return -1;
            }

            return aNumToRead;
        }

        @Override
        public int read(final byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public void close() throws IOException {
            mInput.close();
        }

        @Override
        public int available() throws IOException {
            // Always 0, because compressed bytes exist only after a read produces them.
            return 0;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

    private static final class PubByteArrayOutputStream extends ByteArrayOutputStream {
        /**
         * Returns the internal buffer without copying, and only its first size() bytes are valid,
         * which is why read bounds its copy by mOut.size().
         */
        public final byte[] getBytes() {
            return buf;
        }
    }

    /**
     * Standalone check that gzips a file in one pass and also through DynamicGZIPInputStream, then
     * prints the leading bytes of each to stderr for comparison.
     */
    public static void main(String[] theArgs) throws Exception {
        File aFile = new File("test/data/add_data.nt");

        File aTmp = File.createTempFile("foo", "bar");
        File aTmp2 = File.createTempFile("foo", "bar");

        aTmp.deleteOnExit();
        aTmp2.deleteOnExit();

        // Reference copy: the whole file gzipped in one pass into aTmp.
        GZIPOutputStream aTo = new GZIPOutputStream(new FileOutputStream(aTmp));
        try (FileInputStream aInputStream = new FileInputStream(aFile)) {
            ByteStreams.copy(aInputStream, aTo);
            aTo.flush();
            aTo.close();
        }

        // Second copy: the same file written to aTmp2 through DynamicGZIPInputStream.
        try(InputStream in = new DynamicGZIPInputStream(new FileInputStream(aFile))) {
            try(FileOutputStream out = new FileOutputStream(aTmp2)) {
                ByteStreams.copy(in, out);
            }
        }

        ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        try(FileInputStream in = new FileInputStream(aTmp2)) {
            ByteStreams.copy(in, aOut);
        }

        // Any gzip output begins with the bytes 31 139 8, so each of the printed lines below can
        // be checked against that.
        System.err.println("first three bytes of file of gzipped content");
        try(FileInputStream in = new FileInputStream(aTmp)) {
            System.err.println(in.read() + " " + in.read() + " "  + in.read());
        }

        System.err.println("first three bytes of dynamic gzipped content");
        try(InputStream in = new DynamicGZIPInputStream(new FileInputStream(aFile))) {
            System.err.println(in.read() + " " + in.read() + " "  + in.read());
        }

        System.err.println("first three bytes of dynamic file gzipped content");
        try(InputStream in = new FileInputStream(aTmp2)) {
            System.err.println(in.read() + " " + in.read() + " "  + in.read());
        }

        byte[] b = new byte[3];
        try(InputStream in = new DynamicGZIPInputStream(new FileInputStream(aFile))) {
            // A single bulk read, which may fill fewer than three bytes.
            in.read(b);
            System.err.println(b[0] + " " + b[1] + " " + b[2]);
        }

        try(InputStream in = new DynamicGZIPInputStream(new FileInputStream(aFile))) {
            // The same leading bytes read one at a time, for comparison with the bulk read above.
            System.err.println(in.read() + " " + in.read() + " "  + in.read());
        }
    }
}
