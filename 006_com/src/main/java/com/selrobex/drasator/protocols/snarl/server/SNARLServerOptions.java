/*
 * Holds the SNARL option, keyed "SNARL" with true; the class cannot be instantiated.
 */
package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.common.base.Option;

public final class SNARLServerOptions {

    private SNARLServerOptions() {
        throw new AssertionError();
    }

    public static final Option<Boolean> SNARL_PROTOCOL = Option.create("SNARL", true);

}
