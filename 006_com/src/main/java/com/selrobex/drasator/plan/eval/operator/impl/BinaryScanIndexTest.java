/*
 * Checks that a two-position index scan over a small in-memory index returns the expected distinct
 * pairs and counts for each of twelve index orders. Each test builds a fresh four-row index and
 * opens a connection. It skips itself when the reader lacks the requested order, then wraps the
 * connection in an execution context. It builds the scan with variables placed for the order's two
 * positions and compares its output with a fixed list before closing the connection.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

public class BinaryScanIndexTest {

	/**
	 * Builds a memory index whose first three positions hold (1,1,1), (2,1,1), (2,2,1) and
	 * (3,2,1), with -1 as the fourth argument for every row.
	 */
	private Index getIndex() throws Exception {
		IndexBulkLoader aLoader = TestUtil.createMemLoader();

		aLoader.add(1, 1, 1, -1);
		aLoader.add(2, 1, 1, -1);
		aLoader.add(2, 2, 1, -1);
		aLoader.add(3, 2, 1, -1);

		return aLoader.build();
	}
	
	/**
	 * Each row has a different first/second pair, so every pair appears once with a second
	 * argument of 1.
	 */
	private static final List<Solution> scanSP = Arrays.<Solution>asList(new ArraySolution(new long[]{1, 1}, 1), new ArraySolution(new long[]{2, 1}, 1), new ArraySolution(new long[]{2, 2}, 1), new ArraySolution(new long[]{3, 2}, 1));

	/**
	 * Pairing the first and third positions: rows (2,1,1) and (2,2,1) both give (2,1), so that
	 * entry carries 2, while (1,1) and (3,1) carry 1.
	 */
	private static final List<Solution> scanSO = Arrays.<Solution>asList(new ArraySolution(new long[]{1,1}, 1), new ArraySolution(new long[]{2,1}, 2), new ArraySolution(new long[]{3,1}, 1));

	/**
	 * Pairing the second and third positions: (1,1) comes from the first two rows and (2,1) from
	 * the last two, hence 2 for each.
	 */
	private static final List<Solution> scanPO = Arrays.<Solution>asList(new ArraySolution(new long[]{1,1}, 2), new ArraySolution(new long[]{2,1}, 2));

    @Test
    public void testSP() throws Exception {
        testScan(IndexOrder.SP, scanSP);
    }

    @Test
    public void testPS() throws Exception {
        // PS and the C-suffixed orders below expect the same list as SP, so they must yield the
        // same pairs and counts.
        testScan(IndexOrder.PS, scanSP);
    }

    @Test
    public void testSO() throws Exception {
        testScan(IndexOrder.SO, scanSO);
    }

    @Test
    public void testOS() throws Exception {
        testScan(IndexOrder.OS, scanSO);
    }

    @Test
    public void testPO() throws Exception {
        testScan(IndexOrder.PO, scanPO);
    }

    @Test
    public void testOP() throws Exception {
        testScan(IndexOrder.OP, scanPO);
    }
    
    @Test
    public void testSPC() throws Exception {
        testScan(IndexOrder.SPC, scanSP);
    }

    @Test
    public void testPSC() throws Exception {
        testScan(IndexOrder.PSC, scanSP);
    }

    @Test
    public void testSOC() throws Exception {
        testScan(IndexOrder.SOC, scanSO);
    }

    @Test
    public void testOSC() throws Exception {
        testScan(IndexOrder.OSC, scanSO);
    }

    @Test
    public void testPOC() throws Exception {
        testScan(IndexOrder.POC, scanPO);
    }

    @Test
    public void testOPC() throws Exception {
        testScan(IndexOrder.OPC, scanPO);
    }
    
    public void testScan(final IndexOrder theOrder, final Collection<Solution> theEntries) throws Exception {
        final Index aIndex = getIndex();
        final IndexConnection conn = aIndex.openConnection();
        
        final IndexReader aReader = conn.getReader();
        // An order the reader does not offer makes the test skipped rather than failed.
        Assume.assumeTrue(aReader.getOrders().contains(theOrder));

        try {
            BinaryIndexScan aScan = null;

            ExecutionContext aContext = new ExecutionContext(ConnectableIndex.of(conn), 2);

            // Variable(0) and Variable(1) fill the two positions the order covers, passed in
            // subject, predicate, object argument order, and Variable(-1) fills the position left
            // out; reversed orders use the same placement, so the expected arrays keep one layout
            // for both.
            switch (theOrder) {
            case SO:
            case SOC:
            case OS:
            case OSC:
                aScan = new BinaryIndexScan(aContext, theOrder, 0, new Variable(0), new Variable(-1), new Variable(1), null, new long[]{-1});
                break;
            case OP:
            case OPC:
            case PO:
            case POC:
                aScan = new BinaryIndexScan(aContext, theOrder, 0, new Variable(-1), new Variable(0), new Variable(1), null, new long[]{-1});
                break;
            case PS:
            case PSC:
            case SP:
            case SPC:
                aScan = new BinaryIndexScan(aContext, theOrder, 0, new Variable(0), new Variable(1), new Variable(-1), null, new long[]{-1});
                break;
            default:
                break;
            }

            TestUtil.assertSolutionEquals(theEntries, aScan);

        }
        finally {
            // Closing in the finally block releases the connection even when the comparison fails.
            IndexUtils.closeQuietly(conn);
        }
    }
}
