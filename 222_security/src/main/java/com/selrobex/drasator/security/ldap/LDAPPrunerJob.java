/*
 * Quartz job that deletes security data referring to users the SystemSecurityManager no longer
 * lists. The manager arrives through the job data map under "system.security.manager", where
 * LDAPRealm puts it when scheduling. The job takes a snapshot of users(), then deletes role
 * assignments whose user is absent and permissions whose USER-typed subject or object is absent.
 * interrupt() only sets a flag that is read once before any work, so a run already past that check
 * finishes.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz Job for removing LDAP data based on certain criteria.
 */
public class LDAPPrunerJob implements InterruptableJob {

    /**
     * Written by interrupt() and read by execute(), which may run on different threads, hence
     * atomic.
     */
    private AtomicBoolean mInterrupted = new AtomicBoolean(false);

    /* (non-Javadoc)
     * @see org.quartz.InterruptableJob#interrupt()
     */
    @Override
    public void interrupt() throws UnableToInterruptJobException {
        mInterrupted.set(true);
    }

    /* (non-Javadoc)
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    @Override
    public void execute(JobExecutionContext theContext) throws JobExecutionException {
        JobDataMap theMap = theContext.getJobDetail().getJobDataMap();
        SystemSecurityManager aSystemSecurityManager =
                (SystemSecurityManager) theMap.get("system.security.manager");
        // A missing entry comes back as null, and failing here reports the misconfiguration as a
        // job error before any deletion.
        if (aSystemSecurityManager == null) {
            throw new JobExecutionException("Cannot execute this job with a null system security manager.");
        }

        try {
            if (!mInterrupted.get()) {
                // Check for role assignments with missing user resource
                // Check for permissions with missing subject or object
                Set<User> aUserList = Sets.newHashSet(aSystemSecurityManager.users());
                // Iterates an immutable snapshot, so deleting through the manager inside the loop
                // does not disturb the iteration.
                ImmutableCollection<RoleAssignment> aRoleAssignments = aSystemSecurityManager.roleAssignments();
                for (RoleAssignment aRoleAssignment : aRoleAssignments) {
                    if (!aUserList.contains(aRoleAssignment.user())) {
                        // Delete this role assignment
                        aSystemSecurityManager.delete(aRoleAssignment);
                    }
                }
                ImmutableCollection<PermissionResource> aPermissions = aSystemSecurityManager.permissions();
                for (PermissionResource aPermission : aPermissions) {
                    PermissionSubject aPermissionSubject = aPermission.subject();
                    PermissionObject aPermissionObject = aPermission.object();
                    // Only USER-typed ends are checked, so a permission with neither end a user is
                    // never deleted here. A user subject on a non-user object is deleted only when
                    // that user is missing.
                    if ((aPermissionSubject.type().equals(CoreResourceType.USER) && !aUserList.contains(aPermissionSubject)) ||
                        (aPermissionObject.type().equals(CoreResourceType.USER) && !aUserList.contains(aPermissionObject))) {
                        // Delete this permission
                        aSystemSecurityManager.delete(aPermission);
                    }
                }
            }
        }
        catch (SecurityManagerException e) {
            // Both exception types become JobExecutionException so Quartz sees a failed run.
            // Deletions already made before the failure stay made.
            throw new JobExecutionException(e);
        }
        catch (DrasatorSecurityException e) {
            throw new JobExecutionException(e);
        }
    }
}
