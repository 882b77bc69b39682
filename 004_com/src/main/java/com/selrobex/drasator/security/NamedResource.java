/*
 * Adds a name to the id and type every security Resource carries.
 */
package com.selrobex.drasator.security;

public interface NamedResource extends Resource {
	public String name();
}
