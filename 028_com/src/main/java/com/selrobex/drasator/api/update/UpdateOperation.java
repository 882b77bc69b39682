package com.selrobex.drasator.api.update;

import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

/**
 * An update operation is a set of statements together with how the underlying data
 * should be modified, an insertion or removal, and any named graphs which the operation applies to.
 */
public interface UpdateOperation {

    /**
     * Return the set of RDF statements for this operation
     */
    public Iterable<Statement> getStatements();

    /**
     * Return the type of operation: addition or removal
     */
    public Type getType();

    /**
     * Return the set of named graphs to which this operation applies
     */
    public Set<IRI> getNamedGraphs();

    /**
     * Returns <code>true</code> if the operation has any parameters.
     */
    public boolean hasParameters();

    /**
     * Returns all parameters in the operation.
     */
    public Set<Value> getParameters();

    /**
     * Returns the unbound parameters in this operation.
     */
    public Set<Value> getUnboundParameters();

    /**
     * Set a parameter on the operation, such as a variable binding.
     *
     * @param theVariable   a variable
     * @param theValue      the value for the variable
     * @return              an update operation with the variable bound to the given value
     */
    public UpdateOperation parameter(final Value theVariable, final Value theValue);

    /**
     * The type of update statement
     */
    public enum Type {
        /**
         * UpdateExecutor sends ADD statements to the connection's adder and REMOVE statements to
         * its remover. Any other value would be rejected as an invalid action.
         */
        ADD,
        /**
         * The same type marks the start and the end of an operation, so both calls must report one
         * value.
         */
        REMOVE
    }
}
