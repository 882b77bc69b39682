package com.selrobex.drasator.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.google.common.collect.ImmutableMap;
import org.junit.Test;

/**
 * The registry store keeps each cached graph's definition as RDF in the system database and reads it
 * back on start; the target is stored by name and resolved against the registered targets.
 */
public class CachedDatasetRegistryStoreTest {

	@Test
	public void cachedGraphDefinitionSurvivesTheStoreRoundTrip() {
		CacheTargetImpl aTarget = new CacheTargetImpl("east", "cache1.example.org", 5821, "admin", "secret");
		IRI aName = Values.iri("urn:cache:people");
		IRI aGraph = Values.iri("urn:graph:people");
		String aScript = "INSERT { GRAPH <urn:graph:people> { ?s ?p ?o } } WHERE { ?s ?p ?o }";
		CachedGraphImpl aGraphDef = new CachedGraphImpl(aName, "hr", aScript, aTarget, aGraph);

		Set<Statement> aRdf = CachedDatasetRegistryStore.Persistence.cachedGraphToRdf(aGraphDef);
		CachedGraphImpl aRead = CachedDatasetRegistryStore.Persistence.rdfToCachedGraph(aRdf.iterator(),
		                                                                               ImmutableMap.of("east", aTarget)::get);

		assertEquals(aName, aRead.getName());
		assertEquals("hr", aRead.getDatabase());
		assertEquals(aScript, aRead.getRefreshScript());
		assertEquals(aGraph, aRead.getGraphName());
		assertSame(aTarget, aRead.getTarget());
	}
}
