/*
 * Runs an action on the local node and on every other cluster member through per-member endpoints,
 * then expels members whose failures match a predicate. A ReplicatorBuilder collects the endpoint
 * factory, an optional distributed lock and a local-only flag and builds a Replicator. The
 * Replicator caches endpoints, hands out a ReplicatedActionBuilder or an admin action builder, and
 * its execute method runs the built action. The static helpers wire this chain up for admin
 * actions and for replicating a new system transaction id, and toCoordinator forwards a single
 * call to the current coordinator.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Duration;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.ExpelFailedException;
import com.selrobex.drasator.pack.replication.NotInCluster;
import com.selrobex.drasator.pack.replication.PackAdminConnection;
import com.selrobex.drasator.pack.replication.util.DistributedLock;
import com.selrobex.drasator.pack.replication.util.LockType;
import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.drasator.server.ShutdownException;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Replicate {

	private static final Logger LOGGER = LoggerFactory.getLogger(Replicate.class);
	
	/**
	 * Executes the supplied action on the current coordinator node, unless the supplied member is the coordinator.
	 * 
	 * @param myNode The member performing the action.
	 * @param theConnection The function creating the connection to the coordinator.
	 * @param theAction The action to execute with the connection.
	 * 
	 */
	public static <E extends AutoCloseable> void toCoordinator(final ClusterMember myNode, Function<ClusterMember, E> theConnection, Consumer<E> theAction) throws DrasatorException {
		// Does nothing on the coordinator itself. Otherwise the connection is closed after the
		// action, and non-Drasator exceptions are wrapped.
		if (!myNode.isCoordinator()) {
			// The connection is made to whichever member the cluster reports as coordinator now,
			// and try-with-resources closes it even when the action throws.
			try (final E aConn = theConnection.apply(myNode.getOwningCluster().getCurrentCoordinator())) {
				theAction.accept(aConn);
			}
			catch (final Exception e) {
				// DrasatorException passes through unchanged; any other exception, including
				// unchecked ones from the action, is wrapped.
				Throwables.propagateIfInstanceOf(e, DrasatorException.class);
				throw new DrasatorException(e);
			}
		}
	}
	
	public static <T> AdminReplicate.AdminActionBuilder<PackAdminConnection, T> admin(final ClusterMember myMembership) {
		// Defaults to the member's admin connection as the endpoint and, through the next
		// overload, to locking.
		return admin(myMembership, ClusterMember::getAdminConnection);
	}
	
	public static <E extends AutoCloseable, T> AdminReplicate.AdminActionBuilder<E, T> admin(final ClusterMember myMembership, Function<ClusterMember, E> theEndpointFunc) {
		return admin(myMembership, theEndpointFunc, true);
	}
	
	public static <T> AdminReplicate.AdminActionBuilder<PackAdminConnection, T> admin(final ClusterMember myMembership, boolean locked) {
		return admin(myMembership, ClusterMember::getAdminConnection, locked);
	}
	
	public static <E extends AutoCloseable, T> AdminReplicate.AdminActionBuilder<E, T> admin(final ClusterMember myMembership, Function<ClusterMember, E> theEndpointFunc, final boolean locked) {
		// The local-only flag takes the value of PackUtils.isReplication().
		return admin(myMembership, theEndpointFunc, locked, PackUtils.isReplication());
	}
	
	public static <E extends AutoCloseable, T> AdminReplicate.AdminActionBuilder<E, T> admin(final ClusterMember myMembership, final Function<ClusterMember, E> theEndpointFunc, final boolean locked, boolean localOnly) {
		final Cluster aCluster = myMembership.getOwningCluster();
		
		ReplicatorBuilder<E> repBuilder = Replicate.<E>from(myMembership)
				                                .endpoint(theEndpointFunc)
				                                .localOnly(localOnly);
		
		if (locked) {
			// The timeout for the cluster's admin lock is read from the LOCK_TIMEOUTS option for
			// LockType.ADMIN and passed in milliseconds; when locked is false the replicator holds
			// no lock at all.
			repBuilder = repBuilder.lock(aCluster.getDatabase().adminLock(),
					                           aCluster.getClusterConfig().get(ClusterOptions.LOCK_TIMEOUTS).get(LockType.ADMIN).getMillis(),
					                           TimeUnit.MILLISECONDS);
		}
		
		return repBuilder.build()
				             .adminAction();
	}
	
	public static <E extends AutoCloseable> ReplicatorBuilder<E> from(final ClusterMember theState) {
		return new ReplicatorBuilder<>(theState);
	}
	
	public static void updateAdminTx(final ClusterMember theMember, Kernel theKernel) throws DrasatorException {
		// A fresh id is made once so the local kernel and every remote receive the same value.
		final UUID aTxId = UUID.randomUUID();
		
		LOGGER.info("Replicating change of current system txId to {}", aTxId);
		
		try {
			// localOnly(false) makes the remote step run on every reachable member; no lock is
			// set, so the admin lock is not taken. The completion hook stores the kernel's current
			// last admin tx under "system", and executeAndClose closes the endpoints opened for
			// this call.
			new ReplicatorBuilder<PackAdminConnection>(theMember).localOnly(false)
			                                  .endpoint(ClusterMember::getAdminConnection)
			                                  .build()
		                                    .action()
		                                    .name("updateAdminTx")
		                                    .local(() -> theKernel.updateLastAdminTx(aTxId))
		                                    .remote(conn -> conn.updateAdminTx(aTxId))
		                                    .onComplete(() -> theMember.getOwningCluster().getDatabase().setLastTransaction("system", theKernel.getLastAdminTx().toString()))
		                                    .timeout(1, TimeUnit.MINUTES)
		                                    .executeAndClose();
		}
		catch (Exception e) {
			// Same rule as toCoordinator: DrasatorException is rethrown as is and everything else
			// is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
	
	public static final class ReplicatorBuilder<E extends AutoCloseable> {
		private final ClusterMember mClusterMember;
		
		private Function<ClusterMember, E> mEndpointSupplier;
		
		private DistributedLock mLock;
		
		/**
		 * Always held in milliseconds, converted in lock(); it is only read when mLock is set.
		 */
		private long mLockTimeout;
		
		private boolean mLocalOnly = false;
		
		private ReplicatorBuilder(final ClusterMember theState) {
			mClusterMember = theState;
		}
		
		/**
		 * The endpoint's type becomes the builder's (the builder was made before it was known).
		 */
		@SuppressWarnings("unchecked")
		public <F extends AutoCloseable> ReplicatorBuilder<F> endpoint(final Function<ClusterMember, F> theEndpointFunc) {
			// The same builder instance is returned, so the lock and local-only settings made
			// before or after this call are kept; the endpoint function must be set before
			// build(), as the Replicator copies it then.
			final ReplicatorBuilder<F> aBuilder = (ReplicatorBuilder<F>) (ReplicatorBuilder<?>) this;
			aBuilder.mEndpointSupplier = theEndpointFunc;
			return aBuilder;
		}
		
		public ReplicatorBuilder<E> localOnly(final boolean isLocalOnly) {
			mLocalOnly = isLocalOnly;
			return this;
		}
		
		public ReplicatorBuilder<E> lock(final DistributedLock theLock, long theLockTimeout, TimeUnit theUnit) {
			mLock = theLock; 
			mLockTimeout = theUnit.toMillis(theLockTimeout);
			return this;
		}
		
		public Replicator<E> build() {
			return new Replicator<>(this);
		}
	}
	
	public static class Replicator<E extends AutoCloseable> implements AutoCloseable {
		
		private final ClusterMember mClusterMember;
		/**
		 * Endpoints keyed by member id, kept across executions of this replicator; entries are
		 * dropped on expulsion or when membership no longer covers them, and all are closed by
		 * close().
		 */
		private final Map<String, E> mRemotes = Maps.newHashMap();
		private final Function<ClusterMember, E> mEndpointSupplier;
		private final boolean mLocalOnly;
		private final DistributedLock mLock;
		private final long mLockTimeout;
		
		private Replicator(final ReplicatorBuilder<E> theBuilder) {
			mClusterMember = theBuilder.mClusterMember;
			mLock = theBuilder.mLock;
			mLockTimeout = theBuilder.mLockTimeout;
			
			mEndpointSupplier = theBuilder.mEndpointSupplier;
			mLocalOnly = theBuilder.mLocalOnly;
		}
		
		/**
		 * Executes the supplied action locally and on the remote endpoints, expelling failed nodes and propagating the
		 * error if the execution fails locally.
		 */
		<T> ReplicatedActionResult<T> execute(final ReplicatedAction<E, T> theAction) throws DrasatorException {
			// A lock is only taken when remotes can be involved; with local-only set, no lock is
			// taken.
			final boolean isLock = !mLocalOnly && mLock != null;
			
			LOGGER.debug("Begin execution of {}; from node: {}", theAction.getName(), mClusterMember.getId());
			
			if (isLock) {
				// Acquired outside the try so a failed acquisition never reaches the release in
				// finally.
				acquireLock();
			}
			
			try {
				final ImmutableMap.Builder<String, Exception> errors = new ImmutableMap.Builder<>();
				
				final Map<String, E> aEndPoints;
				
				if (!mLocalOnly && theAction.isRemote()) {
					if (!mRemotes.isEmpty()) {
						// Only cached endpoints are checked; if the check clears them, the empty
						// map below triggers a full reconnect in this same call.
						checkRemotes();
					}
					
					aEndPoints = mRemotes;
					
					if(aEndPoints.isEmpty()) {
						// Members that cannot be connected go straight into errors and get no
						// endpoint, so the action does not run on them but they can still be
						// expelled.
						initializeEndpoints(errors);
					}
				}
				else {
					aEndPoints = Collections.emptyMap();
				}
				
				final ReplicatedActionResult<T> results = theAction.execute(mClusterMember, aEndPoints);
				
				Map<String, Exception> aFailures = results.getFailures();
				
				Exception localError = null;
				
				// A local failure is reported against every endpoint that has no failure of its own
				if (aFailures.containsKey("local")) {
					localError = aFailures.get("local");
					
					Exception e = localError;
					// Members that reported their own failure keep it out of errors in this
					// branch; errors then holds only connection failures plus the local error
					// charged to the others.
					aEndPoints.forEach((endpoint, theE) -> {
						if (!aFailures.containsKey(endpoint)) {
							errors.put(endpoint, e);
						}
					});
				}
				else {
					errors.putAll(aFailures);
				}
				
				// Expulsion runs before the local error is rethrown, so failing members are
				// removed even when the local step failed; an ExpelFailedException raised here
				// leaves execute first.
				expelFailedNodes(errors.build(), theAction.getExpelPredicate(), theAction.getName());
				
				if (localError != null) {
					// The root cause is rethrown as is if it is a DrasatorException or unchecked;
					// anything else is wrapped.
					Throwable root = Throwables.getRootCause(localError);
					
					Throwables.propagateIfPossible(root, DrasatorException.class);
					
					throw new DrasatorException(root);
				}
					
				return results;
			}
			finally {
				if (isLock) {
					// Release problems are only logged, so they never replace the result or the
					// exception of the action.
					releaseLock();
				}
			}
		}
		
		private void acquireLock() throws DrasatorException {
			final String aNodeId = mClusterMember.getId();
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} obtaining admin write lock, waiting up to {} {}", aNodeId, mLockTimeout, TimeUnit.MILLISECONDS);
			}
			
			try {
				// A timeout throws inside this try, so it is caught below and wrapped once more
				// with the shorter message.
				if (!mLock.tryLock(mLockTimeout, TimeUnit.MILLISECONDS)) {
					throw new DrasatorException("Node " + aNodeId + " cannot acquire admin write lock due to timeout, possibly a node is joining the cluster");
				}
				
				LOGGER.debug("{} obtained admin write lock", aNodeId);
			}
			catch (Exception e) {
				throw new DrasatorException("Node " + aNodeId + " cannot acquire admin write lock", e);
			}
		}
		
		private void releaseLock() {
			final String aNodeId = mClusterMember.getId();
			
			LOGGER.debug("{} releasing admin write lock", aNodeId);
			
			try {
				mLock.unlock();
			}
			catch (Exception e) {
				LOGGER.error("Could not release the admin write lock", e);
			}
		}
		
		/**
		 * Checks that the endpoints we have still match the current cluster membership in ZooKeeper; if they
		 * don't, the endpoints are cleared so they get reinitialized.
		 */
		private void checkRemotes() {
			final Set<String> aCurrentMembers = new HashSet<>();
			mClusterMember.getOwningCluster().allMembers().forEach(m -> aCurrentMembers.add(m.getId()));
			// Only members that left trigger a reset: with cached {a, b} and members {a, b, c} the
			// cache is kept and c gets no endpoint; with members {a, c} all endpoints are closed
			// and cleared.
			if (!aCurrentMembers.containsAll(mRemotes.keySet())) {
				LOGGER.debug("Remote endpoints {} don't match ZooKeeper {}, reinitialization required", mRemotes.keySet(), aCurrentMembers);
				AutoCloser.close(mRemotes.values());
				mRemotes.clear();
			}
		}
		
		private void initializeEndpoints(final ImmutableMap.Builder<String, Exception> theExceptions) {
			// Establish endpoints for all other nodes.  If one fails to connect, add it to the remote errors.
			for(ClusterMember aNode : mClusterMember.getOwningCluster().allMembers()) {
				// The local member is skipped since the local step runs in-process.
				if(!aNode.equals(mClusterMember)) {
					try {
							LOGGER.debug("remotes {} node {} supplier {}", mRemotes, aNode, mEndpointSupplier);

						try {
							mRemotes.put(aNode.getId(), mEndpointSupplier.apply(aNode));
						}
						catch (Exception theE) {
							final Cluster aCluster = mClusterMember.getOwningCluster();
							if (theE instanceof NotInCluster && aCluster.getMember(aNode.getId()).isPresent()) {
								final long aSessionTimeout = aCluster.getClusterConfig().get(ClusterOptions.SESSION_TIMEOUT).getMillis();
								// Waits a tenth of the session timeout but at least three seconds:
								// a 60000 ms session timeout gives 6000 ms, a 10000 ms one gives
								// 3000 ms.
								final long aSleepMs = Math.max(3000, aSessionTimeout/10);
								
								// The node reports it is not in the cluster while the membership still lists it;
								// it may have just been expelled, so wait a while and retry once
								LOGGER.warn("Retrying endpoint initialization in {}ms due to: {}", aSleepMs, theE.getMessage());
								TimeUnit.MILLISECONDS.sleep(aSleepMs);
								
								// Only one retry; if it fails, or the sleep is interrupted, the
								// exception reaches the outer catch and is recorded for that
								// member.
								mRemotes.put(aNode.getId(), mEndpointSupplier.apply(aNode));
							} 
							else {
								throw theE;
							}
						}
					}
					catch (Exception e) {
						theExceptions.put(aNode.getId(), e);
					}
				}
			}
		}
		
		@Override
		public void close() {
			// The map is not cleared here, so the replicator should not be executed again after
			// close.
			AutoCloser.close(mRemotes.values());
		}

		public <T> ReplicatedActionBuilder<E, T> action() {
			return new ReplicatedActionBuilder<>(this);
		}

		public <T> AdminReplicate.AdminActionBuilder<E, T> adminAction() {
			return new AdminReplicate.AdminActionBuilder<>(this);
		}

		private void expelFailedNodes(Map<String, Exception> theFailures, Predicate<Exception> expelPredicate, String actionName) {
			if (!theFailures.isEmpty()) {
				// Only failures accepted by the action's predicate lead to expulsion, though the
				// warning below lists every failed member.
				Map<String, Exception> aNodesToExpel = Maps.filterValues(theFailures, expelPredicate::test);
				
				if (!aNodesToExpel.isEmpty()) {
					final String aNodeId = mClusterMember.getId();
					LOGGER.warn(String.format("Action %s: Initiating node %s: Failed node(s): %s", actionName, aNodeId, theFailures.keySet()));
					expelFailedNodes(aNodesToExpel);
				}
			}
		}

		public void expelFailedNodes(Map<String, Exception> theFailures) throws ExpelFailedException {
			final List<String> aFailedToExpel = Lists.newArrayList();
			
			for(final Map.Entry<String, Exception> aFailure : theFailures.entrySet()) {
				String aFailedNode = aFailure.getKey();
				
				String aMsg = String.format("Node %s failed", aFailedNode);
				
				LOGGER.debug(aMsg, aFailure.getValue());
				
				// The endpoint is removed from the cache and closed first, so later executions on
				// this replicator do not reuse it.
				E aEndpoint = mRemotes.remove(aFailedNode);
				
				try {
					if (aEndpoint != null) {
						aEndpoint.close();
					}
				}
				catch (Exception e) {
					LOGGER.warn("Failed to close the connection to the remote endpoint: " + aFailedNode, e);
				}
				
				// A member failing with ShutdownException loses its endpoint but is not expelled.
				if (!(aFailure.getValue() instanceof ShutdownException)) {
					try {
						mClusterMember.getOwningCluster().expel(aFailedNode);
					}
					catch (Exception e) {
						aFailedToExpel.add(aFailedNode);
					}
				}
			}
			
			if (!aFailedToExpel.isEmpty()) {
				// Thrown only after every entry has been tried, listing each member the cluster
				// could not expel.
				throw new ExpelFailedException(aFailedToExpel);
			}
		}
	}
	
	public static final class SimpleReplicatedAction<C extends AutoCloseable, T> extends ReplicatedAction<C, T> {
		
		private SimpleReplicatedAction(final ReplicatedActionBuilder<C, T> theBuilder) {
			super(theBuilder);
		}

		public Function<C, T> remote() {
			return mRemoteAction;
		}

		@Override
		protected Callable<T> getLocalTask(Subject theSubject) {
			// The local step is wrapped together with the caller's Subject.
			return new ReplicatedAction.SecureExecute<>(this::executeLocal, theSubject);
		}

		@Override
		protected Callable<T> getRemoteTask(C theEndpoint, Subject theSubject, String theMemberName) {
			if(mRemoteAction != null) {
				return new ReplicatedAction.SecureExecute<>(() -> mRemoteAction.apply(theEndpoint), theSubject);
			}
			else {
				// Returns null when no remote action was set, which is the case for local-only
				// actions.
				return null;
			}
		}
	}
	
	public static class ReplicatedActionBuilder<E extends AutoCloseable, T> extends ReplicatedAction.Builder<E, T> {

		private ReplicatedActionBuilder(final Replicator<E> theReplicator) {
			super(theReplicator);
		}
		
		public ReplicatedActionBuilder<E, T> local(final Runnable theLocalFunc) {
			// The Runnable is adapted to a value-returning action that yields null.
			setLocalAction(() -> {
				theLocalFunc.run();
				return null;
			});
			return this;
		}

		/**
		 * The local value's type becomes the action's result type (the builder was made before it was known).
		 */
		@SuppressWarnings("unchecked")
		public <R> ReplicatedActionBuilder<E, R> localValue(final Supplier<R> theLocalFunc) {
			// The same builder is returned with a new result type, so settings made earlier are
			// kept; call this before anything that relies on T.
			final ReplicatedActionBuilder<E, R> aBuilder = (ReplicatedActionBuilder<E, R>) (ReplicatedActionBuilder<E, ?>) this;
			aBuilder.setLocalAction(theLocalFunc);
			return aBuilder;
		}

		public ReplicatedActionBuilder<E, T> concurrent() {
			setConcurrent(true);
			return this;
		}

		public ReplicatedActionBuilder<E, T> concurrent(boolean isConcurrent) {
			setConcurrent(isConcurrent);
			return this;
		}
		
		public ReplicatedActionBuilder<E, T> remoteValue(final Function<E, T> theRemoteFunc) {
			setRemoteAction(theRemoteFunc);
			return this;
		}
		
		public ReplicatedActionBuilder<E, T> remote(final Consumer<E> theRemoteFunc) {
			// The Consumer is adapted to a function returning null, so such actions carry no
			// remote values.
			setRemoteAction(theE -> {
				theRemoteFunc.accept(theE);
				return null;
			});
			return this;
		}
		
		public ReplicatedActionBuilder<E, T> onComplete(final Runnable theRunnable) {
			setOnComplete(theRunnable);
			return this;
		}
		
		public ReplicatedActionBuilder<E, T> timeout(long theTime, TimeUnit theUnit) {
			return timeout(new Duration(theTime, theUnit));
		}

		public ReplicatedActionBuilder<E, T> timeout(final Duration theDuration) {
			setTimeout(theDuration);
			return this;
		}
		
		public ReplicatedActionBuilder<E, T> name(final String theName) {
			setName(theName);
			return this;
		}

		public ReplicatedActionBuilder<E, T> expelFailedNodes(boolean isExpel) {
			// A constant predicate: true expels on every failure and false on none.
			return expelFailedNodesIf(e -> isExpel);
		}

		public ReplicatedActionBuilder<E, T> expelFailedNodesIf(Predicate<Exception> theExpelPredicate) {
			setExpelPredicate(theExpelPredicate);
			return this;
		}

		/**
		 * Builds the replicated action.
		 */
		@Override
		public ReplicatedAction<E, T> build() {
			// A new action is made on each call, so repeated execute calls run separate actions
			// that share one replicator.
			return new SimpleReplicatedAction<>(this);
		}
		
		public ReplicatedActionResult<T> executeAndClose() throws DrasatorException {
			try {
				return execute();
			}
			finally {
				// Closes the replicator's cached endpoints whether or not the execution threw; use
				// execute() to keep them open for later actions.
				mReplicator.close();
			}
		}
		
		public ReplicatedActionResult<T> execute() throws DrasatorException {
			return mReplicator.execute(build());
		}
	}
}
