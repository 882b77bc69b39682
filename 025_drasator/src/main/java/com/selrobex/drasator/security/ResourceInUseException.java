/*
 * Signals a resource that cannot be removed while it is in use; RoleManager.deleteRole and
 * SecureSystemSecurityManager.delete(Role, boolean) declare it.
 */
package com.selrobex.drasator.security;

public class ResourceInUseException extends DrasatorSecurityException {

    public ResourceInUseException() {
    }

    public ResourceInUseException(String theMessage) {
        super(theMessage);
    }

    public ResourceInUseException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    public ResourceInUseException(Throwable theCause) {
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
