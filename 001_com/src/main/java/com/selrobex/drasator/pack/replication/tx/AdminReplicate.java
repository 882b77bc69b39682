/*
 * Builds replicated admin actions that carry one admin transaction id to every node that runs
 * them. AdminActionBuilder sets the local and remote actions and completion hooks, and when it
 * builds an action it keeps that action so the hooks can read its id later. On execute, the action
 * reuses an id already set in Kernel.ADMIN_OPTIONS or makes a fresh one, and refuses on a read
 * only database when a completion hook is set. Each local and remote task is wrapped in
 * SecureAdminExecute, which sets that id in Kernel.ADMIN_OPTIONS around the call, so admin actions
 * nested inside the task join the same transaction.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.common.base.Duration;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.ReadOnlyCluster;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.shiro.subject.Subject;

public final class AdminReplicate {

    public static final class AdminActionBuilder<E extends AutoCloseable, T> extends ReplicatedAction.Builder<E, T> {

        /**
         * Set by build(); the completion hooks read it when they run, because neither the action
         * nor its id exists when a hook is registered.
         */
        private AdminReplicatedAction<E, T> builtAction;
        /**
         * Read when a hook runs, not when it is registered, so calling updateTxn after onComplete
         * still takes effect.
         */
        private boolean updateTxn = true;

        public AdminActionBuilder(final Replicate.Replicator<E> theReplicator) {
            super(theReplicator);
        }

        @Override
        public ReplicatedAction<E, T> build() {
            builtAction = new AdminReplicatedAction<>(this);
            return builtAction;
        }

        public AdminActionBuilder<E, T> concurrent() {
            setConcurrent(true);
            return this;
        }

        public AdminActionBuilder<E, T> updateTxn(boolean theUpdateTxn) {
            this.updateTxn = theUpdateTxn;
            return this;
        }

        /**
         * The local action's type becomes the action's result type (the builder was made before it was known).
         */
        @SuppressWarnings("unchecked")
        public <R> AdminActionBuilder<E, R> localAction(final Supplier<R> theLocalAction) {
            // Retypes this same builder rather than copying it, so settings made before the call
            // are kept.
            final AdminActionBuilder<E, R> aBuilder = (AdminActionBuilder<E, R>) (AdminActionBuilder<E, ?>) this;
            aBuilder.setLocalAction(theLocalAction);
            return aBuilder;
        }

        public AdminActionBuilder<E, T> local(final Runnable theLocalAction) {
            setLocalAction(() -> { theLocalAction.run(); return null; });
            return this;
        }

        public AdminActionBuilder<E, T> remoteAction(final Function<E, T> theRemoteAction) {
            setRemoteAction(theRemoteAction);
            return this;
        }

        public AdminActionBuilder<E, T> remoteCall(final Consumer<E> theRemoteAction) {
            setRemoteAction((e) -> {
                theRemoteAction.accept(e);
                return null;
            });
            return this;
        }

        public AdminActionBuilder<E, T> onComplete(Runnable theOnComplete) {
            // The user hook runs first; then the admin tx id is recorded as the last transaction
            // under "system" on the member's cluster database, unless no member is given, build
            // was never called or updateTxn is false.
            setOnComplete((clusterMember) -> {
                theOnComplete.run();
                if (updateTxn && clusterMember != null && builtAction != null) {
                    Cluster aOwningCluster = clusterMember.getOwningCluster();
                    aOwningCluster.getDatabase().setLastTransaction("system", builtAction.adminTx.toString());
                }
            });
            return this;
        }

        public AdminActionBuilder<E, T> onComplete(Consumer<UUID> theOnComplete) {
            setOnComplete((clusterMember) -> {
                if (builtAction != null) {
                    theOnComplete.accept(builtAction.adminTx);
                    // This variant records the last transaction only when a remote action was set,
                    // and calls nothing at all before build.
                    if (updateTxn && clusterMember != null && remoteAction != null) {
                        clusterMember.getOwningCluster().getDatabase().setLastTransaction("system", builtAction.adminTx.toString());
                    }
                }
            });
            return this;
        }

        public AdminActionBuilder<E, T> timeout(long theTime, TimeUnit theUnit) {
            return timeout(new Duration(theTime, theUnit));
        }

        public AdminActionBuilder<E, T> timeout(Duration theTimeout) {
            setTimeout(theTimeout);
            return this;
        }

        public AdminActionBuilder<E, T> expelFailedNodes(boolean isExpel) {
            // Gives the same answer for every failure, whatever the exception.
            setExpelPredicate((e) -> isExpel);
            return this;
        }

        public AdminActionBuilder<E,T> expelFailedNodesIf(final Predicate<Exception> theExpelPredicate) {
            setExpelPredicate(theExpelPredicate);
            return this;
        }

        public AdminActionBuilder<E, T> name(final String theName) {
            setName(theName);
            return this;
        }
    }

    public static final class AdminReplicatedAction<E extends AutoCloseable, T> extends ReplicatedAction<E, T> {

        private UUID adminTx;

        private AdminReplicatedAction(final AdminActionBuilder<E, T> theBuilder) {
            super(theBuilder);
        }

        @Override
        public ReplicatedActionResult<T> execute(final ClusterMember myNode, final Map<String, E> remoteEndpoints)
                throws DrasatorException {
            // A value here means this action is running inside another admin task (see
            // SecureAdminExecute), so it joins that task's transaction.
            final Optional<String> adminOptsMap = Kernel.ADMIN_OPTIONS.get();
            final String aTxStr = adminOptsMap.orElse(null);
            if (aTxStr != null) {
                adminTx = UUID.fromString(aTxStr);
            }
            else {
                // the admin tx of a change (one that records its tx) begins here for every node: a read only cluster
                // takes none, as it commits no transaction
                if (mOnComplete != null && myNode.getOwningCluster().getDatabase().isReadOnly()) {
                    // Thrown before super.execute, so no local or remote task is run.
                    throw new ReadOnlyCluster();
                }
                // A top-level action starts a new transaction id.
                adminTx = UUID.randomUUID();
            }
            return super.execute(myNode, remoteEndpoints);
        }

        @Override
        protected Callable<T> getLocalTask(final Subject theSubject) {
            // adminTx is read when the task is built, so execute must set it before calling
            // super.execute.
            return new SecureAdminExecute<>(this::executeLocal, adminTx, theSubject);
        }

        @Override
        protected Callable<T> getRemoteTask(final E theEndpoint, final Subject theSubject, String theMemberId) {
            if (mRemoteAction != null) {
                return new SecureAdminExecute<>(() -> mRemoteAction.apply(theEndpoint), adminTx, theSubject);
            }
            else {
                // No remote task when only a local action was given.
                return null;
            }
        }
    }

    /**
     * Carries the admin tx id into whichever thread runs the task.
     */
    private static final class SecureAdminExecute<T> extends ReplicatedAction.SecureExecute<T> {
        private final UUID mAdminTx;

        private SecureAdminExecute(final Supplier<T> theRemoteAction,
                                   final UUID theAdminTx,
                                   final Subject theSubject) {
            super(theRemoteAction, theSubject);
            mAdminTx = theAdminTx;
        }

        @Override
        protected T callInternal()
                throws Exception {
            Kernel.ADMIN_OPTIONS.set(Optional.of(mAdminTx.toString()));
            try {
                return super.callInternal();
            } finally {
                // Removed rather than restored, so the thread holds no tx id after the task,
                // whatever it held before.
                Kernel.ADMIN_OPTIONS.remove();
            }
        }
    }
}
