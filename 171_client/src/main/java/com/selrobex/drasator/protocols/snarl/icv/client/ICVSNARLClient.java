package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.protocols.client.Client;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.protocols.SPECMessageContext;

import java.util.Collection;

import org.openrdf.model.IRI;
import org.openrdf.query.BindingSet;

/**
 * Client contract for the ICV operations over SNARL. Each call carries the database context the
 * request runs in.
 */
public interface ICVSNARLClient extends Client {

	/**
	 * Add the specified constraints to the system.
	 * 
	 * @param theContext The database context
	 * @param theConstraints The constraints to add
	 * @throws DrasatorException Wrapper of any exception during the operation
	 */
	void addConstraints(SPECMessageContext theContext, StatementSource theConstraints) throws DrasatorException;

	/**
	 * Remove a collection of constraints from the system.
	 * 
	 * @param theContext The database context
	 * @param theConstraints The constraints to remove
	 * @throws DrasatorException Wrapper of any exception during the operation
	 */
	void removeConstraints(SPECMessageContext theContext, StatementSource theConstraints) throws DrasatorException;

	/**
	 * Clear all constraints from the system.
	 * 
	 * @param theContext The database context
	 * @throws DrasatorException Wrapper of any exception during the operation
	 */
	void clearConstraints(SPECMessageContext theContext) throws DrasatorException;

	/**
	 * Get all the constraints from the system
	 * 
	 * @param theContext The database context
	 * @throws DrasatorException Wrapper of any exception during the operation
	 */
    Collection<Constraint> getConstraints(SPECMessageContext theContext) throws DrasatorException;

    /**
     * Get an iterator with all violations to the given constraints in the given contexts, as bindings lists
	 * 
	 * @param theContext The database context
	 * @param theActiveGraphs The named graphs
	 * @param theConstraints The constraints
	 * @throws DrasatorException Wrapper of any exception during the operation
     */
	CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(SPECMessageContext theContext, Collection<IRI> theActiveGraphs, final Constraint[] theConstraints) throws DrasatorException;

    /**
     * Returns true if the given graphs are valid with regards to the given constraints.
	 * 
	 * @param theContext The database context
	 * @param theActiveGraphs The named graphs
	 * @param theConstraints The constraints
	 * @throws DrasatorException Wrapper of any exception during the operation
     */
	boolean isValid(SPECMessageContext theContext, Collection<IRI> theActiveGraphs, Constraint[] theConstraints) throws DrasatorException;
	
	/**
	 * Converts a single constraint, against the given named graphs, into the string the server
	 * returns.
	 */
	String convertConstraint(SPECMessageContext theContext, Collection<IRI> theActiveGraphs, Constraint theConstraint) throws DrasatorException;	
}
