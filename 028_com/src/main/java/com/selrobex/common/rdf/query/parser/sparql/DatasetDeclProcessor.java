package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the dataset of a query from its FROM and FROM NAMED clauses. Prefixed names must have been
 * resolved first ({@link PrefixDeclProcessor}).
 */
public final class DatasetDeclProcessor {

	private DatasetDeclProcessor() {
	}

	/**
	 * @return the dataset, or null when the query has no dataset clause
	 */
	public static Dataset process(final ASTQueryContainer theContainer) {
		if (theContainer.getQuery() == null) {
			return null;
		}
		final List<ASTDatasetClause> aClauses = theContainer.getQuery().getDatasetClauseList();
		if (aClauses.isEmpty()) {
			return null;
		}

		final List<IRI> aDefaultGraphs = new ArrayList<>();
		final List<IRI> aNamedGraphs = new ArrayList<>();
		for (ASTDatasetClause aClause : aClauses) {
			final IRI aGraph = Values.iri(aClause.jjtGetChild(ASTIRI.class).getValue());
			(aClause.isNamed() ? aNamedGraphs : aDefaultGraphs).add(aGraph);
		}

		return Datasets.builder()
		               .defaultGraphs(aDefaultGraphs)
		               .namedGraphs(aNamedGraphs)
		               .build();
	}
}
