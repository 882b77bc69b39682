/*
 * Holds the terms of a test-result ontology as URI fields built by the inherited term method,
 * covering kinds of run, run outcomes and properties that describe a run. Only one instance
 * exists, reachable directly or through ontology().
 */
package com.selrobex.drasator;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

public class ResultVocab extends Vocabulary {

	public static final ResultVocab INSTANCE = new ResultVocab();

	/**
	 * Private, so INSTANCE is the only object of this class.
	 */
	private ResultVocab() {
		super("http://www.w3.org/2007/OWL/testResultOntology/");
	}

    public static ResultVocab ontology() {
        return INSTANCE;
    }

    /**
     * Each term is created during construction, after the superclass has received the namespace.
     */
    public final URI InconsistencyRun = term("InconsistencyRun");
	public final URI PassingRun = term("PassingRun");
	public final URI IncompleteRun = term("IncompleteRun");
	public final URI TestRun = term("TestRun");
	public final URI PositiveEntailmentRun = term("PositiveEntailmentRun");
	public final URI NegativeEntailmentRun = term("NegativeEntailmentRun");
	public final URI ConsistencyRun = term("ConsistencyRun");
	public final URI FailingRun = term("FailingRun");
	public final URI runner = term("runner");
	public final URI test = term("test");
	public final URI runtimeMillisecs = term("runtimeMillisecs");
	public final URI details = term("details");
}
