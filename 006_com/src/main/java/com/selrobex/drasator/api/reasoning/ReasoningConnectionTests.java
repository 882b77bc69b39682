/*
 * Abstract JUnit suite that checks reasoning operations against an embedded server database: proof
 * explanations, consistency, class satisfiability and schema listings. A concrete subclass
 * supplies a base connection configuration and a reasoning type, and the constructor adds fixed
 * test credentials and that reasoning level to it. beforeClass creates the in-memory database
 * once, and before() empties it before each test. Each test then opens a connection, adds axioms
 * and facts or loads an OWL file in a transaction, commits, and queries through the
 * ReasoningConnection view obtained with as(), closing the connection in a finally block.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Test suite for reasoning connections covering explanations, consistency, satisfiability and schema queries.</p>
 */
public abstract class ReasoningConnectionTests {
    /**
     * Shared factory that builds every URI, literal and statement the tests assert against, so
     * expected and returned statements compare equal.
     */
    private static final ValueFactory VF = DrasatorValueFactory.instance();

    /**
     * Individuals used as subjects and objects of the small ABox statements built inline.
     */
    protected static final URI x = VF.createURI("urn:x");
	protected static final URI y = VF.createURI("urn:y");
	protected static final URI z = VF.createURI("urn:z");

	/**
	 * Class names used in subclass, domain and disjointness axioms; testConsistencyNG declares
	 * local A and B with the same URI strings.
	 */
	protected static final URI A = VF.createURI("urn:A");
	protected static final URI B = VF.createURI("urn:B");
	protected static final URI C = VF.createURI("urn:C");
	protected static final URI D = VF.createURI("urn:D");

	/**
	 * Property used in domain axioms, in the universal restriction, and as the predicate of the
	 * inline facts.
	 */
	protected static final URI p = VF.createURI("urn:p");
	protected static final URI p1 = VF.createURI("urn:p1");
	protected static final URI p2 = VF.createURI("urn:p2");

    /**
     * Name of the in-memory database that beforeClass creates once for the whole suite.
     */
    protected static final String KB = "reasoningTest";

    /**
     * Same user and password that beforeClass uses for the admin connection; the constructor
     * merges them into every test configuration.
     */
    private static Options CREDENTIALS = Options.create().set(LoginConnectionConfiguration.USERNAME, "testuser")
                                                  .set(LoginConnectionConfiguration.PASSWORD, "testpass");


    /**
     * Kept so tests can skip themselves for reasoning levels that cannot detect a given case, as
     * testInconsistency1 does for QL.
     */
    private final ReasoningType mReasoningType;
    /**
     * Already carries credentials and reasoning level; tests that need another level derive a new
     * configuration rather than relying on this one.
     */
    protected final ConnectionConfiguration mConfig;

    protected ReasoningConnectionTests(ConnectionConfiguration theConfig, ReasoningType theReasoningType) {
        // with() adds the credentials first, then reasoning() sets the level, so each test
        // connection reasons at the subclass's chosen type.
        mConfig = theConfig.with(CREDENTIALS).reasoning(theReasoningType);
        mReasoningType = theReasoningType;
    }

    @BeforeClass
    public static void beforeClass() throws Exception {
        // Admin connection used only to create the database; it is closed in the finally block
        // even if creation throws.
        AdminConnection dbms = AdminConnectionConfiguration.toEmbeddedServer()
                                                           .credentials("testuser", "testpass")
                                                           .connect();
        try {
            dbms.createMemory(KB);
        }
        finally {
            dbms.close();
        }
    }

	@Before
	public void before() throws DrasatorException {
        // Removes all statements in a committed transaction, so each test starts from an empty
        // store whatever ran before it.
        Connection c = mConfig.connect();
        c.begin();
        c.remove().all();
        c.commit();
        c.close();

	}

    @Test
    public void testCanGetReasoningConnection() throws DrasatorException {
        Connection aConn = mConfig.connect();
        try {
            // Asking for the reasoning view succeeds when the configuration has a reasoning level;
            // the test checks only that the view is non-null.
            ReasoningConnection aReasoningConn = aConn.as(ReasoningConnection.class);
            Assert.assertTrue(aReasoningConn != null);
        }
        finally {
            aConn.close();
        }
    }

