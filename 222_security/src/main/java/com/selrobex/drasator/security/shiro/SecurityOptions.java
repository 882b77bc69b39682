package com.selrobex.drasator.security.shiro;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.common.annotations.Beta;

public final class SecurityOptions implements MetaPropertyProvider {
	private SecurityOptions() {
		// Throwing keeps even reflective calls from creating an instance, since the class only
		// holds constants.
		throw new AssertionError();
	}

	private static final String PROP_REALMS = "security.realms";

	private static final String PROP_NAMED_GRAPH_SECURITY = "security.named.graphs";

	private static final String PROP_NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS = "security.named.graphs.empty.allows.access";

	/**
	 * Defines the way that the server should get authentication and authorization information.
	 */
	public static final Option<String> REALMS = Option.create(PROP_REALMS, "drasator");

	/**
	 * Whether named graphs protection is turned on generally
	 */
	public static final Option<Boolean> NAMED_GRAPH_SECURITY = Option.create(PROP_NAMED_GRAPH_SECURITY, false);

	/**
	 * When named graph security is enabled, whether an empty set of named graphs allows access.
	 */
	@Beta
	public static final Option<Boolean> NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS = Option.create(PROP_NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS, false);

	/**
	 * Uses the same key as NAMED_GRAPH_SECURITY, so both name one setting and both default to
	 * false. It is set per database and can be changed while the database is online.
	 */
	public static final ConfigProperty<Boolean> NAMED_GRAPH_SECURITY_ENABLED = MetaProperty.config(PROP_NAMED_GRAPH_SECURITY, false)
		.database()
		.readable()
		.writable()
		.writableWhileOnline()
		.creatable()
		.build();
}
