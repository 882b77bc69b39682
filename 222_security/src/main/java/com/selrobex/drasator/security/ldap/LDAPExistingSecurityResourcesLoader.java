/*
 * Feeds the abstract loader's usersMap() from an AuthenticationManager's users(), keyed by user
 * id, while the index and resource factory go to the superclass.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.AbstractExistingSecurityResourcesLoader;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;

import java.util.Map;

public final class LDAPExistingSecurityResourcesLoader
        extends AbstractExistingSecurityResourcesLoader {

    private final AuthenticationManager mUserManager;

    /**
     * Constructor.
     *
     * @param theIndex
     * @param theResourceFactory
     * @param theUserManager
     */
    public LDAPExistingSecurityResourcesLoader(Index theIndex,
                                               SecurityResourceFactory theResourceFactory,
                                               AuthenticationManager theUserManager) {
        super(theIndex, theResourceFactory);
        mUserManager = theUserManager;
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.impl.AbstractExistingSecurityResourcesLoader#usersMap()
     */
    @Override
    protected Map<IRI, User> usersMap() throws SecurityManagerException {
        // Builds a new map on every call. With LDAPAuthenticationManager behind mUserManager,
        // users() queries the directory each time, so each call costs a round trip. If an id
        // repeats, the last user put wins.
        Map<IRI, User> aUsersMap = Maps.newHashMap();
        for (User aUser : mUserManager.users()) {
            aUsersMap.put(aUser.id(), aUser);
        }
        return aUsersMap;
    }
}
