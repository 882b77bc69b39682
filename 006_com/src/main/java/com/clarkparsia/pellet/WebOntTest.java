/*
 * Turns one test-suite manifest, read as RDF with Jena, into a TestSpec, and runs that spec
 * against the knowledge base inherited from AbstractKBTest. createSpecFromManifest finds the test
 * case's type statement and its status. It picks the input and, for entailment tests, the
 * conclusion document, and resolves them next to the manifest. runTestCase then reads the premise
 * into kb and asserts the expected consistency. For entailment tests it also checks every
 * non-declaration conclusion axiom with kb.ask in a second, freshly created knowledge base.
 */
package com.clarkparsia.pellet;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.kb.AbstractKBTest;
import com.google.common.base.Joiner;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.util.FileUtils;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public abstract class WebOntTest extends AbstractKBTest {
	/**
	 * Carries the premise and optional conclusion document URIs plus the polarity of one test;
	 * fields are package-visible and set only through the private constructor.
	 */
	protected static class TestSpec {
		String inputFile;
		String conclusionsFile;
		boolean isPositive;

		private TestSpec(String inputFile, String conclusionsFile, boolean isPositive) {
			this.inputFile = inputFile;
			this.conclusionsFile = conclusionsFile;
			this.isPositive = isPositive;
		}

		/**
		 * Entailment tests always expect a consistent premise, so only consistency tests let
		 * isPositive decide; e.g. a NegativeEntailmentTest has a conclusions file, so this is
		 * true, while an InconsistencyTest gives false.
		 */
		public boolean expectedConsistency() {
			return isEntailmentTest() || isPositive;
		}

		public boolean isEntailmentTest() {
			return conclusionsFile != null;
		}
	}

	/**
	 * Vocabulary from the official test suite to be used for parsing the manifest.
	 */
	private static class OWLTestVocabulary {
		/**
		 * Only used to build the plain status literals below.
		 */
		private static Model model = ModelFactory.createDefaultModel();

		private static String otest = "http://www.w3.org/2002/03owlt/testOntology#";
		private static String rtest = "http://www.w3.org/2000/10/rdf-tests/rdfcore/testSchema#";

		public static final Resource NotOwlFeatureTest = ResourceFactory.createResource(otest + "NotOwlFeatureTest");
		public static final Resource PositiveEntailmentTest = ResourceFactory.createResource(otest + "PositiveEntailmentTest");
		public static final Resource NegativeEntailmentTest = ResourceFactory.createResource(otest + "NegativeEntailmentTest");
		public static final Resource TrueTest = ResourceFactory.createResource(otest + "TrueTest");
		public static final Resource OWLforOWLTest = ResourceFactory.createResource(otest + "OWLforOWLTest");
		public static final Resource ConsistencyTest = ResourceFactory.createResource(otest + "ConsistencyTest");
		public static final Resource InconsistencyTest = ResourceFactory.createResource(otest + "InconsistencyTest");
		public static final Resource ImportEntailmentTest = ResourceFactory.createResource(otest + "ImportEntailmentTest");
		public static final Resource ImportLevelTest = ResourceFactory.createResource(otest + "ImportLevelTest");
		public static final Resource DL = ResourceFactory.createResource(otest + "DL");
		public static final Resource Lite = ResourceFactory.createResource(otest + "Lite");
		public static final Resource Full = ResourceFactory.createResource(otest + "Full");
		public static final Resource ClassificationTest = ResourceFactory.createResource(otest + "ClassificationTest");

		/**
		 * Created without a language tag so equals can match the manifest's plain status literals.
		 */
		public static final Literal Approved = model.createLiteral("APPROVED", null);
		public static final Literal Proposed = model.createLiteral("PROPOSED", null);
		public static final Literal Obsoleted = model.createLiteral("OBSOLETED", null);
		public static final Literal ExtraCredit = model.createLiteral("EXTRACREDIT", null);

		public static final Property level = ResourceFactory.createProperty(otest, "level");
		public static final Property status = ResourceFactory.createProperty(rtest, "status");
		public static final Property premiseDocument = ResourceFactory.createProperty(rtest, "premiseDocument");
		public static final Property conclusionDocument = ResourceFactory.createProperty(rtest, "conclusionDocument");
		public static final Property inputDocument = ResourceFactory.createProperty(rtest, "inputDocument");

		public static final Property supportedDatatype = ResourceFactory.createProperty(otest, "supportedDatatype");
		public static final Property notSupportedDatatype = ResourceFactory.createProperty(otest, "notSupportedDatatype");
		
		public static final Resource OWL_DataRange = ResourceFactory.createResource(OWL.getURI() + "DataRange");
	}

	/**
	 * Test types the manifest scan accepts; ClassificationTest passes the scan but
	 * createSpecFromManifest then returns null for it.
	 */
	static final List<Resource> TYPES = Arrays.asList(
																		 OWLTestVocabulary.PositiveEntailmentTest,
																		 OWLTestVocabulary.NegativeEntailmentTest,
																		 OWLTestVocabulary.ConsistencyTest,
																		 OWLTestVocabulary.InconsistencyTest,
																		 OWLTestVocabulary.ClassificationTest);

	private final TestSpec spec;

	/**
	 * Returns null when the manifest has no accepted type statement, is marked obsolete, or has a
	 * type other than consistency, inconsistency or entailment.
	 */
	public static TestSpec createSpecFromManifest(File manifestFile) {
		Model model = FileManager.get().loadModel(manifestFile.toURI().toString());

		StmtIterator i = model.listStatements(null, RDF.type, (Resource) null);

		Statement stmt = null;

		// The first statement in iterator order whose object is in TYPES wins; later matches are
		// ignored.
		while (i.hasNext()) {
			Statement candidate = i.nextStatement();
			if (TYPES.contains(candidate.getObject())) {
				stmt = candidate;
				break;
			}
		}

		if (stmt == null)
			return null;

		Resource testCase = stmt.getSubject();
		Statement statusStmt = testCase.getProperty(OWLTestVocabulary.status);
		Resource testType = (Resource) stmt.getResource();

		RDFNode testStatus = (RDFNode) statusStmt.getObject();

		// Treats the status as obsolete either by literal equality or by any string form starting
		// with "OBSOLETE".
		if (testStatus.equals(OWLTestVocabulary.Obsoleted) || testStatus.toString().startsWith("OBSOLETE")) {
			return null;
		}

		boolean positive;
		String inputFile = null, conclusionsFile = null;
		// Consistency tests have only an input document, so conclusionsFile stays null and the
		// spec is not an entailment test.
		if (testType.equals(OWLTestVocabulary.ConsistencyTest) || testType.equals(OWLTestVocabulary.InconsistencyTest)) {
			inputFile = testCase.getProperty(OWLTestVocabulary.inputDocument).getObject().toString();
			positive = testType.equals(OWLTestVocabulary.ConsistencyTest);
		}
		else if (testType.equals(OWLTestVocabulary.PositiveEntailmentTest) || testType.equals(OWLTestVocabulary.NegativeEntailmentTest)) {
			inputFile = testCase.getProperty(OWLTestVocabulary.premiseDocument).getObject().toString();
			conclusionsFile = testCase.getProperty(OWLTestVocabulary.conclusionDocument).getObject().toString();
			positive = testType.equals(OWLTestVocabulary.PositiveEntailmentTest);
		}
		else {
			return null;
		}

		File dir = manifestFile.getParentFile();

		// Both documents are re-rooted in the manifest's directory so they are read from local
		// files rather than their published URIs.
		return new TestSpec(relativize(inputFile, dir), relativize(conclusionsFile, dir), positive);
	}

	private static String relativize(String file, File dir) {
		// Drops the directory part of the document URI and rebuilds a file URI under dir; null
		// passes through so consistency tests keep a null conclusion.
		return (file == null) ? null : new File(dir, FileUtils.getBasename(file)).toURI().toString();
	}

	protected WebOntTest(TestSpec spec) {
		this.spec = spec;
	}

	@Test
	public void runTestCase() throws IOException {
		// Premise axioms go into the shared kb and are printed to stderr so a failure can be
		// diagnosed from the log.
		kb.read(spec.inputFile);
		System.err.format("PREMISE:%n%s%n", Joiner.on("\n").join(kb.getAxioms()));

		// Checked before entailment so an unexpectedly inconsistent premise fails here instead of
		// making every ask succeed.
		Assert.assertEquals(spec.expectedConsistency(), kb.isConsistent());

		if (spec.isEntailmentTest()) {
			// A separate knowledge base keeps conclusion axioms out of kb, which would otherwise
			// trivially entail them.
			KnowledgeBase conclusionKB = createKB();
			conclusionKB.read(spec.conclusionsFile);

			System.err.format("CONCLUSION:%n%s%n", Joiner.on("\n").join(conclusionKB.getAxioms()));

			boolean isEntailed = true;

			// Declarations are skipped; any other axiom not entailed by kb stops the loop and
			// marks the whole conclusion as not entailed.
			for (Axiom axiom : conclusionKB.getAxioms()) {
				if (axiom instanceof Declaration) {
					continue;
				}

				if (!kb.ask(((AtomicQueryAtom) axiom))) {
					System.err.format("FAILED:%n%s%n", axiom);

					isEntailed = false;
					break;
				}
			}

			// A positive test needs every conclusion entailed; a negative one needs at least one
			// failure.
			Assert.assertEquals(spec.isPositive, isEntailed);
		}
	}
}
