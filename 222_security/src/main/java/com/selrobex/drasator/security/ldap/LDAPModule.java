/*
 * Guice module that adds LDAPRealmFactory to the RealmFactory set binding and
 * LDAPSystemSecurityManagerFactory to the SystemSecurityManagerFactory set binding.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class LDAPModule extends AbstractModule {

    /* (non-Javadoc)
     * @see com.google.inject.AbstractModule#configure()
     */
    @Override
    protected void configure() {
        // newSetBinder contributes to a set that other modules can also add to, so these factories
        // join the others rather than replacing them.
        Multibinder.newSetBinder(binder(), RealmFactory.class).addBinding().to(LDAPRealmFactory.class);
        Multibinder.newSetBinder(binder(), SystemSecurityManagerFactory.class).addBinding().to(LDAPSystemSecurityManagerFactory.class);
    }
}
