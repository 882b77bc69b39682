/*
 * Runs Calcite relational plans against Elasticsearch by converting each plan to a JSON search
 * query with RelToEsQueryConverter. Both explain and execute build a fresh converter and call
 * convert before reading its transport, table or source fields from it. Execution is deferred: the
 * returned query only sends requests, through scrolling, when its result is requested.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.ElasticsearchTransport;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.RelToEsQueryConverter;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.Scrolling;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchRelExecutor implements RelExecutor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchRelExecutor.class);

	@Override
	public String explain(final RelQuery theRelQuery) {
		final RelToEsQueryConverter relToEsQuery = new RelToEsQueryConverter();
		final ObjectNode query = relToEsQuery.convert(theRelQuery.getRelNode());
		// The explanation is the transport URI with no parameters followed directly by the query
		// JSON.
		return relToEsQuery.getTransport().getURI(Collections.emptyMap()).toString() + query;
	}

	@Override
	public ExecutingQuery execute(final RelQuery theRelQuery) {
		final RelToEsQueryConverter relToEsQuery = new RelToEsQueryConverter();
		final RelNode relNode = theRelQuery.getRelNode();
		final ObjectNode query = relToEsQuery.convert(relNode);

		LOGGER.debug("Executing GET {}/_search\n{}\n", relToEsQuery.elasticsearchTable.getQualifiedTableName(), query.toString());

		final ElasticsearchTransport transport = relToEsQuery.getTransport();

		return new ExecutingQuery() {

			@Override
			public RelResult getResult() {
				// Each getResult call starts a new scroll over the same query; columns map to
				// their full type strings for the result's conversion.
				return new ElasticsearchResult(new Scrolling(transport).query(query, relToEsQuery),
					relToEsQuery.getSourceFields(relNode),
					relNode.getRowType().getFieldList().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getFullTypeString())));
			}

			@Override
			public void cancel(final String theCause) {
				// Cancellation is not supported, so any cancel request throws.
				throw new UnsupportedOperationException();
			}
		};
	}
}
