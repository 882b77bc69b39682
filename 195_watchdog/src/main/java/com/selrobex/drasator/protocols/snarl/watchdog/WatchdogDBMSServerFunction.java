/*
 * Answers DBMSInfo requests by reading the watchdog's current data and writing one DBMSInfo reply
 * back on the channel the request came from. The reply echoes the request's id and context so the
 * caller can match it.
 */
package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.protocols.watchdog.WatchdogTypes;
import com.selrobex.drasator.watchdog.Watchdog;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

public final class WatchdogDBMSServerFunction extends KernelServerFunction {

	/**
	 * Supplies the data for each reply; it is given by injection.
	 */
	private final Watchdog mWatchdog;

	@Inject
	protected WatchdogDBMSServerFunction(Provider<DrasatorKernel> theKernel, Watchdog theWatchdog) {
		super(theKernel);
		mWatchdog = theWatchdog;
	}

	@Override
	public Range<Integer> getMessageRange() {
		// Claims exactly one message type value, since the range is a single point.
		return Range.singleton(WatchdogTypes.DBMSInfo.value());
	}

	@Override
	public boolean canHandle(MessageType theType) {
		return theType == WatchdogTypes.DBMSInfo;
	}

	@Override
	public void handleMessage(Message thePacket, Channel theChannel) throws Exception {

		ImmutableMap<String, Object> aData;
		// Only DrasatorException is caught; any other failure leaves this method and no reply is
		// written.
		try {
			aData = mWatchdog.getCurrentData();
		}
		catch (DrasatorException e) {
			// the reply is still sent, just without data
			aData = null;
		}

		// Copying the request id and context lets the client pair this reply with its request, and
		// writeAndFlush sends it at once.
		theChannel.writeAndFlush(Message.create(thePacket.getId(), WatchdogTypes.DBMSInfo, WatchdogTypes.DBMSInfo, thePacket.getContext(), aData));
	}
}
