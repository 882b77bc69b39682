package com.selrobex.drasator.cli;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
* <p>Uses a binder pattern to delay the building of the parser as well as delegate
* certain behavior to plugins</p>
*/
public interface CLIBinding {
	/**
	 * Called once per binding, before the parser is built. It may add groups or commands to the
	 * builder.
	 */
	void bind(Cli.CliBuilder<Callable<?>> theBuilder);
}
