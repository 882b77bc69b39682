/*
 * Holds the W3C SPARQL test-manifest vocabulary as URI fields on a shared instance. It also holds
 * the service-description, entailment-regime and OWL-profile URIs that manifests refer to.
 * Manifest-namespace terms come from the inherited term method, while URIs in other namespaces are
 * built with FACTORY from the string constants below. Two nested vocabularies, TQ and TU, cover
 * the test-query and test-update namespaces in the same singleton style. EntailmentRegime and
 * EntailmentProfile read their URIs from this instance.
 */
package com.selrobex.drasator;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

public final class ManifestVocabulary extends Vocabulary {

    /**
     * This is declared before the namespace strings, but those strings are compile-time constants
     * inlined at each use. The field initialisers therefore see their values while this instance
     * is built during class initialisation.
     */
    private static final ManifestVocabulary INSTANCE = new ManifestVocabulary();

    public static final String DAWG_URI = "http://www.w3.org/2001/sw/DataAccess/tests/test-dawg#";
    public static final String SD_URI = "http://www.w3.org/ns/sparql-service-description#";
    public static final String ENT_URI = "http://www.w3.org/ns/entailment/";
    public static final String PR_URI = "http://www.w3.org/ns/owl-profile/";
    /**
     * This is a full URI rather than a namespace; RDF_TYPE below uses it unchanged.
     */
    public static final String RDF_TYPE_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

    /**
     * The constructor is private, so ontology() is the only way to obtain the manifest vocabulary.
     */
    private ManifestVocabulary() {
        super("http://www.w3.org/2001/sw/DataAccess/tests/test-manifest#");
    }

    public static ManifestVocabulary ontology() {
        return INSTANCE;
    }

    public final URI Manifest = term("Manifest");

    public final URI QueryEvaluationTest = term("QueryEvaluationTest");
    public final URI UpdateEvaluationTest = term("UpdateEvaluationTest");
    public final URI PositiveSyntaxTest = term("PositiveSyntaxTest");
    public final URI NegativeSyntaxTest = term("NegativeSyntaxTest");
    public final URI PositiveSyntaxTest11 = term("PositiveSyntaxTest11");
    public final URI NegativeSyntaxTest11 = term("NegativeSyntaxTest11");
    public final URI LaxCardinality = term("LaxCardinality");


    public final URI include = term("include");
    public final URI entries = term("entries");
    public final URI name = term("name");
    public final URI action = term("action");
    public final URI result = term("result");
    public final URI resultCardinality = term("resultCardinality");
    public final URI feature = term("feature");
    /**
     * From here on, each URI is assembled from one of the namespace constants above plus a local
     * name, instead of from the manifest namespace passed to super.
     */
    public final URI entailmentRegime = FACTORY.createURI(ManifestVocabulary.SD_URI + "entailmentRegime");
    public final URI entailmentProfile = FACTORY.createURI(ManifestVocabulary.SD_URI + "EntailmentProfile");
    public final URI Approved = FACTORY.createURI(ManifestVocabulary.DAWG_URI + "Approved");
    public final URI approval = FACTORY.createURI(ManifestVocabulary.DAWG_URI + "approval");
    public final URI BasicFederatedQuery = FACTORY.createURI(ManifestVocabulary.SD_URI + "BasicFederatedQuery");

    /**
     * Each EntailmentRegime constant takes its URI from one of these. RDF_TYPE sits among them but
     * is not a regime.
     */
    public final URI RIF = FACTORY.createURI(ManifestVocabulary.ENT_URI + "RIF");
    public final URI RDF = FACTORY.createURI(ManifestVocabulary.ENT_URI + "RDF");
    public final URI RDF_TYPE = FACTORY.createURI(ManifestVocabulary.RDF_TYPE_URI);
    public final URI RDFS = FACTORY.createURI(ManifestVocabulary.ENT_URI + "RDFS");
    public final URI D = FACTORY.createURI(ManifestVocabulary.ENT_URI + "D");
    /**
     * The Java names differ from the local names because OWL-Direct and OWL-RDF-Based contain
     * hyphens, which cannot appear in identifiers.
     */
    public final URI OWL_DIRECT = FACTORY.createURI(ManifestVocabulary.ENT_URI + "OWL-Direct");
    public final URI OWL_RDF = FACTORY.createURI(ManifestVocabulary.ENT_URI + "OWL-RDF-Based");

    /**
     * These are OWL profile URIs; EntailmentProfile takes one for each of its five constants.
     */
    public final URI Full = FACTORY.createURI(ManifestVocabulary.PR_URI + "Full");
    public final URI DL = FACTORY.createURI(ManifestVocabulary.PR_URI + "DL");
    public final URI EL = FACTORY.createURI(ManifestVocabulary.PR_URI + "EL");
    public final URI RL = FACTORY.createURI(ManifestVocabulary.PR_URI + "RL");
    public final URI QL = FACTORY.createURI(ManifestVocabulary.PR_URI + "QL");

    public static final class TQ extends Vocabulary {

        private static final TQ INSTANCE = new TQ();

        public TQ() {
            super("http://www.w3.org/2001/sw/DataAccess/tests/test-query#");
        }

        public static TQ ontology() {
            return INSTANCE;
        }

        public final URI QueryAsk = term("QueryAsk");
        public final URI QuerySelect = term("QuerySelect");
        public final URI QueryConstruct = term("QueryConstruct");
        public final URI QueryDescribe = term("QueryDescribe");
        public final URI QueryUpdate = term("QueryUpdate");
        public final URI queryForm = term("queryForm");
        public final URI query = term("query");
        public final URI data = term("data");
        public final URI graphData = term("graphData");

    }

    /**
     * Update-test terms live in their own namespace, so this UpdateEvaluationTest is a different
     * URI from the manifest field of the same name.
     */
    public static final class TU extends Vocabulary {

        private static final TU INSTANCE = new TU();

        public TU() {
            super("http://www.w3.org/2009/sparql/tests/test-update#");
        }

        public static TU ontology() {
            return INSTANCE;
        }

        public final URI UpdateEvaluationTest = term("UpdateEvaluationTest");

        public final URI request = term("request");
        public final URI result = term("result");
        public final URI data = term("data");
        public final URI graph = term("graph");
        public final URI graphData = term("graphData");



    }
}
