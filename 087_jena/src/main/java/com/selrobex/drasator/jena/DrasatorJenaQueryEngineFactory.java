package com.selrobex.drasator.jena;

import org.apache.jena.query.Query;
import org.apache.jena.sparql.ARQInternalErrorException;
import org.apache.jena.sparql.algebra.Op;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.engine.Plan;
import org.apache.jena.sparql.engine.QueryEngineFactory;
import org.apache.jena.sparql.engine.binding.Binding;
import org.apache.jena.sparql.util.Context;

/**
 * Lets ARQ run queries over a Drasator-backed dataset on the server: a query over a {@link DrasatorDatasetGraph} is
 * answered by a {@link DrasatorQueryEngine}, which sends its text through the dataset's connection. Algebra
 * expressions are left to ARQ's own engines (they are evaluated over the dataset's graphs).
 */
final class DrasatorJenaQueryEngineFactory implements QueryEngineFactory {

	@Override
	public boolean accept(final Query theQuery, final DatasetGraph theDataset, final Context theContext) {
		return theDataset instanceof DrasatorDatasetGraph;
	}

	@Override
	public Plan create(final Query theQuery, final DatasetGraph theDataset, final Binding theBinding, final Context theContext) {
		return new DrasatorQueryEngine(theQuery, (DrasatorDatasetGraph) theDataset, theBinding, theContext).getPlan();
	}

	@Override
	public boolean accept(final Op theOp, final DatasetGraph theDataset, final Context theContext) {
		return false;
	}

	@Override
	public Plan create(final Op theOp, final DatasetGraph theDataset, final Binding theBinding, final Context theContext) {
		throw new ARQInternalErrorException("A Drasator dataset runs queries, not algebra expressions");
	}
}
