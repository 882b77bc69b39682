/*
 * Exposes the W3C EARL test-reporting vocabulary as ready-made URI fields on a shared instance
 * reached through ontology(). Each field is built by the inherited term method from a local name,
 * under the EARL namespace handed to the superclass constructor.
 */
package com.selrobex.drasator;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

public final class EARLVocab extends Vocabulary {

    public EARLVocab() {
        super("http://www.w3.org/ns/earl#");
    }

    /**
     * Java runs instance field initialisers after super(...) returns, so every term below is
     * already built when this instance is created at class load.
     */
    private static final EARLVocab INSTANCE = new EARLVocab();

    public static EARLVocab ontology() {
        return INSTANCE;
    }

    public final URI outcome = term("outcome");
    public final URI failed = term("failed");
    public final URI passed = term("passed");
    public final URI cantTell = term("cantTell");
    public final URI inapplicable = term("inapplicable");
    public final URI untested = term("untested");
    public final URI info = term("info");
    public final URI pointer = term("pointer");
    public final URI automatic = term("automatic");
    public final URI manual = term("manual");
    public final URI semiAuto = term("semiAuto");
    public final URI undisclosed = term("undisclosed");
    public final URI mode = term("mode");
    public final URI result = term("result");
    public final URI subject = term("subject");
    public final URI assertedBy = term("assertedBy");
    public final URI test = term("test");

    /**
     * Capitalised names are EARL classes. The lower-case fields above are properties and outcome
     * or mode values.
     */
    public final URI TestResult = term("TestResult");
    public final URI OutcomeValue = term("OutcomeValue");
    public final URI Pass = term("Pass");
    public final URI Fail = term("Fail");
    public final URI CannotTell = term("CannotTell");
    public final URI NotApplicable = term("NotApplicable");
    public final URI NotTested = term("NotTested");
    public final URI Software = term("Software");
    public final URI Assertion = term("Assertion");
    public final URI TestCase = term("TestCase");
}
