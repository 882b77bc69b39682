/*
 * Reads LDAP connection settings and role-to-group mappings from configuration, then queries group
 * members over LDAP to build cached tables of users, user-to-DN entries, role assignments and
 * superusers. The constructor copies the configured connection values into a JNDI environment and
 * calls reset only when a provider URL is present; reset loads the mappings and then calls
 * refresh. Refresh builds every table and publishes them together as one immutable Refreshables
 * snapshot through a volatile field. Most query methods check the expiry time first and rebuild
 * the tables once the invalidation interval has passed, while dispose swaps in an empty snapshot.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.User;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drasator.stark.IRI;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public final class LDAPSecurityManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(LDAPSecurityManager.class);

	/**
	 * Cap on how many user entries debug logging prints, so large groups are logged only as a
	 * sample.
	 */
	private static final int MAX_USERS_TO_LOG = 20;

	private final SecurityResourceFactory mSecurityResourceFactory;

	private final DrasatorConfiguration mConfig;

	private String mSuperusersGroup;

	private String mUserClassFilter;

	private List<String> mMemberAttributes;

	private LinkedHashMap<String, String> mUserDnTemplates;

	private Multimap<String, String> mRoleMappings;

	/**
	 * Holds only the configuration values that were actually set, and is passed to every new LDAP
	 * context this class opens.
	 */
	private final Hashtable<String, String> mEnv = new Hashtable<String, String>();

	private final boolean mIsEnabled;

	/**
	 * The whole snapshot is replaced at once, so a reader sees either the old tables or the new
	 * ones, never a mix of the two. It starts empty so the constructor's debug log can read it
	 * even when LDAP is disabled.
	 */
	private volatile Refreshables mRefreshables = new Refreshables();

	private ImmutableSet<Role> mRolesSet;

	private long mCacheInvalidationInterval;

	/**
	 * Absolute time in epoch milliseconds; it stays zero until the first successful refresh.
	 */
	private long mCacheExpirationTime;

	@Inject
	public LDAPSecurityManager(SecurityResourceFactory theResourceFactory, DrasatorConfiguration theConfig) throws SecurityManagerException {
		this.mSecurityResourceFactory = theResourceFactory;
		this.mConfig = theConfig;
		putNonNullConfig(Context.PROVIDER_URL, LDAPSecurityOptions.PROVIDER_URL);
		// LDAP counts as enabled exactly when a provider URL is configured, and the remaining
		// connection options are read only in that case.
		mIsEnabled = mEnv.containsKey(Context.PROVIDER_URL);
		if (mIsEnabled) {
			putNonNullConfig(Context.INITIAL_CONTEXT_FACTORY, LDAPSecurityOptions.INITIAL_CONTEXT_FACTORY);
			putNonNullConfig(Context.SECURITY_AUTHENTICATION, LDAPSecurityOptions.SECURITY_AUTHENTICATION);
			putNonNullConfig(Context.SECURITY_PRINCIPAL, LDAPSecurityOptions.SECURITY_PRINCIPAL);
			putNonNullConfig(Context.SECURITY_CREDENTIALS, LDAPSecurityOptions.SECURITY_CREDENTIALS);
			// Runs the first LDAP query, so an unreachable server or bad mapping makes
			// construction throw.
			reset();
		}

		if (LOGGER.isDebugEnabled()) {
			Map<String, String> firstFewUsers = getUserToLdapMapSample(mRefreshables.mUserToLdapMap);

			LOGGER.debug(
				"LDAP initialized: {\nenabled = " + mIsEnabled +
				",\nsuperUserGroup = " + mSuperusersGroup +
				",\nuserClassFilter = " + mUserClassFilter +
				",\nmemberAttributes = " + mMemberAttributes +
				",\nuserDnTemplates = " + mUserDnTemplates +
				",\nroleMappings = " + mRoleMappings +
				",\nroles = " + mRolesSet +
				",\nuserMap " + ((mRefreshables.mUserToLdapMap.size() > MAX_USERS_TO_LOG) ? "(sample) = " : "= ") + firstFewUsers + "}");
		}
	}

	/**
	 * Mappings, filters and the interval must be loaded before refresh, because refresh and
	 * roleAssignments read them. The role set is rebuilt here only, not on each cache refresh.
	 */
	void reset() throws SecurityManagerException {
		mUserDnTemplates = LDAPSecurityOptions.getUserDnTemplatesMap(mConfig);
		mRoleMappings = LDAPSecurityOptions.getRoleMappings(mConfig);
		mMemberAttributes = LDAPSecurityOptions.getMemberAttributes(mConfig);
		mUserClassFilter = LDAPSecurityOptions.getUserClassFilter(mConfig);
		mSuperusersGroup = LDAPSecurityOptions.getSuperuserGroup(mConfig);
		mCacheInvalidationInterval = LDAPSecurityOptions.getCacheInvalidateTime(mConfig).getMillis();
		mRolesSet = getRolesSet();
		refresh();
	}

	/**
	 * Returns the given map itself when it is within the limit; otherwise copies the first 20
	 * entries in the map's iteration order. For example, 25 members give a 20-entry copy, and
	 * next() cannot run out because the size exceeds 20.
	 */
	private Map<String, String> getUserToLdapMapSample(Map<String, String> userMap) {
		Map<String, String> firstFewUsers = userMap;
		if (userMap.size() > MAX_USERS_TO_LOG) {
			firstFewUsers = Maps.newHashMap();
			Iterator<Map.Entry<String, String>> userMapIterator = userMap.entrySet().iterator();
			int i = 0;
			while (i < MAX_USERS_TO_LOG) {
				Map.Entry<String, String> entry = userMapIterator.next();
				firstFewUsers.put(entry.getKey(), entry.getValue());
				++i;
			}
		}
		return firstFewUsers;
	}

	/**
	 * Options that are unset are left out of the environment entirely rather than stored as null.
	 */
	private void putNonNullConfig(String theKey, Option<String> theConfig) {
		String theValue = mConfig.get(theConfig);
		if (theValue != null) {
			mEnv.put(theKey, theValue);
		}
	}

	/**
	 * Builds one role per distinct mapping key; a role mapped to several groups still yields a
	 * single role.
	 */
	private ImmutableSet<Role> getRolesSet() {
		Set<String> roleNames = mRoleMappings.keySet();

		Set<Role> roleSet = roleNames.stream()
				                    .map(mSecurityResourceFactory::createRole)
				                    .collect(Collectors.toSet());

		return ImmutableSet.copyOf(roleSet);
	}

	/**
	 * Called during construction and regularly during operation (the cache invalidation interval) to refresh the
	 * various data structures
	 */
	void refresh() throws SecurityManagerException {

		LOGGER.debug("Refreshing security tables from LDAP");

		Map<IRI, User> userMap = Maps.newHashMap();
		Map<String, String> userToLdapMap = Maps.newHashMap();
		ImmutableSet.Builder<String> superUsers = ImmutableSet.builder();

		try (AutoCloseableLdapContext aLdapContext = newLdapContext()) {
			// The LinkedHashSet drops groups shared by several roles, so each group is queried
			// once in mapping order. The superuser group is appended after the role groups.
			LinkedHashSet<String> aGroups = new LinkedHashSet<>(mRoleMappings.values());
			if (mSuperusersGroup != null) {
				aGroups.add(mSuperusersGroup);
			}
			LOGGER.debug("Refreshing user-to-ldap map for groups: {}", aGroups);
			for (String aGroup : aGroups) {
				Map<String, String> aMembers = LDAPUtils.getGroupMembers(aLdapContext, aGroup, mUserDnTemplates, mUserClassFilter, mMemberAttributes);
				if (LOGGER.isDebugEnabled()) {
					Map<String, String> usersToLog = getUserToLdapMapSample(aMembers);
					LOGGER.debug("Members of {}{}: {}", aGroup, aMembers.size() > MAX_USERS_TO_LOG ? " (sample)" : "", usersToLog);
				}
				for (Map.Entry<String, String> aEntry : aMembers.entrySet()) {
					String aUser = aEntry.getKey();
					String aLdapDn = aEntry.getValue();
					User aDrasatorUser = mSecurityResourceFactory.createUser(aUser);
					userMap.put(aDrasatorUser.id(), aDrasatorUser);
					String aPriorDn = userToLdapMap.put(aUser, aLdapDn);
					// A user name found in two groups must resolve to the same DN; otherwise the
					// IllegalStateException is caught below and rethrown as a
					// SecurityManagerException, leaving the previous snapshot in place.
					Preconditions.checkState(aPriorDn == null || aLdapDn.equals(aPriorDn), "Two users map to the same user name (%s and %s)", aPriorDn, aLdapDn);
					if (aGroup.equals(mSuperusersGroup)) {
						superUsers.add(aUser);
					}
				}
			}
			// roleAssignments opens its own context and queries the role groups a second time
			// before the new snapshot is published.
			mRefreshables = new Refreshables(ImmutableMap.copyOf(userMap), ImmutableMap.copyOf(userToLdapMap), roleAssignments(), superUsers.build());
			// The expiry moves only after a successful refresh, so a failed one is retried on the
			// next query. For example, with an interval of 300000 ms the tables are rebuilt on the
			// first query more than five minutes later.
			mCacheExpirationTime = System.currentTimeMillis() + mCacheInvalidationInterval;
		} catch (Exception e) {
			throw new SecurityManagerException(e);
		}
	}

	/**
	 * Wraps the checked exception so query methods without a throws clause can still trigger a
	 * refresh.
	 */
	private void refreshMapsIfCacheExpiredUnchecked() {

		try {
			refreshMapsIfCacheExpiredChecked();
		} catch (SecurityManagerException e) {
			throw new DrasatorSecurityException(e);
		}
	}

	private void refreshMapsIfCacheExpiredChecked() throws SecurityManagerException {

		// Strict comparison: a query at exactly the expiry time still uses the cached tables.
		if (System.currentTimeMillis() > mCacheExpirationTime) {
			refresh();
		}
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	String getUserLdapName(String theUsername) {

		refreshMapsIfCacheExpiredUnchecked();
		return mRefreshables.mUserToLdapMap.get(theUsername);
	}

	public ImmutableSet<User> users() throws SecurityManagerException {
		refreshMapsIfCacheExpiredChecked();
		return ImmutableSet.copyOf(mRefreshables.mUserMap.values());
	}

	public ImmutableSet<Role> roles() {
		return mRolesSet;
	}


	/**
	 * Produces one assignment per role and member pair, so a group mapped to two roles gives each
	 * of its members both roles.
	 */
	private ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException {

		ImmutableSet.Builder<RoleAssignment> roleAssignments = ImmutableSet.builder();
		try (AutoCloseableLdapContext aLdapContext = newLdapContext()) {
			for (Map.Entry<String, String> roleMapping : mRoleMappings.entries()) {
				String roleName = roleMapping.getKey();
				String groupDn = roleMapping.getValue();
				Role role = mSecurityResourceFactory.createRole(roleName);
				Map<String, String> groupMembers = LDAPUtils.getGroupMembers(aLdapContext, groupDn, mUserDnTemplates, mUserClassFilter, mMemberAttributes);
				for (String member : groupMembers.keySet()) {
					RoleAssignment roleAssignment = mSecurityResourceFactory.createRoleAssignment(mSecurityResourceFactory.createUser(member), role);
					roleAssignments.add(roleAssignment);
				}
			}
		} catch (NamingException | RuntimeException e) {
			throw new SecurityManagerException(e);
		}

		return roleAssignments.build();
	}

	public ImmutableSet<RoleAssignment> getRoleAssignments() {

		refreshMapsIfCacheExpiredUnchecked();
		return mRefreshables.mRoleAssignments;
	}

	public boolean userExists(final User theUser) {

		refreshMapsIfCacheExpiredUnchecked();
		// A user exists only if its name turned up as a member of some queried group in the
		// current snapshot.
		return mRefreshables.mUserToLdapMap.containsKey(theUser.name());
	}

	public boolean isUserEnabled(final User theUser) {
		return userExists(theUser);
	}

	public boolean isSuperUser(final User theUser) {
		// With no superuser group configured, this returns false without touching the cache.
		if (mSuperusersGroup == null) {
			return false;
		}
		refreshMapsIfCacheExpiredUnchecked();
		return mRefreshables.mSuperUsers.contains(theUser.name());
	}

	public void dispose() {
		// The expiry time is left unchanged, so queries see empty tables until it passes and a
		// refresh runs.
		mRefreshables = new Refreshables();
	}


	/**
	 * Opens a new connection on each call; callers close it through try-with-resources.
	 */
	private AutoCloseableLdapContext newLdapContext() throws NamingException {
		return LDAPUtils.wrap(new InitialLdapContext(mEnv, null));
	}

	/**
	 * Immutable bundle of every table a refresh produces, kept together so the tables always match
	 * one another.
	 */
	private static class Refreshables {

		private final ImmutableMap<IRI, User> mUserMap;
		private final ImmutableMap<String, String> mUserToLdapMap;
		private final ImmutableSet<RoleAssignment> mRoleAssignments;
		private final ImmutableSet<String> mSuperUsers;

		private Refreshables() {
			this(ImmutableMap.of(), ImmutableMap.of(), ImmutableSet.of(), ImmutableSet.of());
		}

		private Refreshables(ImmutableMap<IRI, User> theUserMap,
			ImmutableMap<String, String> theUserToLdapMap,
			ImmutableSet<RoleAssignment> theRoleAssignments,
			ImmutableSet<String> theSuperUsers) {

			mUserMap = theUserMap;
			mUserToLdapMap = theUserToLdapMap;
			mRoleAssignments = theRoleAssignments;
			mSuperUsers = theSuperUsers;
		}
	}
}
