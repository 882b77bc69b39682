/*
 * Supplies this node's cluster address as a host:port string, and Guice keeps a single instance of
 * this provider. It reads pack.node.address from configuration and falls back to the local host's
 * IP address when that property is absent. It then appends the server port when the address has no
 * colon.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.drasator.http.server.ServerOptions;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
final class ReplicatedKernelIdProvider implements Provider<String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatedKernelIdProvider.class);

    private final DrasatorConfiguration mConfiguration;

    @Inject
    ReplicatedKernelIdProvider(DrasatorConfiguration theConfiguration) {
        mConfiguration = theConfiguration;
    }

    @Override
    public String get() {
        String aNodeAddress = mConfiguration.getProperty("pack.node.address");
        if (aNodeAddress == null) {
            aNodeAddress = resolveInterfaceAddress();
            LOGGER.warn("listening to cluster communication at address: {} ", aNodeAddress);
        }
        if (!aNodeAddress.contains(":")) {
            aNodeAddress += ":" + Optional.ofNullable(mConfiguration.get(ServerOptions.PORT)).orElse(ServerOptions.PORT.getDefaultValue());
        }
        return aNodeAddress;
    }

    /**
     * @return the address of the local host
     * @throws com.selrobex.drasator.DrasatorException
     */
    private String resolveInterfaceAddress() throws DrasatorException {
        try {
            LOGGER.warn("'pack.node.address' was not defined. Resolving address from localhost.");
            String aAddr = InetAddress.getLocalHost().getHostAddress();
            // A null or empty host address is rejected here, so get() never builds an address like
            // ":8080".
            if (Strings.isNullOrEmpty(aAddr)) {
                throw new DrasatorException("Could not resolve local address!");
            }
            return aAddr;
        } catch (UnknownHostException e) {
            // UnknownHostException surfaces as a DrasatorException.
            throw new DrasatorException(e);
        }
    }
}
