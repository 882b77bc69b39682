/*
 * Runs a Pellet select query against a knowledge base and hands its answers to the plan evaluator
 * one solution at a time. The query runs lazily on the first call to computeNext, which stores the
 * resulting iterator and drains it on later calls. performReset drops that iterator, so the next
 * pull runs the query again. When debug logging is on, it first logs the knowledge base size, any
 * explanation of inconsistency and a tab-separated print of the results.
 */
package com.selrobex.drasator.reasoning.pellet;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryEngineFactory;
import com.clarkparsia.pellet.api.query.ResultSetPrinter;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.collect.Sets;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Operator which contains a Pellet result set for a query.  The results are maintained as a Drasator result.</p>
 */
final class PelletOp extends AbstractUnaryOperator implements ReasoningOperator {
    private static final Logger LOGGER = LoggerFactory.getLogger(PelletOp.class);

	/**
	 * The knowledge base containing the queries contents
	 */
    private final KnowledgeBase mKB;

	/**
	 * The query to execute
	 */
	private final SelectQuery mQuery;

	/**
	 * The materialized solution set from Pellet
	 */
	private Iterator<Solution> mSolutions;

	/**
	 * Keeps the knowledge base and query references as given; the argument operator goes to the
	 * superclass.
	 */
	protected PelletOp(final ExecutionContext theContext, final Operator theArg, final KnowledgeBase theKB, final SelectQuery theQuery) {
		super(theContext, theArg);

		mKB = theKB;
		mQuery = theQuery;
	}


	/**
	 * The new operator shares this one's knowledge base and query but has no solutions yet, so it
	 * runs the query on its own first pull.
	 */
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		return new PelletOp(mExecutionContext, theArg, mKB, mQuery);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
        // A null iterator means the query has not run since construction or the last reset.
        if (mSolutions == null) {

            // Any exception from the diagnostics is logged at debug level and swallowed, so the
            // real execution below still takes place.
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("KB ({} axioms)", mKB.getAxioms().size());
                    // The full knowledge base dump in TERP syntax is written only at trace level.
                    if (LOGGER.isTraceEnabled()) {
                        StringWriter writer = new StringWriter();
                        mKB.write(writer, OntologySyntax.TERP);
                        LOGGER.trace(writer.toString());
                    }

                    // Asks for an explanation of Thing being a subclass of Nothing; a non-empty
                    // axiom set is printed to standard error.
                    Set<Axiom> inconsistent = mKB.explain(Classes.THING.subClassOf(Classes.NOTHING));

                    if (!inconsistent.isEmpty()) {
                        LOGGER.debug("Inconsistent:");
                        new TerpWriterFactory().create().write(inconsistent, System.err);
                    }

                    LOGGER.debug("Executing {}", mQuery);
                    StringBuilder sb = new StringBuilder();
                    // Runs the query through a separate query engine only to print its results as
                    // TSV for the log; these results are not reused.
                    ResultSetPrinter.printTSV(sb, QueryEngineFactory.createQueryEngine(mKB).execute(mQuery));
                    LOGGER.debug("Results {}", sb);
                }
            }
            catch (Exception e) {
                LOGGER.debug("Logging error", e);
            }

            // The solutions returned to callers come from PelletUtils.executeQuery, not from the
            // diagnostic run above.
            mSolutions = PelletUtils.executeQuery(mQuery, mKB, mExecutionContext);
        }

		return mSolutions.hasNext() ? mSolutions.next() : endOfData();
	}


	@Override
	public Set<Integer> getVars() {
		// Every select variable name must be a decimal integer, for example "3" gives 3; any other
		// name makes parseInt throw NumberFormatException.
		Set<Integer> vars = Sets.newHashSetWithExpectedSize(mQuery.getSelectVariables().size());
		for (Variable var : mQuery.getSelectVariables()) {
			vars.add(Integer.parseInt(var.getName()));
		}
		return vars;
	}

	/**
	 * Every selected variable counts as bound.
	 */
	public Set<Integer> getBoundVars() {
		return getVars();
	}

	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "PelletOp(" + mQuery+")";
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		// Clearing the iterator makes the next computeNext run the query again.
		mSolutions = null;
	}

}
