/*
 * Compares the statistics' cardinality estimates for two-pattern joins against the true row counts
 * of the matching queries on LUBM data. For each .owl file, load rebuilds a disk index in the
 * TEST_SUITE directory and keeps its connection and reader in the fields. getSignature then
 * samples distinct subjects, a predicate and objects from a full scan. The two evaluate methods
 * turn each sampled subject or object into a join query, counted by runQuery, and into an
 * equivalent pair of scans, estimated by getStats. A gap of more than one row between count and
 * estimate fails the test, and load must run before any other helper because they all read mIndex
 * or mReader.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanGenerator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.google.common.collect.Lists;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

/**
 * Make sure that cardinality estimates are sound.
 */
public class ExactStatisticsTest {

	private static final String FILE_DIR = "test/data/eval/lubm/data";

	private Index mIndex = null;

	private IndexConnection mConn = null;

	private IndexReader mReader;

	/**
	 * Closes the previous connection before deleting the old index directory. The new connection
	 * is left open so that mReader stays usable for getStats until the next load.
	 */
	private void load(File theFile) throws Exception {
		File indexDir = new File(TestEnvironment.projectHome(), "TEST_SUITE");
		if (mConn != null) {
			mConn.close();
			mConn = null;
		}
		// clean up
		if (indexDir.exists()) {
			if (!FileUtil.deltree(indexDir)) throw new Exception("Could not delete previous test dir");
		}

		IndexBulkLoader aLoader = IndexTestUtils.newDiskIndexLoader(new File(TestEnvironment.projectHome(), "TEST_SUITE"));

		FileInputStream in = new FileInputStream(theFile);
		DrasatorIndexLoader.load(aLoader, in, RDFFormat.RDFXML);
		in.close();

		mIndex = aLoader.build();
		mConn = mIndex.openConnection();
		mReader = mConn.getReader();
	}

