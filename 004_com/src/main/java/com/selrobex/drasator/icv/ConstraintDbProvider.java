/*
 * Declares the one factory call that opens the constraint database belonging to a named database.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.DrasatorException;

public interface ConstraintDbProvider {
	ConstraintDb openConstraintDb(final String theDb) throws DrasatorException;
}
