/*
 * Wires up a SNARL client under Guice. It binds one shared two-thread executor, installs the
 * packet client bindings with the SNARL protocol bindings laid over them, and registers an
 * assisted-inject factory that builds SNARLClientImpl instances as SNARLClient.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.barc.ProtocolConstants;
import com.selrobex.barc.client.BigPacketClientModule;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolModule;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.util.Modules;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DefaultSNARLClientModule extends AbstractModule implements ProtocolConstants {
    @Override
    protected void configure() {
        // The exiting wrapper lets the JVM exit without waiting for these two threads and gives
        // them 0 ms to finish at shutdown. The cast holds because Executors.newFixedThreadPool
        // returns a ThreadPoolExecutor.
        ExecutorService aExecutorService = MoreExecutors.getExitingExecutorService((ThreadPoolExecutor) Executors.newFixedThreadPool(2), 0L, TimeUnit.MILLISECONDS);

        bind(ExecutorService.class).toInstance(aExecutorService);

        // Where both modules bind the same key, the SNARLProtocolModule binding wins.
        install(Modules.override(new BigPacketClientModule()).with(new SNARLProtocolModule()));

        install(new FactoryModuleBuilder()
                                  .implement(SNARLClient.class, SNARLClientImpl.class)
                                  .build(SNARLClientFactory.class));
    }
}