    @Test(expected=DrasatorException.class)
    public void testCannotGetReasoningConnection() throws DrasatorException {
        // copy() keeps mConfig unchanged for the other tests. With reasoning NONE, the as() call
        // below must throw the expected DrasatorException.
        Connection aConn = mConfig.copy().reasoning(ReasoningType.NONE).connect();
        try {

            aConn.as(ReasoningConnection.class);
        }
        finally {
            aConn.close();
        }
    }

	@Test
	public void getExplanationSimple() throws DrasatorException {
		// rhs: (urn:p rdfs:domain urn:C)
		Expression aDomain = ExpressionFactory.domain(p, C);
		// rhs: (urn:D rdfs:subClassOf urn:C)
		Expression aSubClass = ExpressionFactory.subClassOf(D, C);

		// lhs: (urn:x urn:p urn:y)
		// lhs: (urn:z rdf:type urn:D)
		Graph abox = Graphs.newGraph(VF.createStatement(x, p, y), VF.createStatement(z, RDF.TYPE, D));

		// Trace: p has domain C and x p y holds, so x type C follows; D is a subclass of C and z
		// type D holds, so z type C follows.
		ReasoningConnection c = mConfig.connect().as(ReasoningConnection.class);

		try {
			c.begin();
			// Schema axioms and facts go into one transaction and are committed before any
			// explanation is requested.
			c.add().graph(aDomain.graph()).graph(aSubClass.graph());
			c.add().graph(abox);
			c.commit();
			// proof() takes a single proof and getStatements() flattens it; the expected set is
			// exactly the domain axiom plus the x p y fact, with order ignored.
			Iterable<Statement> aExpr = c.explain(VF.createStatement(x, RDF.TYPE, C)).proof().getStatements();
			IterableTestUtils.assertEqualsUnordered(aExpr, VF.createStatement(p, RDFS.DOMAIN, C), VF.createStatement(x, p, y));

			aExpr = c.explain(VF.createStatement(z, RDF.TYPE, C)).proof().getStatements();
			// The second inference rests only on the type fact and the subclass axiom, so the
			// domain axiom must not appear in this proof.
			IterableTestUtils.assertEqualsUnordered(aExpr, VF.createStatement(z, RDF.TYPE, D), VF.createStatement(D, RDFS.SUBCLASSOF, C));
		}
		finally {
			c.close();
		}
	}

	@Test
	public void testGetExplanationTrivial() throws DrasatorException {
		// An asserted fact is its own explanation; the unrelated A subClassOf B axiom is present
		// so that it can be checked not to leak into the proof.
		Graph abox = Graphs.newGraph(VF.createStatement(x, p, y));

		ReasoningConnection c = mConfig.connect().as(ReasoningConnection.class);

		try {
			c.begin();
			c.add().graph(ExpressionFactory.subClassOf(A, B).graph());
			c.add().graph(abox);
			c.commit();
			Iterable<Expression> aExplanation = c.explain(VF.createStatement(x, p, y)).proof().getExpressions();
			// Takes the first expression without a hasNext check, so an empty explanation would
			// fail here with NoSuchElementException.
			final Expression aExpr = aExplanation.iterator().next();

			// Exactly one statement, the fact itself, is expected in the explanation graph.
			Assert.assertEquals(1L, aExpr.graph().size());
			Assert.assertTrue(aExpr.graph().contains(VF.createStatement(x, p, y)));
		}
		finally {
			c.close();
		}
	}

	@Test
	public void testExplanationDoesNotExist() throws DrasatorException {
		Graph abox = Graphs.newGraph(VF.createStatement(x, p, y));

		ReasoningConnection c = mConfig.connect().as(ReasoningConnection.class);

		try {
			c.begin();
			c.add().graph(ExpressionFactory.subClassOf(A, B).graph());
			c.add().graph(abox);
			c.commit();
			// Nothing types x as A, so the statement is not entailed; proofs() is expected to
			// return an empty iterable rather than throw.
			final Iterable<Proof> aExplanation = c.explain(VF.createStatement(x, RDF.TYPE, A)).proofs();

			Assert.assertTrue(Iterables.isEmpty(aExplanation));
		}
		finally {
			c.close();
		}
	}

