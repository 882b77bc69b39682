package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.protocols.watchdog.WatchdogTypes;
import com.selrobex.drasator.watchdog.Watchdog;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.Map;

/**
 * <p>Kernel-level function that serves the current data collected by the Watchdog</p>
 * <p/>
 * <p>Listens for {@link com.selrobex.drasator.protocols.watchdog.WatchdogTypes#DBMSInfo} messages and replies with the Watchdog's current data.
 */
public final class WatchdogDBMSServerFunction extends KernelServerFunction {

	private final Watchdog mWatchdog;
	
    @Inject
    protected WatchdogDBMSServerFunction(Provider<Kernel> theKernel, Watchdog watchdog) {
        super(theKernel);
        
        mWatchdog = watchdog;
    }

    /**
     * @return The message range we're interested in
     */

    @Override
    public Range<Integer> getMessageRange() {
        // Must stay in step with canHandle, since both accept only DBMSInfo.
        return Range.singleton(WatchdogTypes.DBMSInfo.value());
    }

    /**
     * @param type The message type
     * @return True iff this server function can currently handle the given message type
     */

    @Override
    public boolean canHandle(MessageType type) {
        return type == WatchdogTypes.DBMSInfo;
    }

    /**
     * Replies to a DBMS info message with the Watchdog's current data, or null if it could not be collected
     */
    @Override
    public void handleMessage(Message thePacket, Channel theChannel) throws Exception {
    	Map<String, Object> aDbmsInfo;
    	try {
    		// Only DrasatorException is caught here, so any other exception propagates out of
    		// handleMessage.
    		aDbmsInfo = mWatchdog.getCurrentData();
    	}
    	catch (DrasatorException sde) {
    		// A collection failure still produces a reply, with a null payload, instead of failing
    		// the request.
    		aDbmsInfo = null;
    	}
    	
        // Reusing the request's id and context lets the caller pair this reply with its request.
        theChannel.writeAndFlush(
        		Message.create(
        				thePacket.getId(), 
        				WatchdogTypes.DBMSInfo, 
        				WatchdogTypes.DBMSInfo, 
        				thePacket.getContext(), 
        				aDbmsInfo));

    }
}
