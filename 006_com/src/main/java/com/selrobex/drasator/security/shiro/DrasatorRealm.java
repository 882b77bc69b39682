package com.selrobex.drasator.security.shiro;

import com.selrobex.common.base.Disposable;
import com.selrobex.drasator.security.User;

import org.apache.shiro.authc.LogoutAware;
import org.apache.shiro.authz.Authorizer;
import org.apache.shiro.authz.permission.PermissionResolverAware;
import org.apache.shiro.authz.permission.RolePermissionResolverAware;
import org.apache.shiro.cache.CacheManagerAware;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.util.Destroyable;
import org.apache.shiro.util.Initializable;
import org.apache.shiro.util.Nameable;

/**
 * Drasator's realm contract: Shiro's realm, authorizer, caching and lifecycle interfaces plus
 * Disposable. T is the identifier type of the User whose cached authentication can be evicted
 * after its credentials or status change.
 */
public interface DrasatorRealm<T>
        extends Disposable,
                Authorizer,
                PermissionResolverAware,
                RolePermissionResolverAware,
                Initializable,
                Realm,
                Nameable,
                CacheManagerAware,
                LogoutAware,
                Destroyable {

    /**
     * Clear the cached authentication information for the given user.
     *
     * @param theUser
     */
    void clearCachedAuthenticationInfo(User<T> theUser);
}