	@Ignore
	@Test
	public void testGetExplanationHarder() throws DrasatorException {
		// Trace: x is an A, every A reaches only C-and-D things through p, and x p y holds, so y
		// type C follows from the whole axiom graph plus both facts.
		Graph abox = Graphs.newGraph(VF.createStatement(x, p, y), VF.createStatement(x, RDF.TYPE, A));

		ReasoningConnection c = mConfig.connect().as(ReasoningConnection.class);

		Expression axiom = ExpressionFactory.subClassOf(A, ExpressionFactory.all(p, ExpressionFactory.and(C, D)));
		try {

			c.begin();
			c.add().graph(axiom.graph());
			c.add().graph(abox);
			c.commit();
			final Iterable<Statement> aExplanation = c.explain(VF.createStatement(y, RDF.TYPE, C)).proof().getStatements();

			IterableTestUtils.assertEqualsUnordered(Graphs.union(axiom.graph(), abox), aExplanation);
		}
		finally {
			c.close();
		}
	}

	@Test
	public void testConsistency() throws DrasatorException {
		Connection conn = null;
		try {
			conn = mConfig.connect();
            conn.begin();
            // Loads an RDF/XML OWL file found under the project home through the server-side IO
            // option; the reasoning checks then run on the committed data.
            conn.add().io().serverSide().format(RDFFormat.RDFXML).file(new File(TestEnvironment.projectHome(), "test/data/reasoning/TestKB7.owl"));
			conn.commit();

			Assert.assertTrue(conn.as(ReasoningConnection.class).isConsistent());
		}
		finally {
			if (conn != null) {
                conn.close();
			}
		}
	}

	@Test
	public void testInconsistency1() throws DrasatorException {
		Connection conn = null;
        // The QL reasoning level is skipped here through Assume, so the test is reported as
        // skipped rather than failed.
        Assume.assumeTrue(mReasoningType != ReasoningType.QL);
		try {
			conn = mConfig.connect();
            conn.begin();
            conn.add().io().serverSide().format(RDFFormat.RDFXML).file(new File(TestEnvironment.projectHome(), "test/data/reasoning/TestKB7b.owl"));
            conn.commit();
			Assert.assertFalse(conn.as(ReasoningConnection.class).isConsistent());
		}
		finally {
			if (conn != null) {
                conn.close();
			}
		}
	}

	@Test
	public void testInconsistency2() throws DrasatorException {
		Connection conn = null;
		try {
			conn = mConfig.connect();
            conn.begin();
            conn.add().io().serverSide().format(RDFFormat.RDFXML).file(new File(TestEnvironment.projectHome(), "test/data/reasoning/TestKB9.owl"));
			conn.commit();
			// A second ontology expected to be inconsistent; unlike testInconsistency1 this runs
			// under every reasoning type.
			Assert.assertFalse(conn.as(ReasoningConnection.class).isConsistent());
		}
		finally {
			if (conn != null) {
                conn.close();
			}
		}
	}

	@Test
	public void testSatisfiability() throws DrasatorException {
		Connection conn = null;
		try {
			conn = mConfig.connect();
            conn.begin();
            conn.add().io().serverSide().format(RDFFormat.RDFXML).file(new File(TestEnvironment.projectHome(), "test/data/reasoning/TestKB7.owl"));
            conn.commit();
			// Class A must be satisfiable in the same ontology the consistency test finds
			// consistent.
			Assert.assertTrue(conn.as(ReasoningConnection.class).isSatisfiable(new URIImpl("http://drasator.clarkparsia.com/testHybridQueries#A")));
		}
		finally {
			if (conn != null) {
                conn.close();
			}
		}
	}

	@Test
	public void testUnsatisfiability() throws DrasatorException {
		Connection conn = null;
		try {
			conn = mConfig.connect();
            conn.begin();
            conn.add().io().serverSide().format(RDFFormat.RDFXML).file(new File(TestEnvironment.projectHome(), "test/data/reasoning/TestKB8.owl"));
            conn.commit();

			// TestKB8 is expected to make class A unsatisfiable; the satisfiability check returns
			// false for it.
			Assert.assertFalse(conn.as(ReasoningConnection.class).isSatisfiable(new URIImpl("http://drasator.clarkparsia.com/testHybridQueries#A")));
		}
		finally {
			if (conn != null) {
                conn.close();
			}
		}
	}

