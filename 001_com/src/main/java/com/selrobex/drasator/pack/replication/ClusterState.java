/*
 * Declares the operations on shared cluster state: membership (join, expel, remove, participants),
 * the coordinator, the last transaction per database, the database list, cluster-wide locks, and
 * suspension. Most methods throw Exception, so callers must handle failures of the backing store.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransaction;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

/**
 * <p>
 *     Class for managing the internal state of the cluster.
 * </p>
 */
public interface ClusterState extends AutoCloseable {
	List<ClusterNode> getParticipants() throws Exception;
	void remove() throws Exception;
	void expel(String theId) throws Exception;
	ClusterNode getCoordinator() throws Exception;
	String getCoordinatorId() throws Exception;
	Participant getCoordinatorAsParticipant() throws Exception;
	Participant getParticipant();
	void join() throws Exception;
	long getJoinTime();
	/**
	 * Overloaded with the CoordinatorChangeListener version; the argument's type picks the
	 * overload.
	 */
	void registerListener(RemoveListener theClusterStateListener);
	boolean isCoordinator(Participant theParticipant) throws Exception;
	boolean isCoordinator() throws Exception;
	boolean isParticipant(String theId) throws Exception;
	void registerListener(CoordinatorChangeListener theCoordinatorChangeListener);
	String getLastTransaction(String theDbId) throws Exception;
	List<String> getDatabases() throws Exception;
	void setDatabases(Map<String, String> theDatabases) throws Exception;
	void dropDatabase(String theDbId) throws Exception;

    void setLastTransaction(String theDbId, String theTransactionId) throws Exception;
	MultiNodeTransaction createTransaction(String theDbId, UUID theTransactionUUID) throws Exception;
	Options getClusterConfig();
	/**
	 * These are plain Curator InterProcessLock handles, so each acquire must be paired with a
	 * release.
	 */
	InterProcessLock writeLock();
	InterProcessLock adminLock();
	InterProcessLock joinLock();
	boolean isSuspended();
	void suspend() throws Exception;
	/**
	 * Because it is AutoCloseable, a ClusterState can be managed with try-with-resources.
	 */
	@Override
	void close() throws Exception;

	@VisibleForTesting
	void kill() throws Exception;
}
