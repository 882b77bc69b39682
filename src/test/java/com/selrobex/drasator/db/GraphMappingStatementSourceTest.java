/*
 * Checks that GraphMappingStatementSource turns a statement in an alias graph into one copy for
 * each graph the alias maps to. The aliases are a stub mapping urn:alias to urn:g1 and urn:g2. The
 * wrapped MemoryStatementSource holds the single statement, every stream the mapping source
 * returns is parsed, and the contexts seen are collected.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.query.GraphAliasesUpdater;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.AbstractRDFHandler;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import static org.junit.Assert.assertEquals;

public class GraphMappingStatementSourceTest {

	@Test
	public void aliasMappedToTwoGraphsFillsBothFromAOnePassSource() throws Exception {
		final IRI aAlias = Values.iri("urn:alias");
		final IRI aG1 = Values.iri("urn:g1");
		final IRI aG2 = Values.iri("urn:g2");
		final Statement aStmt = Values.statement(Values.iri("urn:s"), Values.iri("urn:p"), Values.iri("urn:o"), aAlias);

		// graphs returns both graphs whatever it is asked. updater throws, so the test fails if
		// the source calls it.
		final GraphAliases aAliases = new GraphAliases() {
			@Override
			public Set<IRI> aliases() { return ImmutableSet.of(aAlias); }

			@Override
			public Set<Resource> graphs(final Resource theAlias) { return ImmutableSet.of(aG1, aG2); }

			@Override
			public GraphAliasesUpdater updater() { throw new UnsupportedOperationException(); }

			@Override
			public boolean isEmpty() { return false; }
		};

		final Set<Resource> aContexts = new HashSet<>();
		// Contexts are gathered across all returned streams, so the check holds however the source
		// divides its output among them.
		for (RDFStream aStream : new GraphMappingStatementSource(new MemoryStatementSource(ImmutableSet.of(aStmt), aAlias), aAliases).streams()) {
			aStream.parse(new AbstractRDFHandler() {
				@Override
				public void handle(@Nonnull final Statement theStatement) {
					aContexts.add(theStatement.context());
				}
			});
		}

		// Equality shows that both graphs were filled and that no statement kept the alias as its
		// context.
		assertEquals(ImmutableSet.of(aG1, aG2), aContexts);
	}
}
