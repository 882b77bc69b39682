/*
 * Produces an endless stream of random RDF statements grouped by subject and, optionally, by named
 * graph. Each next() call advances a subject counter first. That counter decides whether the
 * statement is a subject's first, which picks an rdf:type predicate with a class object and marks
 * graph boundaries. Pools of predicate and class IRIs are drawn lazily from the value generator
 * the first time they are needed.
 */
package com.selrobex.common.rdf.random;

import com.google.common.base.Preconditions;
import com.google.common.collect.UnmodifiableIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;

public class RandomStatementGenerator extends UnmodifiableIterator<Statement> {
	private final RandomValueGenerator mValueGenerator;
	/**
	 * A property count of 0 means a fresh predicate IRI for each statement; a class count of 0
	 * disables rdf:type statements.
	 */
	private int mNumberOfDistinctProperties = 100, mNumberOfDistinctClasses = 100;
	private IRI[] mPredicates, mClasses;

	private int mNumberOfStatementsPerSubject = 10, mCurrentSubjectRemaining = 0;
	private Resource mCurrentSubject;

	/**
	 * A value of 0 leaves graph switching off, so the graph stays null on every statement.
	 */
	private int mNumberOfSubjectsPerGraph = 0, mCurrentGraphRemaining = 0;
	private IRI mCurrentGraph;

	public RandomStatementGenerator() {
		this(new RandomValueGenerator());
	}

	public RandomStatementGenerator(final RandomValueGenerator theRandomValueGenerator) {
		mValueGenerator = theRandomValueGenerator;
	}

	@Override
	public boolean hasNext() {
		// Never exhausts, so callers must bound how many statements they take.
		return true;
	}

	private Resource generateSubject() {
		// Remaining starts at 0, so the first call drops it to -1 and picks a subject. With 10 per
		// subject the counter then runs 10, 9, ..., 1, and the eleventh call resets it, giving
		// each subject exactly 10 statements.
		if(--mCurrentSubjectRemaining <= 0) {
			mCurrentSubjectRemaining = mNumberOfStatementsPerSubject;
			mCurrentSubject = mValueGenerator.nextResource();
		}
		return mCurrentSubject;
	}

	private IRI[] generateURIs(int theCount) {
		IRI[] uris = new IRI[theCount];
		for (int i = 0; i < theCount; i++) {
			uris[i] = mValueGenerator.nextURI();
		}
		return uris;
	}

	private IRI chooseURI(final IRI[] theURIs) {
		int index = mValueGenerator.nextInt(theURIs.length);
		return theURIs[index];
	}

	private IRI generatePredicate() {
		if(isType()) {
			return RDF.TYPE;
		}
		if(mNumberOfDistinctProperties == 0) {
			return mValueGenerator.nextURI();
		}
		if(mPredicates == null) {
			// The pool is sized on first use; changing the count afterwards does not resize it.
			mPredicates = generateURIs(mNumberOfDistinctProperties);
		}
		return chooseURI(mPredicates);
	}

	private Value generateValue() {
		return isType() ? generateType() : mValueGenerator.next();
	}

	private IRI generateType() {
		if(mClasses == null) {
			mClasses = generateURIs(mNumberOfDistinctClasses);
		}
		return chooseURI(mClasses);
	}

	private IRI generateGraph() {
		if (mNumberOfSubjectsPerGraph > 0) {
			// Counts subjects rather than statements. With 2 subjects per graph the counter goes
			// -1 (new graph, reset to 2), then 1, then 0 (new graph), so each graph holds two
			// subjects.
			if (isFirstStatement()) {
				mCurrentGraphRemaining--;
			}
			if(mCurrentGraphRemaining <= 0) {
				mCurrentGraphRemaining = mNumberOfSubjectsPerGraph;
				mCurrentGraph = mValueGenerator.nextURI();
			}
		}
		return mCurrentGraph;
	}

	private boolean isFirstStatement() {
		return mCurrentSubjectRemaining == mNumberOfStatementsPerSubject;
	}

	private boolean isType() {
		return mNumberOfDistinctClasses > 0 && isFirstStatement();
	}

	public int getNumberOfDistinctProperties() {
		return mNumberOfDistinctProperties;
	}

	public void setNumberOfDistinctProperties(final int theNumberOfDistinctProperties) {
		mNumberOfDistinctProperties = theNumberOfDistinctProperties;
	}

	public int getNumberOfStatementsPerSubject() {
		return mNumberOfStatementsPerSubject;
	}

	public void setNumberOfStatementsPerSubject(final int theNumberOfStatementsPerSubject) {
		Preconditions.checkArgument(theNumberOfStatementsPerSubject > 0, "Positive number required");
		mNumberOfStatementsPerSubject = theNumberOfStatementsPerSubject;
	}

	public int getNumberOfDistinctClasses() {
		return mNumberOfDistinctClasses;
	}

	public void setNumberOfDistinctClasses(final int theNumberOfDistinctClasses) {
		mNumberOfDistinctClasses = theNumberOfDistinctClasses;
	}

	public int getNumberOfSubjectsPerGraph() {
		return mNumberOfSubjectsPerGraph;
	}

	public void setNumberOfSubjectsPerGraph(final int theNumberOfSubjectsPerGraph) {
		Preconditions.checkArgument(theNumberOfSubjectsPerGraph > 0, "Non-negative number required");
		mNumberOfSubjectsPerGraph = theNumberOfSubjectsPerGraph;
	}

	@Override
	public Statement next() {
		// The subject must come first because the predicate, value and graph steps read the
		// counter it updates.
		Resource s = generateSubject();
		IRI p = generatePredicate();
		Value o = generateValue();
		IRI g = generateGraph();
		return Values.statement(s, p, o, g);
	}

	public static void main(String... theArgs) {
		RandomValueGenerator values = new RandomValueGenerator(4);
		RandomStatementGenerator stmts = new RandomStatementGenerator(values);
		// With this bound and 100 statements at 10 per subject, all ten subjects land in one
		// graph.
		stmts.setNumberOfSubjectsPerGraph(Integer.MAX_VALUE);
		RDFWriter writer = RDFWriters.to(System.out, RDFFormats.TRIG).get();
		writer.start();
		// namespaces get the prefixes a, b, c, ...
		char prefix = 'a';
		for (String ns : values.getNameSpaces()) {
			writer.namespace(String.valueOf(prefix), ns);
			prefix++;
		}
		for (int i = 0; i < 100; i++) {
			writer.handle(stmts.next());
		}
		writer.end();

	}
}