	@Test
	public void testAllClasses() throws DrasatorException {
		Connection conn = null;
		try {
			conn = mConfig.connect();
            conn.begin();
            conn.add().io().serverSide().format(RDFFormat.RDFXML).file(new File(TestEnvironment.projectHome(), "test/data/reasoning/TestKB7.owl"));
			conn.commit();

			// Only contains checks are made, so extra classes in the result do not fail the test;
			// the built-in top and bottom classes are expected alongside the file's classes.
			final Collection<URI> classes = conn.as(ReasoningConnection.class).getClasses();

			Assert.assertTrue(classes.contains(OWL2.THING));
			Assert.assertTrue(classes.contains(OWL2.NOTHING));
			Assert.assertTrue(classes.contains(new URIImpl("http://drasator.clarkparsia.com/testHybridQueries#A")));
			Assert.assertTrue(classes.contains(new URIImpl("http://drasator.clarkparsia.com/testHybridQueries#B")));
		}
		finally {
			if (conn != null) {
                conn.close();
			}
		}
	}

	@Test
	public void testAllUnsatisfiableClasses() throws DrasatorException {
		Connection conn = null;
		try {
			conn = mConfig.connect();
            conn.begin();
            conn.add().io().serverSide().format(RDFFormat.RDFXML).file(new File(TestEnvironment.projectHome(), "test/data/reasoning/TestKB8.owl"));
            conn.commit();

			// The bottom class is unsatisfiable by definition, so it is expected in the list
			// together with class A.
			final Collection<URI> classes = conn.as(ReasoningConnection.class).getUnsatisfiableClasses();

            Assert.assertTrue(classes.contains(OWL2.NOTHING));
            Assert.assertTrue(classes.contains(new URIImpl("http://drasator.clarkparsia.com/testHybridQueries#A")));
        }
        finally {
            if (conn != null) {
                conn.close();
            }
        }
	}

	@Test
	public void testAllObjectProperties() throws DrasatorException {
		Connection conn = null;
		try {
			conn = mConfig.connect();
            conn.begin();
            conn.add().io().serverSide().format(RDFFormat.RDFXML).file(new File(TestEnvironment.projectHome(), "test/data/reasoning/TestPropertyOp.owl"));
            conn.commit();

			// Same file as testAllDataProperties; here the top and bottom object properties and
			// five named object properties are expected.
			final Collection<URI> properties = conn.as(ReasoningConnection.class).getObjectProperties();

			Assert.assertTrue(properties.contains(OWL2.TOP_OBJECT_PROPERTY));
			Assert.assertTrue(properties.contains(OWL2.BOTTOM_OBJECT_PROPERTY));
			Assert.assertTrue(properties.contains(new URIImpl("http://drasator.clarkparsia.com/TestKB#L")));
			Assert.assertTrue(properties.contains(new URIImpl("http://drasator.clarkparsia.com/TestKB#R")));
			Assert.assertTrue(properties.contains(new URIImpl("http://drasator.clarkparsia.com/TestKB#S")));
			Assert.assertTrue(properties.contains(new URIImpl("http://drasator.clarkparsia.com/TestKB#T")));
			Assert.assertTrue(properties.contains(new URIImpl("http://drasator.clarkparsia.com/TestKB#W")));
		}
		finally {
			if (conn != null) {
                conn.close();
			}
		}
	}

