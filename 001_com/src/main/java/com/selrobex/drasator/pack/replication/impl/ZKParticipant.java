/*
 * Represents a cluster member by a string id whose membership is an ephemeral znode at the path
 * ZKClient derives from that id. join creates that node, leave removes it, and isJoined checks the
 * client state and the node's existence. Equality and hashing use only the id, so an instance
 * equals any Participant with the same id.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.Participant;
import com.selrobex.drasator.pack.replication.ZKClient;
import com.google.common.base.Objects;

public final class ZKParticipant implements Participant {

    private final String mId;
    private final ZKClient mZKClient;

    public ZKParticipant(final ZKClient theZKClient,final  String theId) {
        mZKClient = theZKClient;
        mId = theId;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getAddress() {
        // The id doubles as the address.
        return mId;
    }

    @Override
    public String getPath() {
        return mZKClient.getParticipantPath(mId);
    }

    @Override
    public void join() throws Exception {
        mZKClient.createEphemeralNode(getPath());
    }

    @Override
    public boolean isJoined() {
        try {
            // Joined only if the client is started, not suspended, and the participant node
            // exists.
            return mZKClient.isStarted() && !mZKClient.isSuspended() && mZKClient.nodeExists(getPath());
        } catch (final Exception e) {
            // Any error during the check, such as a lost connection, is reported as not joined
            // instead of thrown.
            return false;
        }
    }

    @Override
    public void leave() throws Exception {
        mZKClient.removeNode(getPath());
    }

    @Override
    public String toString() {
        return mId;
    }

    @Override
    public boolean equals(final Object theOther) {
        if (theOther == this) {
            return true;
        }
        else if (theOther instanceof Participant) {
            // Matches any Participant implementation by id; Objects.equal also treats two null ids
            // as equal.
            return Objects.equal(mId,((Participant)theOther).getId());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
