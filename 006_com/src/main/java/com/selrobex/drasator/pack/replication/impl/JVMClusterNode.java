/*
 * Represents a cluster node held in the same JVM. It hands out the database and kernel it was
 * built with rather than reaching another process, and its ping does nothing, so a check through
 * ping never fails.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.google.common.base.Objects;

/**
 * A cluster node which can be created for test cases
 */
public final class JVMClusterNode implements ClusterNode {

	/**
	 * The database implementation to delegate
	 */
	private final RemoteDatabase mDatabase;

	/**
	 * The remote kernel to delegate methods to
	 */
	private final RemoteKernel mRemoteKernel;

	/**
	 * The id of this node
	 */
	private final String mId;

	public JVMClusterNode(RemoteDatabase theDatabase, RemoteKernel theRemoteKernel, String theId) {
		mDatabase = theDatabase;
		mRemoteKernel = theRemoteKernel;
		mId = theId;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mId);
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		// Equality and hashCode use only the id, so two nodes with the same id are equal even when
		// they wrap different databases or kernels.
		if (theObj instanceof JVMClusterNode) {
			final JVMClusterNode aNode = (JVMClusterNode) theObj;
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
	}

	/**
	 * Ignores the name: every database name yields the same instance that was passed to the
	 * constructor.
	 */
	@Override
	public RemoteDatabase openDatabase(String theDatabaseName) {
		return mDatabase;
	}

	@Override
	public RemoteKernel getRemoteKernel() {
		return mRemoteKernel;
	}
}
