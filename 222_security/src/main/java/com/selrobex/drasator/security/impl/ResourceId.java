/*
 * Builds IRIs for security resources. The main scheme picks a namespace for users, roles, role
 * assignments, permissions or generic resources, then appends a murmur3 128-bit hex hash of the
 * resource name, which is NamedResource.name() or else toString(). There are two entry points, one
 * taking a resource instance and one taking a type and a name, and both reduce to id(namespace,
 * name). Version3 keeps another scheme: the vocabulary term, then "-", then a base-36 MD5 of a
 * name. For permissions and role assignments, that name is built from the Version3 IRIs of their
 * parts.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.Resource;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility methods for generating the URI for a security resource.
 */
public final class ResourceId {

    /**
     * Each namespace is the vocabulary term plus ":", and the hash is appended directly as the
     * local part.
     */
    private static final String NS_PERMISSION = SecurityConstantsVocabulary.PERMISSION.toString() + ":";

    private static final String NS_ROLE = SecurityConstantsVocabulary.ROLE.toString() + ":";

    private static final String NS_USER = SecurityConstantsVocabulary.USER.toString() + ":";

    private static final String NS_ROLE_ASSIGN = SecurityConstantsVocabulary.ROLE_ASSIGNMENT.toString() + ":";

    private static final String NS_RESOURCE = SecurityConstantsVocabulary.GENERIC_SECURITY_RESOURCE.toString() + ":";

    /**
     * Return the URI for the resource.
     *
     * @param theResource   the resource
     * @return  the uri for the resource
     */
    public static IRI id(final Resource theResource) {
        // The checks run in order, so a resource that implements several of these interfaces gets
        // the first match. Anything else falls to the generic namespace, with no type segment.
        if (theResource instanceof User) {
            return id(NS_USER, theResource);
        }
        else if (theResource instanceof Role) {
            return id(NS_ROLE, theResource);
        }
        else if (theResource instanceof RoleAssignment) {
            return id(NS_ROLE_ASSIGN, theResource);
        }
        else if (theResource instanceof PermissionResource) {
            return id(NS_PERMISSION, theResource);
        }

        return id(NS_RESOURCE, theResource);
    }

    /**
     * Return the URI for a resource of the given type and name.
     */
    public static IRI id(final SecurityResourceType theType, final String theName) {
        if (theType == CoreResourceType.USER) {
            return id(NS_USER, theName);
        }
        else if (theType == CoreResourceType.ROLE) {
            return id(NS_ROLE, theName);
        }
        else if (theType == CoreResourceType.ROLE_ASSIGNMENT) {
            return id(NS_ROLE_ASSIGN, theName);
        }
        else if (theType == CoreResourceType.PERMISSION) {
            return id(NS_PERMISSION, theName);
        }

        // NS_RESOURCE already ends in ":", so a type "db" yields the generic term followed by
        // "::db:" and then the hash.
        return id(NS_RESOURCE + ":" + theType + ":", theName);
    }

    public static IRI id(final String theNamespace, final Resource theResource) {
        // The namespace is combined with the hash of the resource's name as the local part.
        return Values.iri(theNamespace, hash(name(theResource)));
    }

    public static IRI id(final String theNamespace, final String theName) {
        return Values.iri(theNamespace, hash(theName));
    }

    /**
     * Return the name of the resource
     */
    private static String name(final Resource theResource) {
        // Unnamed resources fall back to toString, so their IRIs change whenever the toString
        // format does.
        return theResource instanceof NamedResource ? ((NamedResource) theResource).name() : theResource.toString();
    }

    /**
     * Hash the name with murmur3
     */
    private static String hash(final String theName) {
        // Guava's murmur3_128 uses a fixed default seed, so the same name always gives the same
        // 32-character lowercase hex string.
        return Hashing.murmur3_128()
                      .hashString(theName, Charsets.UTF_8)
                      .toString();
    }

	/**
	 * This is a static-only holder for the older scheme. The private constructor throws, so it can
	 * never be instantiated.
	 */
	public static final class Version3 {
		/**
		 * One digest instance is shared by all callers. MessageDigest holds internal state, which
		 * is why generateName locks on it.
		 */
		private final static MessageDigest MD5;

		private static final int ENCODING_RADIX = 36;

		static {
			try {
				MD5 = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException aE) {
				// If MD5 cannot be obtained, class initialisation fails, and every later use of
				// Version3 fails with it.
				throw new RuntimeException("MD5 digest algorithm is not available.");
			}
		}

		private Version3() {
			throw new AssertionError();
		}

		public static IRI uri(Resource theResource) {
			if (theResource instanceof User) {
				return uri((User) theResource);
			}
			if (theResource instanceof Role) {
				return uri((Role) theResource);
			}
			if (theResource instanceof RoleAssignment) {
				return uri((RoleAssignment) theResource);
			}
			if (theResource instanceof PermissionResource) {
				return uri((PermissionResource) theResource);
			}

			// Generic resources get the term, the type and the hashed name, joined by "-".
			return Values.iri(SecurityConstantsVocabulary.GENERIC_SECURITY_RESOURCE.toString() + "-" + theResource.type() + "-"
		                    + generateName(theResource instanceof NamedResource ? ((NamedResource) theResource).name() : theResource.toString()));
		}

		public static IRI uri(PermissionResource thePerm) {
			// The hashed text is the subject IRI, the action and the object IRI joined by "-", so
			// the result depends on the IRIs of the parts.
			return Values.iri(SecurityConstantsVocabulary.PERMISSION.toString() + "-" +
			                   generateName(uri(thePerm.subject()) + "-" + thePerm.action() + "-" + uri(thePerm.object())));
		}

		public static IRI uri(RoleAssignment theRoleAssignment) {
			// The hashed text joins the user's IRI and the role's IRI with "-".
			return Values.iri(SecurityConstantsVocabulary.ROLE_ASSIGNMENT.toString() + "-" +
			                   generateName(uri(theRoleAssignment.user()) + "-" + uri(theRoleAssignment.role())));
		}

		public static IRI uri(User theUser) {
			return Values.iri(SecurityConstantsVocabulary.USER + "-" + generateName(theUser.name()));
		}

		public static IRI uri(Role theRole) {
			return Values.iri(SecurityConstantsVocabulary.ROLE + "-" + generateName(theRole.name()));
		}

		public static String generateName(String theName) {
			byte[] uriBytes = theName.getBytes(Charsets.UTF_8);
			byte[] hashBytes;
			synchronized (MD5) {
				hashBytes = MD5.digest(uriBytes);
			}
			// BigInteger solves negative byte signs
			BigInteger bi = new BigInteger(1, hashBytes);
			return bi.toString(ENCODING_RADIX);
		}


	}
}
