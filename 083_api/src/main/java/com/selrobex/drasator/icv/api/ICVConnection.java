/*
 * Connection that also validates integrity constraints: addConstraints and removeConstraints
 * return IO builders for loading constraint RDF, and explain yields proofs of constraint
 * violations.
 */
package com.selrobex.drasator.icv.api;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ICValidator;
import com.selrobex.drasator.reasoning.DrasatorExplainer;

public interface ICVConnection extends Connection, ICValidator {

	IO addConstraints() throws DrasatorException;

	IO removeConstraints() throws DrasatorException;

	DrasatorExplainer explain(Constraint... theConstraints) throws DrasatorException;
}