	@Test
	public void testSingleJoinEstimates() throws Exception {
		File aDir = new File(TestEnvironment.projectHome(), FILE_DIR);
		File aDataFile;
		for (File f : aDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File theDir, String theFileName) {
				return theFileName.endsWith(".owl");
			}

		})) {
			aDataFile = f;
			load(aDataFile);
			// Samples at most five distinct subjects, one predicate and five distinct objects.
			Set<Value>[] aSig = getSignature(5, 1, 5);
			evaluateJoinsWithConstantSubject(aSig);
			evaluateJoinsWithConstantObject(aSig);
		}
	}

	@SuppressWarnings("unchecked")
	private Set<Value>[] getSignature(int theSubNum, int thePredNum, int theObjNum) throws Exception {
		IndexConnection aConn = mIndex.openConnection();
		Set<Value>[] aSig = new HashSet[] {
				new HashSet(theSubNum),
				new HashSet(thePredNum),
				new HashSet(theObjNum) };

		String aQueryStr = "SELECT DISTINCT ?s ?p ?o WHERE { ?s ?p ?o .}";
		IndexReader aReader = aConn.getReader();
		Plan aPlanNode = PlanGenerator.Instance.createPlan(aReader, aQueryStr, "http://www.cp.com");
		aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
		try {

			TupleQueryResult aResults;
			aResults = ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn), aPlanNode));

			// Reading stops once every set is full or the rows run out. Because the sets discard
			// duplicates, many rows can pass before five distinct subjects are found, and on small
			// data a set can stay below its limit.
			while (aResults.hasNext() && (aSig[0].size() < theSubNum || aSig[1].size() < thePredNum || aSig[2].size() < theObjNum)) {
				BindingSet aSet = aResults.next();
				if (aSig[0].size() < theSubNum) aSig[0].add(aSet.getValue("s"));
				if (aSig[1].size() < thePredNum) aSig[1].add(aSet.getValue("p"));
				if (aSig[2].size() < theObjNum) aSig[2].add(aSet.getValue("o"));
			}
			return aSig;

		}
		finally {
			aConn.close();
		}
	}

	private void evaluateJoinsWithConstantSubject(Set<Value>[] theSig) throws Exception {
		for (Value aSubj : theSig[0]) {
			// The query joins on ?x, which is the object of the fixed-subject pattern and the
			// subject of the second pattern.
			String aQueryStr = "SELECT DISTINCT ?x ?y ?z ?t WHERE {\n" + "\t<" + aSubj.stringValue() + "> ?y ?x .\n" + "\t?x ?z ?t .}";
			double aQueryCard = runQuery(aQueryStr);

			// subject is not join var
			Variable[] aVars1 = { new Variable(1, aSubj, mIndex.getMappings().getID(aSubj)), new Variable(2), new Variable(3) };
			// Variable 3 is the object of the first scan and the subject of the second, matching
			// the ?x join. The constant carries both its value and its index ID.
			Variable[] aVars2 = { new Variable(3), new Variable(4), new Variable(5) };
			double aEst = getStats(aVars1, aVars2);
			if (Math.abs(aQueryCard - aEst) > 1) Assert.assertEquals(aQueryCard, aEst, 1);
		}

	}

	private void evaluateJoinsWithConstantObject(Set<Value>[] theSig) throws Exception {
		for (Value aObj : theSig[2]) {
			// URIs are written in angle brackets, and any other value in double quotes.
			String aObjStr = ((aObj instanceof URIImpl) ? "<" : "\"") + aObj.stringValue() + ((aObj instanceof URIImpl) ? ">" : "\"");
			String aQueryStr = "SELECT DISTINCT ?s ?y ?x ?z WHERE {\n" + "\t?s ?y ?x .\n" + "\t?x ?z " + aObjStr + " .}";
			double aQueryCard = runQuery(aQueryStr);
			aQueryCard = runQuery(aQueryStr);

			// subject is not join var
			Variable[] aVars1 = { new Variable(1), new Variable(2), new Variable(3) };
			// Here the constant is the object of the second scan, and the two scans are again
			// joined through variable 3.
			Variable[] aVars2 = { new Variable(3), new Variable(4), new Variable(5, aObj, mIndex.getMappings().getID(aObj)) };
			double aEst = getStats(aVars1, aVars2);
			if (Math.abs(aQueryCard - aEst) > 1) Assert.fail("Statistics error: query result " + aQueryCard + " triples, estimate: " + aEst);
		}

	}

	/**
	 * Builds both scans in SPO order and asks the reader's statistics for the cardinality of their
	 * join.
	 */
	private double getStats(Variable[] theVars1, Variable[] theVars2) throws IndexException {
		List<PlanNode> aScans = Lists.newArrayList();
		aScans.add(PlanNodes.scan().order(IndexOrder.SPO).subject(theVars1[0]).predicate(theVars1[1]).object(theVars1[2]).build());
		aScans.add(PlanNodes.scan().order(IndexOrder.SPO).subject(theVars2[0]).predicate(theVars2[1]).object(theVars2[2]).build());
		return mReader.getStatistics().getCardinality(aScans, mReader);
	}

	/**
	 * Runs the query on a fresh connection, which is closed in finally, and counts the result
	 * rows.
	 */
	private int runQuery(String theQueryStr) throws Exception {
		IndexConnection aConn = mIndex.openConnection();
		IndexReader aReader = aConn.getReader();
		Plan aPlanNode = PlanGenerator.Instance.createPlan(aReader, theQueryStr, "http://www.cp.com");
		aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
		try {

			TupleQueryResult aResults;
			aResults = ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn), aPlanNode));

			int aCnt = 0;
			while (aResults.hasNext()) {
				aResults.next();
				aCnt++;
				// Counting stops at 10,000,000, so any larger result is reported as exactly that
				// many rows.
				if (aCnt >= 10000000) {
					return aCnt;
				}
			}
			return aCnt;

		}
		finally {
			aConn.close();
		}
	}
}
