package com.selrobex.drasator.api.update;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.update.impl.DefaultUpdateOperation;
import com.selrobex.drasator.api.update.impl.DefaultUpdateSequence;
import com.selrobex.drasator.api.update.io.UpdateSPARQLWriter;
import com.google.common.collect.Sets;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandlerException;

/**
 * Utility functions for the work with updates
 */
public class Updates {

    /**
     * The namespace used to create new variables
     */
    public static final String VARIABLE_NAMESPACE = "tag:drasator:api:variable:";

    /**
     * Only static helpers live here. The AssertionError also stops construction through
     * reflection.
     */
    private Updates() {
        throw new AssertionError();
    }

    /**
     * Create a new update consisting of the list of operations
     */
    public static UpdateSequence newSequence(UpdateOperation ... theOperations) {
        // Arrays.asList is backed by the given array, so the sequence sees that array rather than
        // a copy.
        return new DefaultUpdateSequence(Arrays.asList(theOperations));
    }


    /**
     * Create a new update consisting of the list of operations
     */
    public static UpdateSequence sequence(Collection<UpdateOperation> theOperations) {
        return new DefaultUpdateSequence(theOperations);
    }

    /**
     * Create an UpdateOperation which adds the statements specified by {@code theStatements} to the database
     */
    public static UpdateOperation add(Statement ... theStatements) {
        // No named graphs are given, so the set is empty and each statement keeps its own context.
        return add(Arrays.asList(theStatements));
    }

    /**
     * Create an UpdateOperation which adds the statements specified by {@code theStatements} to the database
     */
    public static UpdateOperation add(Iterable<Statement> theStatements, IRI...theNamedGraphs) {
        // Duplicate graph IRIs collapse in the set, so each graph receives a statement only once.
        return add(theStatements, Sets.newHashSet(theNamedGraphs));
    }

    /**
     * Create an UpdateOperation which adds the statements specified by {@code theStatements} to the database
     */
    public static UpdateOperation add(Iterable<Statement> theStatements, Set<IRI>theNamedGraphs) {
        return new DefaultUpdateOperation(UpdateOperation.Type.ADD, theStatements, theNamedGraphs);
    }

    /**
     * Create an UpdateOperation which removes the statements specified by {@code theStatements} from the database
     */
    public static UpdateOperation remove(Statement ... theStatements) {
        return remove(Arrays.asList(theStatements));
    }

    /**
     * Create an UpdateOperation which removes the statements specified by {@code theStatements} from the database
     */
    public static UpdateOperation remove(Iterable<Statement> theStatements, Set<IRI> theNamedGraphs) {
        return new DefaultUpdateOperation(UpdateOperation.Type.REMOVE, theStatements, theNamedGraphs);
    }

    /**
     * Create an UpdateOperation which removes the statements specified by {@code theStatements} from the database
     */
    public static UpdateOperation remove(Iterable<Statement> theStatements, IRI... theNamedGraphs) {
        return new DefaultUpdateOperation(UpdateOperation.Type.REMOVE, theStatements, Sets.newHashSet(theNamedGraphs));
    }

    /**
     * Convert the list of UpdateOperations to a SPARQL representation
     */
    public static String toSPARQL(Iterable<UpdateOperation> theOperations) {
        return toSPARQL(theOperations, Namespaces.DEFAULT);
    }

    /**
     * Convert the list of UpdateOperations to a SPARQL representation
     */
    public static String toSPARQL(Iterable<UpdateOperation> theOperations, Iterable<Namespace> theNamespaces) {
        try {
            StringWriter aWriter = new StringWriter();
            UpdateHandler aHandler = new UpdateSPARQLWriter(aWriter);

            // Namespaces are sent after startRDF and before any operation, so every prefix is
            // declared ahead of the first statement.
            aHandler.start();

            for (Namespace aNamespace : theNamespaces) {
                aHandler.namespace(aNamespace.prefix(), aNamespace.iri());
            }

            Updates.handle(theOperations, aHandler);

            aHandler.end();

            return aWriter.toString();
        }
        catch (RDFHandlerException e) {
            // Checked handler errors are rethrown unchecked, so this method declares no exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a new UpdateExecutor
     */
    public static UpdateHandler executor(Connection theConnection) throws DrasatorException {
        return new UpdateExecutor(theConnection);
    }

    /**
     * Execute the sequence of operations
     */
    public static void execute(Iterable<UpdateOperation> theOperations, Connection theConnection) throws DrasatorException {
        // The whole sequence runs in one transaction, begun in startRDF and committed in endRDF. A
        // failure part way leaves endRDF, and so the commit, unreached.
        UpdateHandler aExecutor = new UpdateExecutor(theConnection);
        try {
            aExecutor.start();
            handle(theOperations, aExecutor);
            aExecutor.end();
        }
        catch (RDFHandlerException e) {
            // Handler failures come back to the caller as a DrasatorException wrapping the cause.
            throw new DrasatorException(e);
        }
    }

    /**
     * Handle the sequence of operations
     */
    public static void handle(Iterable<UpdateOperation> theOperations, UpdateHandler theHandler) throws RDFHandlerException {
        for (UpdateOperation aOp : theOperations) {
            handle(aOp, theHandler);
        }
    }

    /**
     * handle a UpdateOperation
     */
    public static void handle(UpdateOperation aOp, UpdateHandler theHandler) throws RDFHandlerException {
        // Every operation is bracketed by startOperation and endOperation, which UpdateExecutor
        // needs in order to know whether to add or remove.
        theHandler.startOperation(aOp);

        for (Statement aStmt : aOp.getStatements()) {
            // With no named graphs the statement is handled as given. Otherwise one copy per graph
            // is handled, with the statement's own context replaced by that graph. For example, 2
            // statements and 3 graphs give 6 handled statements.
            if (aOp.getNamedGraphs().isEmpty()) {
                theHandler.handle(aStmt);
            }
            else {
                for (IRI aContext : aOp.getNamedGraphs()) {
                    theHandler.handle(Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), aContext));
                }
            }
        }

        // endOperation is not reached if a statement fails, so the executor keeps that operation
        // open.
        theHandler.endOperation(aOp);
    }
}
