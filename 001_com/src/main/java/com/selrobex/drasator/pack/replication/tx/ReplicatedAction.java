/*
 * Runs one action on the initiating node and on a set of remote endpoints, and gathers each node's
 * result or failure into a ReplicatedActionResult. A subclass supplies the task for each endpoint
 * through getRemoteTask, and a Builder subclass collects the options and builds the action.
 * execute() passes the action to the Replicator, while execute(myNode, endpoints) picks between a
 * purely local run and executeActions. executeActions submits one task per endpoint as a batch,
 * then polls that batch against a deadline, cancelling tasks that time out or whose node has left
 * the cluster. A node that fails with NotInCluster while still a member is given a new single-task
 * batch, which is polled after the current one.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.common.base.Duration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.NotInCluster;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A replicated action executes on multiple cluster members.
 *
 */
public abstract class ReplicatedAction<C extends AutoCloseable, T> {

    private static Logger LOGGER = LoggerFactory.getLogger(ReplicatedAction.class);

    /**
     * Called with the initiating member once execute(myNode, ...) has finished on either path; it
     * is skipped when execution throws, and nothing is called when it is null.
     */
    final Consumer<ClusterMember> mOnComplete;

    /**
     * timeout for an action
     */
    private final Duration mTimeout;

    /**
     * name of the action
     */
    private final String mName;

    /**
     * Defaults to accepting every exception (see the Builder); this class only exposes it through
     * getExpelPredicate and never evaluates it.
     */
    private final Predicate<Exception> mExpelPredicate;

    /**
     * executes the action on all nodes
     */
    private final Replicate.Replicator<C> mReplicator;

    /**
     * When false, the local action runs before any remote task is submitted and an exception from
     * it propagates to the caller; when true, it runs after submission and its failure is folded
     * into the result.
     */
    private final boolean mConcurrent;

    /**
     * May be null, in which case executeLocal yields null.
     */
    private final Supplier<T> mLocalAction;

    /**
     * action executed against each remote endpoint
     */
    protected final Function<C, T> mRemoteAction;

    /**
     * Copies every option from the builder, so later setter calls on that builder do not change
     * this action.
     */
    protected ReplicatedAction(Builder<C, T> theBuilder) {
        mOnComplete = theBuilder.mOnComplete;
        mTimeout = theBuilder.mTimeout;
        mName = theBuilder.mName;
        mExpelPredicate = theBuilder.mExpelPredicate;
        mReplicator = theBuilder.mReplicator;
        mConcurrent = theBuilder.mConcurrent;
        mLocalAction = theBuilder.localAction;
        mRemoteAction = theBuilder.remoteAction;
    }

