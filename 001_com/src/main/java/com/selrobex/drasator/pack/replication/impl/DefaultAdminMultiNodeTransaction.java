/*
 * Sends cluster-wide administrative commands to each participant's RemoteKernel and gathers the
 * per-node outcomes in a MultiNodeExecutionResult. The constructor takes one kernel per
 * participant that can supply one, and expels the rest. Each public command wraps its kernel call
 * in a lambda and hands it, with a fixed timeout, to executeWrite, executeWriteVoid or
 * executeRead, which all end in execute. Writes also get a random transaction id, which is set on
 * the result and then sent to the kernels through updateAdminTx. Each execute call ends by closing
 * the kernel list in a finally block.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.AutoCloseables;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.selrobex.drasator.pack.replication.tx.AdminMultiNodeTransaction;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.selrobex.drasator.security.Permission;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import com.drasator.stark.Resource;

public class DefaultAdminMultiNodeTransaction implements AdminMultiNodeTransaction {

    /**
     * Timeouts are in milliseconds: SHORT is 60,000, MEDIUM is 300,000 and LONG is 10,800,000 (3 ×
     * 60 × 60 × 1000). Each per-command constant below is just another name for one of these
     * three.
     */
    private static final long SHORT_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
    private static final long MEDIUM_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
    private static final long LONG_TIMEOUT = TimeUnit.HOURS.toMillis(3);

    // createdb
    private static final long CREATE_TIMEOUT = LONG_TIMEOUT;
    // restoredb
    private static final long RESTORE_TIMEOUT = LONG_TIMEOUT;
    // backupdb
    private static final long BACKUP_TIMEOUT = LONG_TIMEOUT;
    // copydb
    private static final long COPY_TIMEOUT = LONG_TIMEOUT;
    // drop database
    private static final long DROP_TIMEOUT = SHORT_TIMEOUT;
    // repair
    private static final long REPAIR_TIMEOUT = LONG_TIMEOUT;
    // online
    private static final long ONLINE_TIMEOUT = MEDIUM_TIMEOUT;
    // offline
    private static final long OFFLINE_TIMEOUT = MEDIUM_TIMEOUT;
    // optimize
    private static final long OPTIMIZE_TIMEOUT = LONG_TIMEOUT;
    // setoption
    private static final long SET_OPTION_TIMEOUT = SHORT_TIMEOUT;

    /**
     * Filled once in the constructor, with one entry per participant whose kernel lookup
     * succeeded; the list is immutable and every command run on this object uses it.
     */
    private final List<RemoteKernel> mKernels;

    /**
     * The local participant must be joined, or a DrasatorException is thrown before any node is
     * contacted. A participant whose kernel cannot be obtained is left out of mKernels instead of
     * failing construction.
     */
    public DefaultAdminMultiNodeTransaction(final ClusterState theState) throws Exception {
        if (!theState.getParticipant().isJoined())
            throw new DrasatorException("Cannot create admin transaction, server is suspended.");

        final ImmutableList.Builder<RemoteKernel> aKernels = ImmutableList.builder();
        for (ClusterNode aNode : theState.getParticipants()) {
            try {
                // ImmutableList.Builder rejects null, so a null kernel throws NullPointerException
                // here; the catch below handles it like any other lookup failure and expels that
                // node.
                aKernels.add(aNode.getRemoteKernel());
            } catch (Exception e) {
                //could not get kernel for node, so eject participant
                theState.expel(aNode.id());
            }
        }
        // If every lookup failed, the list is empty and later commands reach no nodes.
        mKernels = aKernels.build();
    }

    @Override
    public MultiNodeExecutionResult<Void> updateAdminTx(final UUID theTxId) {
        //note - a read operation is used here so that updating the tx id does not itself
        //trigger another updateAdminTx call
        return executeRead((theKernel) -> {
            // Each kernel stores the id; the lambda returns null only to fit the Function shape,
            // so the result is Void.
            theKernel.updateAdminTx(theTxId);
            return null;
        }, SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<String> createDatabase(final Metadata theOptions) {
        // This plain create allows one minute (SHORT_TIMEOUT); the overload below that bulk-loads
        // files allows three hours (CREATE_TIMEOUT).
        return executeWrite((theKernel) -> theKernel.createDatabase(theOptions), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<String> createDatabase(final Metadata theOptions, final boolean theFilesCopied, final Function<Path, Resource> theContexts, Path... theFilesToBulkLoad) {
        // The lambda captures theFilesToBulkLoad, so every per-node call gets the same Path array
        // along with theFilesCopied and theContexts.
        return executeWrite((theKernel) -> theKernel.createDatabase(theOptions, theFilesCopied, theContexts, theFilesToBulkLoad), CREATE_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<String> backup(final String theDb, final File theLocation) {
        return executeWrite((theKernel) -> theKernel.backup(theDb, theLocation), BACKUP_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<String> restore(final File theBackupDir, final boolean theOverwrite, final String theName) {
        return executeWrite((theKernel) -> theKernel.restore(theBackupDir, theOverwrite, theName), RESTORE_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> copy(final String theFrom, final String theTo) {
        // copy, drop, optimize and setOption return nothing from the kernel, so they go through
        // executeWriteVoid and still get a transaction id.
        return executeWriteVoid((theKernel) -> theKernel.copy(theFrom, theTo), COPY_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> drop(final String theDb) {
        // Drop counts as a quick write and gets one minute, while copy and restore get three
        // hours.
        return executeWriteVoid((theKernel) -> theKernel.drop(theDb), DROP_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Boolean> repair(final String theDb) {
        return executeWrite((theKernel) -> theKernel.repair(theDb), REPAIR_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<String> online(final String theDb) {
        return executeWrite((theKernel) -> theKernel.online(theDb), ONLINE_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<String> offline(final String theDb, final long theTime, final TimeUnit theUnit, final boolean theIsHardOffline) {
        // theTime and theUnit are only passed to each kernel; the remote call itself is still
        // capped at OFFLINE_TIMEOUT, which is five minutes.
        return executeWrite((theKernel) -> theKernel.offline(theDb, theTime, theUnit, theIsHardOffline), OFFLINE_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> optimize(final String theDb) {
        return executeWriteVoid((theKernel) -> theKernel.optimize(theDb), OPTIMIZE_TIMEOUT);
    }

    @Override
    public <T> MultiNodeExecutionResult<Void> setOption(final String theDb, final MetaProperty<T> theProperty, final T theValue) {
        return executeWriteVoid((theKernel) -> theKernel.setOption(theDb, theProperty, theValue), SET_OPTION_TIMEOUT);
    }

    // User commands
    @Override
    public MultiNodeExecutionResult<Void> addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword) {
        // Every user, role and permission command below is a write with SHORT_TIMEOUT, so each one
        // also stores a new transaction id on the nodes. The lambda captures thePassword, so the
        // same char array goes to every kernel.
        return executeWriteVoid((theKernel) -> theKernel.getUserManager().addUser(theUsername, theSuperuser, thePassword), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> deleteUser(final String theUsername) {
        return executeWriteVoid((theKernel) -> theKernel.getUserManager().deleteUser(theUsername), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> changePassword(final String theUsername, final char[] theNewPassword) {
        return executeWriteVoid((theKernel) -> theKernel.getUserManager().changePassword(theUsername, theNewPassword), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> setUserRoles(final String theUsername, final Collection<String> theRoles) {
        return executeWriteVoid((theKernel) -> theKernel.getUserManager().setUserRoles(theUsername, theRoles), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> addUserRole(final String theUsername, final String theRole) {
        return executeWriteVoid((theKernel) -> theKernel.getUserManager().addUserRole(theUsername, theRole), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> deleteUserRole(final String theUsername, final String theRole) {
        return executeWriteVoid((theKernel) -> theKernel.getUserManager().deleteUserRole(theUsername, theRole), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> setUserEnabled(final String theUsername, final boolean theEnabled) {
        return executeWriteVoid((theKernel) -> theKernel.getUserManager().setUserEnabled(theUsername, theEnabled), SHORT_TIMEOUT);
    }

    // Role commands
    @Override
    public MultiNodeExecutionResult<Void> addRolePerm(Permission thePermission) {
        return executeWriteVoid((theKernel) -> theKernel.getPermissionManager().addRolePerm(thePermission), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> deleteRolePerm(Permission thePermission) {
        return executeWriteVoid((theKernel) -> theKernel.getPermissionManager().deleteRolePerm(thePermission), SHORT_TIMEOUT);
    }

    // Permission commands
    @Override
    public MultiNodeExecutionResult<Void> addUserPerm(Permission thePermission) {
        return executeWriteVoid((theKernel) -> theKernel.getPermissionManager().addUserPerm(thePermission), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Void> deleteUserPerm(Permission thePermission) {
        return executeWriteVoid((theKernel) -> theKernel.getPermissionManager().deleteUserPerm(thePermission), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<?> addRole(String theRolename) {
        // The return type is a wildcard, but executeWriteVoid makes this a Void result.
        return executeWriteVoid((theKernel) -> theKernel.getRoleManager().addRole(theRolename), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<?> deleteRole(String theRolename, boolean isForce) {
        return executeWriteVoid((theKernel) -> theKernel.getRoleManager().deleteRole(theRolename, isForce), SHORT_TIMEOUT);
    }

    @Override
    @SuppressWarnings("unchecked")
    public MultiNodeExecutionResult<Collection> getAllQueries() {
        // Runs as a read, so no transaction id is created; each node answers for its own queries.
        return executeRead((theKernel) -> theKernel.getQueryManager().getAllQueries(), SHORT_TIMEOUT);
    }

    @Override
    @SuppressWarnings("unchecked")
    public MultiNodeExecutionResult<QueryInfo> getQuery(final String theId) {
        return executeRead((theKernel) -> theKernel.getQueryManager().getQuery(theId), SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<Boolean> killQuery(final String theId) {
        // killQuery returns nothing, so true here only means that this node's call returned
        // without throwing.
        return executeRead((theKernel) -> {
            theKernel.getQueryManager().killQuery(theId);
            return true;
        }, SHORT_TIMEOUT);
    }

    @Override
    public MultiNodeExecutionResult<?> shutdown() {
        // Shutdown is sent as a read, so no transaction id is made and no updateAdminTx call
        // follows.
        return executeRead((theKernel) -> {
            theKernel.shutdown();
            return null;
        }, SHORT_TIMEOUT);
    }

    /**
     * Turns a Consumer into the Function that execute expects by returning null, which gives a
     * Void result.
     */
    public MultiNodeExecutionResult<Void> executeWriteVoid(final Consumer<RemoteKernel> theCallProto, final long theTime) {
        return executeWrite((theRemoteKernel) -> {
            theCallProto.accept(theRemoteKernel);
            return null;
        }, theTime);
    }

    /**
     * Passing isWrite as true makes execute create and send a transaction id after the command
     * runs.
     */
    public <T> MultiNodeExecutionResult<T> executeWrite(final Function<RemoteKernel, T> theCallProto, final long theTime) {
        return execute(theCallProto, theTime, true);
    }

    /**
     * Only the command runs, with no transaction id step afterwards.
     */
    public <T> MultiNodeExecutionResult<T> executeRead(final Function<RemoteKernel, T> theCallProto, final long theTime) {
        return execute(theCallProto, theTime, false);
    }

    /**
     * Runs theCallProto on every kernel in mKernels, with theTime milliseconds as the timeout. For
     * a write, the id step starts only after RemoteCalls.execute has returned, so if that call
     * throws, no id is created.
     */
    public <T> MultiNodeExecutionResult<T> execute(final Function<RemoteKernel, T> theCallProto, final long theTime, boolean isWrite) {
        try {
            final MultiNodeExecutionResult<T> aResult = RemoteCalls.execute(mKernels, theCallProto, theTime);
            if (isWrite) {
                //cache the transactionId on each node for admin operations
                final UUID aTxId = UUID.randomUUID();
                aResult.setTxId(aTxId);
                // If caching the id fails, assertSuccess throws and the caller gets a
                // DrasatorException instead of the result, even though the write has already run on
                // the nodes.
                final MultiNodeExecutionResult aTxIdResult = updateAdminTx(aTxId);
                aTxIdResult.assertSuccess();
            }
            return aResult;
        } catch (Exception e) {
            // DrasatorException and unchecked exceptions are rethrown unchanged. Any other checked
            // exception is wrapped.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        } finally {
            try {
                // Runs after a normal return and after a thrown exception alike; an exception from
                // closing replaces whatever the try block returned or threw.
                AutoCloseables.close(mKernels);
            } catch (Exception e) {
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }
    }
}
