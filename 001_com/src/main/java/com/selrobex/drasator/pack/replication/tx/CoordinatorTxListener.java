/*
 * Follows the worker nodes of one transaction on the coordinator. Curator events are queued and
 * then handled one at a time by a single EventProcessor task on DrasatorExecutor. Added children
 * register workers and count down the start latch that awaitAck waits on. dispatch sets a target
 * state and latch, then fires one remote call per registered worker, and updated children finish
 * each worker on that latch once it reaches the target. A connection suspension cancels the
 * running phase, or cancels every transaction in the manager. close ends the processor by queuing
 * a sentinel.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.pack.replication.ZKClient;
import com.selrobex.tx.api.TxState;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.ZKPaths;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assumes a single thread changes the state of the transaction at any given time.
 *
 */
public final class CoordinatorTxListener implements PathChildrenCacheListener, Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoordinatorTxListener.class);


    private final ZKClient mZKClient;

    private final MultiNodeTxManager mTxManager;

    private final UUID mTxId;
    /**
     * Worker node name to its last known state. A concurrent map is used because dispatch runs on
     * the caller's thread while the event processor reads and writes the same entries.
     */
    private final Map<String, EnhancedTxState> mChildTxs = Maps.newConcurrentMap();

    private final CountDownLatch mStartLatch;

    private final Callable<Void> mCancelCallback;

    private final BlockingQueue<ReplicationEvent> mEventQueue = Queues.newLinkedBlockingDeque();

    private final EventProcessor mEventProcessor = new EventProcessor();

    /**
     * These are set by dispatch and read by the event processor when it handles updates and
     * suspensions.
     */
    private MultiTxStateLatch mAwaitLatch;

    private final Consumer<PathChildrenCacheEvent> mEventHandler = new EventHandler();
    /**
     * Counts workers still expected to register. It starts at the participant count and is changed
     * only on the event processor thread.
     */
    private int mPending;
    private EnhancedTxState mFinalState;

    /**
     * Listener to use in the coordinator to determine whether all workers completed certain phases of transactions
     *
     * @param theZKClient         the ZooKeeper client
     * @param theTxId             the transaction's id
     * @param theParticipants     the number of participating remote nodes
     * @param theCancelCallback   call back to execute when a node disconnects
     */
    public CoordinatorTxListener(final ZKClient theZKClient,
                                 final MultiNodeTxManager theTxManager,
                                 final UUID theTxId,
                                 final int theParticipants,
                                 final Callable<Void> theCancelCallback) throws Exception {
        mTxManager = theTxManager;
        mTxId = theTxId;
        mZKClient = theZKClient;

        mCancelCallback = theCancelCallback;

        mStartLatch = new CountDownLatch(theParticipants);
        // The processor is started here and keeps running until close queues STOP.
        DrasatorExecutor.execute(mEventProcessor);
        mPending = theParticipants;
    }

    public void awaitAck() {
        // The wait is bounded to one minute. An interrupt does not end it early.
        boolean aIsStarted = Uninterruptibles.awaitUninterruptibly(mStartLatch, 1, TimeUnit.MINUTES);
        if (!aIsStarted) {
            throw new DrasatorException("child transactions did not start for tx " + mTxId + "!");
        }
    }

    @Override
    public void childEvent(final CuratorFramework theCurator, final PathChildrenCacheEvent theEvent) throws Exception {

       LOGGER.trace("coordinator tx event - {}: {}", theEvent.getType(), theEvent.getData() != null ? theEvent.getData().getPath() : null);

       // The deque is unbounded, so put does not block the cache thread in practice. Events are
       // handled in arrival order.
       mEventQueue.put(new ReplicationEvent(theEvent, mEventHandler));
    }

    public void dispatch(final EnhancedTxState theExpectedState, MultiTxStateLatch theLatch, Function<String, Callable<?>> theRemoteCall) throws Exception {

        LOGGER.trace("updating state of current tx {} {}", mChildTxs.size(), mChildTxs);

        // The target is set before any remote call starts, so an update from a fast worker is
        // checked against the new phase's state.
        mFinalState = theExpectedState;
        mAwaitLatch = theLatch;

        for (String aChildTx : mChildTxs.keySet()) {
            // Resetting each worker to Unknown lets checkState count the next move to the target.
            // For example, a worker still showing Prepared from an earlier phase would otherwise
            // never pass the "old differs from target" test.
            mChildTxs.put(aChildTx, EnhancedTxState.of(TxState.Unknown));

            String aNodeId = workerId(aChildTx);
            LOGGER.trace("executing call for node {} - child tx {}", aNodeId, mChildTxs);

            // associateWith binds the caller's Shiro subject to the call, so the call runs with
            // the caller's security context on the executor thread.
            DrasatorExecutor.execute(SecurityUtils.getSubject().associateWith(theRemoteCall.apply(aNodeId)));
        }
    }

    @Override
    public void close() throws IOException {

        mEventProcessor.stop();

    }

    private void registerTx(final ChildData theChildData) throws Exception {
        ZKPaths.PathAndNode aPathAndNode = ZKPaths.getPathAndNode(theChildData.getPath());

        String aChildTx = aPathAndNode.getNode();

        // A repeated add for the same worker is ignored, so the latch and mPending drop only once
        // per worker.
        if (!mChildTxs.containsKey(aChildTx)) {
            LOGGER.trace("registering child tx {} ", aChildTx);
            EnhancedTxState aState = EnhancedTxState.valueOf(mZKClient.getNodeData(theChildData.getPath()));
            mChildTxs.put(aChildTx, aState);
            mStartLatch.countDown();
            mPending--;
        }
    }

    private void checkState(final ChildData theChildData) throws Exception {

        ZKPaths.PathAndNode aTxNode = ZKPaths.getPathAndNode(theChildData.getPath());

        String aChildTx = aTxNode.getNode();
        EnhancedTxState aNewState = EnhancedTxState.valueOf(mZKClient.getNodeData(theChildData.getPath()));
        EnhancedTxState aOldState = mChildTxs.get(aChildTx);

        // A worker is finished only when it is known and moves from a non-target state to the
        // target. For example, with target Prepared, old Unknown and new Prepared, it finishes. A
        // second Prepared update then has old Prepared and is skipped.
        if (mChildTxs.containsKey(aChildTx) && !mFinalState.equals(aOldState) &&  mFinalState.equals(aNewState)) {

            String aNodeId = workerId(theChildData);
           LOGGER.trace("finished  {} - state {}", aNodeId, aNewState);

            mChildTxs.put(aChildTx, aNewState);
            mAwaitLatch.finish(aNodeId);
        }
    }

    /**
     * If a phase is still waiting, that phase's latch is cancelled and the transaction is closed
     * through the callback. Otherwise every transaction in the manager is cancelled.
     */
    private void handleSuspend() throws Exception {
        if (mAwaitLatch != null && !mAwaitLatch.isTerminated()) {
            mAwaitLatch.cancel("ZooKeeper disconnected");
            mCancelCallback.call();
        }
        else {
            mTxManager.cancelAll();
        }
    }

    private static String workerId(final ChildData theChildData) {
        ZKPaths.PathAndNode aTxNode = ZKPaths.getPathAndNode(theChildData.getPath());

        String aChildTx = aTxNode.getNode();

        return workerId(aChildTx);
    }

    private static String workerId(final String theChildTx) {
        // This drops the 7 characters of "worker-", so "worker-n1" becomes "n1".
        return theChildTx.substring("/worker-".substring(1).length());
    }

    /**
     * The processor recognises this sentinel by identity, never by its contents.
     */
    private static ReplicationEvent STOP = new ReplicationEvent(null, null);

    private static class ReplicationEvent {

        private final PathChildrenCacheEvent mZkEvent;
        private final Consumer<PathChildrenCacheEvent> mEventHandler;

        private ReplicationEvent(final PathChildrenCacheEvent theZkEvent, final Consumer<PathChildrenCacheEvent> theEventHandler) {
            mZkEvent = theZkEvent;
            mEventHandler = theEventHandler;
        }

        void process() {
            try {
                mEventHandler.accept(mZkEvent);
            }
            catch (Throwable e) {
                LOGGER.error("error in event function", e);
                // A throwable that escapes the handler is logged and rethrown, which ends
                // EventProcessor's loop. EventHandler catches everything itself, which normally
                // prevents this.
                Throwables.propagate(e);
            }
        }
    }

    private class EventProcessor implements Callable<Void> {

        @Override
        public Void call() throws Exception {
            while (true) {

                // take blocks until an event arrives, so the loop runs only as long as events keep
                // coming and STOP has not been seen.
                ReplicationEvent aEvent = mEventQueue.take();
                if (aEvent == STOP) {
                    break;
                }
                aEvent.process();
            }
            return null;
        }

        void stop() {
            try {
                // STOP goes behind any events already queued, so they are processed before the
                // loop exits.
                mEventQueue.put(STOP);
            }
            catch (InterruptedException e) {
                LOGGER.error("Interrupt in event processor", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private class EventHandler implements Consumer<PathChildrenCacheEvent> {

        @Override
        public void accept(final PathChildrenCacheEvent theEvent) {
            try {
                switch (theEvent.getType()) {
                    case CHILD_ADDED:
                        // Once the expected number of workers has registered, further added
                        // children are not tracked.
                        if (mPending > 0) {
                            registerTx(theEvent.getData());
                        }
                        break;
                    case CHILD_UPDATED:
                        checkState(theEvent.getData());
                        break;
                    // All other event types fall through and are ignored.
                    case CONNECTION_SUSPENDED:
                        handleSuspend();
                }
            }
            catch (Throwable t) {
                LOGGER.error("error in event handler", t);
            }
        }
    }
}
