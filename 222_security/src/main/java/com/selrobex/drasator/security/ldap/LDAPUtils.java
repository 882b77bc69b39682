/*
 * Static JNDI helpers that answer LDAP group-membership questions. getGroupMembers searches under
 * a lookup base for groups with a given cn, reads the DNs in each group's "member" attribute and
 * turns each DN into a user name with getUsername. isMemberOf asks the directory whether a group
 * entry with that cn lists a given member DN. Every NamingEnumeration these methods open is closed
 * in a finally block, even when a search or a DN parse throws.
 */
package com.selrobex.drasator.security.ldap;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * <p>Methods to support using LDAP in Drasator</p>
 *
 */
final class LDAPUtils {

    /**
     * Throwing here also blocks reflective instantiation of this static holder.
     */
    private LDAPUtils() {
        throw new AssertionError();
    }

    public static Set<String> getGroupMembers(final LdapContext theLdapContext,
                                                final String theGroupLookup,
                                                final String theGroupCN,
                                                final String theUserDNAttr) throws NamingException {
        // A set collapses duplicates, so a user listed in two groups that match the cn appears
        // only once.
        Set<String> result = Sets.newHashSet();

        // filter arguments are escaped by JNDI
        NamingEnumeration<SearchResult> aGroups = theLdapContext.search(theGroupLookup, "(cn={0})", new Object[] {theGroupCN}, null);

        try {
            while (aGroups.hasMoreElements()) {
                SearchResult aGroup = aGroups.next();
                // A matching group with no member attribute is skipped, so it adds nothing instead
                // of failing.
                Attribute aMemberAttr = aGroup.getAttributes().get("member");
                if (aMemberAttr == null) {
                    continue;
                }
                NamingEnumeration aMembers = aMemberAttr.getAll();
                try {
                    while (aMembers.hasMoreElements()) {
                        // A member value that is not a valid DN throws InvalidNameException, a
                        // NamingException. That ends the whole call, after the finally blocks
                        // close both enumerations.
                        String username = getUsername((String) aMembers.next(), theUserDNAttr);
                        if (username != null) {
                            result.add(username);
                        }
                    }
                }
                finally {
                    aMembers.close();
                }
            }
        }
        finally {
            aGroups.close();
        }

        return result;
    }

    /**
     * LdapName.getRdns lists RDNs from right to left, so for "uid=jdoe,ou=people,dc=corp" with key
     * "uid" the dc and ou parts are checked first and then "jdoe" is returned. The type test is a
     * case-sensitive prefix match, and null is returned when no RDN type matches.
     */
    private static String getUsername(String theLdapName, String theKey) throws InvalidNameException {
        LdapName aLdapName = new LdapName(theLdapName);
        for (Rdn aRdn : aLdapName.getRdns()) {
            if (aRdn.getType().startsWith(theKey)) {
                return aRdn.getValue().toString();
            }
        }

        return null;
    }

    /**
     * Check if a user is a group member
     *
     * @param theLdapContext   the LDAP context
     * @param theUserLDAPName the user's full CN
     * @param theGroupLookup   the group lookup setting
     * @param theGroupCN       the group
     *
     * @return true if the user is in the group specified
     */
    public static boolean isMemberOf(final LdapContext theLdapContext,
                                     final String theUserLDAPName,
                                     final String theGroupLookup,
                                     final String theGroupCN) throws NamingException {
        final SearchControls aSearchControls = new SearchControls();
        // One-level scope checks only the direct children of the lookup base, not deeper entries.
        aSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        aSearchControls.setReturningAttributes(new String[] {"+", "*"});
        
        NamingEnumeration<SearchResult> aUser = null;
        try {
            // filter arguments are escaped by JNDI
            aUser = theLdapContext.search(theGroupLookup, "(&(cn={0})(member={1}))", new Object[] {theGroupCN, theUserLDAPName}, aSearchControls);
            // True when at least one entry matches both the cn and the member DN.
            return aUser.hasMoreElements();
        }
        finally {
            if (aUser != null) {
                aUser.close();    
            }
        }
    }  
}
