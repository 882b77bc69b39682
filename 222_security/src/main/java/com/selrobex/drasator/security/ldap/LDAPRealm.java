/*
 * Shiro realm that authenticates by binding to LDAP through JndiLdapRealm, using the configured
 * user DN template and provider URL, and authorizes through the SystemSecurityManager. Superusers
 * get the single ShiroUtils.SU permission, and everyone else gets role names and effective
 * permissions. The constructor may schedule LDAPPrunerJob from a cron expression, and it caches
 * authorization info for a time when the invalidate time is positive. dispose() and Shiro's
 * destroy() both dispose the security manager.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.shiro.cache.TimeConstrainedCacheManager;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Provider;

import java.text.ParseException;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.ldap.JndiLdapContextFactory;
import org.apache.shiro.realm.ldap.JndiLdapRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.Destroyable;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LDAPRealm
        extends JndiLdapRealm
        implements Disposable, Destroyable {

	private static final Logger LOGGER = LoggerFactory.getLogger(LDAPRealm.class);

	/**
	 * Answers the superuser, role and permission queries in doGetAuthorizationInfo; it is also
	 * handed to the pruner job and disposed with the realm.
	 */
	private final SystemSecurityManager mAuthorizationManager;

	private final SecurityResourceFactory mResourceFactory;

    /**
     * Constructor for a Realm authenticating against LDAP and authorizing via the given security manager.
     */
    public LDAPRealm(final SystemSecurityManager theAuthorizationManager,
                     final SecurityResourceFactory theResourceFactory,
                     final Options theOptions,
                     Provider<Scheduler> theScheduler) {
        mAuthorizationManager = theAuthorizationManager;
        mResourceFactory = theResourceFactory;
        // JndiLdapRealm fills the '{0}' of this template with the login name to get the DN it
        // binds as.
        setUserDnTemplate(theOptions.get(LDAPSecurityOptions.USER_DN_TEMPLATE));
        ((JndiLdapContextFactory)getContextFactory()).setUrl(theOptions.get(LDAPSecurityOptions.PROVIDER_URL));

        String aCronExpression = theOptions.get(LDAPSecurityOptions.CONSISTENCY_SCHEDULER_EXPRESSION);
        // Scheduling is optional: without a scheduler provider or an expression there is no
        // pruner. A bad expression or scheduler failure is only logged, and the realm is still
        // built.
        if (theScheduler != null && aCronExpression != null) {
            try {
                scheduleLDAPPruner(aCronExpression, mAuthorizationManager, theScheduler.get());
            }
            catch (ParseException | SchedulerException e) {
                // Log failure to configure the LDAP Pruner
                LOGGER.error("There was a problem scheduling the LDAP consistency pruner.", e);
            }
        }

        Duration aInvalidateCacheTime = theOptions.get(LDAPSecurityOptions.CACHE_INVALIDATE_TIME);
        // A zero or negative duration takes the else branch and turns all realm caching off.
        if (aInvalidateCacheTime.getMillis() > 0) {
            setCacheManager(new TimeConstrainedCacheManager(aInvalidateCacheTime));
            // clearCache below skips explicit clearing whenever this manager is installed.
            setCachingEnabled(true);
            setAuthenticationCachingEnabled(true);
            // but no cached logins: the JNDI realm's matcher allows all (its bind to the directory is the password
            // check), so a cached login let any password in
            setAuthenticationCachingEnabled(false);
            // Only authorization info is cached, so role or permission changes in the security
            // manager may not show until this cache lets the entry go.
            setAuthorizationCachingEnabled(true);
        }
        else {
        	// With caching off, Shiro calls doGetAuthorizationInfo again for each authorization
        	// check.
        	setCachingEnabled(false);
        }
    }

    @Override
    protected void clearCache(final PrincipalCollection principals) {
    	// With the time-constrained cache in place, Shiro's cache clearing for a principal, such
    	// as on logout, leaves entries alone; any other cache manager gets the normal clearing.
    	if (!(getCacheManager() instanceof TimeConstrainedCacheManager)) {
    		super.clearCache(principals);
    	}
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(
    		final PrincipalCollection thePrincipalCollection) {
        SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();
        // The primary principal's string form is the login name, and createUser turns it into the
        // User the manager is asked about.
        String aUsername = thePrincipalCollection.getPrimaryPrincipal().toString();
        LOGGER.debug("Fetching LDAP data for user: {}", aUsername);
        try {
            User aUser = mResourceFactory.createUser(aUsername);
            // Superusers get just ShiroUtils.SU with no roles. Everyone else gets the role names
            // from their assignments plus their effective permissions.
            if (mAuthorizationManager.isSuperUser(aUser)) {
                result.setObjectPermissions(ImmutableSet.of(ShiroUtils.SU));
            }
            else {
                ImmutableCollection<RoleAssignment> aRoleAssignments = mAuthorizationManager.roleAssignments(aUser);
                ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
                for (RoleAssignment aRoleAssignment : aRoleAssignments) {
                    aBuilder.add(aRoleAssignment.role().name());
                }
                result.setRoles(aBuilder.build());

                result.setObjectPermissions(ImmutableSet.<Permission>copyOf(mAuthorizationManager.effectiveUserPermissions(aUser)));
            }
            return result;
        }
        catch (DrasatorSecurityException | SecurityManagerException e) {
            // AuthorizationException is a runtime Shiro exception, so a lookup failure fails the
            // authorization check instead of granting an empty set.
            throw new AuthorizationException("There was a problem while retrieving authorization info.", e);
        }
    }

    @Override
    public void destroy() throws Exception {
        // Shiro's Destroyable hook; delegating gives both lifecycles one release path.
        dispose();
    }

    @Override
    public void dispose() {
        // Disposes the shared security manager itself, not only state held by this realm.
        mAuthorizationManager.dispose();
    }

    /**
     * Schedules a Quartz job to delete data not longer referred to in LDAP external to Drasator (e.g. deleted accounts.)
     * @param theCronExpression
     * @param theSystemSecurityManager
     * @param theScheduler
     * @throws ParseException
     * @throws SchedulerException
     */
    private static void scheduleLDAPPruner(final String theCronExpression,
                                           final SystemSecurityManager theSystemSecurityManager,
                                           final Scheduler theScheduler)
            throws ParseException, SchedulerException {
        // define job
        String aName = "LDAPConsistencyPruner";
        // Parsing first makes a malformed expression throw ParseException before anything is
        // scheduled. For example, '0 0 2 * * ?' fires daily at 02:00:00.
        CronExpression aCronExpression = new CronExpression(theCronExpression);
        // The job and trigger names embed the current time, so each realm built schedules its own
        // job under group "LDAPConsistencyPruner". Building the realm twice schedules two pruners.
        JobDetail aJob = JobBuilder.newJob(LDAPPrunerJob.class)
                                   .withIdentity("job:" + System.currentTimeMillis(), aName)
                                   .build();
        // LDAPPrunerJob reads the manager back under this exact key, so the two strings must stay
        // equal.
        aJob.getJobDataMap().put("system.security.manager", theSystemSecurityManager);

        // define trigger
        Trigger aJobTrigger =
                TriggerBuilder.newTrigger().withIdentity("trigger:" + System.currentTimeMillis(), aName)
                              .withSchedule(CronScheduleBuilder.cronSchedule(aCronExpression))
                              .forJob(aJob)
                              .build();
        theScheduler.scheduleJob(aJob, aJobTrigger);
    }
}
