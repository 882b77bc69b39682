/*
 * Base of security resources: an IRI id and a resource type.
 */
package com.selrobex.drasator.security;

import com.drasator.stark.IRI;

public interface Resource {
	public IRI id();
	public SecurityResourceType type();
}
