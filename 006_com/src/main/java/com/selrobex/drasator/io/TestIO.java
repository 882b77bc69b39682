/*
 * Tests RDF loading into Drasator indexes. A one-time setup prepares the test home, the "mem" and
 * "test" databases and an embedded server; the server is killed once after all tests, and
 * credentials are cleaned after each test. One test loads a Turtle file into a Sesame repository
 * and through the bulk loader, then compares the statement sets. Another checks that the test file
 * ttl-with-bom.ttl loads and builds. Two tests feed malformed N-Triples and RDF/XML to a shared
 * helper. The helper expects rejection under default strict parsing and acceptance with lax parser
 * settings or a non-strict loader.
 */
package com.selrobex.drasator.io;

import com.selrobex.common.openrdf.repository.Repositories;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * <p>Unit tests for IO code.  These are not exhaustive, it assume that the underlying RIO
 * code being tested is already sufficiently tested.
 * 
 */
public class TestIO {
	@BeforeClass
	public static void beforeClass() throws Exception {
		TestEnvironment.setUp();
		TestEnvironment.resetHome();
		// Creates the two databases once for the whole class, before the embedded server is
		// started.
		TestUtil.initTestDbs(Arrays.asList("mem", "test"));
		TestUtil.startEmbeddedServer();
	}
	
	@AfterClass
	public static void afterClass() throws DrasatorException {
			// Runs once, after every test in the class has finished, and stops the server started
			// in beforeClass.
			TestUtil.killEmbeddedServer();
	}

	@After
	public void after() {
			// Runs after each test, so credentials set during one test do not carry over to the
			// next.
			TestUtil.cleanCredentials();
	}

	/**
	 * Loads one Turtle file two ways and requires both to yield the same statements: through a
	 * Sesame repository, used as the reference, and through the Drasator bulk loader.
	 */
	@Test
	public void testDrasatorLoader() throws Exception {
	  RDFFormat aFormat = RDFFormat.TURTLE;
	  // The path is resolved against the project home set up in beforeClass, so the test depends
	  // on that setup having run.
	  File aData = new File(TestEnvironment.projectHome(), "test/data/data-r2/optional/complex-data-1.ttl");
	  
	  Repository aRepo=null;
	  try {
	    // The repository parses its own stream, and the file is opened again for the loader below,
	    // because each parse consumes the stream it reads.
	    aRepo = Repositories.read(new FileInputStream(aData), aFormat);
	  }
	  catch (Exception e) {
	    // A read failure becomes a test failure carrying the exception message rather than a test
	    // error.
	    Assert.fail(e.getMessage());
	  }
	  
	  // Fresh in-memory bulk loader; its statements can be read back only after build() turns it
	  // into an Index.
	  IndexBulkLoader aLoader = TestUtil.createMemLoader();
	  try {
	  DrasatorIndexLoader.load(aLoader, new FileInputStream(aData), aFormat);
	  }
    catch (Exception e) {
      Assert.fail(e.getMessage());
    }
	  
    Index aIndex = aLoader.build();

    IndexConnection aIdxConn = aIndex.openConnection();
    try {
      IndexReader aReader = aIdxConn.getReader();

      RepositoryConnection aConn = aRepo.getConnection();
      try {
      // Repository size is the expected value; matching sizes alone would not prove the same
      // statements, hence the unordered comparison that follows.
      Assert.assertEquals(aConn.size(), aReader.size());
      
      // getStatements with all-null patterns and includeInferred true returns every statement in
      // the repository, wrapped as an Iterable so it can be compared regardless of order.
      IterableTestUtils.assertEqualsUnordered(Indexes.statements(aReader), AdunaIterations.iterable(aConn.getStatements(null, null, null, true)));
      }
      finally {
        aConn.close();
      }
    }
    catch (RepositoryException e) {
      // A repository error means the reference side could not be read, so it is reported as a
      // failure with its own message.
      Assert.fail("Sesame error preventing testing");
    }
    finally {
      // Runs whether the assertions pass or fail: the index connection is closed before the index,
      // and the repository is shut down last.
      aIdxConn.close();
      aIndex.close();
      aRepo.shutDown();
    }
	}

