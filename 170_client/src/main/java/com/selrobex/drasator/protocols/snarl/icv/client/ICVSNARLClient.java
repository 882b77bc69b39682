package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.protocols.client.Client;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.protocols.SPECMessageContext;

import java.util.Collection;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * <p>A client for ICV.</p>
 *
 */
public interface ICVSNARLClient extends Client {

    /**
     *
     * @param theContext the client context
     * @param theConstraints the constraints to add
     *
     * @throws com.selrobex.drasator.DrasatorException thrown if there is a problem adding the constraints
     */
    void addConstraints(SPECMessageContext theContext, StatementSource theConstraints) throws DrasatorException;

    /**
     *
     * @param theContext the client context
     * @param theConstraints the constraints to remove
     */
    void removeConstraints(SPECMessageContext theContext, StatementSource theConstraints) throws DrasatorException;

    /**
     *
     * @param theContext the client context
     */
    void clearConstraints(SPECMessageContext theContext) throws DrasatorException;

    /**
     *
     * @param theContext the client context
     * @return the list of constraints
     */
    Iterable<Constraint> getConstraints(SPECMessageContext theContext) throws DrasatorException;

    /**
     *
     * @param theContext the client context
     * @param theGraphs the graphs to check
     * @param theConstraints the constraints to validate
     */
    Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(SPECMessageContext theContext, Collection<URI> theGraphs, Constraint[] theConstraints)
            throws DrasatorException;

    /**
     *
     * @param theContext the client context
     * @param theGraphs the graphs
     * @param theConstraints the constraints to validate
     * @return if the constraints are valid against the data
     * @throws DrasatorException if there is a problem validating the graph
     */
    boolean isValid(SPECMessageContext theContext, Collection<URI> theGraphs, Constraint[] theConstraints) throws DrasatorException;

    /**
     * Convert the constraint into its logical representation.
     *
     * @param theContext the client context
     * @param theActiveGraphs the active graphs
     * @param theConstraint the constraint to convert
     * @return the string value of the logical representation
     */
    String convertConstraint(SPECMessageContext theContext, Collection<URI> theActiveGraphs, Constraint theConstraint) throws DrasatorException;

}
