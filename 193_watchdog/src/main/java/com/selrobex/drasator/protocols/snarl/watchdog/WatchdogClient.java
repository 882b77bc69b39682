package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;

import java.util.Map;

/**
 * Watchdog requests go over a SNARL client, so implementations must also provide every SNARLClient
 * operation.
 */
public interface WatchdogClient extends SNARLClient {
    /**
     * Returns JVM and DBMS specific state in the form of a map.
     *
     * @param theContext the message context to send with the request
     */
    Map<String, Object> getDBMS(SPECMessageContext theContext) throws DrasatorException;
}