    @Test
    public void testBOMSupport() throws Exception {
        RDFFormat aFormat = RDFFormat.TURTLE;
        File aData = new File(TestEnvironment.projectHome(), "test/data/ttl-with-bom.ttl");

        IndexBulkLoader aLoader = TestUtil.createMemLoader();
        try {
            DrasatorIndexLoader.load(aLoader, new FileInputStream(aData), aFormat);
        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }

        // Building and closing is the whole check; the test passes when loading and build both
        // accept the file.
        aLoader.build().close();
    }
	/**
	 * <p>Make sure that a default loader, bulk loader and knowledge base all are strict parsing based on the default database options</p>
	 * 
	 * @throws Exception
	 */
	@Test
	public void testStrictNotStrictParsingBulkLoad() throws Exception{
	  // One N-Triples line whose double-typed literal has a lexical form that is not a valid
	  // double, which strict parsing should refuse.
	  String aData = 
	    "<http://www.mpii.de/yago/resource/Saint_Lucia> <http://www.mpii.de/yago/resource/hasWaterPart> " +
	    "\"1.6#%\"^^<http://www.w3.org/2001/XMLSchema#double>.";
	  testStrictNotStrictParsingBulkLoad(RDFFormat.NTRIPLES, aData);
	}
	
  @Test
  public void testStrictNotStrictParsingBulkLoadRDFXML() throws Exception {
    // RDF/XML with several defects: a repeated rdf:ID, an rdf:ID that is not a valid NCName, an
    // unknown rdf: attribute, and an element with no namespace prefix.
    String aData =    
     "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +  
     "<rdf:RDF\n" +      
     "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +       
     "xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n" +     
     "xmlns:owl=\"http://www.w3.org/2002/07/owl#\"\n" +
     "xmlns:test=\"http://univ-bench.example/2004/0401/univ-bench.owl#\">\n" +
     "\n" +

     "<test:DuplicateID rdf:ID=\"id\"/>\n" +
     "<test:DuplicateID rdf:ID=\"id\"/>\n" +
     "<test:InvalidNCName rdf:ID=\"invalid:nc:name\"/>\n" +
     "<test:UsesNonStandardAttribute rdf:nonStandardAttribute=\"foo\"/>\n" +
     
     "<InvalidQName/>\n" +
     
     "</rdf:RDF>";
    testStrictNotStrictParsingBulkLoad(RDFFormat.RDFXML, aData);
  }
	
  /**
   * Runs four loads of the same text, rebuilding the input stream each time: two with default
   * options must fail, and two with strictness relaxed must succeed.
   */
  public void testStrictNotStrictParsingBulkLoad(RDFFormat theFormat, String theRDF) throws Exception{
    Index aIndex = TestUtil.createEmptyIndex();
    try {
      // The default Indexes.add is expected to parse strictly; any exception type counts as the
      // expected rejection here.
      Indexes.add(aIndex, theFormat, new ByteArrayInputStream(theRDF.getBytes(Charsets.UTF_8)));

      Assert.fail("Should not have allowed the invalid data in, we're in strict mode");
    }
    catch (Exception e) {
      // expected 
    }
  
    try {
      IndexBulkLoader aIndexLoader = TestUtil.createMemLoader();
      // Only RDFParseException is caught here; any other exception type escapes and errors the
      // test.
      DrasatorIndexLoader.load(aIndexLoader, new ByteArrayInputStream(theRDF.getBytes(Charsets.UTF_8)), theFormat);

      Assert.fail("Should not have allowed the invalid data in, we're in strict mode");
    }
    catch (RDFParseException e) {
      // expected
    }
  
    try {
      // Reuses the same index, so the earlier failed add must have left it usable; the lax parser
      // config is what lets the malformed data through.
      Indexes.add(aIndex, theFormat, new ByteArrayInputStream(theRDF.getBytes(Charsets.UTF_8)),
                  ParserConfigs.lax("tag:drasator:api:"));
    }
    catch (Exception e) {
      Assert.fail("Should have allowed the invalid data in, we're not in strict mode: " + e.getMessage());
    }
    // The index from createEmptyIndex is closed once both index-based checks are done.
    aIndex.close();
  
    try {
      // A separate memory loader whose options lift the index limit and turn STRICT_PARSING off,
      // so it must accept the text the default loader rejected.
      IndexBulkLoader aIndexLoader =
          TestUtil.getLoaderFactory().createMemIndexBulkLoader(IndexOptions.memory().
                                                                          set(IndexLimit.KEY, IndexLimit.UNLIMITED).
                                                                          set(DatabaseOptions.STRICT_PARSING, false));
  
      DrasatorIndexLoader.load(aIndexLoader, new ByteArrayInputStream(theRDF.getBytes(Charsets.UTF_8)), theFormat);
    }
    catch (RDFParseException e) {
      Assert.fail("Should have allowed the invalid data in, we're not in strict mode: " + e.getMessage());
    }
  }

}
