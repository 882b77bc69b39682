/*
 * A named reference that resolves to a version; resolving may throw DrasatorException.
 */
package com.selrobex.drasator.api.versioning;

import com.selrobex.drasator.DrasatorException;

public interface Tag extends Ref {

	String getName();

	Version getVersion() throws DrasatorException;
}
