package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.DelegatingSNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.selrobex.drasator.protocols.watchdog.WatchdogTypes;
import com.google.common.base.Throwables;

import java.util.Map;

/**
 * The client for the drasator watchdog
 */
public final class WatchdogClientImpl extends DelegatingSNARLClient implements WatchdogClient {
    /**
     * Create a new {@link SNARLClient} which delegates to {@code theClient} by default
     *
     * @param theClient the base client to delegate to
     */
    public WatchdogClientImpl(final SNARLClient theClient) {
        super(theClient);
    }

    @Override
    public Map<String, Object> getDBMS(final SPECMessageContext theContext) throws DrasatorException {

        // DBMSInfo is given as both the request type and the expected response type.
        Message<SPECMessageContext, Map<String, Object>> aPacket = Message.create(WatchdogTypes.DBMSInfo, WatchdogTypes.DBMSInfo, theContext);

        try {
            Message<SPECMessageContext, Map<String, Object>> aResult = execute(aPacket);
            return aResult.getObject();
        }
        catch (Exception e) {
            // A DrasatorException is rethrown unchanged. Any other Exception is wrapped, so callers
            // only ever see DrasatorException.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }
}
