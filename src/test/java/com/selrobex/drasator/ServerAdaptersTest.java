package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.jena.SDJenaFactory;
import com.selrobex.drasator.sesame.DrasatorRepositoryConfig;
import com.selrobex.drasator.sesame.DrasatorRepositoryFactory;

import java.util.List;

import com.google.common.collect.ImmutableList;
import org.apache.jena.query.Dataset;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ResourceFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The adapters a caller's code uses over the HTTP driver: Jena (a Model, a Dataset, an ARQ query), the Sesame
 * repository of {@link DrasatorRepositoryFactory}.
 */
public class ServerAdaptersTest extends ServerTestBase {

	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("jena").create(turtle("<urn:test:a> <urn:test:p> \"one\" .\n"));
			aAdmin.newDatabase("sesame").create();
		}
	}

	@Test
	public void jena() {
		final Connection aConn = connect("jena");
		final Model aModel = SDJenaFactory.createModel(aConn);
		aConn.begin();
		aModel.add(ResourceFactory.createResource("urn:test:b"), ResourceFactory.createProperty("urn:test:p"), "two");
		aConn.commit();
		assertEquals(2, aModel.size());

		final Dataset aDataset = SDJenaFactory.createDataset(aConn);
		try (QueryExecution aExec = QueryExecutionFactory.create("select ?o { ?s <urn:test:p> ?o } order by ?o", aDataset)) {
			final ResultSet aResults = aExec.execSelect();
			assertEquals("one", aResults.next().getLiteral("o").getString());
			assertEquals("two", aResults.next().getLiteral("o").getString());
			assertFalse(aResults.hasNext());
		}
		aDataset.close();
	}

	@Test
	public void sesame() throws Exception {
		final Repository aRepo = new DrasatorRepositoryFactory()
			.getRepository(new DrasatorRepositoryConfig(serverURL() + "/sesame;username=admin;password=admin"));
		aRepo.initialize();
		try {
			final RepositoryConnection aConn = aRepo.getConnection();
			try {
				final ValueFactory aVF = aRepo.getValueFactory();
				aConn.begin();
				aConn.add(aVF.createURI("urn:test:a"), aVF.createURI("urn:test:p"), aVF.createLiteral(1));
				aConn.commit();
				aConn.prepareUpdate(QueryLanguage.SPARQL, "insert data { <urn:test:b> <urn:test:p> 2 }").execute();
				assertEquals(2, aConn.size());

				final TupleQueryResult aResult = aConn.prepareTupleQuery(QueryLanguage.SPARQL, "select ?s { ?s <urn:test:p> ?o } order by ?o").evaluate();
				final List<String> aSubjects = new java.util.ArrayList<>();
				while (aResult.hasNext()) {
					final BindingSet aRow = aResult.next();
					aSubjects.add(aRow.getValue("s").stringValue());
				}
				aResult.close();
				assertEquals(ImmutableList.of("urn:test:a", "urn:test:b"), aSubjects);
			}
			finally {
				aConn.close();
			}
		}
		finally {
			aRepo.shutDown();
		}
	}
}
