package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.common.base.Option;

/**
 * Server config options for SNARL.  Currently, just an option to enable/disable SNARL.
 */
@Deprecated
public final class SNARLServerOptions {

    /**
     * Throws even when reached through reflection, so the class only holds constants.
     */
    private SNARLServerOptions() {
        throw new AssertionError();
    }

    /**
     * Deprecated option to enable/disable SNARL.
     */
    @Deprecated
    public static final Option<Boolean> SNARL_PROTOCOL = Option.create("SNARL", true);
}
