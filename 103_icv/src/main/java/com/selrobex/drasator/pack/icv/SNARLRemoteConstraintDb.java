package com.selrobex.drasator.pack.icv;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.pack.replication.Pack;
import com.google.common.collect.Iterables;

import java.io.IOException;

/**
 * <p>
 * A RemoteConstraintDb implementation that uses a ICVConnection to communicate with the remote
 * server
 * </p>
 */
public final class SNARLRemoteConstraintDb implements RemoteConstraintDb {

    private final String mId;
    private final ICVConnection mConn;

    public SNARLRemoteConstraintDb(Pack thePack, String theId, ICVConnection theConn) {
        mId = theId;
        mConn = theConn;
    }

    @Override
    public String getNodeId() {
        return mId;
    }

    @Override
    public void clearConstraints() throws DrasatorException {
        mConn.clearConstraints();
    }

    @Override
    public void addConstraints(Iterable<Constraint> theChange) throws DrasatorException {
        // Copies the whole change into one array so that all its constraints go to the remote
        // server in a single call. An empty change sends an empty array.
        mConn.addConstraint(Iterables.toArray(theChange, Constraint.class));
    }

    @Override
    public void removeConstraints(Iterable<Constraint> theChange) throws DrasatorException {
        mConn.removeConstraint(Iterables.toArray(theChange, Constraint.class));
    }

    @Override
    public String toString() {
        return "RemoteConstraintDb(" + mId + ")";
    }

    @Override
    public void close() throws IOException {
        // Closeable.close may only throw IOException, so a DrasatorException from the connection is
        // wrapped, with the original kept as the cause.
        try {
            mConn.close();
        } catch (DrasatorException e) {
            throw new IOException(e);
        }
    }
}
