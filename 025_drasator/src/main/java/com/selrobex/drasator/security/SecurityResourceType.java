package com.selrobex.drasator.security;

/**
 * Extension point for the creation of user generated resource types. This is compared to the various resource target
 * strings in the permission grant statements so your implementation <b>must</b> have unique ids across the
 * system.
 */
public interface SecurityResourceType {
	/**
	 * Stock types return their SecurityConstants label here, e.g. "db".
	 */
	String id();

	/**
	 * @return whether resources of this type belong to a database, so that a database's creator is granted them
	 */
	default boolean isDatabaseType() {
		return false;
	}
}
