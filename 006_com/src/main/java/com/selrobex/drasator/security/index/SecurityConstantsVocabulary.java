/*
 * Defines the terms of an internal security vocabulary (users, roles, role assignments,
 * permissions and their properties) as URI fields, each built by the inherited term method from a
 * local name in one fixed namespace. Callers reach the terms through the single shared instance
 * returned by ontology().
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

/**
 * <p>
 * This is the internal vocabulary used to represent various permissions pertaining to users and roles.
 * </p>
 */
public final class SecurityConstantsVocabulary extends Vocabulary {

    /** the internal security vocabulary namespace used to represent a permission or resource */
    public static final String SECURITY_VOCABULARY_NS = "tag:drasator.com:2011-10-11:drasator:security:";

    /**
     * The constructor is private, so ontology() is the only way to get an instance; the namespace
     * goes to the superclass before any term is built.
     */
    private SecurityConstantsVocabulary() {
        super(SECURITY_VOCABULARY_NS);
    }

    /** Returns an instance of the vocabulary */
    public static SecurityConstantsVocabulary ontology() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (VOCAB == null) {
            VOCAB = new SecurityConstantsVocabulary();
        }
        return VOCAB;
    }

    /**
     * Java runs these instance field initializers after the superclass constructor has received
     * the namespace, so each term call sees it.
     */
    public final URI USER = term("User");
    public final URI ROLE = term("Role");
    public final URI GENERIC_SECURITY_RESOURCE = term("GenericResource");
    public final URI ROLE_ASSIGNMENT = term("RoleAssignment");
    public final URI PERMISSION = term("Permission");

    // role/user assignment
    public final URI HAS_ROLE = term("hasRole");
    /**
     * HAS_ROLE and HAS_USER are the properties that tie a role assignment to its role and its
     * user.
     */
    public final URI HAS_USER = term("hasUser");
    // permission/resource/action assignment
    public final URI HAS_PERMISSION_SUBJECT = term("hasPermissionSubject");
    public final URI HAS_PERMISSION_OBJECT = term("hasPermissionObject");
    public final URI HAS_VERSION = term("version");
    public final URI HAS_RESOURCE_NAME = term("name");
    public final URI IS_SUPERUSER = term("superuser");
    public final URI IS_ENABLED = term("enabled");
    public final URI HAS_PASSWORD_HASH = term("hash");
    public final URI HAS_GENERIC_SECURITY_RESOURCE_TYPE = term("genericSecurityResourceType");
    public final URI HAS_PERMISSION_ACTION = term("permissionAction");

    public final URI SECURITY_MANAGER = term("SecurityManager");

    @Deprecated
    public final URI CREATE_PERMISSION_URI = term("CreatePermission");
    @Deprecated
    public final URI DELETE_PERMISSION_URI = term("DeletePermission");
    @Deprecated
    public final URI READ_PERMISSION_URI = term("ReadPermission");
    @Deprecated
    public final URI WRITE_PERMISSION_URI = term("WritePermission");
    @Deprecated
    public final URI GRANT_PERMISSION_URI = term("GrantPermission");
    @Deprecated
    public final URI LIST_PERMISSION_URI = term("ListPermission");

    @Deprecated
    public final URI ALL_RESOURCE_URI = term("AllResource");
    @Deprecated
    public final URI DATABASE_URI = term("Database");
    @Deprecated
    public final URI DATABASE_METADATA_URI = term("DatabaseMetadata");
    @Deprecated
    public final URI NAMED_GRAPH_URI = term("NamedGraph");

    /**
     * This uses the same local name, "Permission", as PERMISSION, so the two fields name the same
     * term.
     */
    @Deprecated
    public final URI BASE_PERMISSION_URI = term("Permission");

    @Deprecated
    public final URI HAS_PERMISSION_PROP_URI = term("hasPermission");
    @Deprecated
    public final URI RESOURCE_PROP_URI = term("resource");

    @Deprecated
    public final URI PERMISSION_ID_TEMPLATE = term("Permission-");

    @Deprecated
    public final URI PASSWORD_CHANGE_ALLOWED_PROP_URI = term("passwordChangeAllowed");

    @Deprecated
    public final URI ROLENAME_PROP_URI = term("rolename");
    @Deprecated
    public final URI USERNAME_PROP_URI = term("username");

    @Deprecated
    public final URI DATABASE_NAME_PROP_URI = term("dbName");

    /**
     * The field stays null until ontology() first fills it.
     */
    private static SecurityConstantsVocabulary VOCAB;
}
