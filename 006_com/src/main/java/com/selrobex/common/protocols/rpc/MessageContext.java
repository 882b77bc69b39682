package com.selrobex.common.protocols.rpc;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

/**
 * Credentials plus a set of typed options. The interface has no setters; toBuilder starts a
 * builder for a changed copy.
 */
public interface MessageContext {
	/**
	 * Get the authentication credentials
	 * @return the authentication credentials
	 */
	AuthToken getAuth();

	/**
	 * Get the option for the specific type
	 * @param theOption the option to retrieve
	 * @return the value for the provided option
	 */
	<T> T get(Option<T> theOption);

	/**
	 * Get the complete set of options for the the context
	 * @return the complete set of options for the the context
	 */
	Options getOptions();

	/**
	 * Get a builder based on the current context
	 * @return the builder populated based on the in-place connection context
	 */
	Builder toBuilder();

	public interface Builder {
		Builder auth(AuthToken theToken);

		<T> Builder set(Option<T> theOption, T theValue);

		Builder setAll(Options theOptions);

		/**
		 * Freeze the context so options cannot be changed
		 * @return the immutable context
		 */
		MessageContext build();
	}
}
