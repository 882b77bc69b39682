/*
 * Declares the LDAP configuration keys and typed Option constants, including defaults for the JNDI
 * context factory, the authentication mode and the cache invalidation time. getOptions copies them
 * from a DrasatorConfiguration into the Options that LDAPRealmFactory hands to LDAPRealm. The
 * class holds only constants and that one static method, and it cannot be instantiated.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;

import java.util.concurrent.TimeUnit;

public final class LDAPSecurityOptions {

    public static final String LDAP = "ldap";

    /**
     * This key and the next equal the standard JNDI property names Context.INITIAL_CONTEXT_FACTORY
     * and Context.SECURITY_AUTHENTICATION. The provider URL below uses its own 'ldap.' name rather
     * than the JNDI one.
     */
    public static final String OPTION_INITIAL_CONTEXT_FACTORY = "java.naming.factory.initial";

    public static final String OPTION_SECURITY_AUTHENTICATION = "java.naming.security.authentication";

    static final String OPTION_SECURITY_PRINCIPAL = "ldap.security.principal";

    static final String OPTION_SECURITY_CREDENTIALS = "ldap.security.credentials";

    static final String OPTION_PROVIDER_URL = "ldap.provider.url";

    static final String OPTION_USER_DN_TEMPLATE = "ldap.user.dn.template";

    static final String OPTION_GROUP_LOOKUP_STRING = "ldap.group.lookup.string";

    static final String OPTION_USERS_GROUP = "ldap.users.cn";

    static final String OPTION_SUPERUSERS_GROUP = "ldap.superusers.cn";

    static final String OPTION_CRON_EXPRESSION = "ldap.consistency.scheduler.expression";

    static final String OPTION_CACHE_INVALIDATE_TIME = "ldap.cache.invalidate.time";

    /**
     * Java naming factory initial option, see {@link javax.naming.Context#INITIAL_CONTEXT_FACTORY}
     */
    public static final Option<String> INITIAL_CONTEXT_FACTORY = Option.create(OPTION_INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

    /**
     * 'simple' is the JNDI authentication mode for a plain bind with principal and credentials.
     */
    public static final Option<String> SECURITY_AUTHENTICATION = Option.create(OPTION_SECURITY_AUTHENTICATION, "simple");

    /**
     * This option and those below up to the cron expression are created without a default value.
     */
    public static final Option<String> SECURITY_PRINCIPAL = Option.create(OPTION_SECURITY_PRINCIPAL);

    public static final Option<String> SECURITY_CREDENTIALS = Option.create(OPTION_SECURITY_CREDENTIALS);

    public static final Option<String> PROVIDER_URL = Option.create(OPTION_PROVIDER_URL);

    public static final Option<String> USER_DN_TEMPLATE = Option.create(OPTION_USER_DN_TEMPLATE);

    public static final Option<String> GROUP_LOOKUP_STRING = Option.create(OPTION_GROUP_LOOKUP_STRING);

    public static final Option<String> USERS_CN = Option.create(OPTION_USERS_GROUP);

    public static final Option<String> SUPERUSERS_CN = Option.create(OPTION_SUPERUSERS_GROUP);

    /**
     * LDAPRealm schedules the pruner only when this value is non-null.
     */
    public static final Option<String> CONSISTENCY_SCHEDULER_EXPRESSION = Option.create(OPTION_CRON_EXPRESSION);

    /**
     * Made through DrasatorConfiguration rather than Option.create. The default is 24 hours, and a
     * non-positive value turns realm caching off.
     */
    public static final Option<Duration> CACHE_INVALIDATE_TIME = DrasatorConfiguration.createOption(OPTION_CACHE_INVALIDATE_TIME, new Duration(24, TimeUnit.HOURS));

    /**
     * Copies the LDAP options from the configuration; empty if no provider URL is configured.
     * @param theConfig
     * @return
     */
    public static Options getOptions(DrasatorConfiguration theConfig) {
        String aProviderURL = theConfig.get(PROVIDER_URL);
        Options aOptions = Options.create();
        // Everything is copied only when a provider URL is present. INITIAL_CONTEXT_FACTORY and
        // SECURITY_AUTHENTICATION are never copied from the configuration here.
        if (aProviderURL != null && !aProviderURL.isEmpty()) {
            aOptions.set(PROVIDER_URL, aProviderURL);
            aOptions.set(SECURITY_PRINCIPAL, theConfig.get(SECURITY_PRINCIPAL));
            aOptions.set(SECURITY_CREDENTIALS, theConfig.get(SECURITY_CREDENTIALS));
            aOptions.set(USER_DN_TEMPLATE, theConfig.get(USER_DN_TEMPLATE));
            aOptions.set(GROUP_LOOKUP_STRING, theConfig.get(GROUP_LOOKUP_STRING));
            aOptions.set(USERS_CN, theConfig.get(USERS_CN));
            aOptions.set(SUPERUSERS_CN, theConfig.get(SUPERUSERS_CN));
            aOptions.set(CONSISTENCY_SCHEDULER_EXPRESSION, theConfig.get(CONSISTENCY_SCHEDULER_EXPRESSION));
            aOptions.set(CACHE_INVALIDATE_TIME, theConfig.get(CACHE_INVALIDATE_TIME));
        }
        return aOptions;
    }

    private LDAPSecurityOptions() {
        // Also throws if the constructor is reached through reflection.
        throw new AssertionError();
    }
}
