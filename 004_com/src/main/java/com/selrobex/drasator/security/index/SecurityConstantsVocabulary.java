package com.selrobex.drasator.security.index;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Constant definitions for the security vocabulary.
 *
 */
public final class SecurityConstantsVocabulary {

    /**
     * Every constant below is NS followed by a local name, so changing NS changes all of them at
     * once. Several local names differ from the field names. HAS_VERSION uses "version",
     * HAS_RESOURCE_NAME uses "name", IS_SUPERUSER uses "superuser", IS_ENABLED uses "enabled" and
     * HAS_PASSWORD_HASH uses "hash". GENERIC_SECURITY_RESOURCE uses "GenericResource". Keep the
     * strings, not the field names, when matching statements. PERMISSION and the deprecated
     * BASE_PERMISSION_URI build the same IRI from "Permission", so they compare equal. A check
     * against one also matches the other.
     */
    public static final String NS = "tag:drasator.com:2011-10-11:drasator:security:";

    /**
     * {@link IRI} for {@code user}.
     */
    public static final IRI USER = Values.iri(NS + "User");

    /**
     * {@link IRI} for {@code role}.
     */
    public static final IRI ROLE = Values.iri(NS + "Role");

    /**
     * {@link IRI} for {@code GenericSecurityResource}.
     */
    public static final IRI GENERIC_SECURITY_RESOURCE = Values.iri(NS + "GenericResource");

    /**
     * {@link IRI} for {@code RoleAssignment}.
     */
    public static final IRI ROLE_ASSIGNMENT = Values.iri(NS + "RoleAssignment");

    /**
     * {@link IRI} for {@code Permission}.
     */
    public static final IRI PERMISSION = Values.iri(NS + "Permission");

    /**
     * {@link IRI} for {@code hasRole}.
     */
    public static final IRI HAS_ROLE = Values.iri(NS + "hasRole");

    /**
     * {@link IRI} for {@code hasUser}.
     */
    public static final IRI HAS_USER = Values.iri(NS + "hasUser");

    /**
     * {@link IRI} for {@code hasPermissionSubject}.
     */
    public static final IRI HAS_PERMISSION_SUBJECT = Values.iri(NS + "hasPermissionSubject");

    /**
     * {@link IRI} for {@code hasPermissionObject}.
     */
    public static final IRI HAS_PERMISSION_OBJECT = Values.iri(NS + "hasPermissionObject");

    /**
     * {@link IRI} for {@code hasVersion}
     */
    public static final IRI HAS_VERSION = Values.iri(NS + "version");

    /**
     * {@link IRI} for {@code hasResourceName}
     */
    public static final IRI HAS_RESOURCE_NAME = Values.iri(NS + "name");

    /**
     * {@link IRI} for {@code isSuperuser}
     */
    public static final IRI IS_SUPERUSER = Values.iri(NS + "superuser");

    /**
     * {@link IRI} for {@code isEnabled}
     */
    public static final IRI IS_ENABLED = Values.iri(NS + "enabled");

    /**
     * {@link IRI} for {@code hasPasswordHash}
     */
    public static final IRI HAS_PASSWORD_HASH = Values.iri(NS + "hash");

    /**
     * {@link IRI} of a user's SHA-1 password hash (API token checks), stored with the password
     */
    public static final IRI HAS_SHA1_PASSWORD_HASH = Values.iri(NS + "sha1hash");

    /**
     * {@link IRI} of the time (epoch milliseconds) a user's password was last set
     */
    public static final IRI HAS_PASSWORD_CHANGE_TIME = Values.iri(NS + "passwordChangeTime");

    /**
     * {@link IRI} for {@code hasGenericSecurityResourceType}
     */
    public static final IRI HAS_GENERIC_SECURITY_RESOURCE_TYPE = Values.iri(NS + "genericSecurityResourceType");

    /**
     * {@link IRI} for {@code hasPermissionAction}
     */
    public static final IRI HAS_PERMISSION_ACTION = Values.iri(NS + "permissionAction");

    /**
     * {@link IRI} for {@code SecurityManager}
     */
    public static final IRI SECURITY_MANAGER = Values.iri(NS + "SecurityManager");

    /**
     * {@link IRI} for {@code CREATE permission}.
     */
    @Deprecated
    public static final IRI CREATE_PERMISSION_URI = Values.iri(NS + "CreatePermission");

    /**
     * {@link IRI} for {@code DELETE permission}.
     */
    @Deprecated
    public static final IRI DELETE_PERMISSION_URI = Values.iri(NS + "DeletePermission");

    /**
     * {@link IRI} for {@code READ permission}.
     */
    @Deprecated
    public static final IRI READ_PERMISSION_URI = Values.iri(NS + "ReadPermission");

    /**
     * {@link IRI} for {@code WRITE permission}.
     */
    @Deprecated
    public static final IRI WRITE_PERMISSION_URI = Values.iri(NS + "WritePermission");

    /**
     * {@link IRI} for {@code GRANT permission}.
     */
    @Deprecated
    public static final IRI GRANT_PERMISSION_URI = Values.iri(NS + "GrantPermission");

    /**
     * {@link IRI} for {@code LIST permission}.
     */
    @Deprecated
    public static final IRI LIST_PERMISSION_URI = Values.iri(NS + "ListPermission");

    /**
     * {@link IRI} for {@code allResource}.
     */
    @Deprecated
    public static final IRI ALL_RESOURCE_URI = Values.iri(NS + "AllResource");

    /**
     * {@link IRI} for {@code database}.
     */
    @Deprecated
    public static final IRI DATABASE_URI = Values.iri(NS + "Database");

    /**
     * {@link IRI} for {@code databaseMetadata}.
     */
    @Deprecated
    public static final IRI DATABASE_METADATA_URI = Values.iri(NS + "DatabaseMetadata");

    /**
     * {@link IRI} for {@code namedGraph}.
     */
    @Deprecated
    public static final IRI NAMED_GRAPH_URI = Values.iri(NS + "NamedGraph");

    /**
     * {@link IRI} for {@code permission}.
     */
    @Deprecated
    public static final IRI BASE_PERMISSION_URI = Values.iri(NS + "Permission");

    /**
     * {@link IRI} for the {@code hasPermission} property.
     */
    @Deprecated
    public static final IRI HAS_PERMISSION_PROP_URI = Values.iri(NS + "hasPermission");

    /**
     * {@link IRI} for the {@code resource} property.
     */
    @Deprecated
    public static final IRI RESOURCE_PROP_URI = Values.iri(NS + "resource");

    /**
     * {@link IRI} template for permissions.
     */
    @Deprecated
    public static final IRI PERMISSION_ID_TEMPLATE = Values.iri(NS + "Permission-");

    /**
     * URI for password change allowed property.
     */
    @Deprecated
    public static final IRI PASSWORD_CHANGE_ALLOWED_PROP_URI = Values.iri(NS + "passwordChangeAllowed");

    /**
     * URI for rolename property.
     */
    @Deprecated
    public static final IRI ROLENAME_PROP_URI = Values.iri(NS + "rolename");

    /**
     * URI for username property.
     */
    @Deprecated
    public static final IRI USERNAME_PROP_URI = Values.iri(NS + "username");

    /**
     * URI for dbName property.
     */
    @Deprecated
    public static final IRI DATABASE_NAME_PROP_URI = Values.iri(NS + "dbName");
}
