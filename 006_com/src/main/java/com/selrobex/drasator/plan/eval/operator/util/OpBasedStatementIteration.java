/*
 * Turns each solution from an operator iteration into a statement by resolving its subject,
 * predicate and object positions, plus context when a context variable exists. Solutions with
 * multiplicity zero are dropped. So are solutions whose subject is not a resource, whose predicate
 * is not a URI, or whose object is missing. A multiplicity above one still yields a single
 * statement. Closing closes the source iteration, and the namespace list is always empty.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.AbstractIteration;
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
* Adapts an iteration of solutions into statements built from the subject, predicate, object and optional context variables.
*/
public final class OpBasedStatementIteration extends AbstractIteration<Statement, ExecutionException> implements StatementIteration<ExecutionException> {

    private final Iteration<Solution, ExecutionException> mOp;
    private final MappingDictionary mDict;
    private final PlanVarInfo mVarInfo;
    /**
     * Decided once here; without a context variable every statement gets a null context.
     */
    private final boolean mIgnoreContext;

    public OpBasedStatementIteration(Iteration<Solution, ExecutionException> theOp, MappingDictionary theDict, PlanVarInfo theVarInfo) {
        mOp = theOp;
        mDict = theDict;
        mVarInfo = theVarInfo;
        mIgnoreContext = !mVarInfo.doesVarExist("context");
    }

    @Override
    public void close() throws ExecutionException {
        super.close();


        mOp.close();
    }

    @Override
    protected Statement computeNext() throws ExecutionException {
        // Loops so that rejected solutions are skipped rather than ending the iteration; endOfData
        // is reached only when the source is exhausted.
        while (mOp.hasNext()) {
            Solution aSoln = mOp.next();

            if (aSoln.getMultiplicity() == 0L) {
                continue;
            }

            // The variable positions are looked up again for each solution, from the same names
            // every time.
            int aSubjVarId = mVarInfo.getVarId("subject");
            int aPredVarId = mVarInfo.getVarId("predicate");
            int aObjVarId = mVarInfo.getVarId("object");

            Value aSubj;
            Value aPred;
            Value aObj;

            try {
                aSubj = mDict.getValue(aSoln.get(aSubjVarId));
                aPred = mDict.getValue(aSoln.get(aPredVarId));
                aObj = mDict.getValue(aSoln.get(aObjVarId));
            }
            catch (IllegalArgumentException e) {
                throw new ExecutionException(String.format("Unable to get value during query evaluation, the error was '%s'.\n" +
                                                           "This is likely cause by malformed literal values, such as " +
                                                           "'5'^^xsd:int, which were inserted with 'strict-parsing' disabled.", e.getMessage()));
            }

            // The context lookup is outside the try, so an IllegalArgumentException here is not
            // wrapped.
            Value aContext = mIgnoreContext ? null : mDict.getValue(aSoln.get(mVarInfo.getVarId("context")));

            // Values that cannot form a valid statement make this solution be skipped silently
            // instead of failing the query.
            if (aSubj != null && aSubj instanceof Resource && aPred != null && aPred instanceof URI && aObj != null) {
                return new ContextStatementImpl((Resource) aSubj, (URI) aPred, aObj, (Resource) aContext);
            }
        }

        return endOfData();
    }

    @Override
    public Iterable<Namespace> namespaces() throws ExecutionException {
        // Always an empty namespace collection, built from an empty set.
        return DrasatorValueFactory.instance().createNamespaces(Collections.emptySet());
    }
}
