package com.selrobex.drasator.security;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.common.annotations.Beta;

/**
 * Security options recognized by the Drasator Server.
 *
 */
public final class SecurityOptions implements MetaPropertyProvider {

	private static final String PROP_NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS = "security.named.graphs.empty.allows.access";
	/**
	 * This key is shared by the server option NAMED_GRAPH_SECURITY and the database property
	 * NAMED_GRAPH_SECURITY_ENABLED. Both default to false.
	 */
	private static final String PROP_NAMED_GRAPH_SECURITY = "security.named.graphs";
	private static final String PROP_REALMS = "security.realms";

	/**
	 * Only constants live here. Throwing means even a reflective construction fails.
	 */
	private SecurityOptions() {
		throw new AssertionError();
	}

	/**
	 * Realm names whose security information will used when looking up users or roles.
	 */
	public static final Option<String> REALMS = Option.create(PROP_REALMS, SecurityConstants.REALM);

	/**
	 * Whether or not security policies will be applied to named graphs when permissions are set on a database.
	 */
	public static final Option<Boolean> NAMED_GRAPH_SECURITY = Option.create(PROP_NAMED_GRAPH_SECURITY, false);

    /**
     * Whether a named graph without any explicit permissions is accessible when named graph security is enabled.
     */
    @Beta
    public static final Option<Boolean> NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS = Option.create(PROP_NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS, false);

	/**
	 * Database configuration property for enabling named graph security.
	 */
	public static final ConfigProperty<Boolean> NAMED_GRAPH_SECURITY_ENABLED = MetaProperty.config(PROP_NAMED_GRAPH_SECURITY, false)
		.database()
		.readable()
		.writable()
		.writableWhileOnline()
		.creatable()
		.build();

}
