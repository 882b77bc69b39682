package com.selrobex.drasator.action;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabasePermissions;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;

import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * This class functions as a host class for security-related info. It is intended to
 * act as an interface that does <em>no</em> security checks; instead it just performs the types of security-related actions that could be
 * sensibly called from KernelAction.
 */
public class KernelSecurityContext {

    /**
     * The root subject of this server kernel.
     */
    private final Subject subject;
    private final DrasatorSecurityManager mSecuredSecurityManager;
    private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

    public KernelSecurityContext(Subject theSubject, DrasatorSecurityManager theSecuredSecurityManager, org.apache.shiro.mgt.SecurityManager theSecurityManager) {
        subject = theSubject;
        mSecuredSecurityManager = theSecuredSecurityManager;
        mSecurityManager = theSecurityManager;
    }

    /**
     * Requires CREATE on the "*" database resource. It does not pass this context's own subject.
     */
    void checkDatabasePermissions() {
        ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATABASE, "*");
    }

    Subject getSubject() {
        return subject;
    }

    /**
     * Needs both managers, so neither may be null.
     */
    void grantPermissions(String dbName) throws DrasatorException {
        DatabasePermissions.grantPermissionsOnCreate(dbName, mSecurityManager, mSecuredSecurityManager);
    }

    /**
     * Binds the new subject to the calling thread through Shiro's ThreadContext, replacing any
     * subject already bound there. Later checks on this thread run as that user until the caller
     * unbinds it.
     */
    void bindSuperUser(String user) {
        ThreadContext.bind(ShiroUtils.createSuperUser(mSecurityManager, user));
    }

    void addPermissions(Stream<Permission> thePermissions) throws DrasatorSecurityException {
        mSecuredSecurityManager.addPermissions(thePermissions);
    }
}
