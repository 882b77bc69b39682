/*
 * Single shared factory that builds pack SNARL clients for a given address, reusing the one
 * injected SNARLClientProtocol for every client.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientProtocol;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.ConnectException;
import java.net.InetSocketAddress;

@Singleton
public class PackSNARLClientFactoryImpl implements PackSNARLClientFactory {

	private final SNARLClientProtocol mSNARLClientProtocol;

    @Inject
	public PackSNARLClientFactoryImpl(final SNARLClientProtocol theSNARLClientProtocol) {
		mSNARLClientProtocol = theSNARLClientProtocol;
	}

	/**
	 * The no-argument form always throws, so callers must supply an address.
	 */
	@Override
    public SNARLClient createClient() throws ConnectException {
        throw new UnsupportedOperationException();
    }

	/**
	 * Each call creates a new client. PackSNARLDriver always passes secure as false.
	 */
	@Override
	public SNARLClient createClient(final InetSocketAddress theAddress, final boolean theSecure) throws ConnectException {
		return new PackSNARLClientImpl(mSNARLClientProtocol, theAddress, theSecure);
	}

}
