/*
 * Holds the outcome of one manifest test run and renders it as an RDF graph in one of two report
 * vocabularies. The seven values are fixed at construction, and either conversion method can be
 * called any number of times, each building a fresh graph from a new GraphBuilder. toOWLWGResult
 * describes the run as typed resources under ResultVocab, while toEarl writes an EARL assertion
 * linking a result node and a test-case node.
 */
package com.selrobex.drasator;

import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.openrdf.vocabulary.DC;
import com.selrobex.common.rdf.model.Values;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;

public class TestResult {
	private final ManifestTestType type;
	private final RunResult result;
	private final String name;
	private final String details;
	private final long runtime;
	private final String uri;
	private final String reason;


	/**
	 * Outcome of a run; toOWLWGResult and toEarl each map these values onto their own vocabulary
	 * terms.
	 */
	public enum RunResult {
		Pass,
		Fail,
		Ignored,
		NotRun,
		NotComplete;


		public boolean isFail() {
			return this == Fail;
		}
	}


	public TestResult(final String theURI, final String theName, final String theDetails, final ManifestTestType theType, final long theRuntime, final RunResult theResult, final String theReason) {
		uri = theURI;
		name = theName;
		details = theDetails;
		type = theType;
		runtime = theRuntime;
		result = theResult;
		reason = theReason;
	}

	/**
	 * Builds a TestRun resource whose extra rdf:types encode the outcome and the test kind, plus a
	 * blank test node carrying the test name as its identifier.
	 */
	public Graph toOWLWGResult() {
		GraphBuilder aBuilder = new GraphBuilder();
		ResourceBuilder aTest = aBuilder.instance(ResultVocab.ontology().TestRun);
		
		// Only Fail, NotComplete and Pass add an outcome type; Ignored and NotRun leave the run
		// with no outcome type at all.
		if (result == RunResult.Fail) {
			aTest.addType(ResultVocab.ontology().FailingRun);
		}
		
		if (result == RunResult.NotComplete) {
			aTest.addType(ResultVocab.ontology().IncompleteRun);
		} else if (result == RunResult.Pass) {
			aTest.addType(ResultVocab.ontology().PassingRun);
		}
		
		// A type outside these four cases adds no run-kind type.
		switch (type) {
			case Consistency:
				aTest.addType(ResultVocab.ontology().ConsistencyRun);
				break;
			case Inconsistency:
				aTest.addType(ResultVocab.ontology().InconsistencyRun);
				break;
			case PositiveEntailment:
				aTest.addType(ResultVocab.ontology().PositiveEntailmentRun);
				break;
			case NegativeEntailment:
				aTest.addType(ResultVocab.ontology().NegativeEntailmentRun);
				break;
		}
		
		// A runtime of -1 means none was measured, so the property is omitted; any other value is
		// narrowed to int before it is stored.
		if (runtime != -1) {
			aTest.addProperty(ResultVocab.ontology().runtimeMillisecs, (int)runtime);
		}
		
		// Details are written only when non-null and non-empty.
		if (details != null && !details.equals("")) {
			aTest.addProperty(ResultVocab.ontology().details, details);
		}
		
		aTest.addProperty(ResultVocab.ontology().test, aBuilder.instance()
		                                           .addProperty(ReasoningTestVocab.ontology().identifier, name));
		
		return aBuilder.graph();
	}

	/**
	 * Builds an EARL Assertion pointing to a TestResult node and to a TestCase node named by uri,
	 * with one fixed URI serving as both subject and asserter.
	 */
	public Graph toEarl() {
		GraphBuilder aBuilder = new GraphBuilder();

		URI Drasator = Values.uri("http://testsubject.example");

		ResourceBuilder aTest = aBuilder.instance(EARLVocab.ontology().Assertion);

		ResourceBuilder aTestResult = aBuilder.instance(EARLVocab.ontology().TestResult);
		ResourceBuilder aTestCase = aBuilder.instance(EARLVocab.ontology().TestCase, uri);

		aTest.addProperty(EARLVocab.ontology().result, aTestResult);
		aTest.addProperty(EARLVocab.ontology().subject, Drasator);
		aTest.addProperty(EARLVocab.ontology().assertedBy, Drasator);
		aTest.addProperty(EARLVocab.ontology().test, aTestCase);
		aTest.addProperty(EARLVocab.ontology().mode, EARLVocab.ontology().automatic);

		// The name is the title of both the test case and the result, while details describe the
		// test case and reason describes the result.
		aTestCase.addProperty(DC.ontology().title, name);
		if (details != null && !details.equals("")) {
			aTestCase.addProperty(com.selrobex.common.openrdf.vocabulary.DC.ontology().description,
			                      details);
		}

		Resource outcome = null;
		// NotRun has no case of its own and reaches the default, so it is reported as untested.
		switch (result) {
			case Fail:
				outcome = EARLVocab.ontology().failed;
				break;
			case Pass:
				outcome = EARLVocab.ontology().passed;
				break;
			case Ignored:
				outcome = EARLVocab.ontology().inapplicable;
				break;
			case NotComplete:
				outcome = EARLVocab.ontology().cantTell;
				break;
			default:
				outcome = EARLVocab.ontology().untested;
				break;
		}

		aTestResult.addProperty(EARLVocab.ontology().outcome, outcome);
		aTestResult.addProperty(DC.ontology().title, name);

		if (reason != null && !reason.equals("")) {
			aTestResult.addProperty(com.selrobex.common.openrdf.vocabulary.DC.ontology().description,
			                        reason);
		}
		
		return aBuilder.graph();
	}
}
