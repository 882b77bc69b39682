/*
 * Concrete SNARL client for the pack protocol. The three-argument constructor hands the protocol,
 * address and secure flag to AbstractSNARLClient, with the fourth argument fixed to false.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.drasator.protocols.snarl.client.AbstractSNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientProtocol;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.net.ConnectException;
import java.net.InetSocketAddress;

final class PackSNARLClientImpl extends AbstractSNARLClient {

    /**
     * Always throws AssertionError after a super call with nulls, so no instance ever comes from
     * this constructor.
     */
    @AssistedInject
    public PackSNARLClientImpl(final SNARLClientProtocol theProtocol) throws ConnectException {
        super(null, null, false, false);

        throw new AssertionError("imposibru!");
    }

    @AssistedInject
    public PackSNARLClientImpl(final SNARLClientProtocol theProtocol,
                               @Assisted final InetSocketAddress theAddress,
                               @Assisted final boolean theSecure) throws ConnectException {
        super(theProtocol, theAddress, theSecure, false);
    }
}
