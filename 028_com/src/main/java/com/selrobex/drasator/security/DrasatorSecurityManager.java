package com.selrobex.drasator.security;

/**
 * <p>Interface for <i>managing</i> Drasator security.</p>
 *
 */
public interface DrasatorSecurityManager extends UserManager, RoleManager, PermissionManager {
}
