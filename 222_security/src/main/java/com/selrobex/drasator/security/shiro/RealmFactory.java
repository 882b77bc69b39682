package com.selrobex.drasator.security.shiro;

import org.apache.shiro.realm.Realm;

/**
 * Realm factories associate a realm with a name.
 */
public interface RealmFactory {

    /**
     * Return the name of the realm for which this factory will create.
     *
     * @return the name of the realm
     */
    String getName();

    /**
     * Create the underlying realm
     *
     * @return the realm
     */
    Realm create();
}
