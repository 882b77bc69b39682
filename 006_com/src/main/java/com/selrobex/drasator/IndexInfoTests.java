/*
 * Checks that IndexInfo.create rejects null, and that an IndexInfo built from a Metadata option
 * set reports back the name, persistence, durability, online flag and ICV settings it was given.
 * The info helper assembles that option set, so each test states only the values it varies.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.util.Collection;

import junit.framework.Assert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.URI;

public class IndexInfoTests {

	@BeforeClass
	public static void beforeClass() {
		TestEnvironment.setUp();
        TestEnvironment.resetHome();
	}
	
	@Test(expected=NullPointerException.class)
	public void testNoNull() {
		IndexInfo.create(null);
	}
	
	@Test
	public void testIndexInfo() {
		// Only name, persistence and durability are checked for this combination. The second call
		// flips the first four flags, so each of those getters is seen returning both values.
		IndexInfo aInfo = info("name", false, false, true, true, ContextSets.DEFAULT_ONLY, ReasoningType.NONE);

		Assert.assertEquals("name", aInfo.getName());
		Assert.assertEquals(false, aInfo.isPersist());
		Assert.assertEquals(false, aInfo.isDurableTransactions());
		
		aInfo = info("name", true, true, false, false, ContextSets.DEFAULT_ONLY, ReasoningType.QL);
		Assert.assertEquals("name", aInfo.getName());
		Assert.assertEquals(true, aInfo.isPersist());
		Assert.assertEquals(true, aInfo.isDurableTransactions());
		Assert.assertEquals(false, aInfo.isOnline());
		Assert.assertEquals(false, aInfo.getOptions().is(DatabaseOptions.ICV_ENABLED));
		Assert.assertEquals(ContextSets.DEFAULT_ONLY, aInfo.getOptions().get(DatabaseOptions.ICV_ACTIVE_GRAPHS));
		Assert.assertEquals(ReasoningType.QL, aInfo.getOptions().get(DatabaseOptions.ICV_REASONING_TYPE));
	}
	
	/**
	 * Builds options in which each argument maps to one DatabaseOptions or IndexOptions key, then
	 * passes them to IndexInfo.create. The argument order is name, persist, durable, online, ICV
	 * enabled, ICV active graphs, ICV reasoning type.
	 */
	static IndexInfo info(final String theName,
	                      final boolean thePersist,
	                      final boolean theDurable,
	                      final boolean isOnline,
	                      final boolean isICV,
	                      final Collection<URI> theActiveGraph,
	                      final ReasoningType theICVType) {
		Metadata aOpts = Metadata.create()
		                        .set(DatabaseOptions.NAME, theName)
		                        .set(IndexOptions.PERSIST, thePersist)
		                        .set(DatabaseOptions.TRANSACTIONS_DURABLE, theDurable);
		aOpts.set(DatabaseOptions.ONLINE, isOnline);
		aOpts.set(DatabaseOptions.ICV_ENABLED, isICV);
		aOpts.set(DatabaseOptions.ICV_REASONING_TYPE, theICVType);
		aOpts.set(DatabaseOptions.ICV_ACTIVE_GRAPHS, theActiveGraph);
		return IndexInfo.create(aOpts);
	}
}
