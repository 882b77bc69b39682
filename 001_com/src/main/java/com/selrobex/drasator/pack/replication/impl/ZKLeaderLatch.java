/*
 * Wraps a Curator LeaderLatch on a fixed election path so that one participant can enter and leave
 * coordinator election and react when it wins. The latch is built in the constructor and built
 * again by joinCoordinatorElection just before it is started. This object is registered as the
 * latch listener, so Curator calls isLeader and notLeader on leadership changes. On winning,
 * isLeader first checks that the participant has joined, then rewrites the "/current_coordinator"
 * ephemeral node with the participant id and notifies the optional CoordinatorChangeListener. The
 * mNeedsClose flag, set by init and cleared by close, keeps close from releasing the same latch
 * twice.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.CoordinatorChangeListener;
import com.selrobex.drasator.pack.replication.Participant;
import com.selrobex.drasator.pack.replication.ZKClient;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persistent coordinator election state watcher
 *
 */
class ZKLeaderLatch implements LeaderLatchListener, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZKLeaderLatch.class);

    /**
     * Every latch created on this same path competes in one election.
     */
    private static final String COORDINATOR_ELECTION_PATH = "/coordinator_election";

    /**
     * Upper bound for await: 5 seconds, stored as 5000 milliseconds.
     */
    private static final long COORDINATOR_ELECTION_TIMEOUT =
            TimeUnit.SECONDS.toMillis(5);

    private LeaderLatch mLeaderLatch;
    private CoordinatorChangeListener mCoordinatorWatch;
    private final Participant mParticipant;
    private final ZKClient mZKClient;
    /**
     * True from init until close has actually released the latch.
     */
    private boolean mNeedsClose = false;

    ZKLeaderLatch(final Participant theParticipant, final ZKClient theZKClient) {
        mParticipant = theParticipant;
        mZKClient = theZKClient;
        // The latch built here is not started; joinCoordinatorElection replaces it with a fresh
        // one before starting.
        init();
    }

    private void init() {
        // The participant id becomes the latch id, which is this node's identity among the
        // election candidates.
        mLeaderLatch = new LeaderLatch(mZKClient.getCurator(), COORDINATOR_ELECTION_PATH,mParticipant.getId());
        // Registering this object is what routes Curator's leadership callbacks to isLeader and
        // notLeader.
        mLeaderLatch.addListener(this);
        mNeedsClose = true;
    }

    void setListener(final CoordinatorChangeListener theWatcher) {
        mCoordinatorWatch = theWatcher;
    }

    void joinCoordinatorElection() throws Exception {
        LOGGER.info("Node {} is joining coordinator election", mParticipant);
        // A Curator LeaderLatch cannot be started again once closed, so a new one is built on each
        // join; this lets a node rejoin after abandoning.
        init();
        mLeaderLatch.start();
    }

    void abandonCoordinatorElection() throws Exception {
        LOGGER.info("Node {} is abandoning coordinator election", mParticipant);
        close();
    }

    @Override
    public void isLeader() {
        try {
            // Leadership won before the participant counts as joined (its znode is missing, or the
            // client is not started or is suspended) is given up at once, so only fully joined
            // nodes act as coordinator.
            if (!mParticipant.isJoined()) {
                LOGGER.info("Node {} is elected coordinator before joining the cluster is complete", mParticipant);
                abandonCoordinatorElection();
                return;
            }
            LOGGER.info("Node {} is now leader", mParticipant);
            // Any earlier coordinator node is removed so that the create below starts from an
            // absent node; a NoNodeException from a concurrent delete is ignored.
            if (mZKClient.nodeExists("/current_coordinator")) {
                try {
                    mZKClient.getCurator().delete().forPath("/current_coordinator");
                } catch (final KeeperException.NoNodeException e) {
                    // pass - already deleted
                }
            }
            // The node holds the participant id in UTF-8, so other nodes can read who coordinates.
            mZKClient.createEphemeralNode("/current_coordinator", mParticipant.getId().getBytes(Charsets.UTF_8));
            if (mCoordinatorWatch != null){
                mCoordinatorWatch.becameCoordinator();
            }
            else {
                LOGGER.trace("watch is null. new coordinator: {}", mParticipant);
            }
        }
        catch (final Exception e) {
            // Rethrown unchecked because this Curator callback cannot throw checked exceptions.
            throw new RuntimeException("There was a problem setting up the coordinator.", e);
        }
    }

    @Override
    public void notLeader() {

        // The connection state only chooses the log wording: losing leadership while still
        // connected, or losing it through a disconnect.
        if (mZKClient.getCurator().getZookeeperClient().isConnected()) {
            LOGGER.info("Node {} is now a follower", mParticipant);
        }
        else {
            LOGGER.info("Node {} is no longer a leader", mParticipant);
        }
                // TODO: fire a failure event from here?
    }

    public void await() throws Exception {
        try {
            // Waits at most 5 seconds; the timed await's boolean result is dropped, so returning
            // normally does not mean this node leads.
            mLeaderLatch.await(COORDINATOR_ELECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            LOGGER.warn("Thread interruption in leader latch.", e);
            // Interruption is reported to callers as a DrasatorException.
            throw new DrasatorException(e);
        }
    }

    @Override
    public void close() throws IOException {
        if (!mNeedsClose) return;

        // If the ZK client is already closed, nothing is released and mNeedsClose stays true.
        if (!mZKClient.isClosed()) {
            if (mLeaderLatch.hasLeadership()) {
                // Called directly because the listener is removed before the latch closes, so
                // Curator would not deliver this callback.
                notLeader();
            }
            mLeaderLatch.removeListener(this);
            try {
                mLeaderLatch.close();
            }
            catch (final Throwable t){
                // Close errors, for example after a disconnect, are only logged, so the flag below
                // is still cleared.
                LOGGER.warn("Error while closing leader latch, possibly a disconnect.", t);
            }
            mNeedsClose = false;
        }
    }
}
