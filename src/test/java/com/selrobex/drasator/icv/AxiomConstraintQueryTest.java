/*
 * Turns the axiom Employee subClassOf Person into a constraint, renders its violation query as
 * SPARQL, runs it over an in-memory store and gathers the values bound to x0 as the violators.
 */
package com.selrobex.drasator.icv;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDFS;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.StringReader;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.sail.memory.MemoryStore;

import static org.junit.Assert.assertEquals;

/**
 * An integrity constraint given as an axiom becomes the SPARQL query of its violations (closed world): the query run
 * over the data selects exactly the individuals that break the constraint.
 */
public class AxiomConstraintQueryTest {

	private static final String NS = "urn:test:";

	@Test
	public void subClassConstraintSelectsTheInstancesMissingTheSuperClass() throws Exception {
		final IRI aEmployee = Values.iri(NS + "Employee");
		final IRI aPerson = Values.iri(NS + "Person");
		// getOnlyElement fails the test unless the single axiom yields exactly one constraint.
		final Constraint aConstraint = Iterables.getOnlyElement(ICV.constraintsFromGraph(
			ImmutableSet.of(Values.statement(aEmployee, RDFS.SUBCLASSOF, aPerson))));

		final String aQuery = ICValidatorIndex.toSPARQL(((AxiomConstraint) aConstraint).getAxiomConstraint().getQuery());

		final SailRepository aRepo = new SailRepository(new MemoryStore());
		aRepo.initialize();
		final Set<String> aViolators = new TreeSet<>();
		try (RepositoryConnection aConn = aRepo.getConnection()) {
			// alice is only an Employee, bob is both, carol only a Person; only alice lacks the
			// superclass, and carol is no Employee, so she breaks nothing.
			aConn.add(new StringReader("<urn:test:alice> a <urn:test:Employee> .\n"
			                           + "<urn:test:bob> a <urn:test:Employee>, <urn:test:Person> .\n"
			                           + "<urn:test:carol> a <urn:test:Person> .\n"), "urn:test:", RDFFormat.TURTLE);

			try (TupleQueryResult aResults = aConn.prepareTupleQuery(QueryLanguage.SPARQL, aQuery).evaluate()) {
				while (aResults.hasNext()) {
					// x0 is the variable the generated query binds to each violating individual.
					aViolators.add(aResults.next().getValue("x0").stringValue());
				}
			}
		}
		finally {
			// The store is shut down even when loading or querying throws.
			aRepo.shutDown();
		}

		// The query text is the failure message, showing what was run.
		assertEquals(aQuery, ImmutableSet.of("urn:test:alice"), aViolators);
	}
}
