package com.selrobex.drasator.pack.replication;

import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.server.rpc.SuspendedInterceptor;
import com.selrobex.drasator.pack.protocols.SuspendedException;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

/**
 * <p>Interceptor that rejects messages while the pack is disabled or the cluster is suspended.</p>
 */
@Singleton
final class DefaultSuspendedInterceptor implements SuspendedInterceptor {
	/**
	 * Message types that are never intercepted: shutdown, connect and the type
	 * directly after the admin packet range.
	 */

	private static final Set<Integer> DO_NOT_INTERCEPT = ImmutableSet.of(AdminPacketType.Shutdown.value(),
			AdminPacketType.Connect.value(), AdminPacketType.VALUE_RANGE.upperEndpoint() + 1);

	private final Pack mPack;

	@Inject
	DefaultSuspendedInterceptor(Pack thePack) {
		mPack = thePack;
	}

	/**
	 * Exempt types pass even when suspended or disabled, so a node can still be connected to and
	 * shut down. The || short-circuits, so getClusterState is only consulted while the pack is
	 * enabled.
	 */
	public boolean isIntercepted(final MessageType theMessageType) {
		return !DO_NOT_INTERCEPT.contains(theMessageType.value()) && (!mPack.isEnabled() || mPack.getClusterState().isSuspended());
	}

	/**
	 * Always throws; never returns normally.
	 */
	public void throwException() throws Exception {
		throw new SuspendedException();
	}
}
