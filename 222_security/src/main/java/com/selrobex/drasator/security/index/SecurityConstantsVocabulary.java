/*
 * Holds the IRIs used as classes and properties for security data stored in the index, each built
 * with term from one fixed namespace. ontology creates the single instance on its first call and
 * returns that same instance afterward. The fields marked deprecated are still created, because
 * every instance field is initialized when the instance is constructed.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.IRI;

public final class SecurityConstantsVocabulary extends Vocabulary {

	/**
	 * Cached instance, filled lazily by ontology.
	 */
	private static SecurityConstantsVocabulary VOCAB;

	/**
	 * Namespace handed to Vocabulary for all the terms below.
	 */
	public static final String SECURITY_VOCABULARY_NS = "tag:drasator.com:2011-10-11:drasator:security:";

	/**
	 * Private, so instances come only from ontology.
	 */
	private SecurityConstantsVocabulary() {
		super(SECURITY_VOCABULARY_NS);
	}

	public static SecurityConstantsVocabulary ontology() {
		if (VOCAB == null) {
			VOCAB = new SecurityConstantsVocabulary();
		}

		return VOCAB;
	}

	// This is stored in the security index
	public final IRI USER = term("User");
	public final IRI ROLE = term("Role");
	public final IRI GENERIC_SECURITY_RESOURCE = term("GenericResource");
	public final IRI ROLE_ASSIGNMENT = term("RoleAssignment");
	public final IRI PERMISSION = term("Permission");

	/**
	 * Properties that link role assignments and permissions to their users, roles, subjects and
	 * objects.
	 */
	public final IRI HAS_ROLE = term("hasRole");
	public final IRI HAS_USER = term("hasUser");
	public final IRI HAS_PERMISSION_SUBJECT = term("hasPermissionSubject");
	public final IRI HAS_PERMISSION_OBJECT = term("hasPermissionObject");
	/**
	 * Version and name properties of stored resources.
	 */
	public final IRI HAS_VERSION = term("version");
	public final IRI HAS_RESOURCE_NAME = term("name");
	/**
	 * Boolean-style flags kept on users.
	 */
	public final IRI IS_SUPERUSER = term("superuser");

	public final IRI IS_ENABLED = term("enabled");

	/**
	 * Property that holds the stored password hash.
	 */
	public final IRI HAS_PASSWORD_HASH = term("hash");
	/**
	 * Type property of generic security resources, paired with GENERIC_SECURITY_RESOURCE.
	 */
	public final IRI HAS_GENERIC_SECURITY_RESOURCE_TYPE = term("genericSecurityResourceType");

	/**
	 * Property that carries the action of a permission.
	 */
	public final IRI HAS_PERMISSION_ACTION = term("permissionAction");

	public final IRI SECURITY_MANAGER = term("SecurityManager");

	// TODO: All of these need to go away.
	@Deprecated public final IRI CREATE_PERMISSION_URI = term("CreatePermission");
	@Deprecated public final IRI DELETE_PERMISSION_URI = term("DeletePermission");
	@Deprecated public final IRI READ_PERMISSION_URI = term("ReadPermission");
	@Deprecated public final IRI WRITE_PERMISSION_URI = term("WritePermission");
	@Deprecated public final IRI GRANT_PERMISSION_URI = term("GrantPermission");
	@Deprecated public final IRI LIST_PERMISSION_URI = term("ListPermission");

	@Deprecated public final IRI ALL_RESOURCE_URI = term("AllResource");
	@Deprecated public final IRI DATABASE_URI = term("Database");
	@Deprecated public final IRI DATABASE_METADATA_URI = term("DatabaseMetadata");
	@Deprecated public final IRI NAMED_GRAPH_URI = term("NamedGraph");

    /**
     * Uses the same local name as PERMISSION above.
     */
    @Deprecated public final IRI BASE_PERMISSION_URI = term("Permission");

	@Deprecated public final IRI HAS_PERMISSION_PROP_URI = term("hasPermission");
	@Deprecated public final IRI RESOURCE_PROP_URI = term("resource");

	@Deprecated public final IRI PERMISSION_ID_TEMPLATE = term("Permission-");

	@Deprecated public final IRI PASSWORD_CHANGE_ALLOWED_PROP_URI = term("passwordChangeAllowed");

	@Deprecated public final IRI ROLENAME_PROP_URI = term("rolename");

	@Deprecated public final IRI USERNAME_PROP_URI = term("username");

	@Deprecated public final IRI DATABASE_NAME_PROP_URI = term("dbName");
}
