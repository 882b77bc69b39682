package com.drasator.http.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * <p>The external interface for building and configuring a HTTP server for Drasator.</p>
 *
 */
public interface ServerBuilder {

	/**
	 * MIN_PORT is inclusive and MAX_PORT is exclusive, so port() and sslPort() accept 1024 through
	 * 65535.
	 */
	int MIN_PORT = 1024;

	int MAX_PORT = 65536;

	/* Drasator Specific Options */

	/**
	 * The host to bind the server to
	 *
     * @param  theHost host name
	 * @return this builder
     */
	@Nonnull
	default ServerBuilder host(@Nonnull String theHost) {
		// A null host fails here with a NullPointerException before any option is set.
		Preconditions.checkNotNull(theHost, "server host may not be null");
		set(ServerOptions.HOST, theHost);
		return this;
	}

	/**
	 * The port to bind the server to
	 *
     * @param  thePort port
	 * @return this builder
     */
	@Nonnull
	default ServerBuilder port(int thePort) {
		// Zero and negative values also fail the range check, but they fail here first with a
		// different message. Both checks throw IllegalArgumentException.
		Preconditions.checkArgument(thePort > 0, "the port may not be negative");
		Preconditions.checkArgument((thePort >= MIN_PORT) && (thePort < MAX_PORT), "port is not in range");
		set(ServerOptions.PORT, thePort);
		return this;
	}

	/**
	 * The SSL port to bind the server to
	 *
	 * @param  thePort port
	 * @return this builder
	 */
	@Nonnull
	default ServerBuilder sslPort(int thePort) {
		// Same rules as port(), applied to SSL_PORT.
		Preconditions.checkArgument(thePort > 0, "the SSL port may not be negative");
		Preconditions.checkArgument((thePort >= MIN_PORT) && (thePort < MAX_PORT), "SSL port is not in range");
		set(ServerOptions.SSL_PORT, thePort);
		return this;
	}

	/**
	 * Specify a task to run when shutdown is called
	 *
	 * @param  theShutdownTask task to run on shutdown
	 * @return this builder
	 */
	@Nonnull
	ServerBuilder onShutdown(@Nonnull Runnable theShutdownTask);

	/**
	 * Specify a task to run when the server starts
	 *
     * @param  theStartTask the task to run
     * @return this builder
     */
	@Nonnull
	ServerBuilder onStart(@Nonnull Runnable theStartTask);

	/**
	 * Set the value for the given option
	 *
	 * @param  theOption the option to set
	 * @param  theValue the value to set for the option
	 * @param  <ValueType> the type of the option
	 * @return this builder
	 */
	@Nonnull
	<ValueType> ServerBuilder set(@Nonnull Option<ValueType> theOption, @Nonnull ValueType theValue);

	/**
	 * Sets all options in {@code theOptions} on this builder
	 *
     * @param  theOptions options
	 * @return this builder
     */
	@Nonnull
	default ServerBuilder setAll(@Nonnull Options theOptions) {
		// Each option goes straight to set(), so the range checks in port() and sslPort() do not
		// apply here. Values already on the builder are overwritten.
		theOptions.forEach(theOpt -> set(theOpt, theOptions.get(theOpt)));
		return this;
	}

	/**
	 * Set the kernel used by the server
	 *
	 * @param  theKernel the kernel
	 * @return this builder
     */
	@Nonnull
	ServerBuilder kernel(@Nonnull Kernel theKernel);

	/**
	 * Build the {@link HttpServer} with the current options and return it
	 *
     * @return the server
     */
	@Nonnull
	HttpServer build() throws ServerCannotBeCreated;
}
