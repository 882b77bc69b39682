package com.selrobex.common.protocols.rpc;

import com.selrobex.common.base.Option;

/**
 * The context of a connection: its credentials and its settings.
 */
public interface ConnectionContext {

	AuthToken getAuth();

	/**
	 * The value of a setting, or its default.
	 */
	<T> T get(Option<T> theOption);

	/**
	 * A builder that starts from this context.
	 */
	Builder toBuilder();

	/**
	 * Builds a {@link ConnectionContext}.
	 */
	interface Builder {

		Builder auth(AuthToken theToken);

		<T> Builder set(Option<T> theOption, T theValue);

		ConnectionContext build();
	}
}
