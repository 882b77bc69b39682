/*
 * Checks the property and object statistics that BasicStatisticsBuilder computes from an index
 * reader. Two tests build a small index from the fixed DATA quads through createIndex, and one
 * bulk-loads an N3 file into an in-memory index. Each test then opens a connection, runs the
 * builder with a silent progress monitor, asserts on the result and closes the connection in a
 * finally block. setUp runs IndexTestUtils.clean before every test so that no test sees state left
 * by another.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.openrdf.vocabulary.FOAF;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.DrasatorIndexLoader;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.rio.RDFFormat;

public class BasicStatisticsBuilderTests {

	/**
	 * The middle values 2 to 6 are the IDs queried as properties below. For 2, 3 and 4 no first
	 * value occurs twice. Property 6 pairs 104 with both 15 and 16, and it is the only property
	 * for which isQuasiFunctional is expected to be false.
	 */
	protected static final Collection<Quad> DATA = Arrays.asList(
			Quads.create(1, 2, 10),
			Quads.create(11, 3, 10),
			Quads.create(12, 4, 10),
			Quads.create(100, 2, 11),
			Quads.create(100, 3, 11),
			Quads.create(100, 4, 12), 
			Quads.create(14, 2, 12), 
			Quads.create(15, 3, 12),
			Quads.create(101, 4, 13), 
			Quads.create(102, 2, 13),
			Quads.create(16, 3, 14),
			Quads.create(102, 4, 14),
			Quads.create(103, 2, 14),
			Quads.create(17, 3, 15),
			Quads.create(17, 4, 15),
			Quads.create(104, 6, 15),
			Quads.create(104, 6, 16),
			Quads.create(105, 5, 16),
			Quads.create(105, 6, 16),
			Quads.create(106, 5, 17),
			Quads.create(106, 6, 17)
			);

	@Before
	public void setUp() throws Exception {
		IndexTestUtils.clean();
	}

	/**
	 * Writes all of DATA in a single begin, add, commit sequence and closes the connection in
	 * finally. Callers open their own connection on the returned index.
	 */
	protected Index createIndex() throws Exception {
		Index aIndex = TestUtil.createEmptyIndex();

		IndexConnection aConn = aIndex.openConnection();
		try {
			IndexWriter aWriter = aConn.getWriter();
			aWriter.begin();
			aWriter.add().values(DATA).finish();
			aWriter.commit();
			return aIndex;
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void testComputePropertyStatistics() throws Exception {
		Index aIndex = createIndex();
		IndexConnection aConn = aIndex.openConnection();
		try {
			PropertyStatistics aPropStats = new BasicStatisticsBuilder().computePropertyStatistics(aConn.getReader(), ProgressMonitor.silent());

			// These expected cardinalities follow from the DATA quads, so changing the quads means
			// updating these values.
			Assert.assertEquals(5.0, aPropStats.getObjectObjectCardinality(2), 0.001);
			Assert.assertEquals(6.0, aPropStats.getObjectObjectCardinality(6), 0.001);

			Assert.assertTrue(aPropStats.isQuasiFunctional(2));
			Assert.assertTrue(aPropStats.isQuasiFunctional(3));
			Assert.assertTrue(aPropStats.isQuasiFunctional(4));
			Assert.assertFalse(aPropStats.isQuasiFunctional(6));
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void testComputeFunctionalProperties() throws Exception {
		IndexBulkLoader aLoader = TestUtil.createMemLoader();
		FileInputStream aIn = new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/eval/sp2b/sp2b_10k.n3"));
		try {
			DrasatorIndexLoader.load(aLoader, aIn, RDFFormat.N3);
		}
		finally {
			aIn.close();
		}
		// build is called only after the whole file has been loaded and its stream closed.
		Index aIndex = aLoader.build();

		IndexConnection aConn = aIndex.openConnection();
		try {
			PropertyStatistics aPropStats = new BasicStatisticsBuilder().computePropertyStatistics(aConn.getReader(), ProgressMonitor.silent());
			// Terms are turned into index IDs through the index mappings, because the statistics
			// are queried by ID.
			Assert.assertTrue(aPropStats.isQuasiFunctional(aIndex.getMappings().getID(FOAF.ontology().name)));
			Assert.assertFalse(aPropStats.isQuasiFunctional(aIndex.getMappings().getID(TestUtil.VF.createURI("http://swrc.ontoware.org/ontology#editor"))));
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void testComputeObjectStatistics() throws Exception {
		Index aIndex = createIndex();
		IndexConnection aConn = aIndex.openConnection();
		try {
			ObjectStatistics aObjStats = new BasicStatisticsBuilder().computeObjectStatistics(aConn.getReader(), ProgressMonitor.silent());
			Assert.assertEquals(57.0, aObjStats.getObjectObjectCardinality(), 0.001);
			Assert.assertEquals(18.0, aObjStats.getObjectSubjectCardinality(), 0.001);
		}
		finally {
			aConn.close();
		}
	}
}
