/*
 * Holds the SNARL option, a Boolean that defaults to true; the class has no instances.
 */
package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.common.base.Option;

public final class SNARLServerOptions {

	private SNARLServerOptions(){
		throw new AssertionError();
	}

	public static final Option<Boolean> SNARL_PROTOCOL = Option.create("SNARL", true);
}
