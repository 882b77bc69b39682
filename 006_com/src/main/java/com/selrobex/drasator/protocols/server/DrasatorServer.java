/*
 * Runs the database's RPC server, built by dependency injection with its protocol set filtered
 * down to those enabled in the options. Start is synchronized and returns the same server if it is
 * already running. Otherwise it obtains the kernel from its provider, starts the underlying RPC
 * server, records the security and SSL flags, and logs the active protocols. A failure inside the
 * start sequence reaches callers as a ServerException.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerException;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.RPCServer;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;

import io.netty.channel.group.ChannelGroup;

import java.net.SocketAddress;
import java.util.Set;

/* package */final class DrasatorServer extends RPCServer {

    private Provider<Kernel> mKernel;

    /**
     * Readable boolean info properties, each named after the server option it mirrors.
     */
    public static final InfoProperty<Boolean> SECURITY_DISABLED =
            (InfoProperty) MetaProperty.info(ServerOptions.SECURITY_DISABLED.toString(), Boolean.class).readable().build();

    public static final InfoProperty<Boolean> SSL_ENABLED =
            (InfoProperty) MetaProperty.info(ServerOptions.SSL_ENABLED.toString(), Boolean.class).readable().build();

    public static final InfoProperty<Boolean> SSL_REQUIRED =
            (InfoProperty) MetaProperty.info(ServerOptions.SSL_REQUIRED.toString(), Boolean.class).readable().build();

    public static final InfoProperty<String> HTTP_ADDRESS =
            (InfoProperty) MetaProperty.info("server.http", String.class).readable().build();

    public static final InfoProperty<String> SNARL_ADDRESS =
            (InfoProperty) MetaProperty.info("server.snarl", String.class).readable().build();

    @Inject
    DrasatorServer(Provider<Kernel> theKernel,
                  OptionalConstructorParam<Set<ServerFunction>> theServerFunctions,
                  Set<Protocol> theProtocols,
                  org.apache.shiro.mgt.SecurityManager theSecurityManager,
                  @Named("Server-Channel-Group") ChannelGroup theChannelGroup,
                  @Assisted SocketAddress theSocketAddress,
                  @Assisted Options theOptions) {

        // Sets.filter yields a view whose predicate is evaluated as the set is iterated, so the
        // options decide which protocols appear. For example, an option holding false under a
        // protocol's name hides that protocol.
        super(theServerFunctions, Sets.filter(theProtocols, disabledProtocolsFilter(theOptions)), theChannelGroup, theSecurityManager, theSocketAddress, theOptions);

        mKernel = theKernel;
    }

    // keeps only the protocols whose option (named after the protocol, default true) is enabled
    private static Predicate<Protocol> disabledProtocolsFilter(final Options theOptions) {
        return new Predicate<Protocol>() {

            @Override
            public boolean apply(Protocol theProtocol) {
                Option<Boolean> aOption = Option.create(theProtocol.name(), true);
                return theOptions.is(aOption);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Server start() throws ServerException {
        // The early return makes repeated start calls harmless, and synchronized keeps two threads
        // from both starting the server.
        if (isRunning()) {
            return this;
        }

        // The kernel is obtained before the RPC server starts listening, and because this call is
        // outside the try, a failure here propagates as thrown rather than wrapped.
        mKernel.get();

        try {
            super.start();

            setServerStatus();

            // The protocol names are joined with commas; for example, protocols named A and B log
            // as "A, B".
            final String aProtocols = Joiner.on(", ").join(Iterables.transform(mProtocols, new Function<Protocol, String>() {
                @Override
                public String apply(Protocol theProtocol) {
                    return theProtocol.name();
                }
            }));

            LOGGER.debug(String.format("Drasator (%s) server running on %s", aProtocols, mSocketAddress));

            return this;
        }
        catch (Exception e) {
            // A ServerException from the start sequence is rethrown unchanged, and any other
            // exception is wrapped once, so callers see only ServerException from this block.
            Throwables.propagateIfInstanceOf(e, ServerException.class);
            throw new ServerException(e);
        }
    }

    private void setServerStatus() {
        Metadata serverMetadata = Metadata.create();

        serverMetadata.set(SECURITY_DISABLED, mOptions.is(ServerOptions.SECURITY_DISABLED));
        serverMetadata.set(SSL_ENABLED, mOptions.is(ServerOptions.SSL_ENABLED));
        serverMetadata.set(SSL_REQUIRED, mOptions.is(ServerOptions.SSL_REQUIRED));
    }
}