    /**
     * Takes the remote path only when a remote action is set and at least one endpoint is given.
     * Otherwise only the local action runs and the result holds no failures and no remote results.
     * Because isRemote() is checked first, remoteEndpoints is never read when there is no remote
     * action.
     */
    public ReplicatedActionResult<T> execute(ClusterMember myNode, Map<String, C> remoteEndpoints) throws DrasatorException {
        final ReplicatedActionResult<T> result;
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("attempt locally {}; from node: {}", mName, myNode.getId());
        }
        if (isRemote() && remoteEndpoints.size() > 0) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Replicate execution of {}; from node: {}", mName, myNode.getId());
            }
            result = executeActions(remoteEndpoints, myNode);
        } else {
            result = ReplicatedActionResult.success(executeLocal());
        }

        // Runs after both the remote and the local path, but only when no exception escaped them.
        if (mOnComplete != null) {
            mOnComplete.accept(myNode);
        }

        return result;
    }

    Predicate<Exception> getExpelPredicate() {
        return mExpelPredicate;
    }

    /**
     * Executes the local action, if any.
     */
    protected T executeLocal() {
        if (mLocalAction != null) {
            return mLocalAction.get();
        }
        else {
            return null;
        }
    }

    public boolean isRemote() {
        return mRemoteAction != null;
    }

    /**
     * Abstract hook for the local task; executeActions calls executeLocal directly and does not
     * use it.
     */
    protected abstract Callable<T> getLocalTask(final Subject theSubject);

    /**
     * Called once per endpoint for every batch, including retries. It receives the Shiro subject
     * captured in submitRemoteActions and the id of the initiating node.
     */
    protected abstract Callable<T> getRemoteTask(final C theEndpoint, final Subject theSubject, final String theNodeId);

    public String getName() {
        return mName;
    }

    /**
     * Same as {@link #execute()} but any resources opened (specifically replicated connections) are closed when
     * this method returns.
     *
     * @return the result
     * @throws DrasatorException if an exception occurs
     */
    public ReplicatedActionResult<T> executeAndClose() throws DrasatorException {
        // The finally block closes the replicator even when execute() throws.
        try {
            return execute();
        } finally {
            mReplicator.close();
        }
    }

    /**
     * Execute the replicated action, running on all available cluster nodes.
     *
     * @return the result
     * @throws DrasatorException if an exception occurs
     */
    public ReplicatedActionResult<T> execute() throws DrasatorException {
        return mReplicator.execute(this);
    }

    /**
     * Defaults are ClusterOptions.DEFAULT_TIMEOUT, an expel predicate that accepts every
     * exception, and non-concurrent execution. Subclasses set the actions and build the concrete
     * ReplicatedAction.
     */
    public static abstract class Builder<C extends AutoCloseable, T> {

        private Consumer<ClusterMember> mOnComplete;

        /**
         * timeout for an action
         */
        private Duration mTimeout = ClusterOptions.DEFAULT_TIMEOUT;

        private Predicate<Exception> mExpelPredicate = e -> true;

        /**
         * name of the action
         */
        private String mName;

        private boolean mConcurrent = false;

        /**
         * cluster member which initiated the action
         */
        protected ClusterMember node;

        /**
         * executes the action on all nodes
         */
        Replicate.Replicator<C> mReplicator;

        private Supplier<T> localAction;

        /**
         * action executed against each remote endpoint
         */
        Function<C, T> remoteAction;

        public Builder(Replicate.Replicator<C> theReplicator) {
            mReplicator = theReplicator;
        }

        /**
         * Stores the initiating member in the protected node field; nothing in this class reads
         * it.
         */
        public void setNode(final ClusterMember theNode) {
            this.node = theNode;
        }

        /**
         * Wraps the Runnable in a consumer that ignores the member. Whichever setOnComplete
         * overload is called last wins.
         */
        protected void setOnComplete(final Runnable theOnComplete) {
            this.mOnComplete = theClusterMember -> theOnComplete.run();
        }

        protected void setOnComplete(final Consumer<ClusterMember> theOnComplete) {
            this.mOnComplete = theOnComplete;
        }

        public void setTimeout(final Duration theTimeout) {
            this.mTimeout = theTimeout;
        }

        protected void setExpelPredicate(Predicate<Exception> theExpelPredicate) {
            this.mExpelPredicate = theExpelPredicate;
        }

        public void setName(final String theName) {
            this.mName = theName;
        }

        protected void setConcurrent(boolean theConcurrent) {
            this.mConcurrent = theConcurrent;
        }

        protected void setLocalAction(Supplier<T> theLocalAction) {
            this.localAction = theLocalAction;
        }

        protected void setRemoteAction(Function<C, T> theRemoteAction) {
            this.remoteAction = theRemoteAction;
        }

        protected abstract ReplicatedAction<C, T> build();
    }

    /**
     * A Callable that ensures the wrapped method is executed with the specified user credentials
     */
    public static class SecureExecute<T> implements Callable<T> {
        /**
         * call() is final, so every run goes through ShiroUtils.checkedExecuteAs with the stored
         * subject. Subclasses change the work only by overriding callInternal.
         */
        private final Subject mSubject;
        private final Supplier<T> mAction;

        public SecureExecute(Supplier<T> theCallable, Subject theSubject) {
            mSubject = theSubject;
            mAction = theCallable;
        }

        @Override
        public final T call() throws Exception {
            return ShiroUtils.checkedExecuteAs(mSubject, this::callInternal);
        }

        protected T callInternal() throws Exception {
            return mAction.get();
        }
    }

    /**
     * Executes an action remotely on all nodes.
     */
    private ReplicatedActionResult<T> executeActions(final Map<String, C> remoteEndpoints, final ClusterMember myNode) throws DrasatorException {
        // This assert is checked only when assertions are enabled; execute(myNode, ...) already
        // ensures the map is non-empty.
        assert remoteEndpoints != null && remoteEndpoints.size() > 0 : "Did not initialize endpoints before being passed";

        // Each batch, including a retried one, has its own completion service.
        final CompletionService<T> aCompletionService = new ExecutorCompletionService<>(DrasatorExecutor.get());
        // The two queues are filled and drained in pairs: each batch adds its completion service
        // and its future-to-node map together, and the loop polls one of each. This keeps a
        // batch's futures matched with the service that completes them.
        final Queue<CompletionService<T>> aCompletionServiceQueue = new ConcurrentLinkedQueue<>();
        final Queue<Map<Future<T>, String>> aCompletionResultQueue = new ConcurrentLinkedQueue<>();

        final ImmutableMap.Builder<String, T> aResults = ImmutableMap.builder();
        final ImmutableMap.Builder<String, Exception> aExceptions = ImmutableMap.builder();
        // The poll interval is 15 seconds, or the action timeout if that is lower. A 5000ms
        // timeout gives a 5000ms poll, while 60000ms keeps 15000ms.
        long aPollTimeoutMs = TimeUnit.SECONDS.toMillis(15);

        if (mTimeout.getMillis() < aPollTimeoutMs) {
            LOGGER.warn("Action {} has a lower timeout: {}ms (default 15s polling timeout)", mName, mTimeout.getMillis());
            aPollTimeoutMs = mTimeout.getMillis();
        }

        T aLocalResult = null;
        // In sequential mode the local action runs first, so if it throws, no remote task is ever
        // submitted.
        if (!mConcurrent) {
            aLocalResult = executeLocal();
        }

        // Submit remote task execution.
        aCompletionServiceQueue.add(aCompletionService);
        aCompletionResultQueue.add(submitRemoteActions(aCompletionService, remoteEndpoints, myNode));

        // If concurrent, execute the local action after the remote tasks were submitted
        ExecutionException aLocalFailure = null;
        // Any Throwable from the local action is caught here, so remote tasks that were already
        // submitted are still polled to completion.
        if (mConcurrent) {
            try {
                aLocalResult = executeLocal();
            } catch (Throwable t) {
                aLocalFailure = new ExecutionException(t);
            }
        }

        // Retries append batches while this loop runs, so it continues until no batch is left.
        while (!aCompletionResultQueue.isEmpty()) {
            final Map<Future<T>, String> aNodeFutures = aCompletionResultQueue.poll();
            if (aNodeFutures == null) {
                break;
            }
            final CompletionService<T> aBatchCompletionService = aCompletionServiceQueue.poll();
            try {
                int aNumFuturesComplete = 0;
                // Each batch gets its own deadline, starting when that batch begins to be polled
                // rather than when the action started.
                final long aEndTimeMs = System.currentTimeMillis() + this.mTimeout.getMillis();
                // A future counts as complete once it has a result, a recorded exception, a
                // cancellation or a timeout.
                while (aNumFuturesComplete < aNodeFutures.size()) {
                    // Returns null when nothing completes within the poll interval; the loop then
                    // goes straight to the deadline and membership checks.
                    final Future<T> aFuture = aBatchCompletionService.poll(aPollTimeoutMs, TimeUnit.MILLISECONDS);
                    if (aFuture != null) {
                        // The completion service returns the same future object that submit
                        // produced, so it can key the node lookup.
                        String aNodeId = aNodeFutures.get(aFuture);
                        try {
                            if (aFuture.isCancelled()) {
                                // A future cancelled by the membership check was already recorded and counted.
                                if (!aExceptions.build().containsKey(aNodeId)) {
                                    LOGGER.warn("Action {} for node {} was unexpectedly cancelled", mName, aNodeId);
                                    aExceptions.put(aNodeId, new DrasatorException("Remote action was cancelled"));
                                    aNumFuturesComplete++;
                                }
                            } else if (aFuture.isDone()) {
                                // A future from the completion service has already finished, so
                                // get() does not block. A null result is counted but not stored.
                                final T aResult = aFuture.get();
                                if (aResult != null) {
                                    aResults.put(aNodeId, aResult);
                                }
                                aNumFuturesComplete++;
                            }
                        } catch (ExecutionException e) {
                            // On a NotInCluster failure from a node that is still a cluster member, resubmit
                            // the action to that node after a delay
                            final Cluster aCluster = myNode.getOwningCluster();
                            if (e.getCause() instanceof NotInCluster && aCluster.getMember(aNodeId).isPresent()) {
                                long aSessionTimeout = aCluster.getClusterConfig().get(ClusterOptions.SESSION_TIMEOUT).getMillis();
                                // Waits a tenth of the session timeout, but never less than
                                // 3000ms. For example, 40000ms gives 4000ms and 20000ms gives
                                // 3000ms. The sleep blocks polling of this batch and uses up its
                                // deadline.
                                long aSleepMs = Math.max(3000, aSessionTimeout / 10);
                                LOGGER.warn("Retrying endpoint initialization in {}ms due to: {}", aSleepMs, e.getMessage());
                                TimeUnit.MILLISECONDS.sleep(aSleepMs);
                                final CompletionService<T> aRetryCompletionService = new ExecutorCompletionService<>(DrasatorExecutor.get());
                                aCompletionServiceQueue.add(aRetryCompletionService);
                                // The retry is a new one-endpoint batch with its own completion
                                // service. It is only polled after the current batch ends, and the
                                // failed future still counts as complete here.
                                aCompletionResultQueue.add(submitRemoteActions(aRetryCompletionService, Collections.singletonMap(aNodeId, remoteEndpoints.get(aNodeId)), myNode));
                            } else {
                                LOGGER.warn("Action {} for node {} encountered an exception", mName, aNodeId, e);
                                // Records the root cause when it is an Exception, and otherwise
                                // the ExecutionException itself, for example when the root cause
                                // is an Error.
                                aExceptions.put(aNodeId, Throwables.getRootCause(e) instanceof Exception ? (Exception) Throwables.getRootCause(e) : e);
                            }
                            aNumFuturesComplete++;
                        }
                    }

                    // Once the deadline has passed, every future not yet accounted for is settled.
                    // A future still running is cancelled and recorded as a TimeoutException, a
                    // cancelled but unrecorded one also gets a TimeoutException, and a finished
                    // but unrecorded one has its result or error read.
                    if (System.currentTimeMillis() > aEndTimeMs) {
                        for (Map.Entry<Future<T>, String> aEntry : aNodeFutures.entrySet()) {
                            final Future<T> aFutureEntry = aEntry.getKey();
                            String aNodeId = aEntry.getValue();
                            if (!aFutureEntry.isDone() && !aFutureEntry.isCancelled()) {
                                LOGGER.warn("Action {} for node {} has timed out, cancelling", mName, aNodeId);
                                aFutureEntry.cancel(true);
                                aExceptions.put(aNodeId, new TimeoutException("Remote action timed out"));
                                aNumFuturesComplete++;
                            } else if (aFutureEntry.isCancelled() && !aExceptions.build().containsKey(aNodeId)) {
                                LOGGER.warn("Action {} for node {} has timed out", mName, aNodeId);
                                aExceptions.put(aNodeId, new TimeoutException("Remote action timed out"));
                                aNumFuturesComplete++;
                            } else if (aFutureEntry.isDone() && !aFutureEntry.isCancelled() && !aResults.build().containsKey(aNodeId) && !aExceptions.build().containsKey(aNodeId)) {
                                try {
                                    final T aResult = aFutureEntry.get();
                                    if (aResult != null) {
                                        LOGGER.debug("Action {} for node {} completed, result {}", mName, aNodeId, aResult);
                                        aResults.put(aNodeId, aResult);
                                    }
                                    aNumFuturesComplete++;
                                } catch (ExecutionException e) {
                                    LOGGER.warn("Action {} for node {} encountered an exception", mName, aNodeId, e);
                                    aExceptions.put(aNodeId, Throwables.getRootCause(e) instanceof Exception ? (Exception) Throwables.getRootCause(e) : e);
                                    aNumFuturesComplete++;
                                }
                            }
                        }
                        // Leaves the batch whatever the completion count is; the outer loop then
                        // moves on to any queued retry batch.
                        break;
                    }

                    // Check if each node is still in ZK after wait
                    for (Map.Entry<Future<T>, String> aEntry : aNodeFutures.entrySet()) {
                        final Future<T> aFutureEntry = aEntry.getKey();
                        String aNodeId = aEntry.getValue();
                        if (!aFutureEntry.isDone() && !aFutureEntry.isCancelled()) {
                            // A running task whose node is no longer a cluster member is cancelled
                            // and recorded. Its cancelled future may later come back from the
                            // poll, and the check before the "unexpectedly cancelled" warning then
                            // skips it. Actions named "shutdownAll" are never cancelled this way.
                            if (!myNode.getOwningCluster().getMember(aNodeId).isPresent() && !mName.equals("shutdownAll")) {
                                LOGGER.warn("Node {} is not a ZK participant, cancelling action {}", aNodeId, mName);
                                aFutureEntry.cancel(true);
                                aExceptions.put(aNodeId, new DrasatorException("Node is not a ZK participant"));
                                aNumFuturesComplete++;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Restore the interrupt flag before converting to DrasatorException.
                Thread.currentThread().interrupt();
                throw new DrasatorException(e);
            }
        }

        final ImmutableMap<String, Exception> executionErrors = aExceptions.build();
        if (aLocalFailure == null) {
            // Without a local failure, the result combines the remote errors, the local result
            // (null if there is no local action) and the non-null remote results.
            return new ReplicatedActionResult<>(executionErrors, aLocalResult, aResults.build());
        } else {
            // Combine result: executeLocal failure and remote execution failures.
            DrasatorException aEx = new DrasatorException("Node successfully executed "+ getName() + " but it should have failed");
            // With a local failure, every originally targeted endpoint is marked as failed, using
            // its recorded error if it has one and otherwise the shared "should have failed"
            // exception. The local failure is stored under "local", so the result always reports
            // failure and has no local result.
            Map<String, Exception> failMap = new HashMap<>(remoteEndpoints.size());
            remoteEndpoints.keySet().forEach(theEndpoint -> {
                if (executionErrors.containsKey(theEndpoint)) {
                    failMap.put(theEndpoint, executionErrors.get(theEndpoint));
                } else {
                    failMap.put(theEndpoint, aEx);
                }
            });
            failMap.put("local", aLocalFailure);
            return new ReplicatedActionResult<>(failMap,null, aResults.build());
        }
    }

    /**
     * Captures the Shiro subject of the calling thread once and passes it to every endpoint's
     * task, so each remote task runs with the identity of the thread that called executeActions.
     * The returned map is keyed by future so that completed futures can be traced back to their
     * node.
     */
    private Map<Future<T>, String> submitRemoteActions(CompletionService<T> theCompletionService, final Map<String, C> remoteEndpoints, ClusterMember myNode) {
        Map<Future<T>, String> aNodeFutures = new HashMap<>();
        final Subject aSubject = SecurityUtils.getSubject();

        for (Map.Entry<String, C> aEntry : remoteEndpoints.entrySet()) {
            String aNodeId = aEntry.getKey();
            final C aEndpoint = aEntry.getValue();

            final Future<T> aFuture = theCompletionService.submit(getRemoteTask(aEndpoint, aSubject, myNode.getId()));
            aNodeFutures.put(aFuture, aNodeId);

        }
        return aNodeFutures;
    }

}
