/*
 * Exposes LDAP group membership as a read-only AuthenticationManager. The constructor builds a
 * JNDI environment and derives the username attribute from the user DN template. Every query opens
 * a fresh InitialLdapContext from that environment and closes it in a finally block. users()
 * rebuilds an in-memory id-to-User map from the superusers group and then the users group, under a
 * lock on that map, and returns a copy. userExists, isUserEnabled and isSuperUser ask the
 * directory directly instead of reading that map, while each password, write and delete method
 * throws.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.User;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import com.drasator.stark.IRI;

/**
 * <p>A read-only {@link AuthenticationManager} whose users are the members of the configured LDAP users and superusers groups.</p>
 *
 */
public final class LDAPAuthenticationManager
        implements AuthenticationManager  {

    /**
     * Turns group member names into User objects, and their id() is the key of mUserMap.
     */
    private final SecurityResourceFactory mSecurityResourceFactory;

    private final String mUsersGroup;

    private final String mGroupLookup;

    private final String mSuperusersGroup;

    private final String mUserDN;

    /**
     * Built once and passed to every InitialLdapContext, so every connection binds with the same
     * configured principal and credentials.
     */
    private final Hashtable<String, String> mEnv;

    /**
     * Cache keyed by user id. Only refresh() fills it and dispose() empties it; users() holds its
     * monitor while refreshing and copying.
     */
    private final Map<IRI, User> mUserMap;

    /**
     * Attribute name taken from mUserDN and passed with each group to LDAPUtils.getGroupMembers.
     */
    private final String mUserDNAttr;

    /**
     * Constructor.
     *
     * @param theResourceFactory
     */
    @Inject
    public LDAPAuthenticationManager(final SecurityResourceFactory theResourceFactory, final Options theOptions) {
        mSecurityResourceFactory = theResourceFactory;
        // A Hashtable because that is the environment type the InitialLdapContext constructor
        // takes.
        mEnv = new Hashtable<String, String>();
        mEnv.put(Context.INITIAL_CONTEXT_FACTORY, theOptions.get(LDAPSecurityOptions.INITIAL_CONTEXT_FACTORY));
        mEnv.put(Context.PROVIDER_URL, theOptions.get(LDAPSecurityOptions.PROVIDER_URL));
        mEnv.put(Context.SECURITY_AUTHENTICATION, theOptions.get(LDAPSecurityOptions.SECURITY_AUTHENTICATION));
        mEnv.put(Context.SECURITY_PRINCIPAL, theOptions.get(LDAPSecurityOptions.SECURITY_PRINCIPAL));
        mEnv.put(Context.SECURITY_CREDENTIALS, theOptions.get(LDAPSecurityOptions.SECURITY_CREDENTIALS));
        mGroupLookup = theOptions.get(LDAPSecurityOptions.GROUP_LOOKUP_STRING);
        mUsersGroup = theOptions.get(LDAPSecurityOptions.USERS_CN);
        mSuperusersGroup = theOptions.get(LDAPSecurityOptions.SUPERUSERS_CN);
        mUserDN = theOptions.get(LDAPSecurityOptions.USER_DN_TEMPLATE);
        // Fails at construction because getUserLDAPName substitutes usernames at this token and
        // the attribute derivation below searches for it.
        if (!mUserDN.contains("{0}")) {
            throw new IllegalArgumentException("User DN template missing replacement token '{0}' for resolving the username.");
        }
        // the attribute name in front of the username token, e.g. 'uid' in 'uid={0},ou=people'
        int aIndex = mUserDN.indexOf("{0}");
        // For 'uid={0},ou=people', indexOf gives 4, the last '=' at or before 4 is at 3, and no
        // ',' precedes it (-1), so substring(0, 3) yields 'uid'. For 'ou=x,cn={0}' the token is at
        // 8, '=' at 7 and ',' at 4, giving substring(5, 7) = 'cn'. With no '=' before the token,
        // aEqIndex is -1 and substring throws StringIndexOutOfBoundsException.
        int aEqIndex = mUserDN.lastIndexOf("=", aIndex);
        int aStart = mUserDN.lastIndexOf(",", aEqIndex);
        mUserDNAttr = mUserDN.substring(aStart == -1 ? 0 : aStart + 1, aEqIndex);

        // Starts empty and is filled on the first users() call.
        mUserMap = Maps.newHashMap();
    }

    /**
     * Reloads the cached users from the members of the superusers and users groups.
     * @throws SecurityManagerException
     */
    private void refresh() throws SecurityManagerException {
        // Clearing first drops users who left both groups. If a lookup fails partway, the map
        // keeps whatever was added before the exception.
        mUserMap.clear();
        LdapContext aLdapContext = null;
        try {
            aLdapContext = new InitialLdapContext(mEnv, null);
            // Superusers go in first, and the users-group loop below adds only ids not already
            // present, so a name in both groups keeps its superuser entry.
            for (String aSuperuser : LDAPUtils.getGroupMembers(aLdapContext, mGroupLookup, mSuperusersGroup, mUserDNAttr)) {
                User aLDAPUser = mSecurityResourceFactory.createUser(aSuperuser);
                mUserMap.put(aLDAPUser.id(), aLDAPUser);
            }
            for (String aUser : LDAPUtils.getGroupMembers(aLdapContext, mGroupLookup, mUsersGroup, mUserDNAttr)) {
                User aLDAPUser = mSecurityResourceFactory.createUser(aUser);
                if (!mUserMap.keySet().contains(aLDAPUser.id())) {
                    mUserMap.put(aLDAPUser.id(), aLDAPUser);
                }
            }
        }
        catch (Exception e) {
            // Any failure, whether a NamingException from connecting or a runtime error from
            // createUser, reaches callers only as SecurityManagerException.
            throw new SecurityManagerException(e);
        }
        finally {
            // A failed close is swallowed so that it cannot replace the returned result or the
            // exception already propagating.
            if (aLdapContext != null) {
                try {
                    aLdapContext.close();
                }
                catch (NamingException e) {
                    // Empty
                }
            }
        }
    }

    /**
     * Opens its own connection and asks LDAPUtils whether the DN built from the template for this
     * user's name is a member of theGroup, as found through mGroupLookup.
     */
    private boolean isMemberOf(final User theUser, final String theGroup) throws SecurityManagerException {
        String aUserLDAPName = getUserLDAPName(theUser.name());
        LdapContext aLdapContext = null;
        try {
            aLdapContext = new InitialLdapContext(mEnv, null);
            return LDAPUtils.isMemberOf(aLdapContext, aUserLDAPName, mGroupLookup, theGroup);
        }
        catch (Exception e) {
            throw new SecurityManagerException(e);
        }
        finally {
            if (aLdapContext != null) {
                try {
                    aLdapContext.close();
                }
                catch (NamingException e) {
                    // Empty
                }
            }
        }
    }

    private String getUserLDAPName(final String theUsername) {
        // Rdn.escapeValue escapes DN-special characters, so 'a,b' becomes 'a\,b' and cannot add
        // RDN components. With 'uid={0},ou=people', 'alice' becomes 'uid=alice,ou=people'.
        return mUserDN.replace("{0}", Rdn.escapeValue(theUsername));
    }

    @Override
    public ImmutableSet<User> users()
            throws UnsupportedOperationException, SecurityManagerException {
        // Refresh and copy run under one lock, so a concurrent caller cannot clear the map while
        // another is filling or copying it.
        synchronized (mUserMap) {
            refresh();
            return ImmutableSet.copyOf(mUserMap.values());
        }
    }

    @Override
    public boolean userExists(final User theUser) throws SecurityManagerException {
        // Short-circuits: a member of the users group costs one connection, and anyone else costs
        // two.
        return isMemberOf(theUser, mUsersGroup) || isMemberOf(theUser,  mSuperusersGroup);
    }

    @Override
    public boolean isUserEnabled(final User theUser)
            throws ResourceNotFoundException, SecurityManagerException {
        // No enabled flag is read here. Any user found in either group counts as enabled, and a
        // non-member raises ResourceNotFoundException instead of getting false.
        if (userExists(theUser)) {
            return true;
        }
        throw new ResourceNotFoundException("User " + theUser + " does not exist");
    }

    @Override
    public boolean isSuperUser(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
        // The superusers group is checked first. Only a non-superuser needs the second lookup,
        // which decides between returning false and throwing ResourceNotFoundException.
        boolean result = isMemberOf(theUser, mSuperusersGroup);
        if (!result) {
            // Confirm the user exists via the mUsersGroup test
            if (!isMemberOf(theUser, mUsersGroup)) {
                throw new ResourceNotFoundException("User " + theUser + " does not exist");
            }
        }
        return result;
    }

    @Override
    public void dispose() {
        // Only empties the cache, because no connection is kept open between calls.
        mUserMap.clear();
    }

    @Override
    public boolean verifyPassword(User theUser, char[] thePassword)
            throws ResourceNotFoundException, SecurityManagerException {
        // An AssertionError rather than UnsupportedOperationException marks a call here as a
        // programming error, because passwords are checked by the directory bind in LDAPRealm.
        throw new AssertionError("LDAP authentication should not be done here.");
    }

    @Override
    public String encryptedPassword(User theUser)
        throws ResourceNotFoundException, SecurityManagerException {
        throw new AssertionError("LDAP authentication should not be done here.");
    }

    @Override
    public void setPassword(User theUser, final char[] theNewPassword)
            throws ResourceNotFoundException, SecurityManagerException {
        // Like every write method below, refuses the change instead of touching the directory.
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    /**
     * The directory keeps the passwords; none of their hashes are known here.
     */
    @Override
    public String sha1Password(User theUser) throws ResourceNotFoundException, SecurityManagerException {
        throw new UnsupportedOperationException("LDAP users have no stored password hash.");
    }

    @Override
    public Long passwordChangedTime(User theUser) throws ResourceNotFoundException, SecurityManagerException {
        throw new UnsupportedOperationException("LDAP users have no stored password change time.");
    }

    @Override
    public void setPassword(User theUser, final PasswordData thePassword)
            throws ResourceNotFoundException, SecurityManagerException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void setUserEnabled(User theUser, boolean theFlag)
            throws ResourceNotFoundException, SecurityManagerException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void setSuperUser(User theUser, boolean theFlag)
            throws ResourceNotFoundException, SecurityManagerException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void delete(Iterable theResources)
            throws ResourceNotFoundException, SecurityManagerException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void add(User theResource)
            throws ResourceExistsException, SecurityManagerException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void delete(User theResource)
            throws ResourceNotFoundException, SecurityManagerException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void clear() throws SecurityManagerException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

}