	@Test
	public void testAllDataProperties() throws DrasatorException {
		Connection conn = null;
		try {
			conn = mConfig.connect();
            conn.begin();
            conn.add().io().serverSide().format(RDFFormat.RDFXML).file(new File(TestEnvironment.projectHome(), "test/data/reasoning/TestPropertyOp.owl"));
            conn.commit();

			// Only the data properties of the file are checked, together with the top and bottom
			// data properties.
			final Collection<URI> properties = conn.as(ReasoningConnection.class).getDataProperties();

			Assert.assertTrue(properties.contains(OWL2.TOP_DATA_PROPERTY));
			Assert.assertTrue(properties.contains(OWL2.BOTTOM_DATA_PROPERTY));
			Assert.assertTrue(properties.contains(new URIImpl("http://drasator.clarkparsia.com/TestKB#D")));
			Assert.assertTrue(properties.contains(new URIImpl("http://drasator.clarkparsia.com/TestKB#E")));
			Assert.assertTrue(properties.contains(new URIImpl("http://drasator.clarkparsia.com/TestKB#F")));
		}
		finally {
			if (conn != null) {
                conn.close();
			}
		}
	}

    @Test
    public void testConsistencyNG() throws Exception {
        // Local A and B shadow the static fields but hold the same URI strings, so they name the
        // same classes.
        URI a = Values.uri("urn:a");
        URI A = Values.uri("urn:A");
        URI B = Values.uri("urn:B");
        URI c1 = Values.uri("urn:c1");
        URI c2 = Values.uri("urn:c2");

        // Forces QL reasoning whatever the subclass chose, since the named-graph checks below
        // depend on it; credentials are set again on mConfig.
        ReasoningConnection aConn = mConfig.credentials("testuser","testpass").reasoning(ReasoningType.QL).connect().as(ReasoningConnection.class);

        try {
            aConn.begin();
            // The disjointness axiom sits in the default graph, while the two conflicting type
            // facts go into separate named contexts c1 and c2.
            aConn.add().statement(A, OWL2.DISJOINTWITH, B);
            aConn.add().statement(a, RDF.TYPE, A, c1);
            aConn.add().statement(a, RDF.TYPE, B, c2);
            aConn.commit();

            // With no argument the result matches ContextSets.ALL: both contexts together put a in
            // two disjoint classes, which is inconsistent.
            Assert.assertFalse(aConn.isConsistent());
            // test overrides
            Assert.assertFalse(aConn.isConsistent(ContextSets.ALL));
            // DEFAULT_ONLY sees the axiom but no type facts, so nothing conflicts.
            Assert.assertTrue(aConn.isConsistent(ContextSets.DEFAULT_ONLY));
            // Each context alone gives a only one of the two classes, which is consistent;
            // combining c1 and c2 brings back the contradiction.
            Assert.assertTrue(aConn.isConsistent(Sets.newHashSet(c1)));
            Assert.assertTrue(aConn.isConsistent(Sets.newHashSet(c2)));
            Assert.assertFalse(aConn.isConsistent(Sets.newHashSet(c1, c2)));
        }
        finally {
            aConn.close();            
        }

    }


    @Ignore("See #649")
    @Test
    public void testInconsistencyRange() throws Exception {
        URI a = Values.uri("urn:a");
        URI P = Values.uri("urn:P");

        // Under RDFS reasoning, an integer literal used as the object of a property whose range is
        // xsd:string is expected to make the data inconsistent.
        ReasoningConnection aConn = mConfig.credentials("testuser","testpass").reasoning(ReasoningType.RDFS).connect().as(ReasoningConnection.class);

        try {
            aConn.begin();
            aConn.add().statement(P, RDFS.RANGE, DrasatorValueFactory.XSD.STRING);
            aConn.add().statement(a, P, VF.createLiteral(1));
            aConn.commit();

            Assert.assertFalse(aConn.isConsistent());
        }
        finally {
            aConn.close();
        }
    }

    @Ignore("See #649")
    @Test
    public void testInconsistencyRange2() throws Exception {
        URI a = Values.uri("urn:a");
        URI P = Values.uri("urn:P");

        // The reverse case: a string literal used as the object of a property whose range is
        // xsd:integer, also expected to be inconsistent.
        ReasoningConnection aConn = mConfig.credentials("testuser","testpass").reasoning(ReasoningType.RDFS).connect().as(ReasoningConnection.class);

        try {
            aConn.begin();
            aConn.add().statement(P, RDFS.RANGE, DrasatorValueFactory.XSD.INTEGER);
            aConn.add().statement(a, P, VF.createLiteral("HOLA"));
            aConn.commit();

            Assert.assertFalse(aConn.isConsistent());
        }
        finally {
            aConn.close();
        }
    }

}
