/*
 * An in-process cluster node that returns the database and kernel it was built with, without
 * contacting any other machine. Identity rests on the id string alone, so two instances with the
 * same id are equal and hash alike even when they wrap different databases or kernels.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.google.common.base.Objects;

public final class JVMClusterNode implements ClusterNode {
    private final RemoteDatabase mDatabase;
    private final RemoteKernel mRemoteKernel;
    private final String mId;

    public JVMClusterNode(final RemoteDatabase theDatabase, final RemoteKernel theRemoteKernel, final String theId) {
        mDatabase = theDatabase;
        mRemoteKernel = theRemoteKernel;
        mId = theId;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which keeps it consistent with equals, so nodes can serve as map
        // keys and set members keyed by id.
        return Objects.hashCode(mId);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof JVMClusterNode) {
            final JVMClusterNode aNode = (JVMClusterNode) theObj;
            // Only ids are compared; the wrapped database and kernel take no part in equality.
            return mId.equals(aNode.mId);
        }

        return false;
    }

    @Override
    public String id() {
        return mId;
    }

    @Override
    public void ping() throws DrasatorException {
        // no-op !
    }

    @Override
    public RemoteDatabase openDatabase(final String theDatabaseName) {
        // The name is ignored: every call returns the one database given to the constructor, which
        // is null when the factory found none registered for this id.
        return mDatabase;
    }

    @Override
    public RemoteKernel getRemoteKernel() {
        return mRemoteKernel;
    }
}
