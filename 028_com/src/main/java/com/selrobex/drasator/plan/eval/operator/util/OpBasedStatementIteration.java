/*
 * Turns the rows of an operator iteration into RDF statements. The superclass is given the
 * solution iteration, the dictionary and the plan variable info. Each statement is built in
 * createStatement from four dictionary ids, which are decoded back into RDF values. Namespaces are
 * always reported as empty.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;

/**
 * An Iteration backed by an Iteration<Solution, ?> that fetches the columns from theSolution corresponding to the
 * positions provided to the constructor
 */
public final class OpBasedStatementIteration extends OpBasedAbstractStatementIteration<Statement, ExecutionException> implements StatementIteration<ExecutionException> {

    /**
     * Create a statement iteration from the provided Iteration
     *
     * @param theOp       the iteration
     */
    public OpBasedStatementIteration(Iteration<Solution, ExecutionException> theOp, MappingDictionary theDict,
                                     PlanVarInfo theVarInfo) {
        super(theOp, theDict, theVarInfo);
    }

    /**
     * Each id is decoded through mDict, and a context id of -1 means no named graph, so the
     * context stays null. A statement is built only when the subject decodes to a Resource, the
     * predicate to a URI and the object to a non-null value.
     */
    @Override
    protected Statement createStatement(long theSubject, long thePredicate, long theObject, long theContext) throws ExecutionException {
        // check that all column values are non-null and valid
        try {
            final Value aSubj = mDict.getValue(theSubject);
            final Value aPred = mDict.getValue(thePredicate);
            final Value aObj = mDict.getValue(theObject);
            final Value aContext = (theContext == -1) ? null : mDict.getValue(theContext);

            if (aSubj != null && aSubj instanceof Resource && aPred != null && aPred instanceof URI && aObj != null) {
                return new ContextStatementImpl((Resource) aSubj, (URI) aPred, aObj, (Resource) aContext);
            }
        }
        catch (IllegalArgumentException unable) {
            // A dictionary failure becomes an ExecutionException that keeps only the message text,
            // so callers see one checked exception type.
            throw new ExecutionException(String.format("Unable to get value during query evaluation, the error was '%s'.\nThis is likely cause by malformed literal values, such as '5'^^xsd:int, which were inserted with 'strict-parsing' disabled.", unable.getMessage()));
        }

        // Reached when any of the type checks fails, so such a row yields no statement.
        return null;
    }

    /**
     * Built from an empty set, so callers always get an empty namespace list.
     */
    public Iterable<Namespace> namespaces() throws ExecutionException {
        return DrasatorValueFactory.instance().createNamespaces(Collections.emptySet());
    }
}
